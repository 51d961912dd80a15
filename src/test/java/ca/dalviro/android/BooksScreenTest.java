/*
 * Exercises BooksActivity against the BookServer started in AppTest. Static helpers start the
 * screen from an intent, wait until a RecyclerView's BooksAdapter holds books, read titles with
 * versions, find a row by title and open an available book's redeem dialog. Tests log an account
 * in directly through the session manager and database, then redeem codes made with addCode. Other
 * tests move a redeemed period into the past to see Renew, or reopen a book after a restart. The
 * rest check that searches, category filters and the Latest and Oldest buttons give the expected
 * lists, including after a second screen has closed.
 */
package ca.dalviro.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import ca.dalviro.android.adapter.BooksAdapter;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.Category;
import android.widget.EditText;
import android.widget.TextView;
import ca.dalviro.android.data.LoginRestClient;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.view.RedeemCodeDialog;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The books screen: My Books, Available books, codes and opening a book, against the stand-in. */
public class BooksScreenTest extends AppTest {

    /**
     * Sets the component here, so callers pass a bare Intent holding only extras.
     */
    static BooksActivity start(Intent intent) {
        intent.setClass(CSA.getInstance(), BooksActivity.class);
        return Robolectric.buildActivity(BooksActivity.class, intent).setup().get();
    }

    /** Titles (with versions) the list shows, once it has some. */
    static List<String> shown(final BooksActivity activity, final int listId) throws Exception {
        // Waits for a non-empty list, since the adapter is null or empty until the server answers.
        waitUntil(() -> list(activity, listId) != null && !list(activity, listId).isEmpty());
        return titles(activity, listId);
    }

    static List<String> titles(BooksActivity activity, int listId) {
        List<String> titles = new ArrayList<>();
        for (Books b : list(activity, listId)) {
            // Title and version joined by a space, quotes removed; a title Notes on River Stones
            // with version 1 gives Notes on River Stones 1.
            titles.add((b.getTitle() + " " + b.getVersion()).replace("\"", ""));
        }
        return titles;
    }

    /** Waits until the list shows these titles; the screen may show an earlier list first. */
    static void shows(final BooksActivity activity, final int listId, final String titles) throws Exception {
        shown(activity, listId);
        // Compares against the list's toString, so callers write titles in the form [A 1, B 2].
        waitUntil(() -> titles.equals(titles(activity, listId).toString()));
    }

    static List<Books> list(BooksActivity activity, int listId) {
        RecyclerView view = activity.findViewById(listId);
        // Null until the view exists and has an adapter, which the waits above treat as not ready
        // yet.
        return view == null || view.getAdapter() == null ? null : ((BooksAdapter) view.getAdapter()).getList();
    }

    /** Registers a fresh account and logs it in as LoginFragment does; returns its id. */
    private static int logInNewAccount() throws Exception {
        // A fresh address per call keeps this registration from clashing with accounts made
        // earlier on the shared server.
        String email = "b" + System.nanoTime() + "@mail.example";
        JsonObject result = LoginRestClient.getInstance().service
                .registerUser(email, "secret1", "secret1", "Bo", "Oks").execute().body().getAsJsonObject("Result");
        int userId = result.get("userId").getAsInt();
        // Mirrors a login. The session holds the user id and token, and the account application id
        // is 100 plus the user id. The user row is saved locally with the same values.
        CSA.getInstance().mSessionManager.createLoginSession(userId, result.get("access_token").getAsString());
        CSA.getInstance().mSessionManager.setAccountApplicationId(100 + userId);
        DatabaseHelper.getInstance(CSA.getInstance()).saveUserFromInitialContent(userId, email, "Bo", "Oks", 12,
                "#000000", "#ffffff", 2, result.get("access_token").getAsString(), "", 100 + userId, "secret1", 0);
        return userId;
    }

