package ca.dalviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import bookserver.BookServer;
import ca.dalviro.android.data.LoginRestClient;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.EPubActivityHistories;
import ca.dalviro.android.model.Markings;
import ca.dalviro.android.utils.BridgeCallHandler;
import ca.dalviro.android.utils.service.SyncProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.reactivex.disposables.CompositeDisposable;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.junit.Test;

/**
 * Sync between two devices of one account: each device is its own database file, put aside while
 * the other one runs. Both log in first; what one syncs up reaches the other by its next sync.
 */
public class SyncTest extends AppTest {

    private static final int BOOK = 1;
    private static final String CHAPTER = "chapter1.xhtml";

    private File deviceA;
    private File deviceB;

    /** Registers a new account on the server, logs it in on this device and gives its id. */
    private int newUser() throws Exception {
        JsonObject login = LoginRestClient.getInstance().service.registerUser(
                "sync" + System.nanoTime() + "@mail.example", "secret1", "secret1", "Sam", "Sync")
                .execute().body().getAsJsonObject("Result");
        int user = login.get("userId").getAsInt();
        CSA.getInstance().mSessionManager.createLoginSession(user, login.get("access_token").getAsString());
        logIn(user);
        return user;
    }

    @Test
    public void markingHistoryRemovalAndSettingsReachTheOtherDevice() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // West of UTC: history is stamped in local time, markings and the last sync in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        try {
            deviceA = new File(dbFile().getPath() + ".a");
            deviceB = new File(dbFile().getPath() + ".b");
            int user = newUser();
            switchTo(deviceA, deviceB);
            logIn(user);
            switchTo(deviceB, deviceA);
            nextSecond();

            // Device A highlights a passage, reads a chapter, syncs.
            BridgeCallHandler reader = new BridgeCallHandler(Looper.getMainLooper(), new CompositeDisposable());
            reader.addHighlightOrUnderline("[{\"chapterId\":\"" + CHAPTER + "\",\"chapter\":\"One\",\"CharIndexEnd\":42,"
                    + "\"CharIndexStart\":10,\"section\":null,\"selectionInnerHtml\":\"the steps\","
                    + "\"selectionOuterHtml\":\"<span>the steps</span>\",\"subSection1\":null,\"subSection2\":null,"
                    + "\"type\":2,\"textLength\":32,\"selectionParentOuterHtml\":\"<p></p>\",\"syncGuid\":\"g-1\"}]",
                    BOOK, null, CHAPTER, false);
            reader.addHistoryActivity("{\"addUserHistoryActivityContent\":[{\"chapter\":\"One\",\"chapterId\":\""
                    + CHAPTER + "\",\"actionType\":1,\"contentToUpdate\":\"\"}]}", BOOK);
            String guid = db().getEPubActivityHistoriesForUser(user).get(0).getSyncGuid();
            sync();

            // Device B gets both.
            switchTo(deviceA, deviceB);
            sync();
            Markings marking = db().getMarkingBySyncGuid("g-1", BOOK, user);
            assertEquals("the steps", marking.getSectionInnerHtml());
            assertEquals(42, marking.getCharIndexEnd());
            List<EPubActivityHistories> history = db().getHistoryActivityForBook(BOOK, user, 1);
            assertEquals(1, history.size());
            assertEquals(guid, history.get(0).getSyncGuid());
            assertEquals(CHAPTER, history.get(0).getChapterId());
            nextSecond();

            // Device A removes the highlight and changes its reading settings, syncs.
            switchTo(deviceB, deviceA);
            reader.deleteAll(CHAPTER, BOOK);
            db().updateUserSettings(user, "#333333", 20, "#f5f0e1", 1, 0);
            sync();

            // Device B: the highlight is gone and the settings are A's.
            switchTo(deviceA, deviceB);
            assertEquals(1, db().getMarkingsByType(BOOK, user, 2).size());
            sync();
            assertTrue(db().getMarkingsByType(BOOK, user, 2).isEmpty());
            Accounts settings = db().fetchAccountById(user);
            assertEquals(20, settings.getFontSize());
            assertEquals("#333333", settings.getFontColor());
            assertEquals("#f5f0e1", settings.getBackgroundColor());
            assertEquals(1, settings.getPageView());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aHighlightWithNoNoteColorOrParentFromTheServerIsStored() throws Exception {
        int user = newUser();
        onServer(user, new JsonParser().parse("{\"id\":1,\"AccountId\":" + user + ",\"bookID\":" + BOOK
                + ",\"syncGuid\":\"g-2\",\"groupId\":\"\",\"version\":\"1\",\"chapter\":\"One\",\"chapterId\":\"" + CHAPTER
                + "\",\"CharIndexStart\":10,\"CharIndexEnd\":42,\"type\":2,\"textLength\":32,\"selectionInnerHtml\":\"the steps\","
                + "\"Timestamp\":\"2030-01-01T00:00:00\",\"SyncIsRemoved\":\"false\",\"note\":null,\"color\":null,"
                + "\"selectionParentOuterHtml\":null}").getAsJsonObject());

        sync();
        Markings marking = db().getMarkingBySyncGuid("g-2", BOOK, user);
        assertEquals("the steps", marking.getSectionInnerHtml());
        assertEquals("", marking.getNote());
    }

    /** Puts a marking into the account's copy on the running stand-in, as another device's sync would. */
    @SuppressWarnings("unchecked")
    private static void onServer(int user, JsonObject marking) throws Exception {
        Field accounts = BookServer.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        Constructor<?> entry = Class.forName("bookserver.BookServer$Entry").getDeclaredConstructor(JsonObject.class, String.class);
        entry.setAccessible(true);
        synchronized (server) {
            Object account = ((Map<Integer, Object>) accounts.get(server)).get(user);
            Field markings = account.getClass().getDeclaredField("markings");
            markings.setAccessible(true);
            ((Map<String, Object>) markings.get(account)).put(marking.get("syncGuid").getAsString(),
                    entry.newInstance(marking, marking.get("Timestamp").getAsString()));
        }
    }

    /** What a log in stores on the device: the account row with the server's settings, synced now. */
    private void logIn(int user) {
        JsonObject result = CSA.getInstance().mApiClient.downloadInitialContentSingle().blockingGet().getAsJsonObject("Result");
        JsonObject account = result.getAsJsonObject("Account");
        CSA.getInstance().mSessionManager.setAccountId(account.get("AccountId").getAsInt());
        CSA.getInstance().mSessionManager.setAccountApplicationId(result.get("AccountApplicationId").getAsInt());
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        db().saveUserFromInitialContent(user, account.get("Email").getAsString(), "Sam", "Sync", 12, "#000000",
                "#ffffff", 2, CSA.getInstance().mSessionManager.getAccessToken(), utc.format(new Date()),
                result.get("AccountApplicationId").getAsInt(), "secret1", 0);
    }

    private static void sync() {
        assertTrue(new SyncProvider().sync().blockingFirst());
    }

    private static DatabaseHelper db() {
        return DatabaseHelper.getInstance(CSA.getInstance());
    }

    private static File dbFile() {
        return CSA.getInstance().getDatabasePath("CSA_database.db");
    }

    /** Puts the open device's database aside and opens the other's (a new install when it has none). */
    private void switchTo(File putAside, File bringBack) throws Exception {
        forgetDatabase();
        Files.move(dbFile().toPath(), putAside.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (bringBack.exists()) {
            Files.move(bringBack.toPath(), dbFile().toPath());
        }
        db().create();
        db().open();
    }

    /** Sync times have whole seconds: lets the clock pass into the next one. */
    private static void nextSecond() throws InterruptedException {
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 10);
    }
}
