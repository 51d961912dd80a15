package ca.dalviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;
import ca.dalviro.android.data.LoginRestClient;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.utils.SessionManager;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The account's jobs against the stand-in server: log in, register, passwords, log out, language. */
public class AccountJobsTest extends AppTest {

    private static SessionManager session() {
        return CSA.getInstance().mSessionManager;
    }

    /** The home screen showing the log in form, as the drawer's "Log In" entry opens it. */
    private static HomeActivity loginScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("login", "register")).setup().get();
        assertNotNull(home.findViewById(R.id.login_button));
        return home;
    }

    private static void logIn(HomeActivity home, String email, String password) {
        ((TextView) home.findViewById(R.id.login_email)).setText(email);
        ((TextView) home.findViewById(R.id.login_password)).setText(password);
        home.findViewById(R.id.login_button).performClick();
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void logInOnlineOpensTheBooksAndStoresTheAccount() throws Exception {
        final HomeActivity home = loginScreen();
        logIn(home, "reader@mail.example", "reader123");
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent books = shadowOf(home).getNextStartedActivity();
        assertEquals(BooksActivity.class.getName(), books.getComponent().getClassName());
        assertTrue(books.getBooleanExtra("logged", false));
        assertTrue(session().isLoggedIn());
        assertEquals(101, (int) session().getAccountApplicationId());
        assertEquals("reader@mail.example",
                DatabaseHelper.getInstance(home).fetchAccountById(session().getUserId()).getEmail());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        final HomeActivity home = loginScreen();
        logIn(home, "reader@mail.example", "wrong-password");
        waitUntil(() -> home.findViewById(R.id.login_error).getVisibility() == View.VISIBLE);
        assertEquals("The e-mail address or password is incorrect.", text(home, R.id.login_error_message));
        assertFalse(session().isLoggedIn());
    }

    @Test
    public void logInOfflineWithTheStoredAccount() throws Exception {
        HomeActivity home = loginScreen();
        logIn(home, "second@mail.example", "second123");
        waitUntil(() -> DatabaseHelper.getInstance(home).getAllAccountsForOffline().size() == 1);
        int userId = session().getUserId();
        session().logoutUser();
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        final HomeActivity offline = loginScreen();
        logIn(offline, "second@mail.example", "wrong-password");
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

    @Test
    public void resetPasswordForUnknownAndKnownEmail() throws Exception {
        HomeActivity home = loginScreen();
        home.findViewById(R.id.forgot_password_link).performClick();
        waitUntil(() -> home.getFragmentManager().findFragmentByTag("resetPasswordDialog") != null);
        final DialogFragment dialog = (DialogFragment) home.getFragmentManager().findFragmentByTag("resetPasswordDialog");
        final View form = dialog.getDialog().findViewById(R.id.error).getRootView();

        ((TextView) form.findViewById(R.id.email_reset)).setText("nobody@mail.example");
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
        LoginRestClient.getInstance().service
                .registerUser("fay.change@mail.example", "first123", "first123", "Fay", "Fresh").execute();
        final HomeActivity login = loginScreen();
        logIn(login, "fay.change@mail.example", "first123");
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onItemClick(null, null, 2, 0);
        waitUntil(() -> home.findViewById(R.id.change_password) != null);
        ((TextView) home.findViewById(R.id.current_password)).setText("first123");
        ((TextView) home.findViewById(R.id.new_password)).setText("second123");
        ((TextView) home.findViewById(R.id.confirm_new_pass)).setText("second123");
        home.findViewById(R.id.change_password).performClick();
        waitUntil(() -> home.findViewById(R.id.success).getVisibility() == View.VISIBLE);
        JsonObject online = LoginRestClient.getInstance().service
                .login("fay.change@mail.example", "second123").execute().body();
        assertEquals(0, online.getAsJsonObject("Errors").getAsJsonArray("Messages").size());

        session().logoutUser();
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        logIn(loginScreen(), "fay.change@mail.example", "second123");
        assertTrue(session().isLoggedIn());
    }

    @Test
    public void logOutEndsTheSessionAndReopensHome() throws Exception {
        session().createLoginSession(1, "token");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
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
        HomeActivity french = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        assertEquals("Connexion", french.getString(R.string.slide_login));

        french.onItemClick(null, null, 3, 0);
        waitUntil(() -> french.findViewById(R.id.english_language) != null);
        french.findViewById(R.id.english_language).performClick();
        assertEquals("en-US", session().getLanguage());
        HomeActivity english = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Log In", english.getString(R.string.slide_login));
    }
}