    /** The row of the list showing the book titled so. */
    static View row(BooksActivity activity, int listId, String title) throws Exception {
        RecyclerView view = activity.findViewById(listId);
        for (int i = 0; i < list(activity, listId).size(); i++) {
            if (list(activity, listId).get(i).getTitle().contains(title)) {
                // Measuring and laying out a 1000 by 10000 area makes the RecyclerView bind its
                // view holders; without a layout, findViewHolderForAdapterPosition gives null.
                view.measure(0, 0);
                view.layout(0, 0, 1000, 10000);
                return view.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // Reached when no listed title contains the text.
        throw new AssertionError(title + " not shown");
    }

    private static RedeemCodeDialog redeemDialog(BooksActivity activity) {
        return (RedeemCodeDialog) activity.getFragmentManager().findFragmentByTag("customDialogFragment");
    }

    /** Enters the code in the open redeem dialog and waits for the success alert. */
    private static void redeem(View dialog, String code) throws Exception {
        ((EditText) dialog.findViewById(R.id.redeem_code)).setText(code);
        dialog.findViewById(R.id.redeem).performClick();
        // The alert appearing is the sign that the server took the code.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /** Opens the redeem dialog of the available book titled so. */
    private View openRedeemDialog(BooksActivity activity, String title) throws Exception {
        shown(activity, R.id.available_books_list);
        TextView action = row(activity, R.id.available_books_list, title).findViewById(R.id.take_action);
        // An available book not yet redeemed must offer redeem_code before the click.
        assertEquals(activity.getString(R.string.redeem_code), action.getText().toString());
        action.performClick();
        // Waits for both the fragment and its Dialog, since the Dialog exists only once the
        // fragment has been shown.
        waitUntil(() -> redeemDialog(activity) != null && redeemDialog(activity).getDialog() != null);
        // Returns the root of the dialog's views, so later lookups reach the code field, the
        // buttons and the error text.
        return redeemDialog(activity).getDialog().findViewById(R.id.redeem_code).getRootView();
    }

    /** A code's period that has run out: My Books offers Renew, not Open. */
    @Test
    public void expiredBookOffersRenew() throws Exception {
        int user = logInNewAccount();
        BooksActivity available = start(new Intent().putExtra("open_fragment", "available"));
        // Redeems a fresh 30-day code for product 12 through the River row.
        redeem(openRedeemDialog(available, "River"), addCode(12, 30));
        available.finish();
        // Next, the first active account book's start and end are moved into the past, so its 30
        // days have run out.
        DatabaseHelper db = DatabaseHelper.getInstance(CSA.getInstance());
        // the 30 days have passed
        db.updateAccontBookWithStartAndEndDate(user, db.getActiveAccountBooks(user).get(0).getAccountCodeId(),
                "2020-01-01 00:00:00", "2020-01-31 00:00:00");

        BooksActivity activity = start(new Intent().putExtra("open_fragment", "myBooks"));
        shown(activity, R.id.my_books_list);
        TextView action = row(activity, R.id.my_books_list, "River").findViewById(R.id.take_action);
        // With the end passed, the row's action reads renew_code instead of open.
        assertEquals(activity.getString(R.string.renew_code), action.getText().toString());
    }

    /** A book opened from the available books can be opened again once the screen is back. */
    @Test
    public void openFromAvailableBooksAgain() throws Exception {
        logInNewAccount();
        BooksActivity redeemed = start(new Intent().putExtra("open_fragment", "available"));
        redeem(openRedeemDialog(redeemed, "River"), addCode(12, 365));
        redeemed.finish();
        // Downloads stored book 2 before the screen is built again, so the row's action can read
        // open_book.
        download(2, false);

        ActivityController<BooksActivity> screen = Robolectric.buildActivity(BooksActivity.class,
                new Intent(CSA.getInstance(), BooksActivity.class).putExtra("open_fragment", "available")).setup();
        BooksActivity activity = screen.get();
        shown(activity, R.id.available_books_list);
        TextView open = row(activity, R.id.available_books_list, "River").findViewById(R.id.take_action);
        assertEquals(activity.getString(R.string.open_book), open.getText().toString());
        open.performClick();
        // Open starts another activity; the test only waits for that start.
        waitUntil(() -> shadowOf(activity).getNextStartedActivity() != null);
        // Takes the screen through pause, stop, restart and resume, as when coming back from the
        // reader; the Open action must then still be enabled.
        screen.pause().stop().restart().resume();
        assertEquals(true, row(activity, R.id.available_books_list, "River").findViewById(R.id.take_action).isEnabled());
    }

    @Test
    public void redeemWrongThenGoodCode() throws Exception {
        logInNewAccount();
        BooksActivity activity = start(new Intent().putExtra("open_fragment", "available"));
        View dialog = openRedeemDialog(activity, "River");
        ((EditText) dialog.findViewById(R.id.redeem_code)).setText("NO-SUCH-CODE");
        dialog.findViewById(R.id.redeem).performClick();
        // The refusal arrives asynchronously, so the test waits for error text before checking it.
        waitUntil(() -> ((TextView) dialog.findViewById(R.id.error_message)).getText().length() > 0);
        assertEquals("This code is not valid.", ((TextView) dialog.findViewById(R.id.error_message)).getText().toString());

        // A good code then works in the same dialog, leaving exactly one active account book for
        // the user.
        redeem(dialog, addCode(12, 365));
        int user = CSA.getInstance().mSessionManager.getUserId();
        assertEquals(1, DatabaseHelper.getInstance(CSA.getInstance()).getActiveAccountBooks(user).size());
    }

    /** The dialog closed while the library is read again: the alert still comes, and its OK goes back to the books screen on the stack. */
    @Test
    public void redeemThenCloseTheDialogBeforeTheLibraryIsRead() throws Exception {
        logInNewAccount();
        BooksActivity activity = start(new Intent().putExtra("open_fragment", "available"));
        View dialog = openRedeemDialog(activity, "River");
        ((EditText) dialog.findViewById(R.id.redeem_code)).setText(addCode(12, 30));
        dialog.findViewById(R.id.redeem).performClick();
        // Cancel right after Redeem closes the dialog while the request is still in flight.
        dialog.findViewById(R.id.cancel).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent books = shadowOf(activity).getNextStartedActivity();
        assertEquals(BooksActivity.class.getName(), books.getComponent().getClassName());
        // OK must start BooksActivity with FLAG_ACTIVITY_CLEAR_TOP, which goes back to the screen
        // already on the stack.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, books.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** A second search from the home screen lists only its own results, not the catalogue too. */
    @Test
    public void secondSearchFromHome() throws Exception {
        // The first search must narrow the list to The Lighthouse Keeper 2 before it is closed.
        BooksActivity first = start(new Intent().putExtra("search", "keeper"));
        shows(first, R.id.available_books_list, "[The Lighthouse Keeper 2]");
        first.finish();

        BooksActivity second = start(new Intent().putExtra("search", "pebble"));
        TextView message = second.findViewById(R.id.search_message);
        waitUntil(() -> message.getText().toString().equals(second.getString(R.string.search_term) + "pebble"));
        // time for a list request made beside the search to answer
        long end = System.currentTimeMillis() + 3000;
        // Waits a fixed three seconds; waitUntil keeps idling the main looper, so a late answer
        // would be delivered.
        waitUntil(() -> System.currentTimeMillis() > end);
        // The list stays hidden and empty, so no catalogue answer has filled it.
        assertEquals(View.GONE, second.findViewById(R.id.available_books_list).getVisibility());
        assertEquals("[]", titles(second, R.id.available_books_list).toString());
    }

    /** A second books screen that closes leaves the first one's list answering its sort buttons. */
    @Test
    public void availableSortAfterASecondScreenCloses() throws Exception {
        BooksActivity activity = start(new Intent().putExtra("open_fragment", "available"));
        shows(activity, R.id.available_books_list, "[Notes on River Stones 1, The Lighthouse Keeper 2]");
        // A second screen is fully created and destroyed; the first must still react to its sort
        // buttons afterwards.
        Robolectric.buildActivity(BooksActivity.class, new Intent().putExtra("open_fragment", "available"))
                .setup().pause().stop().destroy();
        activity.findViewById(R.id.order_by_latest).performClick();
        // Latest reverses the starting order, putting The Lighthouse Keeper 2 first.
        shows(activity, R.id.available_books_list, "[The Lighthouse Keeper 2, Notes on River Stones 1]");
    }

    /** Search results sorted by date: Latest puts the newest book first and Oldest the oldest. */
    @Test
    public void searchResultsSortedByDate() throws Exception {
        BooksActivity search = start(new Intent().putExtra("search", "the"));
        shows(search, R.id.available_books_list, "[Notes on River Stones 1, The Lighthouse Keeper 2]");
        // Each pair is a sort button and the index where The Lighthouse Keeper 2 must then appear:
        // 0 after Latest, 1 after Oldest.
        for (int[] order : new int[][] {{R.id.order_by_latest, 0}, {R.id.order_by_oldest, 1}}) {
            search.findViewById(order[0]).performClick();
            // Waits for the list to be shown again after the sort click before reading it.
            waitUntil(() -> search.findViewById(R.id.available_books_list).getVisibility() == View.VISIBLE);
            assertEquals("The Lighthouse Keeper 2", titles(search, R.id.available_books_list).get(order[1]));
        }
    }

    @Test
    public void availableBooksSortedSearchedAndByCategory() throws Exception {
        BooksActivity activity = start(new Intent().putExtra("open_fragment", "available"));
        shows(activity, R.id.available_books_list, "[Notes on River Stones 1, The Lighthouse Keeper 2]");
        activity.findViewById(R.id.order_by_latest).performClick();
        // Waits instead of checking at once, since the sorted list arrives asynchronously.
        waitUntil(() -> list(activity, R.id.available_books_list).get(0).getTitle().contains("Lighthouse"));
        activity.findViewById(R.id.order_by_oldest).performClick();
        waitUntil(() -> list(activity, R.id.available_books_list).get(0).getTitle().contains("River"));
        activity.finish();

        BooksActivity search = start(new Intent().putExtra("search", "stones"));
        shows(search, R.id.available_books_list, "[Notes on River Stones 1]");
        search.finish();

        // Category id 1, named Stories, should list only The Lighthouse Keeper 2.
        Category guides = new Category();
        guides.setId(1);
        guides.setName("Stories");
        BooksActivity category = start(new Intent().putExtra("selected_category", true).putExtra("category", guides));
        shows(category, R.id.available_books_list, "[The Lighthouse Keeper 2]");
    }
}
