/*
 * Shared setup and bridge helpers for the reader tests. openBook logs in a new account, downloads
 * book 1, opens it through BooksActivity and brings up TinyMCEActivity with its page handshake
 * done. call, answer and sendFromPage act as the page by passing JSON messages with type, name, id
 * and data to onPageMessage. lastMessage reads Java's side from the last script the shadow web
 * view evaluated. Only that last script is visible, so each wait has to match before Java sends
 * anything else.
 */
package ca.dalviro.android.reader;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import ca.dalviro.android.AppTest;
import ca.dalviro.android.BooksActivity;
import ca.dalviro.android.CSA;
import ca.dalviro.android.R;
import ca.dalviro.android.TinyMCEActivity;
import ca.dalviro.android.bridge.BridgeWebView;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.OpenBookEvent;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Opens the free book 11 for a fresh account, downloaded by the app, and stands in for the reader page. */
public abstract class ReaderTestBase extends AppTest {

    protected TinyMCEActivity reader;
    protected ActivityController<TinyMCEActivity> readerController;
    protected BridgeWebView page;
    protected int userId;
    /**
     * Counter that gives each call an id such as page_1 or page_2, so an answer can be matched to
     * the call it belongs to.
     */
    private int nextId;

    protected void openBook() throws Exception {
        logIn(newAccountWith(11), "secret123");
        userId = CSA.getInstance().mSessionManager.getUserId();
        download(1, false);
        // BooksActivity has to be running to receive the OpenBookEvent and start the reader.
        BooksActivity books = Robolectric.buildActivity(BooksActivity.class).setup().get();
        EventBus.getDefault().post(new OpenBookEvent(DatabaseHelper.getInstance(CSA.getInstance()).bookById(1), false));
        // A one-element array lets the wait's lambda keep the intent it found. Intents for other
        // activities are passed over until one names TinyMCEActivity.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(books).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(TinyMCEActivity.class.getName()));
        readerController = Robolectric.buildActivity(TinyMCEActivity.class, started[0]).setup();
        reader = readerController.get();
        showPage(reader);
        init = new JSONObject(lastMessage().getString("data"));
        // Leaves chapter1.xhtml open, which the markings and arrow checks start from.
        call("getMarkings", "chapter1.xhtml");
    }

    /** Stands in for this reader's page: it loads, says it is ready and gets initCSAObject; page becomes it. */
    protected void showPage(TinyMCEActivity shown) throws Exception {
        page = shown.findViewById(R.id.tinyMCEWebView);
        waitUntil(() -> shadow().getLastLoadDataWithBaseURL() != null);
        page.onPageMessage("{\"type\":\"ready\"}");
        page.onPageMessage("{\"type\":\"call\",\"name\":\"bridges_called\",\"data\":\"\"}");
        waitUntil(() -> lastMessage() != null && "initCSAObject".equals(lastMessage().optString("name")));
    }

    protected JSONObject init;

    /** Answers Java's last call to the page with data, as bridge.js does. */
    protected void answer(String data) throws Exception {
        // The id comes from Java's last message, so answer must directly follow the Java call it
        // answers.
        String id = lastMessage().getString("id");
        page.onPageMessage(new JSONObject().put("type", "answer").put("id", id).put("data", data).toString());
    }

    /** The chapter's markings that getMarkings answers. */
    protected org.json.JSONArray markings() throws Exception {
        JSONObject answer = new JSONObject(call("getMarkings", "chapter1.xhtml"));
        return answer.has("result") ? answer.getJSONArray("result") : new org.json.JSONArray();
    }

    /** Sends the page's call as bridge.js does and returns Java's answer (null if none came). */
    protected String call(String name, String data) throws Exception {
        String id = "page_" + (++nextId);
        JSONObject message = new JSONObject().put("type", "call").put("name", name).put("id", id);
        message.put("data", data);
        sendFromPage(message.toString());
        String[] answer = new String[1];
        waitUntil(() -> (answer[0] = answerTo(id)) != null);
        return answer[0];
    }

    protected void sendFromPage(String message) {
        page.onPageMessage(message);
    }

    private String answerTo(String id) throws Exception {
        JSONObject msg = lastMessage();
        // optString gives "" when an answer has no data, so call never gets null for an answer
        // that came.
        return msg != null && "answer".equals(msg.optString("type")) && id.equals(msg.optString("id")) ? msg.optString("data") : null;
    }

    /** The last message Java sent to the page. */
    protected JSONObject lastMessage() throws Exception {
        String script = shadow().getLastEvaluatedJavascript();
        if (script == null || !script.startsWith("PageBridge.receive(")) {
            return null;
        }
        // Strips the PageBridge.receive( prefix and the last two characters. For a script ending
        // in ");" this leaves only the JSON message.
        return new JSONObject(script.substring("PageBridge.receive(".length(), script.length() - 2));
    }

    protected ShadowWebView shadow() {
        return (ShadowWebView) org.robolectric.shadow.api.Shadow.extract(page);
    }
}
