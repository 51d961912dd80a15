/*
 * Turns a marking that the reader page sends as JSON into a HighlightDictionary stamped with the
 * current UTC time, then stores it. An existing marking that matches book, user, file and sync
 * GUID and is not removed is updated; otherwise a new marking is added. getHighLightDictionary
 * saves the marking through createOrUpdateNote before it returns the dictionary.
 */
package ca.dalviro.android.async;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.model.HighlightDictionary;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SaveNote {

    /**
     * result must be a JSON object with "contentTxt", "color" and "note". contentTxt needs bookId,
     * chapterId, chapter, CharIndexEnd, CharIndexStart, selectionInnerHtml, selectionOuterHtml,
     * subSection1, type and content, or a NullPointerException is thrown. section, subSection2 and
     * syncGuid may be absent.
     */
    public static HighlightDictionary getHighLightDictionary(boolean oldVersion, String result, int openedBookId, String currentXhtmlFileName) {
        JsonParser parser = new JsonParser();
        JsonElement mJsonElement = parser.parse(result);
        JsonObject asObj = mJsonElement.getAsJsonObject();

        JsonObject contentTxt = asObj.get("contentTxt").getAsJsonObject();
        HighlightDictionary dic = new HighlightDictionary();

        // The pattern "SS" prints milliseconds with at least two digits, so 5 ms is written "05"
        // and 123 ms "123". The timezone is UTC, as in the pattern used when markings are read
        // back.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = sdf.format(new Date());
        dic.setTimestamp(date);
        // This book id comes from the page, while the existence check below uses openedBookId; the
        // update and add calls store this one.
        dic.setBookID(contentTxt.get("bookId").getAsInt());
        dic.setChapterId(contentTxt.get("chapterId").getAsString());
        dic.setChapter(contentTxt.get("chapter").getAsString());
        dic.setIndexEnd(contentTxt.get("CharIndexEnd").getAsInt());
        dic.setIndexStart(contentTxt.get("CharIndexStart").getAsInt());
        // An absent section leaves the dictionary's default and a JSON null sets null. subSection1
        // and subSection2 turn JSON null into "", and an absent subSection2 keeps its default.
        if (contentTxt.has("section"))
            dic.setSection(contentTxt.get("section").isJsonNull() ? null : contentTxt.get("section").getAsString());
        dic.setSelectionInnerHtml(contentTxt.get("selectionInnerHtml").getAsString());
        dic.setSelectionOuterHtml(contentTxt.get("selectionOuterHtml").getAsString());
        dic.setSubSection1(contentTxt.get("subSection1").isJsonNull() ? "" : contentTxt.get("subSection1").getAsString());
        if (contentTxt.has("subSection2"))
            dic.setSubSection2(contentTxt.get("subSection2").isJsonNull() ? "" : contentTxt.get("subSection2").getAsString());
        dic.setType(contentTxt.get("type").getAsInt());
        dic.setContent(contentTxt.get("content").getAsString());
        dic.setColor(asObj.get("color").getAsString());
        dic.setNote(asObj.get("note").getAsString());

        // The marking's own sync GUID is kept when the page sends one, so the existence check finds
        // it; otherwise a fresh one is assigned.
        dic.setSyncGuid(contentTxt.has("syncGuid") && !contentTxt.get("syncGuid").isJsonNull() && !contentTxt.get("syncGuid").getAsString().equals("")
                ? contentTxt.get("syncGuid").getAsString() : BooksOperations.generateSyncGuid());
        // The marking is written to the database before the dictionary is returned, so a database
        // failure prevents the return.
        createOrUpdateNote(dic, openedBookId, currentXhtmlFileName, oldVersion);

        return dic;
    }

    /**
     * oldVersion is stored as the string "true" or "false". A marking that matches book, user, file
     * and GUID and is not removed is updated. Otherwise a new one is added with removed set to
     * "false".
     */
    private static void createOrUpdateNote(HighlightDictionary dic, int bookId, String xhtmlFileName, boolean oldVersion) {
        // The check uses the opened book id, the session's current user id, the XHTML file name
        // and the GUID, with the removed flag "false".
        if (DatabaseHelper.getInstance(CSA.getInstance()).checkIfMarkingExists(bookId, CSA.getInstance().mSessionManager.getUserId(), xhtmlFileName, dic.getSyncGuid(), "false")) {
            DatabaseHelper.getInstance(CSA.getInstance()).updateNote(dic.getBookID(), CSA.getInstance().mSessionManager.getUserId(), dic.getIndexEnd(),
                    dic.getIndexStart(), dic.getType(), dic.getSection(), dic.getChapter(), dic.getSelectionOuterHtml(), dic.getChapterId(), dic.getSubSection1(),
                    dic.getSelectionInnerHtml(), dic.getSubSection2(), dic.getSyncGuid(), dic.getTimestamp(), dic.getContent(), dic.getColor(), dic.getNote(), String.valueOf(oldVersion));
        } else {
            // A new marking is stored with removed "false" and a fixed 0 argument, and oldVersion
            // is passed as its text.
            DatabaseHelper.getInstance(CSA.getInstance()).addNote(dic.getBookID(), CSA.getInstance().mSessionManager.getUserId(), dic.getIndexEnd(),
                    dic.getIndexStart(), dic.getType(), dic.getSection(), dic.getChapter(), dic.getSelectionOuterHtml(), dic.getChapterId(), dic.getSubSection1(),
                    dic.getSelectionInnerHtml(), dic.getSubSection2(), dic.getSyncGuid(), dic.getTimestamp(), "false", dic.getContent(), 0, dic.getColor(), dic.getNote(), String.valueOf(oldVersion));
        }
    }
}
