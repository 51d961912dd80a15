package ca.dalviro.android.async;

import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.Position;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

public class GetBookmarkById {

    /**
     * Serializes a stored marking as Position JSON for the reader. The action type is always 0,
     * and the book name and content to update are always "". An unknown marking gives "".
     */
    public static String getHighlightsOrBookmarksById(Markings obj){
        // An unknown guid gives an empty Markings: answered "", as an empty id array is.
        if (obj.getSyncGuid() == null) {
            return "";
        }

        Position position = new Position();

        position.setMarkingsId(obj.getMarkingsId());
        position.setSyncGuid(obj.getSyncGuid());
        position.setAccountID(obj.getAccountId());
        position.setBookID	(obj.getBookId());
        position.setBookName("");
        position.setVersion(String.valueOf(obj.getProductVersion()));
        position.setContent(obj.getContent());
        position.setChapter	(obj.getChapter());
        position.setChapterId(obj.getChapterId());
        position.setSection(obj.getSection());
        position.setSubSection1(obj.getSubsection1());
        position.setSubSection2(obj.getSubsection2());
        position.setNote	(obj.getNote() == null?"":obj.getNote());
        position.setColor(obj.getColor() == null ? "":obj.getColor());
        position.setStartIndex(obj.getCharIndexStart());
        position.setEndIndex(obj.getCharIndexEnd());
        position.setType(obj.getType());
        position.setActionType(0);
        position.setTextLength(obj.getTextLength());
        position.setSelectionOuterHtml(obj.getSectionOuterHtml());
        position.setSelectionParentOuterHtml(obj.getSectionParentOuterHtml() == null?"":obj.getSectionParentOuterHtml());
        position.setSelectionInnerHtml(obj.getSectionInnerHtml());
        position.setContentToUpdate("");
        // These repeat the setters above, with the same "" for a null color or note.
        position.setColor(obj.getColor() == null ? "" : obj.getColor());
        position.setNote(obj.getNote() == null ? "" : obj.getNote());

        String dateInString = obj.getTimeStamp();
        // UTC timestamp with two fractional-second digits, the same pattern SaveNote writes. If
        // parsing fails, the error is logged and the timestamp stays null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = sdf.parse(dateInString);
        } catch (ParseException e) {
            Timber.e(e);
        }
        position.setTimestamp(date);
        // Only the exact string "false" counts as not removed. Any other value marks the position
        // removed.
        if (obj.getSyncIsRemoved().equals("false")){
            position.setSyncIsRemoved(false);
        }else{
            position.setSyncIsRemoved(true);
        }

        Gson gson = new Gson();
        return   gson.toJson(position);

    }
}
