/*
 * Runs the account flows of HomeActivity under Robolectric and checks their results in the session
 * kept by CSA, the local DatabaseHelper, the started activities and toasts. Each flow builds a
 * screen, fills its fields and clicks, then waits with waitUntil for the answer that arrives in
 * the background. Drawer entries are reached through onItemClick positions: 1 logs out, 2 opens
 * Change Password, 3 opens the language choice, and 5 is clicked to leave Change Password. The
 * offline cases clear the active network, so log in is checked against accounts stored earlier.
 */
package ca.dalviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import ca.dalviro.android.api.APIClient;
import ca.dalviro.android.data.LoginRestClient;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.utils.SessionManager;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** The account's jobs against the stand-in server: log in, register, passwords, log out, language. */
public class AccountJobsTest extends AppTest {

    /**
     * The same SessionManager serves every screen built in a test, so a log in done on one screen
     * is seen by the next.
     */
    private static SessionManager session() {
        return CSA.getInstance().mSessionManager;
    }

    /** The home screen showing the log in form, as the drawer's "Log In" entry opens it. */
    private static HomeActivity loginScreen() {
        // The "register" value of the "login" extra opens the log in form. Checking for its button
        // makes a wrong form fail here rather than at a later findViewById.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("login", "register")).setup().get();
        assertNotNull(home.findViewById(R.id.login_button));
        return home;
    }

