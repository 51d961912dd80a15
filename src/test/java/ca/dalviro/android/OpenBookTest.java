package ca.dalviro.android;

import android.content.Intent;
import ca.dalviro.android.adapter.BooksAdapter;
import ca.dalviro.android.books.BookPresenterFactory;
import ca.dalviro.android.bridge.BridgeWebView;
import ca.dalviro.android.data.LoginRestClient;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.DownloadBookManager;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.PrepareBookModel;
import com.google.gson.JsonObject;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * Base of the reader screens' tests: logs reader@mail.example in, downloads "The Lighthouse Keeper"
 * through the app's download code and opens it as the My Books screen does. Pages are stood in
 * for by sending their bridge messages (www/bridge.js format) to BridgeWebView.onPageMessage.
 */
@Config(shadows = RecordingWebView.class)
public abstract class OpenBookTest extends AppTest {

    protected static final int USER = 1;
    protected Books book;

    /** Logs in, downloads product 11 and fills the session as BooksPresenter.openBook does. */
    protected void openBook() throws Exception {
        JsonObject login = LoginRestClient.getInstance().service.login("reader@mail.example", "reader123").execute().body();
        CSA.getInstance().mSessionManager.createLoginSession(USER, login.getAsJsonObject("Result").get("access_token").getAsString());
        CSA.getInstance().mSessionManager.setAccountApplicationId(101);
        final DatabaseHelper db = DatabaseHelper.getInstance(CSA.getInstance());
        db.saveUserFromInitialContent(USER, "reader@mail.example", "Ada", "Reader", 16, "#000000", "#ffffff", 2,
                "", "", 101, "", 0);
        db.addBookToMyBooks(1, 11, "The Lighthouse Keeper", "Alma Rudd", "cover-1.png", "1", "Harbour Press",
                "", "", "1.0", 0L, "2024-01-10T09:30:00", 0);
        DownloadBookManager.getInstance().startDownloadingBook(db.bookById(1), false);
        waitUntil(() -> !BooksAdapter.isBookDownloading.get());
        book = db.bookById(1);
        new BookPresenterFactory().create().openBook(book, new PrepareBookModel(), false);
        waitUntil(() -> !CSA.getInstance().mSessionManager.getBookModel().equals(""));
    }

    /** Starts the reader on the open book and lets its page report in, as BookView.html does. */
    protected TinyMCEActivity startReader() throws Exception {
        TinyMCEActivity reader = Robolectric.buildActivity(TinyMCEActivity.class,
                new Intent(CSA.getInstance(), TinyMCEActivity.class).putExtra("old_version", false)).setup().get();
        final BridgeWebView page = (BridgeWebView) reader.findViewById(R.id.tinyMCEWebView);
        pageReady(page);
        pageCalls(page, "bridges_called", "", null);
        waitUntil(() -> sentToPage(page).contains("initCSAObject"));
        return reader;
    }

    /** Sends a page's call to Java, as www/bridge.js does; {@code id} asks for an answer. */
    protected static void pageCalls(BridgeWebView view, String name, String data, String id) throws Exception {
        JSONObject message = new JSONObject().put("type", "call").put("name", name).put("data", data);
        if (id != null) {
            message.put("id", id);
        }
        view.onPageMessage(message.toString());
    }

    protected static void pageReady(BridgeWebView view) {
        view.onPageMessage("{\"type\":\"ready\"}");
    }

    /** The messages Java has sent to the page so far. */
    protected static String sentToPage(BridgeWebView view) {
        return String.join("\n", ((RecordingWebView) Shadow.extract(view)).scripts);
    }
}
