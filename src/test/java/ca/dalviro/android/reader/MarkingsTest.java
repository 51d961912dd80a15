/*
 * Robolectric tests of how the reader stores highlights, underlines, bookmarks and notes. Each
 * test opens the downloaded book through openBook and then acts as the reader page, sending bridge
 * calls such as addHighLightOrUnderline, saveBookmark and deleteAllHighLightsAndUnderlines. It
 * then checks both the getMarkings answer and the database row found by sync GUID. A removal is
 * expected to keep the row and set its sync-removed flag to "true". The note tests move page to
 * the note editor's web view through saveNote, so page must be set back before the next reader
 * call.
 */
package ca.dalviro.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.dalviro.android.CSA;
import ca.dalviro.android.R;
import ca.dalviro.android.TinyMCEActivity;
import ca.dalviro.android.bridge.BridgeWebView;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Markings;
import java.lang.reflect.Field;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MarkingsTest extends ReaderTestBase {

    /**
     * Builds one marking as the page sends it, always on chapter1.xhtml, with groupId and syncGuid
     * both set to guid and textLength worked out as end minus start. For example, mark("h2", 3,
     * 10, 20) gives CharIndexStart 10, CharIndexEnd 20 and textLength 10. The tests pass type 3
     * for highlights, 2 for underlines and 1 for bookmarks. The data-color attribute in
     * selectionOuterHtml is what the first test looks for.
     */
    private static String mark(String guid, int type, int start, int end) {
        return "{\"chapterId\":\"chapter1.xhtml\",\"chapter\":\"chapter1.xhtml\",\"CharIndexStart\":" + start
                + ",\"CharIndexEnd\":" + end + ",\"section\":null,\"selectionInnerHtml\":\"t\",\"selectionOuterHtml\":"
                + "\"<span data-color=\\\"4\\\">t</span>\",\"subSection1\":null,\"subSection2\":null,\"type\":" + type
                + ",\"textLength\":" + (end - start) + ",\"selectionParentOuterHtml\":\"\",\"groupId\":\"" + guid
                + "\",\"syncGuid\":\"" + guid + "\"}";
    }

    /**
     * Reads the row straight from the app's database for the logged-in user, so a test still sees
     * markings that getMarkings no longer answers, such as those flagged removed.
     */
    private Markings stored(String guid) {
        return DatabaseHelper.getInstance(CSA.getInstance()).getMarkingBySyncGuid(guid, 1, userId);
    }

    @Test
    public void highlightStoredAndItsRemovalFlaggedForSync() throws Exception {
        openBook();
        call("addHighLightOrUnderline", "[" + mark("h1", 3, 0, 5) + "," + mark("h2", 3, 10, 20) + "]");
        waitUntil(() -> markings().length() == 2);
        assertTrue(markings().toString().contains("data-color"));
        // Sending only h2, now ending at 22, is expected to update h2 in place and to flag h1 as
        // removed, because this call leaves h1 out. Afterwards one marking is answered.
        call("addHighLightOrUnderline", "[" + mark("h2", 3, 10, 22) + "]");
        waitUntil(() -> "true".equals(stored("h1").getSyncIsRemoved()));
        assertEquals(22, stored("h2").getCharIndexEnd());
        assertEquals(1, markings().length());
    }

    @Test
    public void markingsFoundAndRemovedWhenTheChapterIdCarriesAFragment() throws Exception {
        openBook();
        call("addHighLightOrUnderline", "[" + mark("h1", 3, 0, 5) + "," + mark("h2", 3, 10, 20) + "]");
        waitUntil(() -> markings().length() == 2);
        // The #p2 fragment must not hide the markings stored under chapter1.xhtml, so both are
        // still answered.
        assertEquals(2, shown("chapter1.xhtml#p2"));
        call("addHighLightOrUnderline", "[" + mark("h2", 3, 10, 22) + "]");
        waitUntil(() -> "true".equals(stored("h1").getSyncIsRemoved()));
        // h2 is the only marking still unflagged, so waiting for its flag shows that deleting by
        // the fragmented id reaches markings stored under the plain chapter id.
        call("deleteAllHighLightsAndUnderlines", "chapter1.xhtml#p2");
        waitUntil(() -> "true".equals(stored("h2").getSyncIsRemoved()));
    }

    /** How many markings getMarkings answers for the chapter id; the reader then has that id open. */
    private int shown(String chapterId) throws Exception {
        JSONObject answer = new JSONObject(call("getMarkings", chapterId));
        return answer.has("result") ? answer.getJSONArray("result").length() : 0;
    }

    @Test
    public void deletionTimesAreWrittenWithAsciiDigits() throws Exception {
        openBook();
        call("addHighLightOrUnderline", "[" + mark("u1", 2, 0, 5) + "]");
        String guid = new JSONObject(call("saveBookmark", mark("", 1, 4, 5))).getString("syncGuid");
        waitUntil(() -> markings().length() == 2);
        // The default locale is switched only after both markings exist, so it is in force for the
        // deletions alone. Egyptian Arabic formats numbers with Arabic-Indic digits, so a
        // timestamp written with locale-dependent formatting would fail the pattern below.
        Locale.setDefault(new Locale("ar", "EG"));
        call("deleteAllHighLightsAndUnderlines", "chapter1.xhtml");
        call("deleteBookmark", guid);
        waitUntil(() -> "true".equals(stored("u1").getSyncIsRemoved()) && "true".equals(stored(guid).getSyncIsRemoved()));
        // The pattern admits only ASCII digits and the T, colon, dot and dash of a timestamp. The
        // stamp itself is the failure message, so a failing stamp is shown.
        assertTrue(stored("u1").getTimeStamp(), stored("u1").getTimeStamp().matches("[0-9T:.-]+"));
        assertTrue(stored(guid).getTimeStamp(), stored(guid).getTimeStamp().matches("[0-9T:.-]+"));
    }

    @Test
    public void underlineStoredAndDeleteAllRemovesIt() throws Exception {
        openBook();
        call("addHighLightOrUnderline", "[" + mark("u1", 2, 0, 5) + "]");
        waitUntil(() -> markings().length() == 1);
        assertEquals(2, markings().getJSONObject(0).getInt("type"));
        call("deleteAllHighLightsAndUnderlines", "chapter1.xhtml");
        waitUntil(() -> markings().length() == 0);
        assertEquals("true", stored("u1").getSyncIsRemoved());
    }

    @Test
    public void noteSavedEditedAndRemoved() throws Exception {
        openBook();
        // The note tool makes Java ask the page for the selection with a createNoteObject call,
        // and answer replies to it with SELECTION.
        reader.findViewById(R.id.note_tool).performClick();
        assertEquals("createNoteObject", lastMessage().getString("name"));
        answer(SELECTION);
        // saveNote leaves page on the note editor's web view, so the reader's web view is kept
        // here to restore before each reader call.
        BridgeWebView readerPage = page;
        String guid = saveNote("noteSave", "first", null);
        assertEquals("first", stored(guid).getNote());

        page = readerPage;
        // The answer to getBookmarkById for the new note is reused as the data of
        // showExistingNotePopup, the call the page makes to open the note's popup.
        String position = call("getBookmarkById", "[\"" + guid + "\"]");
        sendFromPage(new JSONObject().put("type", "call").put("name", "showExistingNotePopup").put("data", position).toString());
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_note).performClick();
        saveNote("noteUpdate", "second", null);
        assertEquals("second", stored(guid).getNote());
        // The chapter name comes from SELECTION, is carried through the note's contentTxt, and
        // survives the update.
        assertEquals("The Light", stored(guid).getChapter());

        page = readerPage;
        sendFromPage(new JSONObject().put("type", "call").put("name", "showExistingNotePopup").put("data", position).toString());
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_remove).performClick();
        waitUntil(() -> lastMessage() != null && "removeAnnotateWithNote".equals(lastMessage().optString("name")));
        assertEquals("true", stored(guid).getSyncIsRemoved());
    }

    /**
     * A selection of characters 3 to 9 of chapter1.xhtml, the six characters of "evenin". The next
     * test puts a highlight over the same range.
     */
    private static final String SELECTION = "{\"bookId\":1,\"chapterId\":\"chapter1.xhtml\",\"chapter\":\"The Light\","
            + "\"CharIndexStart\":3,\"CharIndexEnd\":9,\"section\":null,\"selectionInnerHtml\":\"evenin\",\"selectionOuterHtml\":"
            + "\"evenin\",\"subSection1\":null,\"subSection2\":null,\"type\":4,\"content\":\"evenin\",\"color\":\"\",\"note\":\"\"}";

    @Test
    public void noteSavedForAnExistingMarkingUpdatesIt() throws Exception {
        openBook();
        call("addHighLightOrUnderline", "[" + mark("h1", 3, 3, 9) + "]");
        waitUntil(() -> markings().length() == 1);
        reader.findViewById(R.id.note_tool).performClick();
        answer(SELECTION);
        BridgeWebView readerPage = page;
        // Passing h1 as the sync GUID is expected to make noteSave answer h1 and attach the note
        // to that highlight instead of adding a marking, so the count stays at one.
        assertEquals("h1", saveNote("noteSave", "a note", "h1"));
        page = readerPage;
        assertEquals(1, markings().length());
        assertEquals("a note", stored("h1").getNote());
    }

    /** The note editor opens, gets its note and sends it back with the given text (and sync GUID, if any) through the given handler. */
    private String saveNote(String handler, String text, String guid) throws Exception {
        // The note editor is a second web view held in TinyMCEActivity's private noteWebView
        // field, reached here by reflection. page is pointed at it and left there.
        Field field = TinyMCEActivity.class.getDeclaredField("noteWebView");
        field.setAccessible(true);
        page = (BridgeWebView) field.get(reader);
        initNote();
        // The data of initNoteObject is a JSON string whose contentTxt is itself a JSON string, so
        // it is parsed twice.
        JSONObject content = new JSONObject(new JSONObject(lastMessage().getString("data")).getString("contentTxt"));
        // putOpt skips a null guid. A new note therefore goes out without syncGuid, while an
        // update carries its GUID.
        content.put("section", JSONObject.NULL).put("subSection1", JSONObject.NULL).put("subSection2", JSONObject.NULL).putOpt("syncGuid", guid);
        return call(handler, new JSONObject().put("contentTxt", content).put("color", "").put("note", text).toString());
    }

    /** The note page says it is ready; Java answers and sends initNoteObject. */
    private void initNote() throws Exception {
        waitUntil(() -> shadow().getLastLoadDataWithBaseURL() != null);
        page.onPageMessage("{\"type\":\"ready\"}");
        page.onPageMessage("{\"type\":\"call\",\"name\":\"bridgesInitialized\",\"data\":\"\",\"id\":\"n1\"}");
        waitUntil(() -> lastMessage() != null && "initNoteObject".equals(lastMessage().optString("name")));
    }

    @Test
    public void bookmarkAddedFoundAndRemoved() throws Exception {
        openBook();
        JSONObject saved = new JSONObject(call("saveBookmark", mark("", 1, 4, 5)));
        String guid = saved.getString("syncGuid");
        JSONObject found = new JSONObject(call("getBookmarkById", "[\"" + guid + "\"]"));
        assertEquals(1, found.getInt("type"));
        assertEquals(4, found.getInt("startIndex"));
        call("deleteBookmark", guid);
        waitUntil(() -> "true".equals(stored(guid).getSyncIsRemoved()));
        // call gives "" both when Java answers an empty string and when its answer has no data,
        // because answerTo reads data with optString.
        assertEquals("", call("getBookmarkById", "[\"no-such-guid\"]"));
    }
}