    private static void logIn(HomeActivity home, String email, String password) {
        ((TextView) home.findViewById(R.id.login_email)).setText(email);
        ((TextView) home.findViewById(R.id.login_password)).setText(password);
        // Only clicks. Callers wait for whatever answer they expect, because online log in
        // finishes later.
        home.findViewById(R.id.login_button).performClick();
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The home screen showing the register form filled in with this e-mail. */
    private static HomeActivity registerForm(String email) {
        // The password and its confirmation are equal, so only the e-mail differs between callers.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("login", "new user")).setup().get();
        ((TextView) home.findViewById(R.id.firstName)).setText("Nia");
        ((TextView) home.findViewById(R.id.lastName)).setText("New");
        ((TextView) home.findViewById(R.id.emailEdit)).setText(email);
        ((TextView) home.findViewById(R.id.passwordEdit)).setText("nianew1");
        ((TextView) home.findViewById(R.id.confirmPassword)).setText("nianew1");
        return home;
    }

    /** Opens the reset password dialog from the log in screen; gives the dialog. */
    private static DialogFragment resetDialog(HomeActivity home) throws Exception {
        home.findViewById(R.id.forgot_password_link).performClick();
        // The dialog fragment is looked up by its tag once it has been added.
        waitUntil(() -> home.getFragmentManager().findFragmentByTag("resetPasswordDialog") != null);
        return (DialogFragment) home.getFragmentManager().findFragmentByTag("resetPasswordDialog");
    }

    /** Opens Change Password from the drawer of a new home screen, fills it in and sends it; gives the screen. */
    private static HomeActivity changePassword(String current, String next) throws Exception {
        // A new screen is built each time, so the form starts empty. The new password and its
        // confirmation get the same value.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onItemClick(null, null, 2, 0);
        waitUntil(() -> home.findViewById(R.id.change_password) != null);
        ((TextView) home.findViewById(R.id.current_password)).setText(current);
        ((TextView) home.findViewById(R.id.new_password)).setText(next);
        ((TextView) home.findViewById(R.id.confirm_new_pass)).setText(next);
        home.findViewById(R.id.change_password).performClick();
        return home;
    }

    /** Selects the field's text from its end back to index 2, takes the selection menu's item and gives the clipboard. */
    private static String selectBackwards(EditText field, String text, int item) {
        field.setText(text);
        field.requestFocus();
        // Start is past end, so the selection runs backwards. With "Nia New" (length 7) it covers
        // indexes 2 to 6, "a New"; with "secret1" it is "cret1".
        field.setSelection(text.length(), 2);
        // The field's own selection callback handles the item with a null mode. The clipboard's
        // first item is then read back.
        field.getCustomSelectionActionModeCallback().onActionItemClicked(null, new RoboMenuItem(item));
        return ((ClipboardManager) field.getContext().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void logInOnlineOpensTheBooksAndStoresTheAccount() throws Exception {
        final HomeActivity home = loginScreen();
        logIn(home, "reader@mail.example", "reader123");
        // Peeking leaves the intent in place for the get that follows.
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent books = shadowOf(home).getNextStartedActivity();
        assertEquals(BooksActivity.class.getName(), books.getComponent().getClassName());
        assertTrue(books.getBooleanExtra("logged", false));
        assertTrue(session().isLoggedIn());
        // 101 is the account application id the server gives for this account.
        assertEquals(101, (int) session().getAccountApplicationId());
        assertEquals("reader@mail.example",
                DatabaseHelper.getInstance(home).fetchAccountById(session().getUserId()).getEmail());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        final HomeActivity home = loginScreen();
        logIn(home, "reader@mail.example", "wrong-password");
        // The visible error box marks the end of the request; only then is its message read.
        waitUntil(() -> home.findViewById(R.id.login_error).getVisibility() == View.VISIBLE);
        assertEquals("The e-mail address or password is incorrect.", text(home, R.id.login_error_message));
        assertFalse(session().isLoggedIn());
    }

    @Test
    public void logInOfflineWithTheStoredAccount() throws Exception {
        HomeActivity home = loginScreen();
        logIn(home, "second@mail.example", "second123");
        // The online log in stores the account for offline use. Waiting until there is exactly one
        // stored account makes sure it is written before the network is dropped.
        waitUntil(() -> DatabaseHelper.getInstance(home).getAllAccountsForOffline().size() == 1);
        int userId = session().getUserId();
        session().logoutUser();
        // With no active network the app takes the offline path.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        final HomeActivity offline = loginScreen();
        logIn(offline, "second@mail.example", "wrong-password");
        // This is asserted straight after the click with no wait, so the offline check must finish
        // within the click itself; the same holds for the successful log in below.
        assertEquals(offline.getString(R.string.login_offline_failed), text(offline, R.id.login_error_message));
        logIn(offline, "second@mail.example", "second123");
        assertTrue(session().isLoggedIn());
        assertEquals(userId, session().getUserId());
        assertTrue(shadowOf(offline).getNextStartedActivity().getBooleanExtra("logged", false));
    }

    @Test
    public void registerNeedsEveryFieldThenCreatesTheAccount() throws Exception {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("login", "new user")).setup().get();
        home.findViewById(R.id.createAccount).performClick();
        // An empty form is refused before any request is sent.
        assertEquals(home.getString(R.string.missing_fields), text(home, R.id.error_message));

        ((TextView) home.findViewById(R.id.firstName)).setText("Nia");
        ((TextView) home.findViewById(R.id.lastName)).setText("New");
        ((TextView) home.findViewById(R.id.emailEdit)).setText("nia.register@mail.example");
        ((TextView) home.findViewById(R.id.passwordEdit)).setText("nianew1");
        ((TextView) home.findViewById(R.id.confirmPassword)).setText("nianew1");
        home.findViewById(R.id.createAccount).performClick();
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertTrue(shadowOf(home).getNextStartedActivity().getBooleanExtra("register", false));
        assertTrue(session().isLoggedIn());
        assertEquals("nia.register@mail.example",
                DatabaseHelper.getInstance(home).fetchAccountById(session().getUserId()).getEmail());
    }

    /** Sub-domains, digits, hyphens, capitals and a plus sign are ordinary in an e-mail address. */
    @Test
    public void registerLogInAndResetPasswordTakeOrdinaryAddresses() throws Exception {
        // The same address is used for register, log in and reset password, so each step must
        // accept it unchanged.
        String email = "Nia.Reg+books@Mail-2.Example.com";
        final HomeActivity register = registerForm(email);
        register.findViewById(R.id.createAccount).performClick();
        waitUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
        assertTrue(shadowOf(register).getNextStartedActivity().getBooleanExtra("register", false));

        final HomeActivity login = loginScreen();
        logIn(login, email, "nianew1");
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        DialogFragment dialog = resetDialog(loginScreen());
        // The form's views are reached through the root view of a view inside the dialog.
        View form = dialog.getDialog().findViewById(R.id.error).getRootView();
        ((TextView) form.findViewById(R.id.email_reset)).setText(email);
        form.findViewById(R.id.link).performClick();
        // The dialog closes only on success, followed by the email_sent toast.
        waitUntil(() -> !dialog.isAdded());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.email_sent), ShadowToast.getTextOfLatestToast());
    }

