/*
 * Drives GlobalSearchActivity over the book that openBook() sets up. Each search call builds a
 * fresh activity and waits until its web view has received page data. It can tick the notes box,
 * then picks a spinner entry, types the word and clicks search. It returns what was last sent to
 * the page once that holds "searchResults". The tests check which chapter files a word reaches,
 * that one chapter limits results, that an empty word gives the three_letters toast, that repeated
 * clearing keeps one text watcher, and that a saved note is found.
 */
package ca.dalviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import ca.dalviro.android.bridge.BridgeWebView;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.BookHtmlPages;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

/** Search inside the open book, started as the reader's menu starts it. */
public class BookSearchTest extends OpenBookTest {

    /**
     * Set by each search call, so a test can reach the last activity and its web view afterwards.
     */
    private GlobalSearchActivity search;
    private BridgeWebView page;

    /**
     * Chapter 0 searches all pages.
     */
    private String search(String word, boolean withNotes) throws Exception {
        return search(word, withNotes, 0);
    }

    /** Searches the spinner's entry {@code chapter}: 0 is all pages, p is the table of contents' entry p - 1. */
    private String search(String word, boolean withNotes, int chapter) throws Exception {
        search = Robolectric.buildActivity(GlobalSearchActivity.class,
                new Intent(CSA.getInstance(), GlobalSearchActivity.class).putExtra("nonLinear", new ArrayList<String>()))
                .setup().get();
        page = (BridgeWebView) search.findViewById(R.id.searchWebView);
        // The page must have been given content through loadDataWithBaseURL before it can take
        // part, so the helper waits for that call.
        waitUntil(() -> ((RecordingWebView) Shadow.extract(page)).getLastLoadDataWithBaseURL() != null);
        pageReady(page);
        if (withNotes) {
            search.findViewById(R.id.include_notes).performClick();
        }
        ((Spinner) search.findViewById(R.id.chapter_spinner)).setSelection(chapter);
        // Idles the main looper so the spinner's selection is delivered before the search is
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) search.findViewById(R.id.search_box)).setText(word);
        search.findViewById(R.id.search_btn).performClick();
        waitUntil(() -> sentToPage(page).contains("searchResults"));
        return sentToPage(page);
    }

    @Test
    public void aWordOnTwoPagesGivesBothResultsAndATapReachesTheReader() throws Exception {
        openBook();
        String sent = search("fog", false);
        assertTrue(sent, sent.contains("chapter2.xhtml"));
        assertTrue(sent, sent.contains("chapter3.xhtml"));
        // The page reports a tap on the chapter3 result. The activity should then finish and keep
        // the tapped JSON in default preferences under searchClickedContent.
        pageCalls(page, "getChapterInDiffWebView", "{\"chapterId\":\"chapter3.xhtml\",\"searchWord\":\"fog\",\"occurrence\":0}", "c1");
        assertTrue(search.isFinishing());
        assertEquals("{\"chapterId\":\"chapter3.xhtml\",\"searchWord\":\"fog\",\"occurrence\":0}", PreferenceManager
                .getDefaultSharedPreferences(CSA.getInstance()).getString("searchClickedContent", null));
    }

    @Test
    public void oneChapterGivesOnlyItsResultsAndAnEmptyWordIsRefused() throws Exception {
        openBook();
        // Entry 3 is the table of contents' entry 2, which the spinner shows as Morning; only
        // chapter3 should come back.
        String sent = search("fog", false, 3);
        assertEquals("Morning", ((Spinner) search.findViewById(R.id.chapter_spinner)).getSelectedItem());
        assertTrue(sent, sent.contains("chapter3.xhtml"));
        assertFalse(sent, sent.contains("chapter2.xhtml"));
        ((EditText) search.findViewById(R.id.search_box)).setText("");
        search.findViewById(R.id.search_btn).performClick();
        // An empty word is refused with the three_letters toast instead of a search.
        assertEquals(search.getString(R.string.three_letters), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearingTheBoxAgainAndAgainKeepsOneWatcher() throws Exception {
        openBook();
        search("fog", false);
        EditText box = (EditText) search.findViewById(R.id.search_box);
        for (int i = 0; i < 3; i++) {
            box.setText("");
            box.setText("fog");
        }
        search.findViewById(R.id.close_search).performClick();
        // Three clear-and-retype rounds must still leave a single watcher on the box.
        assertEquals(1, shadowOf(box).getWatchers().size());
    }

    @Test
    public void aSearchWithNotesFindsANote() throws Exception {
        openBook();
        // Stores note n1 on chapter1 with the text Remember the zebra, so a search with notes has
        // a note to find.
        DatabaseHelper.getInstance(CSA.getInstance()).addNote(1, user, 11, 4, 4, null, "chapter1.xhtml", "<span>Every</span>",
                "chapter1.xhtml", null, "Every", null, "n1", "2024-02-01T10:00:00.00", "false", "Every", 0, "",
                "Remember the zebra", "false");
        String sent = search("zebra", true);
        assertTrue(sent, sent.contains("Remember the"));
        // The reply sent to the page must carry the id n given with this call.
        pageCalls(page, "getBookmarkById", "{\"noteId\":\"n1\"}", "n");
        assertTrue(sentToPage(page).contains("\"id\":\"n\""));
    }

    @Test
    public void aSearchOfTheBooksPagesGivesEachMatchingPageOnce() throws Exception {
        openBook();
        List<String> files = new ArrayList<>();
        // Queries the database directly: each page containing fog must come back once, in the
        // order asserted below, nav.xhtml included.
        for (BookHtmlPages page : DatabaseHelper.getInstance(CSA.getInstance()).fetchBookHtmlPagesByBookId(1, "fog")) {
            files.add(page.getFileName());
        }
        assertEquals(Arrays.asList("nav.xhtml", "chapter2.xhtml", "chapter3.xhtml"), files);
    }
}
