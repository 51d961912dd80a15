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
    public static String getHighlightsOrBookmarksById(Markings marking){
        // An unknown guid gives an empty Markings: answered "", as an empty id array is.
        if (marking.getSyncGuid() == null) {
            return "";
        }

        Position position = new Position();

        position.setMarkingsId(marking.getMarkingsId());
        position.setSyncGuid(marking.getSyncGuid());
        position.setAccountID(marking.getAccountId());
        position.setBookID	(marking.getBookId());
        position.setBookName("");
        position.setVersion(String.valueOf(marking.getProductVersion()));
        position.setContent(marking.getContent());
        position.setChapter	(marking.getChapter());
        position.setChapterId(marking.getChapterId());
        position.setSection(marking.getSection());
        position.setSubSection1(marking.getSubsection1());
        position.setSubSection2(marking.getSubsection2());
        position.setNote	(marking.getNote() == null?"":marking.getNote());
        position.setColor(marking.getColor() == null ? "":marking.getColor());
        position.setStartIndex(marking.getCharIndexStart());
        position.setEndIndex(marking.getCharIndexEnd());
        position.setType(marking.getType());
        position.setActionType(0);
        position.setTextLength(marking.getTextLength());
        position.setSelectionOuterHtml(marking.getSectionOuterHtml());
        position.setSelectionParentOuterHtml(marking.getSectionParentOuterHtml() == null?"":marking.getSectionParentOuterHtml());
        position.setSelectionInnerHtml(marking.getSectionInnerHtml());
        position.setContentToUpdate("");
        // These repeat the setters above, with the same "" for a null color or note.
        position.setColor(marking.getColor() == null ? "" : marking.getColor());
        position.setNote(marking.getNote() == null ? "" : marking.getNote());

        String dateInString = marking.getTimeStamp();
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
        if (marking.getSyncIsRemoved().equals("false")){
            position.setSyncIsRemoved(false);
        }else{
            position.setSyncIsRemoved(true);
        }

        Gson gson = new Gson();
        return   gson.toJson(position);

    }
}
