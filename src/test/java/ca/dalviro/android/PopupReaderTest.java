package ca.dalviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import ca.dalviro.android.bridge.BridgeWebView;
import ca.dalviro.android.db.DatabaseHelper;
import java.io.File;
import java.lang.reflect.Field;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The popup reader opened from the reader for a footnote, a linked page or an image. */
public class PopupReaderTest extends OpenBookTest {

    private static final String STYLE = "\"userStyleSettings\":{\"BackgroundColor\":\"#ffffff\",\"FontColor\":\"#000000\",\"FontSize\":16}";

    private TinyMCEActivity reader;
    private ActivityController<PopupViewActivity> popupController;
    private PopupViewActivity popup;
    private BridgeWebView popupPage;

    /** The reader's page asks for the popup; the popup's page reports in and gets its chapter. */
    private String openPopup(String fileName) throws Exception {
        openBook();
        reader = startReader();
        BridgeWebView page = (BridgeWebView) reader.findViewById(R.id.tinyMCEWebView);
        pageCalls(page, "getChapterDataForPopUpView", "{\"fileName\":\"" + fileName + "\"," + STYLE
                + ",\"searchWord\":null,\"activeTocLink\":\"chapter1.xhtml\"}", "p1");
        waitUntil(() -> shadowOf(reader).peekNextStartedActivity() != null);
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(PopupViewActivity.class.getName(), intent.getComponent().getClassName());
        popupController = Robolectric.buildActivity(PopupViewActivity.class, intent).setup();
        popup = popupController.get();
        popupPage = (BridgeWebView) popup.findViewById(R.id.popupWebView);
        pageReady(popupPage);
        pageCalls(popupPage, "bridgeInitialized", "", "b1");
        String sent = sentToPage(popupPage);
        assertTrue(sent.contains("getChapterByIdFromDb4"));
        return sent;
    }

    @Test
    public void footnoteLinkOpensThePopupWithItsPage() throws Exception {
        String sent = openPopup("notes.xhtml#note1");
        assertTrue(sent.contains("ink froze in the winter"));
        assertTrue(sent.contains("notes.xhtml"));
    }

    @Test
    public void imageOpensWithItsFilePath() throws Exception {
        String sent = openPopup("images/figure.png");
        String path = CSA.getInstance().mSessionManager.getBookFolderPath() + "images/figure.png";
        assertTrue(new File(path).exists());
        assertTrue(sent.contains("src\\\\u003d\\\\u0027" + path.replace("/", "\\/") + "\\\\u0027"));
    }

    @Test
    public void highlightInThePopupIsStored() throws Exception {
        openPopup("notes.xhtml#note1");
        pageCalls(popupPage, "getMarkings", "notes.xhtml", "m1");
        waitUntil(() -> sentToPage(popupPage).contains("\"id\":\"m1\""));
        pageCalls(popupPage, "addHighLightOrUnderline", "[{\"chapterId\":\"notes.xhtml\",\"chapter\":\"notes.xhtml\","
                + "\"CharIndexStart\":4,\"CharIndexEnd\":11,\"section\":null,\"selectionInnerHtml\":\"logbook\","
                + "\"selectionOuterHtml\":\"<span data-color=\\\"2\\\">logbook</span>\",\"subSection1\":null,"
                + "\"subSection2\":null,\"type\":3,\"textLength\":7,\"selectionParentOuterHtml\":\"\","
                + "\"groupId\":\"g1\",\"syncGuid\":\"h1\"}]", "a1");
        final DatabaseHelper db = DatabaseHelper.getInstance(CSA.getInstance());
        waitUntil(() -> db.getMarkingsByType(1, user, 3).size() == 1);
        assertEquals("notes.xhtml", db.getMarkingsByType(1, user, 3).get(0).getChapterId());
    }

    @Test
    public void noteSavedInThePopupReachesThePopupPage() throws Exception {
        openPopup("notes.xhtml#note1");
        pageCalls(popupPage, "getMarkings", "notes.xhtml", "m1");
        popup.findViewById(R.id.note_tool).performClick();
        answerLastCall(popupPage, "{\"bookId\":1,\"chapterId\":\"notes.xhtml\",\"chapter\":\"notes.xhtml\",\"CharIndexStart\":4,"
                + "\"CharIndexEnd\":11,\"section\":null,\"selectionInnerHtml\":\"logbook\",\"selectionOuterHtml\":\"logbook\","
                + "\"subSection1\":null,\"subSection2\":null,\"type\":4,\"content\":\"logbook\",\"color\":\"\",\"note\":\"\"}");
        Field field = PopupViewActivity.class.getDeclaredField("noteWebView");
        field.setAccessible(true);
        final BridgeWebView notePage = (BridgeWebView) field.get(popup);
        pageReady(notePage);
        pageCalls(notePage, "bridgesInitialized", "", "n1");
        waitUntil(() -> sentToPage(notePage).contains("initNoteObject"));
        JSONObject content = new JSONObject(new JSONObject(lastCall(notePage).getString("data")).getString("contentTxt"));
        content.put("section", JSONObject.NULL).put("subSection1", JSONObject.NULL).put("subSection2", JSONObject.NULL);
        pageCalls(notePage, "noteSave", new JSONObject().put("contentTxt", content).put("color", "").put("note", "Ask the keeper").toString(), "s1");
        waitUntil(() -> sentToPage(popupPage).contains("addNoteOnPage"));
        JSONObject note = new JSONObject(lastCall(popupPage).getString("data"));
        assertEquals("Ask the keeper", note.getString("note"));
        assertEquals("notes.xhtml", DatabaseHelper.getInstance(CSA.getInstance())
                .getMarkingBySyncGuid(note.getString("syncGuid"), 1, user).getChapterId());
    }

    @Test
    public void backReturnsToTheReader() throws Exception {
        openPopup("notes.xhtml#note1");
        popup.onBackPressed();
        assertTrue(popup.isFinishing());
        assertFalse(reader.isFinishing());
    }

    @Test
    public void closingThePopupEndsItsMarkingThread() throws Exception {
        openPopup("notes.xhtml#note1");
        Field field = PopupViewActivity.class.getDeclaredField("mServiceHandler");
        field.setAccessible(true);
        final Thread marking = ((Handler) field.get(popup)).getLooper().getThread();
        assertTrue(marking.isAlive());
        popupController.pause().stop().destroy();
        waitUntil(() -> !marking.isAlive());
    }

    @Test
    public void popupWithNoPageToShowClosesAtOnce() throws Exception {
        openBook();
        CSA.getInstance().setPopupWindowModel(null);
        PopupViewActivity empty = Robolectric.buildActivity(PopupViewActivity.class,
                new Intent(CSA.getInstance(), PopupViewActivity.class)).setup().get();
        assertTrue(empty.isFinishing());
    }
}
