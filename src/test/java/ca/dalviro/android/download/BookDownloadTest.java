package ca.dalviro.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import ca.dalviro.android.AppTest;
import ca.dalviro.android.BooksActivity;
import ca.dalviro.android.CSA;
import ca.dalviro.android.HomeActivity;
import ca.dalviro.android.R;
import ca.dalviro.android.data.LoginRestClient;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.fragment.LoginFragment;
import ca.dalviro.android.model.ProgressEvent;
import ca.dalviro.android.rest.RestClient;
import ca.dalviro.android.utils.service.Constants;
import ca.dalviro.android.utils.service.InitialSyncService;
import ca.dalviro.android.utils.service.SyncProvider;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Book download from the stand-in server, and the initial content after log in. */
public class BookDownloadTest extends AppTest {

    /** The last ProgressEvent message the download posted. */
    private final AtomicReference<String> progress = new AtomicReference<>();
    private static int accounts;

    @Subscribe
    public void onProgress(ProgressEvent event) {
        progress.set(event.getMessage());
    }

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    // ---------------------------------------------------------------------------------------------
    // Steps other tests may reuse

    /** Registers a fresh account on the server, puts the given products in its My Books, returns its e-mail. */
    public static String newAccountWith(int... productIds) throws Exception {
        String email = "download" + (++accounts) + "." + System.nanoTime() + "@mail.example";
        LoginRestClient.getInstance().service.registerUser(email, "secret123", "secret123", "Dee", "Loader").execute();
        String token = LoginRestClient.getInstance().service.login(email, "secret123").execute().body()
                .getAsJsonObject("Result").get("access_token").getAsString();
        for (int productId : productIds) {
            post("/api/ePub/addToMyBooks", token, "ProductId=" + productId);
        }
        return email;
    }

    /** Logs in through the log in screen and waits until it opens the books screen. */
    public static HomeActivity logIn(String email, String password) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("login", "register")).setup().get();
        LoginFragment login = null;
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof LoginFragment) {
                login = (LoginFragment) f;
            }
        }
        login.loginUser(email, password);
        waitUntil(() -> {
            Intent next = shadowOf(home).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(BooksActivity.class.getName());
        });
        return home;
    }

    /** Downloads the stored book through DownloadBookManager and waits for its closing ProgressEvent. */
    private String download(int booksId, boolean newVersion) throws Exception {
        progress.set(null);
        DownloadBookManager.getInstance().startDownloadingBook(db().bookById(booksId), newVersion);
        waitUntil(() -> progress.get() != null);
        return progress.get();
    }

    private static DatabaseHelper db() {
        return DatabaseHelper.getInstance(CSA.getInstance());
    }

    private static int userId() {
        return CSA.getInstance().mSessionManager.getUserId();
    }

    private static File bookFolder() {
        return new File(CSA.getInstance().getExternalFilesDir(null), "The_Lighthouse_Keeper");
    }

    /** The same account on another device fetches a book's content (and so takes that version). */
    private static void otherDeviceTakes(int productId) throws Exception {
        JsonObject answer = RestClient.getInstance().service.downloadBookContentAndUserData(
                CSA.getInstance().mSessionManager.getAccountApplicationId(), productId,
                "2030-01-01 00:00:00+0000", true, "Android").execute().body();
        assertEquals(0, answer.getAsJsonObject("Errors").get("ErrorsNumber").getAsInt());
    }

    private static void post(String path, String token, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl().replaceAll("/api/?$", "") + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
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
        assertEquals(1, db().checkIfIsDownloadedOnDevice(1));
        assertFalse(db().getTOC(1).isEmpty());
    }

    @Test
    public void refusedConfirmDeletesTheBookAndShowsTheServersMessage() throws Exception {
        logIn(newAccountWith(11), "secret123");
        progress.set(null);
        // Holding the hand-off of the content answer: the app has its answer for the old version
        // when, elsewhere, the account takes the new one; the confirm of the old one is refused.
        synchronized (DownloadBookSyncManager.getInstance()) {
            DownloadBookManager.getInstance().startDownloadingBook(db().bookById(1), false);
            waitUntil(() -> {
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement frame : stack) {
                        if (frame.getMethodName().equals("setDownloadContentFinished")) {
                            return true;
                        }
                    }
                }
                return false;
            });
            otherDeviceTakes(13);
        }
        waitUntil(() -> progress.get() != null);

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
        new SyncProvider().sync().blockingFirst();
        assertTrue(db().checkIfBookExists(3));

        assertEquals(CSA.getInstance().getString(R.string.book_downloaded), download(3, true));
        assertFalse(db().checkIfBookExistsInAccount(1, userId()));
        assertTrue(db().checkIfBookExistsInAccount(3, userId()));
        assertTrue(new File(bookFolder(), "OEBPS/chapter4.xhtml").isFile());
        assertFalse(db().getTOC(3).isEmpty());
        assertEquals(tocOfFirst, db().getTOC(1).size());
    }
}
