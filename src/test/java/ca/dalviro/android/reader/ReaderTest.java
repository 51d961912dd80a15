/*
 * Robolectric tests of the reader activity on the downloaded book, each started by openBook from
 * ReaderTestBase. They cover the initCSAObject data kept in init, chapter loading and the next
 * arrow, reading history, a second reader instance, the copy tool, and how choices on the settings
 * screen reach the page, the local settings and the server's account. Java is driven through page
 * calls made with call and answer, and what Java sends back is read with lastMessage.
 */
package ca.dalviro.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import ca.dalviro.android.CSA;
import ca.dalviro.android.R;
import ca.dalviro.android.SettingsActivity;
import ca.dalviro.android.TinyMCEActivity;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.Settings;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ReaderTest extends ReaderTestBase {

    @Test
    public void downloadedBookOpensWithChapterAndStyle() throws Exception {
        openBook();
        assertTrue(init.getString("htmlContent").contains("The Light on the Point"));
        assertEquals("#000000", init.getString("FontColor"));
        assertEquals("#ffffff", init.getString("BackgroundColor"));
        assertEquals(0, init.getInt("activeChapterIndex"));
        assertTrue(init.getString("cssContent").contains("line-height"));
    }

    @Test
    public void nextChapterAndLastChapterDisablesNext() throws Exception {
        openBook();
        JSONObject chapter = new JSONObject(call("getChapterData", "chapter2.xhtml"));
        assertTrue(chapter.getString("htmlContent").contains("A Ship in the Fog"));
        // The test relies on getMarkings for a chapter being what makes the reader treat that
        // chapter as open. The next arrow then follows that chapter's place in orderedChaptersAll.
        call("getMarkings", "chapter2.xhtml");
        assertTrue(reader.findViewById(R.id.next_arrow).isEnabled());
        JSONArray all = init.getJSONArray("orderedChaptersAll");
        call("getMarkings", all.getString(all.length() - 1));
        assertFalse(reader.findViewById(R.id.next_arrow).isEnabled());
    }

    @Test
    public void historyShowsLocalTimeAndGoingBackDropsLaterEntries() throws Exception {
        // Toronto is never at UTC, so a history time given in UTC would fail the local-time check
        // below.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"));
        openBook();
        visit("chapter2.xhtml");
        // A pause of over one second keeps the two visits' timestamps apart, even at one-second
        // resolution.
        Thread.sleep(1100);
        visit("chapter3.xhtml");
        JSONArray history = new JSONArray(call("getHistory_new", ""));
        assertEquals("chapter3.xhtml", history.getJSONObject(0).getString("chapterId"));
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        assertTrue(history.getJSONObject(0).getString("time").startsWith(local.format(new Date())));
        // Going back to the chapter2 visit sends its timestamp as from. The count then expected is
        // one fewer, which means only the later chapter3 visit goes.
        call("deletePreviousHistory", "{\"from\":\"" + history.getJSONObject(1).getString("timestamp") + "\"}");
        waitUntil(() -> new JSONArray(call("getHistory_new", "")).length() == history.length() - 1);
    }

    private void visit(String chapterId) throws Exception {
        call("addUserHistoryActivity", "{\"addUserHistoryActivityContent\":[{\"chapter\":\"c\",\"chapterId\":\""
                + chapterId + "\",\"actionType\":1,\"contentToUpdate\":\"\"}]}");
    }

    @Test
    public void newerReaderStillAnswersAfterAnOlderOneCloses() throws Exception {
        openBook();
        // A second reader built from the same intent takes over page through showPage before the
        // first reader is closed.
        showPage(Robolectric.buildActivity(TinyMCEActivity.class, reader.getIntent()).setup().get());
        readerController.pause().stop().destroy();
        assertTrue(call("getChapterData", "chapter2.xhtml").contains("A Ship in the Fog"));
    }

    @Test
    public void readerOpensForAnAccountWithoutBackgroundColour() throws Exception {
        openBook();
        // The session account is kept as JSON. Gson's default toJson leaves the null colour out,
        // so the reader opens for an account with no background colour key at all.
        Accounts account = new Gson().fromJson(CSA.getInstance().mSessionManager.getAccount(), Accounts.class);
        account.setBackgroundColor(null);
        CSA.getInstance().mSessionManager.setAccount(new Gson().toJson(account));
        // The test passes if this reader still completes the handshake and sends initCSAObject.
        showPage(Robolectric.buildActivity(TinyMCEActivity.class, reader.getIntent()).setup().get());
    }

    @Test
    public void copyReachesClipboard() throws Exception {
        openBook();
        reader.findViewById(R.id.copy_tool).performClick();
        assertEquals("copytoClipboard", lastMessage().getString("name"));
        answer("{\"plainText\":\"ninety-one steps\",\"textHtml\":\"ninety-one steps\"}");
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ninety-one steps", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void settingsSavedReachPageAndAccount() throws Exception {
        openBook();
        reader.findViewById(R.id.menu_settings).performClick();
        // Robolectric only records the started intent. The test therefore builds SettingsActivity
        // itself and pauses the reader, as the system would.
        Intent intent = shadowOf(reader).getNextStartedActivity();
        readerController.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // These two choices are expected to give white text on black and page view 1. The
        // assertions compare exact strings, so the upper-case #FFFFFF differs from the lower-case
        // colours the book opened with.
        settings.findViewById(R.id.arabian_style).performClick();
        settings.findViewById(R.id.single).performClick();
        settings.getSupportActionBar().getCustomView().findViewById(R.id.save_text).performClick();
        assertTrue(settings.isFinishing());
        // Resuming the reader is what sends pageSettings to the page.
        readerController.resume();
        assertEquals("pageSettings", lastMessage().getString("name"));
        JSONObject sent = new JSONObject(lastMessage().getString("data"));
        assertEquals("#000000", sent.getString("BackgroundColor"));
        assertEquals("#FFFFFF", sent.getString("FontColor"));
        assertEquals(1, sent.getInt("PageView"));
        Settings stored = DatabaseHelper.getInstance(CSA.getInstance()).getSetting(userId);
        assertEquals("#000000", stored.getBackgroundColor());
        assertEquals(sent.getInt("FontSize"), stored.getFontSize());
        // The server's copy changes only after the app syncs, hence the wait. toString of a JSON
        // string keeps its quotes.
        waitUntil(() -> "\"#000000\"".equals(account().get("BackgroundColor").toString()));
        assertEquals(1, account().get("PageView").getAsInt());
    }

    @Test
    public void fontSizeChosenWithTheSliderIsSaved() throws Exception {
        openBook();
        int size = DatabaseHelper.getInstance(CSA.getInstance()).getSetting(userId).getFontSize();
        reader.findViewById(R.id.menu_settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(reader).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.text_zoom).performClick();
        settings.getSupportActionBar().getCustomView().findViewById(R.id.save_text).performClick();
        // One click on text_zoom is expected to raise the saved font size by exactly one.
        assertEquals(size + 1, DatabaseHelper.getInstance(CSA.getInstance()).getSetting(userId).getFontSize());
    }

    /**
     * Reads the Account object from the Result of the downloadInitialContent answer, fetched
     * through the app's own API client and blocking until it arrives.
     */
    private JsonObject account() {
        return CSA.getInstance().mApiClient.downloadInitialContentSingle().blockingGet()
                .getAsJsonObject("Result").getAsJsonObject("Account");
    }
}
