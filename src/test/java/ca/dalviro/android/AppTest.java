package ca.dalviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import bookserver.BookServer;
import ca.dalviro.android.data.LoginRestClient;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.DownloadBookManager;
import ca.dalviro.android.fragment.LoginFragment;
import ca.dalviro.android.model.ProgressEvent;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests: the stand-in book server runs for the whole test run and the app is
 * pointed at it before CSA starts; each test gets its own database. It also holds the steps many
 * jobs start with: a fresh account, the log in screen, a book download.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BookServer server;
    private static int accounts;

    /** The last ProgressEvent message a download posted. */
    protected final AtomicReference<String> progress = new AtomicReference<>();

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = BookServer.start(0);
        }
        System.setProperty("ca.dalviro.android.apiBaseUrl", server.baseUrl());
        // Retrofit delivers enqueue() callbacks on the main looper only on a "Dalvik" VM, as on a device
        System.setProperty("java.vm.name", "Dalvik");
    }

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onProgress(ProgressEvent event) {
        progress.set(event.getMessage());
    }

    /** DatabaseHelper is a singleton: the next test's application opens its own database. */
    @After
    public void forgetDatabase() throws Exception {
        EventBus.getDefault().unregister(this);
        DatabaseHelper.getInstance(CSA.getInstance()).close();
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds (background work goes on meanwhile). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Registers a fresh account on the server (password secret123), puts the given products in its My Books, returns its e-mail. */
    protected static String newAccountWith(int... productIds) throws Exception {
        String email = "account" + (++accounts) + "." + System.nanoTime() + "@mail.example";
        LoginRestClient.getInstance().service.registerUser(email, "secret123", "secret123", "Dee", "Loader").execute();
        String token = LoginRestClient.getInstance().service.login(email, "secret123").execute().body()
                .getAsJsonObject("Result").get("access_token").getAsString();
        for (int productId : productIds) {
            post("/api/ePub/addToMyBooks", token, "ProductId=" + productId);
        }
        return email;
    }

    /** Logs in through the log in screen and waits until it opens the books screen (that start is taken). */
    protected static HomeActivity logIn(String email, String password) throws Exception {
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
            Intent next = shadowOf(home).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(BooksActivity.class.getName());
        });
        return home;
    }

    /** Downloads the stored book through DownloadBookManager and waits for its closing ProgressEvent. */
    protected String download(int booksId, boolean newVersion) throws Exception {
        progress.set(null);
        DownloadBookManager.getInstance().startDownloadingBook(
                DatabaseHelper.getInstance(CSA.getInstance()).bookById(booksId), newVersion);
        waitUntil(() -> progress.get() != null);
        return progress.get();
    }

    /** Puts a new access code for the product into the running stand-in, which ships none; returns the code. */
    @SuppressWarnings("unchecked")
    protected static String addCode(int productId, int days) throws Exception {
        Class<?> type = Class.forName("bookserver.BookServer$Code");
        Constructor<?> make = type.getDeclaredConstructor();
        make.setAccessible(true);
        Object code = make.newInstance();
        String value = "TEST-" + System.nanoTime();
        for (Object[] field : new Object[][] {{"code", value}, {"productId", productId}, {"days", days}}) {
            Field f = type.getDeclaredField((String) field[0]);
            f.setAccessible(true);
            f.set(code, field[1]);
        }
        Field codes = BookServer.class.getDeclaredField("codes");
        codes.setAccessible(true);
        synchronized (server) {
            ((Map<String, Object>) codes.get(server)).put(value, code);
        }
        return value;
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
}
