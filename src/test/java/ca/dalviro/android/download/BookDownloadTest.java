/*
 * Tests logging in, downloading a book and replacing it with a new version against the app's book
 * server. Tests log in a new account and call download, then check files under the book's folder
 * and rows in DatabaseHelper. The refused-confirm test needs a precise order: it waits for a
 * SetUpEvent and for no HTTP calls to be in flight, then has the same account take version 13
 * elsewhere before the queued content answer is handled. otherDeviceTakes calls the book content
 * endpoint directly to play the other device.
 */
package ca.dalviro.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import ca.dalviro.android.AppTest;
import ca.dalviro.android.CSA;
import ca.dalviro.android.HomeActivity;
import ca.dalviro.android.R;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.rest.RestClient;
import ca.dalviro.android.utils.service.Constants;
import ca.dalviro.android.utils.service.InitialSyncService;
import ca.dalviro.android.utils.service.SyncProvider;
import com.google.gson.JsonObject;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Book download from the stand-in server, and the initial content after log in. */
public class BookDownloadTest extends AppTest {

    private static DatabaseHelper db() {
        return DatabaseHelper.getInstance(CSA.getInstance());
    }

    private static int userId() {
        return CSA.getInstance().mSessionManager.getUserId();
    }

    /**
     * The folder the downloaded book is unpacked into, checked for chapter files and removed when
     * a download is refused.
     */
    private static File bookFolder() {
        return new File(CSA.getInstance().getExternalFilesDir(null), "The_Lighthouse_Keeper");
    }

    /** The same account on another device fetches a book's content (and so takes that version). */
    private static void otherDeviceTakes(int productId) throws Exception {
        // The answer's error count must be zero, which shows the request for this product was
        // accepted.
        JsonObject answer = RestClient.getInstance().service.downloadBookContentAndUserData(
                CSA.getInstance().mSessionManager.getAccountApplicationId(), productId,
                "2030-01-01 00:00:00+0000", true, "Android").execute().body();
        assertEquals(0, answer.getAsJsonObject("Errors").get("ErrorsNumber").getAsInt());
    }


    // ---------------------------------------------------------------------------------------------

    @Test
    public void logInStoresTheInitialBooksAndStartsTheFirstSync() throws Exception {
        String email = newAccountWith(11);
        HomeActivity home = logIn(email, "secret123");
        assertEquals(email, db().fetchAccountById(userId()).getEmail());
        assertTrue(db().checkIfBookExists(1));
        assertTrue(db().checkIfBookExistsInAccount(1, userId()));
        Intent sync;
        // Started services are drained in order until the sync start action appears; if the queue
        // runs out first, assertNotNull fails.
        do {
            sync = shadowOf(home).getNextStartedService();
            assertNotNull(sync);
        } while (!Constants.ACTION.STARTFOREGROUND_ACTION.equals(sync.getAction()));
        assertEquals(InitialSyncService.class.getName(), sync.getComponent().getClassName());
    }

    @Test
    public void downloadStoresPagesStylesTocAndFiles() throws Exception {
        logIn(newAccountWith(11), "secret123");
        assertEquals(CSA.getInstance().getString(R.string.book_downloaded), download(1, false));

        assertTrue(new File(bookFolder(), "OEBPS/chapter1.xhtml").isFile());
        assertFalse(db().getBookHtmlPagesForBook(1).isEmpty());
        assertFalse(db().getAllStyleSheetsForBook(1).isEmpty());
        // 1 marks the book as downloaded on this device, while failed or refused downloads leave
        // 0.
        assertEquals(1, db().checkIfIsDownloadedOnDevice(1));
        assertFalse(db().getTOC(1).isEmpty());
    }

    @Test
    public void theFirstSyncServiceTakesAStartWithNoAction() {
        // Passes as long as starting the service with an Intent that has no action does not throw.
        Robolectric.buildService(InitialSyncService.class, new Intent()).create().startCommand(0, 1);
    }

    @Test
    public void aBookThatCannotBeUnpackedIsNotKeptAsDownloaded() throws Exception {
        logIn(newAccountWith(11), "secret123");
        // A file left where the book's folder goes: unpacking into it fails.
        assertTrue(bookFolder().createNewFile());
        // Unpacking fails because a plain file sits at the folder path, and the failure message
        // ends the returned text.
        String message = download(1, false);
        assertTrue(message, message.endsWith("Book is not downloaded, please try again later"));
        assertEquals(0, db().checkIfIsDownloadedOnDevice(1));
    }

    /** Set when the book file is in while its content answer still waits (SetUpEvent from the file task). */
    private final AtomicBoolean fileIn = new AtomicBoolean();

    @Subscribe
    public void onSetUp(SetUpEvent event) {
        // Each SetUpEvent sets the flag, which the refused-confirm test polls.
        fileIn.set(true);
    }

    @Test
    public void refusedConfirmDeletesTheBookAndShowsTheServersMessage() throws Exception {
        logIn(newAccountWith(11), "secret123");
        // Earlier progress is cleared, so the later wait ends only on this download's message.
        progress.set(null);
        // The content answer waits on the main looper (busy, as a device's UI thread may be) until
        // the book file is in: meanwhile the account takes the new version elsewhere, so the old
        // one's confirm is refused.
        fileIn.set(false);
        DownloadBookManager.getInstance().startDownloadingBook(db().bookById(1), false);
        long end = System.currentTimeMillis() + 60000;
        // Waits up to 60 s for the file to be in and for OkHttp to have no running call. Only then
        // has the content answer arrived while still waiting on the main looper, so the version
        // switch below comes before it is handled.
        while (!fileIn.get() || RestClient.getInstance().client.dispatcher().runningCallsCount() > 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        otherDeviceTakes(13);
        waitUntil(() -> progress.get() != null);

        // The server's refusal text is shown, the folder is deleted and the book is not marked as
        // downloaded.
        assertEquals("This book is not in your books.", progress.get());
        assertFalse(bookFolder().exists());
        assertEquals(0, db().checkIfIsDownloadedOnDevice(1));
    }

    @Test
    public void newVersionReplacesTheFirst() throws Exception {
        logIn(newAccountWith(11), "secret123");
        download(1, false);
        int tocOfFirst = db().getTOC(1).size();
        otherDeviceTakes(13);
        // The sync brings product 13's book, id 3, into the database before it can be downloaded
        // as a replacement.
        new SyncProvider().sync().blockingFirst();
        assertTrue(db().checkIfBookExists(3));

        assertEquals(CSA.getInstance().getString(R.string.book_downloaded), download(3, true));
        assertFalse(db().checkIfBookExistsInAccount(1, userId()));
        assertTrue(db().checkIfBookExistsInAccount(3, userId()));
        assertTrue(new File(bookFolder(), "OEBPS/chapter4.xhtml").isFile());
        assertFalse(db().getTOC(3).isEmpty());
        // Replacing the book keeps book 1's table-of-contents rows at the same count.
        assertEquals(tocOfFirst, db().getTOC(1).size());
    }
}
