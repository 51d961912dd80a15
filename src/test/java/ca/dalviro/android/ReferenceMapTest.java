/*
 * Runs ReferenceMapActivity under Robolectric the way the reader's menu starts it, and checks what
 * its page bridge sends and how a tapped reference gets back to the reader. Each test opens a book
 * and writes notes, bookmarks or highlight pieces straight into DatabaseHelper. It then starts the
 * map and waits for its page before clicking tabs. Page calls are played in by name, data and call
 * id, and results are read from the messages sent to the page, the default shared preferences or
 * the reader's next bridge call.
 */
package ca.dalviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;

import android.content.Intent;
import android.preference.PreferenceManager;
import ca.dalviro.android.bridge.BridgeWebView;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.PrepareBookModel;
import com.google.gson.Gson;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The reference map of the open book, started as the reader's menu starts it. */
public class ReferenceMapTest extends OpenBookTest {

    /** Starts the map as the reader's menu does, with the open book's sections. */
    private static ReferenceMapActivity openMap() {
        // The open book's model is kept in the session as JSON, so it is parsed with Gson to get
        // the sections the map is started with.
        PrepareBookModel model = new Gson().fromJson(CSA.getInstance().mSessionManager.getBookModel(), PrepareBookModel.class);
        return Robolectric.buildActivity(ReferenceMapActivity.class, new Intent(CSA.getInstance(), ReferenceMapActivity.class)
                .putExtra("sections", model.getSections()).putExtra("activeTocLink", "chapter1.xhtml")).setup().get();
    }

    @Test
    public void listsChaptersNoteAndBookmarkAndATapReachesTheReader() throws Exception {
        openBook();
        DatabaseHelper db = DatabaseHelper.getInstance(CSA.getInstance());
        // The text "Mind the lamp" and the bookmark's "A page to keep" are the strings the notes
        // and bookmarks tabs are later expected to send to the page.
        db.addNote(1, user, 11, 4, 4, null, "chapter1.xhtml", "<span>Every</span>", "chapter1.xhtml", null, "Every",
                null, "n1", "2024-02-01T10:00:00.00", "false", "Every", 0, "", "Mind the lamp", "false");
        db.addNote(1, user, 5, 0, 1, null, "chapter2.xhtml", "", "chapter2.xhtml", null, "", null, "b1",
                "2024-02-01T10:00:00.00", "false", "A page to keep", 0, "", "", "false");
        ReferenceMapActivity map = openMap();
        final BridgeWebView page = (BridgeWebView) map.findViewById(R.id.tinyMCEWebView);
        // Checks on sent content only make sense once the page is ready, because the bridge holds
        // calls from Java until then.
        pageReady(page);
        assertTrue(sentToPage(page).contains("tableOfContentsMobile"));
        // chapter3.xhtml is not the active link, so its presence shows the whole table of contents
        // is sent.
        assertTrue(sentToPage(page).contains("chapter3.xhtml"));

        map.findViewById(R.id.notes).performClick();
        waitUntil(() -> sentToPage(page).contains("Mind the lamp"));
        map.findViewById(R.id.bookmarks).performClick();
        waitUntil(() -> sentToPage(page).contains("A page to keep"));

        // The call id "q1" comes back in the answer's "id" field, which is how the answer is told
        // apart from other traffic.
        pageCalls(page, "getBookmarkById", "[\"b1\"]", "q1");
        waitUntil(() -> sentToPage(page).contains("\"id\":\"q1\""));
        assertTrue(sentToPage(page).contains("timestamp"));
        // A tapped reference closes the map and leaves the tapped payload, unchanged, under
        // "referenceClickedContent" in the default preferences.
        pageCalls(page, "getChapterInDiffWebView", "{\"chapterId\":\"chapter2.xhtml\",\"syncGuid\":\"b1\"}", "t1");
        assertTrue(map.isFinishing());
        assertEquals("{\"chapterId\":\"chapter2.xhtml\",\"syncGuid\":\"b1\"}", PreferenceManager
                .getDefaultSharedPreferences(CSA.getInstance()).getString("referenceClickedContent", null));
    }

    @Test
    public void aHighlightInThreePiecesIsListedWholeAndItsTapReachesTheReader() throws Exception {
        openBook();
        DatabaseHelper db = DatabaseHelper.getInstance(CSA.getInstance());
        String[] pieces = {"Every", " evening", " the lamp"};
        // Three markings h0, h1 and h2 share the group "g1", and their texts join into one
        // passage.
        for (int i = 0; i < 3; i++) {
            db.addMarking(1, user, i + 1, i, 3, null, "chapter1.xhtml", "<span class=\"hl\">" + pieces[i] + "</span>",
                    "chapter1.xhtml", null, pieces[i], null, "h" + i, "2024-02-01T10:00:00.00", "false", pieces[i], 0, 1, "", "g1", "false");
        }
        // The reader is started before the map so that it is there to take the tap when it
        // resumes.
        TinyMCEActivity reader = startReader();
        ReferenceMapActivity map = openMap();
        final BridgeWebView page = (BridgeWebView) map.findViewById(R.id.tinyMCEWebView);
        pageReady(page);
        map.findViewById(R.id.highlights).performClick();
        waitUntil(() -> sentToPage(page).contains("getHighlights_new"));
        JSONArray listed = new JSONArray(lastCall(page).getString("data"));
        // The three pieces are listed as one entry whose short text is all three joined in order.
        assertEquals(1, listed.length());
        assertEquals("Every evening the lamp", listed.getJSONObject(0).getString("shortText"));

        pageCalls(page, "getChapterInDiffWebView", "{\"chapterId\":\"chapter1.xhtml\",\"syncGuid\":\"h0\"}", "t1");
        // Pausing and resuming the reader, as coming back from the map would, makes it send
        // callGetChapter carrying the tapped piece's syncGuid.
        getInstrumentation().callActivityOnPause(reader);
        getInstrumentation().callActivityOnResume(reader);
        JSONObject call = lastCall((BridgeWebView) reader.findViewById(R.id.tinyMCEWebView));
        assertEquals("callGetChapter", call.getString("name"));
        assertEquals("h0", new JSONObject(call.getString("data")).getString("syncGuid"));
    }
}
