/*
 * Robolectric tests that drive the books screen's My Books and available-books lists through taps,
 * spinner changes and dialog buttons, then check the lists, the started intents and the database.
 * The row, shown, titles and start helpers come from BooksScreenTest, and logIn, newAccountWith,
 * download, waitUntil and progress from AppTest. Every tap goes through tap, which advances the
 * main looper's clock so the click throttle accepts it. The @Before step resets that throttle and
 * puts the device on Wi-Fi. Tests that need the mobile-data question switch the network before the
 * screen is built.
 */
package ca.dalviro.android;

import static ca.dalviro.android.BooksScreenTest.row;
import static ca.dalviro.android.BooksScreenTest.shown;
import static ca.dalviro.android.BooksScreenTest.start;
import static ca.dalviro.android.BooksScreenTest.titles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import ca.dalviro.android.db.DatabaseHelper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** My Books: its filters, deleting, a free book, the new-version choice and opening a book, against the stand-in. */
public class MyBooksScreenTest extends AppTest {

    /** The device is on Wi-Fi, so downloads start without the mobile-data question; the last tap of an earlier test is forgotten. */
    @Before
    public void onWifi() throws Exception {
        // lastClickTime is static, so it outlives a single test. Setting it to 0 lets the first
        // tap of a test through even when an earlier test tapped only moments ago.
        java.lang.reflect.Field lastClick = ca.dalviro.android.utils.AdapterUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0);
        connect(ConnectivityManager.TYPE_WIFI);
    }

    /** The device's active network is now of this type. */
    private static void connect(int type) {
        ConnectivityManager cm = (ConnectivityManager) CSA.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Taps a view a while after the last tap (AdapterUtils.preventMultipleClicks drops quicker ones). */
    private static void tap(View view) {
        // Advancing the clock by two seconds before each click keeps back-to-back taps in one
        // test, such as a button and then a dialog answer, from counting as a double click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
    }

    /** A button of the dialog shown last. */
    private static View dialogButton(int which) {
        // The tap that opens a dialog only queues its work on the main looper, so idling first
        // makes sure getLatestDialog returns that dialog and not an older one.
        shadowOf(Looper.getMainLooper()).idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    private static TextView action(BooksActivity activity, int listId, String title) throws Exception {
        // take_action is the row's single action button. Its text (open_book, download_book,
        // free_book or download_new_version) tells which state the book is in.
        return row(activity, listId, title).findViewById(R.id.take_action);
    }

    /** The titles My Books shows once the spinner is on the given filter ("[]" when the list is hidden). */
    private static String filtered(BooksActivity activity, int position) throws Exception {
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(position);
        // The one-second advance lets the spinner's selection start its reload before the wait.
        // Checking the progress view at once could find it not yet shown and then read the old
        // list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> activity.findViewById(R.id.progress_).getVisibility() != View.VISIBLE);
        return activity.findViewById(R.id.my_books_list).getVisibility() == View.VISIBLE
                ? titles(activity, R.id.my_books_list).toString() : "[]";
    }

    private static Intent nextStarted(BooksActivity activity) throws Exception {
        // peekNextStartedActivity leaves the intent queued while waiting. getNextStartedActivity
        // then removes it, so a later call sees only intents started after this one.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void myBooksFilters() throws Exception {
        logIn(newAccountWith(11), "secret123");
        BooksActivity activity = start(new Intent().putExtra("open_fragment", "myBooks"));
        assertEquals("[The Lighthouse Keeper 1]", shown(activity, R.id.my_books_list).toString());
        // Before any reading, filters 2 and 4 list the book and filter 3 hides the list.
        assertEquals("[The Lighthouse Keeper 1]", filtered(activity, 2));
        assertEquals("[]", filtered(activity, 3));
        assertEquals("[The Lighthouse Keeper 1]", filtered(activity, 4));

        // the reader records a reading as BridgeCallHandler does
        DatabaseHelper.getInstance(CSA.getInstance()).updateAccountBooksHistoryActivityDate(1,
                CSA.getInstance().mSessionManager.getUserId(), "2099-01-01T00:00:00");
        // Once a reading is recorded, the book leaves filter 2 and appears under filters 3 and 1,
        // so each filter is re-queried when it is selected.
        assertEquals("[]", filtered(activity, 2));
        assertEquals("[The Lighthouse Keeper 1]", filtered(activity, 3));
        assertEquals("[The Lighthouse Keeper 1]", filtered(activity, 1));
    }

    /** A second books screen that is closed leaves the first one's My Books working. */
    @Test
    public void myBooksFilterAfterASecondScreenCloses() throws Exception {
        logIn(newAccountWith(11), "secret123");
        BooksActivity activity = start(new Intent().putExtra("open_fragment", "myBooks"));
        shown(activity, R.id.my_books_list);
        // The second screen is taken through its whole lifecycle to destroy. The following filter
        // check shows that this teardown does not stop the first screen's reload.
        Robolectric.buildActivity(BooksActivity.class, new Intent().putExtra("open_fragment", "myBooks"))
                .setup().pause().stop().destroy();
        assertEquals("[The Lighthouse Keeper 1]", filtered(activity, 2));
    }

    /** In French, Order by title reloads the chosen filter. */
    @Test
    public void orderByTitleInFrench() throws Exception {
        // The language is set before logging in and starting the screen, so the spinner's labels
        // are built in French. Position 2 then reads "Non lu".
        CSA.getInstance().mSessionManager.setLanguage("fr");
        logIn(newAccountWith(11), "secret123");
        BooksActivity activity = start(new Intent().putExtra("open_fragment", "myBooks"));
        shown(activity, R.id.my_books_list);
        assertEquals("[The Lighthouse Keeper 1]", filtered(activity, 2));
        assertEquals("Non lu", ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem().toString());

        DatabaseHelper.getInstance(CSA.getInstance()).updateAccountBooksHistoryActivityDate(1,
                CSA.getInstance().mSessionManager.getUserId(), "2099-01-01T00:00:00");
        // The reading recorded above takes the book out of filter 2. Tapping Order by title
        // reloads that filter, and the empty result hides the list (GONE).
        tap(activity.findViewById(R.id.order_by_title));
        waitUntil(() -> activity.findViewById(R.id.progress_).getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.my_books_list).getVisibility());
    }

    /** A downloaded book opens: the reader starts on it, with the version flag. */
    @Test
    public void openDownloadedBook() throws Exception {
        logIn(newAccountWith(11), "secret123");
        download(1, false);
        BooksActivity activity = start(new Intent().putExtra("open_fragment", "myBooks"));
        shown(activity, R.id.my_books_list);
        assertEquals(activity.getString(R.string.open_book), action(activity, R.id.my_books_list, "Light").getText().toString());
        tap(action(activity, R.id.my_books_list, "Light"));
        Intent reader = nextStarted(activity);
        assertEquals(TinyMCEActivity.class.getName(), reader.getComponent().getClassName());
        // The default passed here is true, so an intent that lacked the extra would fail the
        // check.
        assertEquals(false, reader.getBooleanExtra("old_version", true));
        assertEquals(true, CSA.getInstance().mSessionManager.getOpenBook().contains("\"booksId\":1,"));
    }

    @Test
    public void deleteDownloadedBook() throws Exception {
        logIn(newAccountWith(11), "secret123");
        download(1, false);
        int user = CSA.getInstance().mSessionManager.getUserId();
        BooksActivity activity = start(new Intent().putExtra("open_fragment", "myBooks"));
        shown(activity, R.id.my_books_list);
        // The screen's delete button is tapped first, then the row's delete_from_my_books. The
        // wait checks the device copy, then the account-level download flag, and finally that the
        // row offers download_book again.
        tap(activity.findViewById(R.id.delete));
        tap(row(activity, R.id.my_books_list, "Light").findViewById(R.id.delete_from_my_books));
        DatabaseHelper db = DatabaseHelper.getInstance(CSA.getInstance());
        waitUntil(() -> db.checkIfIsDownloadedOnDevice(1) == 0);
        assertEquals(0, db.checkIfIsDownloaded(1, user));
        waitUntil(() -> activity.getString(R.string.download_book).equals(action(activity, R.id.my_books_list, "Light").getText().toString()));
    }

    /** Taps Get Free Book on a fresh account's available books. */
    private BooksActivity tapFreeBook() throws Exception {
        // newAccountWith() with no arguments gives an account whose available list offers the
        // free_book action on the Lighthouse Keeper row.
        logIn(newAccountWith(), "secret123");
        BooksActivity activity = start(new Intent().putExtra("open_fragment", "available"));
        shown(activity, R.id.available_books_list);
        assertEquals(activity.getString(R.string.free_book), action(activity, R.id.available_books_list, "Light").getText().toString());
        tap(action(activity, R.id.available_books_list, "Light"));
        return activity;
    }

    /** The free book is added, downloaded and shown in My Books, which the screen switches to. */
    @Test
    public void addFreeBook() throws Exception {
        BooksActivity activity = tapFreeBook();
        // progress holds the last progress message seen, and it stays null until the download
        // reports. Here the message must be book_downloaded.
        waitUntil(() -> progress.get() != null);
        assertEquals(activity.getString(R.string.book_downloaded), progress.get());
        assertEquals(1, DatabaseHelper.getInstance(CSA.getInstance()).checkIfIsDownloaded(3, CSA.getInstance().mSessionManager.getUserId()));
        // Pager page 0 is the page showing my_books_list, so this confirms the switch after the
        // free book is added. Book 3 is the one listed as "The Lighthouse Keeper 2".
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("[The Lighthouse Keeper 2]", shown(activity, R.id.my_books_list).toString());
        assertEquals(activity.getString(R.string.open_book), action(activity, R.id.my_books_list, "Light").getText().toString());
    }

    /** On mobile data the download question's Yes adds the free book to My Books before downloading it, as on Wi-Fi. */
    @Test
    public void addFreeBookOnMobileData() throws Exception {
        // The network must be mobile before the tap, or no download question is shown. The
        // positive button below answers it with Yes.
        connect(ConnectivityManager.TYPE_MOBILE);
        BooksActivity activity = tapFreeBook();
        tap(dialogButton(AlertDialog.BUTTON_POSITIVE));
        waitUntil(() -> progress.get() != null);
        assertEquals(activity.getString(R.string.book_downloaded), progress.get());
        int user = CSA.getInstance().mSessionManager.getUserId();
        assertEquals(1, DatabaseHelper.getInstance(CSA.getInstance()).checkIfIsDownloaded(3, user));
        assertEquals(true, DatabaseHelper.getInstance(CSA.getInstance()).checkIfBookExistsInAccount(3, user));
    }

    /** v1 downloaded, v2 in the account: the old one can be read, or the new one downloaded in its place. */
    @Test
    public void newVersionChoice() throws Exception {
        logIn(newAccountWith(11, 13), "secret123");
        download(1, false);
        int user = CSA.getInstance().mSessionManager.getUserId();
        BooksActivity activity = start(new Intent().putExtra("open_fragment", "myBooks"));
        assertEquals("[The Lighthouse Keeper 2]", shown(activity, R.id.my_books_list).toString());
        // With two versions in the account, My Books lists only version 2, and its action offers
        // the new version instead of opening the book.
        assertEquals(activity.getString(R.string.download_new_version), action(activity, R.id.my_books_list, "Light").getText().toString());

        tap(action(activity, R.id.my_books_list, "Light"));
        // The negative answer opens the downloaded version 1. The default of false makes a missing
        // extra fail the check.
        tap(dialogButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(true, nextStarted(activity).getBooleanExtra("old_version", false));
        assertEquals(true, CSA.getInstance().mSessionManager.getOpenBook().contains("\"booksId\":1,"));

        // progress still holds the earlier download's message. Clearing it makes the wait below
        // see only the new version's download.
        progress.set(null);
        tap(action(activity, R.id.my_books_list, "Light"));
        tap(dialogButton(AlertDialog.BUTTON_POSITIVE));
        waitUntil(() -> progress.get() != null);
        assertEquals(activity.getString(R.string.book_downloaded), progress.get());
        DatabaseHelper db = DatabaseHelper.getInstance(CSA.getInstance());
        assertEquals(1, db.checkIfIsDownloaded(3, user));
        // After version 2 is downloaded, book 1 is gone from the account, which shows that it was
        // replaced rather than kept alongside.
        assertEquals(false, db.checkIfBookExistsInAccount(1, user));
    }

    /** On mobile data the download question's Yes downloads the new version in the old one's place, as on Wi-Fi. */
    @Test
    public void newVersionOnMobileData() throws Exception {
        logIn(newAccountWith(11, 13), "secret123");
        download(1, false);
        // Cleared after the first download so the wait below sees only the new version's message.
        // The network switch happens afterwards so that the first download runs on Wi-Fi.
        progress.set(null);
        connect(ConnectivityManager.TYPE_MOBILE);
        BooksActivity activity = start(new Intent().putExtra("open_fragment", "myBooks"));
        shown(activity, R.id.my_books_list);
        tap(action(activity, R.id.my_books_list, "Light"));
        tap(dialogButton(AlertDialog.BUTTON_POSITIVE));
        // Two positive answers in turn: first to the new-version question, then to the mobile-data
        // question the download raises.
        tap(dialogButton(AlertDialog.BUTTON_POSITIVE));
        waitUntil(() -> progress.get() != null);
        assertEquals(activity.getString(R.string.book_downloaded), progress.get());
        assertEquals(false, DatabaseHelper.getInstance(CSA.getInstance())
                .checkIfBookExistsInAccount(1, CSA.getInstance().mSessionManager.getUserId()));
    }
}