    /** An error status on register, then a server that never answers the account's content: the form comes back. */
    @Test
    public void registerEndsWhenTheServerFails() throws Exception {
        // Port 0 takes any free loopback port. Each request gets status 503 with no body (length
        // -1).
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        down.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        // Clearing this static instance makes the next use build a client from the apiBaseUrl
        // property set below.
        Field client = LoginRestClient.class.getDeclaredField("sInstance");
        client.setAccessible(true);
        final HomeActivity home = registerForm("ola.fails@mail.example");
        try {
            System.setProperty("ca.dalviro.android.apiBaseUrl", "http://127.0.0.1:" + down.getAddress().getPort() + "/api/");
            client.set(null, null);
            home.findViewById(R.id.createAccount).performClick();
            // The create button is enabled again once the request has ended and the form is back.
            waitUntil(() -> home.findViewById(R.id.createAccount).isEnabled());
        } finally {
            // The default base URL is restored, and the client is cleared again, so later requests
            // go to the usual server.
            System.setProperty("ca.dalviro.android.apiBaseUrl", server.baseUrl());
            client.set(null, null);
            down.stop(0);
        }
        assertEquals(home.getString(R.string.please_try), ShadowToast.getTextOfLatestToast());

        // The OS still completes connections queued in the backlog (50) that are never accepted,
        // so a request connects but gets no answer. The 200 ms read timeout then fails it quickly.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            CSA.getInstance().mApiClient = new Retrofit.Builder()
                    .baseUrl("http://127.0.0.1:" + silent.getLocalPort() + "/api/")
                    .client(new OkHttpClient.Builder().readTimeout(200, TimeUnit.MILLISECONDS).build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                    .build().create(APIClient.class);
            // Register itself goes to the restored base URL; only the API client replaced above
            // points at the silent socket.
            home.findViewById(R.id.createAccount).performClick();
            waitUntil(() -> home.findViewById(R.id.createAccount).isEnabled());
        }
        assertEquals(home.getString(R.string.server_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetPasswordCancelledBeforeTheAnswer() throws Exception {
        DialogFragment dialog = resetDialog(loginScreen());
        View form = dialog.getDialog().findViewById(R.id.error).getRootView();
        ((TextView) form.findViewById(R.id.email_reset)).setText("nobody@mail.example");
        // Holding the server's monitor keeps both clicks and the dialog's removal inside this
        // block.
        synchronized (server) { // the stand-in answers once the dialog is gone
            form.findViewById(R.id.link).performClick();
            form.findViewById(R.id.cancel).performClick();
            waitUntil(() -> !dialog.isAdded());
        }
        // time for the server's answer
        long end = System.currentTimeMillis() + 2000;
        // Waits two seconds of wall time so that anything the server sends after the cancel still
        // reaches the app during this test.
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void resetPasswordForUnknownAndKnownEmail() throws Exception {
        HomeActivity home = loginScreen();
        home.findViewById(R.id.forgot_password_link).performClick();
        waitUntil(() -> home.getFragmentManager().findFragmentByTag("resetPasswordDialog") != null);
        final DialogFragment dialog = (DialogFragment) home.getFragmentManager().findFragmentByTag("resetPasswordDialog");
        final View form = dialog.getDialog().findViewById(R.id.error).getRootView();

        ((TextView) form.findViewById(R.id.email_reset)).setText("nobody@mail.example");
        // An unknown address keeps the dialog open and shows its error, so the same form is used
        // again for the known address.
        form.findViewById(R.id.link).performClick();
        waitUntil(() -> form.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.email_not_exist),
                ((TextView) form.findViewById(R.id.error_message)).getText().toString());

        ((TextView) form.findViewById(R.id.email_reset)).setText("reader@mail.example");
        form.findViewById(R.id.link).performClick();
        waitUntil(() -> !dialog.isAdded());
        assertEquals(home.getString(R.string.email_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordOnTheServerAndForOfflineLogIn() throws Exception {
        // The account is created by calling the service directly and synchronously, so it exists
        // before the log in through the screen.
        LoginRestClient.getInstance().service
                .registerUser("fay.change@mail.example", "first123", "first123", "Fay", "Fresh").execute();
        final HomeActivity login = loginScreen();
        logIn(login, "fay.change@mail.example", "first123");
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        final HomeActivity home = changePassword("first123", "second123");
        waitUntil(() -> home.findViewById(R.id.success).getVisibility() == View.VISIBLE);
        JsonObject online = LoginRestClient.getInstance().service
                .login("fay.change@mail.example", "second123").execute().body();
        // A log in with the new password that has an empty Errors.Messages list shows the server
        // took the change.
        assertEquals(0, online.getAsJsonObject("Errors").getAsJsonArray("Messages").size());

        session().logoutUser();
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, only the stored credentials are checked, so this log in shows they were updated
        // too.
        logIn(loginScreen(), "fay.change@mail.example", "second123");
        assertTrue(session().isLoggedIn());
    }

    @Test
    public void changePasswordThenLeaveTheScreenBeforeTheAnswer() throws Exception {
        String email = newAccountWith();
        logIn(email, "secret123");
        final HomeActivity home = changePassword("secret123", "changed123");
        // The drawer click comes right after sending, before any answer.
        home.onItemClick(null, null, 5, 0);
        // A non-zero account id for the new password shows the stored account was updated even
        // though the screen was left.
        waitUntil(() -> DatabaseHelper.getInstance(home).getUserId(email, "changed123").getAccountId() != 0);
    }

    /** Copy and cut take a selection made from its end backwards. */
    @Test
    public void copyAndCutASelectionMadeBackwards() throws Exception {
        HomeActivity register = registerForm("nia@mail.example");
        assertEquals("a New", selectBackwards(register.findViewById(R.id.firstName), "Nia New", R.id.copy));

        // With a session in place, drawer position 2 opens the Change Password form, as the
        // changePassword helper uses it.
        session().createLoginSession(1, "token");
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onItemClick(null, null, 2, 0);
        waitUntil(() -> home.findViewById(R.id.new_password) != null);
        assertEquals("cret1", selectBackwards(home.findViewById(R.id.new_password), "secret1", R.id.cut));
    }

    @Test
    public void logOutEndsTheSessionAndReopensHome() throws Exception {
        session().createLoginSession(1, "token");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Position 1 with a session logs out and starts HomeActivity again.
        home.onItemClick(null, null, 1, 0);
        assertFalse(session().isLoggedIn());
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchLanguageToFrenchAndBack() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onItemClick(null, null, 3, 0);
        waitUntil(() -> home.findViewById(R.id.french_language) != null);
        home.findViewById(R.id.french_language).performClick();
        assertEquals("fr", session().getLanguage());
        // The restart is recorded on the application's shadow, not on the screen's, and that
        // intent builds the French screen.
        HomeActivity french = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // "Connexion" shows the resources now resolve in French.
        assertEquals("Connexion", french.getString(R.string.slide_login));

        french.onItemClick(null, null, 3, 0);
        waitUntil(() -> french.findViewById(R.id.english_language) != null);
        french.findViewById(R.id.english_language).performClick();
        assertEquals("en-US", session().getLanguage());
        // A screen built afterwards reads the language from the session, so it shows English
        // again.
        HomeActivity english = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Log In", english.getString(R.string.slide_login));
    }
}
