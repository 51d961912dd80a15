package ca.dalviro.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import bookserver.BookServer;
import ca.dalviro.android.db.DatabaseHelper;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests: the stand-in book server runs for the whole test run and the app is
 * pointed at it before CSA starts; each test gets its own database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BookServer server;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = BookServer.start(0);
        }
        System.setProperty("ca.dalviro.android.apiBaseUrl", server.baseUrl());
        // Retrofit delivers enqueue() callbacks on the main looper only on a "Dalvik" VM, as on a device
        System.setProperty("java.vm.name", "Dalvik");
    }

    /** DatabaseHelper is a singleton: the next test's application opens its own database. */
    @After
    public void forgetDatabase() throws Exception {
        DatabaseHelper.getInstance(CSA.getInstance()).close();
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds (background work goes on meanwhile). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
