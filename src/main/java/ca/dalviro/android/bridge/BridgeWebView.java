package ca.dalviro.android.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WebView that exchanges named messages with the page script www/bridge.js.
 * <p>
 * Every message is a JSON object:
 * <ul>
 * <li>{@code {"type":"call","name":N,"data":D,"id":I}} runs handler N on the other side; an
 * {@code id} asks for an answer,</li>
 * <li>{@code {"type":"answer","id":I,"data":D}} is the answer to the call with that id,</li>
 * <li>{@code {"type":"ready"}} (page to Java) says the page has registered its handlers.</li>
 * </ul>
 * The page sends every message through {@link #onPageMessage(String)} (reached from the script as
 * {@code AndroidBridge.postMessage(json)}); Java sends to the page by evaluating
 * {@code PageBridge.receive(json);}. Java's messages wait in a queue until the page is ready.
 * It uses no WebViewClient or WebChromeClient of its own, so callers may set theirs.
 */
public class BridgeWebView extends WebView {

    private static final String TAG = "BridgeWebView";

    /** Name of the JavaScript object through which the page posts its messages. */
    private static final String INTERFACE_NAME = "AndroidBridge";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    private final List<String> startupQueue = new ArrayList<>();
    private BridgeHandler defaultHandler;
    private boolean pageReady;
    private long nextCallId;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addJavascriptInterface(new PageInterface(), INTERFACE_NAME);
    }

    /** Handles the page's calls to {@code handlerName}. */
    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    /** Handles the page's calls to names that have no registered handler. */
    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    /**
     * Calls the page's handler {@code handlerName}; its answer goes to {@code callBack} on the
     * main thread. Calls made before the page is ready are sent once it is.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        JSONObject message = new JSONObject();
        try {
            message.put("type", "call");
            message.put("name", handlerName);
            message.put("data", data);
            if (callBack != null) {
                String id = "java_" + (++nextCallId);
                callbacks.put(id, callBack);
                message.put("id", id);
            }
        } catch (JSONException e) {
            Log.e(TAG, "callHandler " + handlerName, e);
            return;
        }
        send(message.toString());
    }

    /**
     * The one entry point of the page's messages (see the class comment). It runs on the main
     * thread: handlers and callbacks are called from here.
     */
    public void onPageMessage(String message) {
        try {
            JSONObject msg = new JSONObject(message);
            String type = msg.getString("type");
            if (type.equals("ready")) {
                pageReady = true;
                List<String> queued = new ArrayList<>(startupQueue);
                startupQueue.clear();
                for (String json : queued) {
                    send(json);
                }
            } else if (type.equals("answer")) {
                CallBackFunction callBack = callbacks.remove(msg.getString("id"));
                if (callBack != null) {
                    callBack.onCallBack(dataOf(msg));
                }
            } else if (type.equals("call")) {
                String name = msg.getString("name");
                BridgeHandler handler = handlers.get(name);
                if (handler == null) {
                    handler = defaultHandler;
                }
                if (handler == null) {
                    Log.w(TAG, "no handler for " + name);
                    return;
                }
                handler.handler(dataOf(msg), answerTo(msg.isNull("id") ? null : msg.getString("id")));
            }
        } catch (Exception e) {
            Log.e(TAG, "page message failed: " + message, e);
        }
    }

    /** A new page is not ready until its script says so. */
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        pageReady = false;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        if (!url.startsWith("javascript:")) {
            pageReady = false;
        }
        super.loadUrl(url);
    }

    private CallBackFunction answerTo(final String id) {
        return new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (id == null) {
                    return;
                }
                JSONObject answer = new JSONObject();
                try {
                    answer.put("type", "answer");
                    answer.put("id", id);
                    answer.put("data", data);
                } catch (JSONException e) {
                    Log.e(TAG, "answer " + id, e);
                    return;
                }
                send(answer.toString());
            }
        };
    }

    private static String dataOf(JSONObject msg) throws JSONException {
        return msg.isNull("data") ? null : msg.getString("data");
    }

    private void send(String json) {
        if (!pageReady) {
            startupQueue.add(json);
            return;
        }
        // U+2028 and U+2029 end a line in older JavaScript engines, even inside a string literal.
        String literal = json.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        evaluateJavascript("PageBridge.receive(" + literal + ");", null);
    }

    /** The object the page's script sees as {@code AndroidBridge}. */
    private class PageInterface {

        @JavascriptInterface
        public void postMessage(final String message) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPageMessage(message);
                }
            });
        }
    }
}
