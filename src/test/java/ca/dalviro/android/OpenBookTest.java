package ca.dalviro.android;

import android.content.Intent;
import ca.dalviro.android.books.BookPresenterFactory;
import ca.dalviro.android.bridge.BridgeWebView;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.PrepareBookModel;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * Base of the reader screens' tests: logs a fresh account in, downloads "The Lighthouse Keeper"
 * through the app's download code and opens it as the My Books screen does. Pages are stood in
 * for by sending their bridge messages (www/bridge.js format) to BridgeWebView.onPageMessage.
 */
@Config(shadows = RecordingWebView.class)
public abstract class OpenBookTest extends AppTest {

    protected int user;
    protected Books book;

    /** Logs a fresh account with product 11 in, downloads it and fills the session as BooksPresenter.openBook does. */
    protected void openBook() throws Exception {
        logIn(newAccountWith(11), "secret123");
        user = CSA.getInstance().mSessionManager.getUserId();
        download(1, false);
        final DatabaseHelper db = DatabaseHelper.getInstance(CSA.getInstance());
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

    /** Java's last message to the page. */
    protected static JSONObject lastCall(BridgeWebView view) throws Exception {
        List<String> scripts = ((RecordingWebView) Shadow.extract(view)).scripts;
        String script = scripts.get(scripts.size() - 1);
        return new JSONObject(script.substring("PageBridge.receive(".length(), script.length() - 2));
    }

    /** Answers Java's last call to the page, as www/bridge.js does. */
    protected static void answerLastCall(BridgeWebView view, String data) throws Exception {
        view.onPageMessage(new JSONObject().put("type", "answer").put("id", lastCall(view).getString("id"))
                .put("data", data).toString());
    }

    /** The messages Java has sent to the page so far. */
    protected static String sentToPage(BridgeWebView view) {
        return String.join("\n", ((RecordingWebView) Shadow.extract(view)).scripts);
    }
}
