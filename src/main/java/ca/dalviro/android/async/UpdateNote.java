/*
 * Turns a JSON note payload into a HighlightDictionary and saves it as a marking.
 * getHighlightDictionary reads the nested "contentTxt" object plus the root's color and note,
 * stamps the current UTC time, and takes the chapter from the marking already stored under the
 * same syncGuid. It then calls createOrUpdateNote, which updates the stored row when one matches
 * or else inserts a new one. The object returned is the same one that was written.
 */
package ca.dalviro.android.async;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.HighlightDictionary;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UpdateNote {

    /**
     * notesJson must be a JSON object whose keys read below are all present: get returns null for
     * a missing key, and the following getAs or isJsonNull call then throws. bookId and chapterId
     * are the caller's lookup values, kept apart from the bookID and chapterId inside the JSON.
     */
    public static HighlightDictionary getHighlightDictionary(boolean oldVersion, String notesJson, int bookId, String chapterId) {
        JsonObject rootObject;
        JsonObject notesObject;
        JsonParser parser = new JsonParser();
        rootObject = parser.parse(notesJson).getAsJsonObject();
        notesObject = rootObject.get("contentTxt").getAsJsonObject();
        HighlightDictionary mHighlightDictionary = new HighlightDictionary();
        JsonElement sectionElement;
        JsonElement subSection1Element;
        JsonElement subSection2Element;
        // SS prints milliseconds padded to at least two digits, so 7 ms gives "07" and 123 ms
        // gives "123"; with the UTC zone set, the text reads like ...T14:05:09.123.
        String DATE_FORMAT_NOW = "yyyy-MM-dd'T'HH:mm:ss.SS";
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_NOW, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        mHighlightDictionary.setTimestamp(format.format(new Date()));
        // This JSON bookID is used by the update and insert calls, while the existence check and
        // the chapter lookup use the bookId parameter.
        mHighlightDictionary.setBookID(notesObject.get("bookID").getAsInt());
        mHighlightDictionary.setSyncGuid(notesObject.get("syncGuid").getAsString());
        // syncGuid must already be set here, because the chapter lookup below reads it back from
        // the dictionary.
        mHighlightDictionary.setChapterId(notesObject.get("chapterId").getAsString());
        // The editor sends no chapter: the stored one is kept.
        mHighlightDictionary.setChapter(DatabaseHelper.getInstance(CSA.getInstance()).getMarkingBySyncGuid(
                mHighlightDictionary.getSyncGuid(), bookId, CSA.getInstance().mSessionManager.getUserId()).getChapter());
        mHighlightDictionary.setIndexEnd(notesObject.get("endIndex").getAsInt());
        mHighlightDictionary.setIndexStart(notesObject.get("startIndex").getAsInt());
        sectionElement = notesObject.get("section");
        // A JSON null section is stored as an empty string, and both subsections follow the same
        // rule; a JSON string is taken as it is.
        if (sectionElement.isJsonNull()) {
            mHighlightDictionary.setSection("");
        } else {
            mHighlightDictionary.setSection(notesObject.get("section").getAsString());
        }
        mHighlightDictionary.setSelectionInnerHtml(notesObject.get("selectionInnerHtml").getAsString());
        mHighlightDictionary.setSelectionOuterHtml(notesObject.get("selectionOuterHtml").getAsString());
        subSection1Element = notesObject.get("subSection1");
        if (subSection1Element.isJsonNull()) {
            mHighlightDictionary.setSubSection1("");
        } else {
            mHighlightDictionary.setSubSection1(notesObject.get("subSection1").getAsString());
        }
        subSection2Element = notesObject.get("subSection2");
        if (subSection2Element.isJsonNull()) {
            mHighlightDictionary.setSubSection2("");
        } else {
            mHighlightDictionary.setSubSection2(notesObject.get("subSection2").getAsString());
        }
        mHighlightDictionary.setType(notesObject.get("type").getAsInt());
        mHighlightDictionary.setContent(notesObject.get("content").getAsString());
        // color and note are read from the root object, not from contentTxt.
        mHighlightDictionary.setColor(rootObject.get("color").getAsString());
        mHighlightDictionary.setNote(rootObject.get("note").getAsString());
        // The database write runs before the return, so an exception there leaves this method with
        // no result.
        createOrUpdateNote(mHighlightDictionary, bookId, chapterId, oldVersion);
        return mHighlightDictionary;
    }

    /**
     * The existence check keys on the bookId parameter, current user, chapterId, syncGuid and
     * the string "false". oldVersion is stored as the text "true" or "false".
     */
    private static void createOrUpdateNote(HighlightDictionary mHighlightDictionary, int bookId, String chapterId, boolean oldVersion) {
        boolean doMarkingsExists = DatabaseHelper.getInstance(CSA.getInstance()).checkIfMarkingExists(bookId, CSA.getInstance().mSessionManager.getUserId(), chapterId, mHighlightDictionary.getSyncGuid(), "false");
        // A matching row is overwritten with every dictionary field; otherwise a row is added with
        // the extra values "false" and 0, which the update call does not pass.
        if (doMarkingsExists) {

            DatabaseHelper.getInstance(CSA.getInstance()).updateNote(
                    mHighlightDictionary.getBookID(),
                    CSA.getInstance().mSessionManager.getUserId(),
                    mHighlightDictionary.getIndexEnd(),
                    mHighlightDictionary.getIndexStart(),
                    mHighlightDictionary.getType(),
                    mHighlightDictionary.getSection(),
                    mHighlightDictionary.getChapter(),
                    mHighlightDictionary.getSelectionOuterHtml(),
                    mHighlightDictionary.getChapterId(),
                    mHighlightDictionary.getSubSection1(),
                    mHighlightDictionary.getSelectionInnerHtml(),
                    mHighlightDictionary.getSubSection2(),
                    mHighlightDictionary.getSyncGuid(),
                    mHighlightDictionary.getTimestamp(),
                    mHighlightDictionary.getContent(),
                    mHighlightDictionary.getColor(),
                    mHighlightDictionary.getNote(),
                    String.valueOf(oldVersion));
        } else {

            DatabaseHelper.getInstance(CSA.getInstance()).addNote(
                    mHighlightDictionary.getBookID(),
                    CSA.getInstance().mSessionManager.getUserId(),
                    mHighlightDictionary.getIndexEnd(),
                    mHighlightDictionary.getIndexStart(),
                    mHighlightDictionary.getType(),
                    mHighlightDictionary.getSection(),
                    mHighlightDictionary.getChapter(),
                    mHighlightDictionary.getSelectionOuterHtml(),
                    mHighlightDictionary.getChapterId(),
                    mHighlightDictionary.getSubSection1(),
                    mHighlightDictionary.getSelectionInnerHtml(),
                    mHighlightDictionary.getSubSection2(),
                    mHighlightDictionary.getSyncGuid(),
                    mHighlightDictionary.getTimestamp(),
                    "false",
                    mHighlightDictionary.getContent(),
                    0,
                    mHighlightDictionary.getColor(),
                    mHighlightDictionary.getNote(),
                    String.valueOf(oldVersion));

        }

    }

}
