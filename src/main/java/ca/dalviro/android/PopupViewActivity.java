package ca.dalviro.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.dalviro.android.async.GetBookmarkById;
import ca.dalviro.android.async.SaveBookmark;
import ca.dalviro.android.async.SaveNote;
import ca.dalviro.android.async.UpdateNote;
import ca.dalviro.android.bridge.BridgeHandler;
import ca.dalviro.android.bridge.BridgeWebView;
import ca.dalviro.android.bridge.CallBackFunction;
import ca.dalviro.android.bridge.DefaultHandler;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.BookStyleSheets;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.BridgeHandlerModel;
import ca.dalviro.android.model.ChapterDataForPopupView;
import ca.dalviro.android.model.CopyModel;
import ca.dalviro.android.model.EditNoteDictionary;
import ca.dalviro.android.model.HighlightDictionary;
import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.NoteDictionary;
import ca.dalviro.android.model.PopupWindowModel;
import ca.dalviro.android.utils.BridgeCallHandler;
import ca.dalviro.android.utils.HtmlParser;
import ca.dalviro.android.utils.LanguageUtils;
import ca.dalviro.android.utils.ShareIntentAdapter;
import ca.dalviro.android.utils.Utils;
import ca.dalviro.android.view.PopupDialog;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import timber.log.Timber;

/**
 * Implements View.OnClickListener so that the seven image views of the floating tools bar, wired
 * up in onCreate, all route to the single onClick switch below.
 */
public class PopupViewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message text that BridgeWCClient compares against the JavaScript prompt message; only
     * prompts carrying exactly this text are treated as bridge commands and parsed as JSON.
     */
    private static final String BRIDGE_KEY = "android";
    /**
     * Set from the payload of the getMarkings bridge call, so it stays null until the page has
     * asked for markings; the bookmark, note and highlight writes all pass it on, so they depend
     * on that call happening first.
     */
    private String chapterId;
    private Books openBook;
    /**
     * Page model taken from the CSA singleton in onCreate; it supplies the HTML, the file name,
     * the book paths, the search data and the user style settings used to build the chapter data.
     */
    private PopupWindowModel popupWindow;
    private BridgeWebView popupWebView;
    private ProgressBar mLoading;
    /**
     * Receives marking writes as Message objects whose what code (0 to 3) is set by the bridge
     * handlers; it runs on the looper of mServiceThread, not on the main thread.
     */
    private BridgeCallHandler mServiceHandler;
    /**
     * Background-priority thread named "marking" whose looper backs mServiceHandler; it is started
     * in onCreate and quit in onDestroy.
     */
    private HandlerThread mServiceThread;
    /**
     * Collects every RxJava subscription made here so that onDestroy can drop them all at once and
     * no callback runs after the activity is gone.
     */
    private CompositeDisposable compositeDisposable;
    /**
     * Last marking list loaded by getMarkings; the addHighLightOrUnderline handler passes this
     * snapshot to the background handler with each write.
     */
    private List<Markings> allMarkings;
    public CopyModel copyModel;
    public String copyTextHtml;
    /**
     * Directory part of the page file name, including the trailing slash, for example
     * "OEBPS/Text/" for "OEBPS/Text/ch1.xhtml", or empty when the name has no slash; getCssContent
     * uses it to resolve relative stylesheet names.
     */
    private String folderPathToFile;
    /**
     * Set to true by parser when the page HTML mentions scripts or video; onCreate then enables
     * focus and zoom, and the chapter data reports it as "1".
     */
    private boolean hasScripts = false;
    /**
     * Stylesheet hrefs gathered by parser from text/css link tags, in document order;
     * getCssContent resolves each entry and the list is also sent to the page as part of the
     * chapter data.
     */
    private ArrayList<String> styleNodes = new ArrayList<>();
    private BridgeWebView noteWebView;
    /**
     * "highlightsTool" makes the colour picker apply a plain highlight, while an empty string
     * makes it start an annotate-with-note; prepareInitNoteSingle also copies CharIndexEnd only
     * when this is non-empty.
     */
    private String highlightCalledFrom = "";
    /**
     * Annotate colour code chosen in the picker, 6 to 13, or 0 before any choice; the noteSave
     * handler turns it back into a highlight colour by subtracting 5.
     */
    private int previousAnnotateWithHighlightColor = 0;
    /**
     * Selection data returned by popUPcreateNoteObject for a new plain note; it is sent to the
     * note dialog once that dialog reports bridgesInitialized.
     */
    private String dataFromBridge = "";
    /**
     * Selection data returned by popUPcreateAnnotateWithNoteObject for an annotate-with-highlight
     * note.
     */
    private String dataFromAnnotate = "";
    /**
     * True while the note dialog is opened to edit an existing note; showNotePopup then seeds it
     * with dataForNoteEdit, and initNoteObject and the remove button reset it.
     */
    private boolean initNoteFromEdit = false;
    /**
     * True while an annotate-with-highlight note is being created; it selects the annotate payload
     * in showNotePopup and changes what noteSave does with the saved note.
     */
    private boolean initNoteFromAnnotate = false;
    /**
     * Raw JSON of the existing note received by showExistingNotePopup, kept for when the user taps
     * edit and the note dialog needs it again.
     */
    private String dataForNoteEdit = "";
    private ActionMode mActionMode = null;
    /**
     * Colour code last chosen with the highlight tool, "1" to "8"; tapping the highlight tool
     * reapplies it before the picker opens.
     */
    private String previousHighlightColor = "1";
    private String hrefLink = "";
    private PopupWindow highlightPopup;
    /**
     * Bridge callback from getHighlightColor that waits for a colour; highlightClicked answers it
     * with the chosen code instead of calling the Highlight handler.
     */
    private CallBackFunction highlightClickedFunction;
    private Context context;
    private Activity activity;
    private PopupWindow popupDialog = null;
    public ClipboardManager clipboardManager;
    /**
     * Read from the boolean extra "new_version", false when absent, and forwarded to the bookmark,
     * note and marking writers.
     */
    private boolean oldVersion = false;
    private LinearLayout toolsLayout;
    /**
     * Pixel Y position computed from the coordinates the page reports; it places the tools bar and
     * is the base for the colour picker offsets.
     */
    public float screenPosition;
    /**
     * True while a colour pick was requested by the page through getHighlightColor, so the picker
     * buttons reply to highlightClickedFunction; highlightClicked resets it.
     */
    private boolean highlightClicked = false;
    /**
     * Static flag set to true just before the back action runs from the action bar's back text or
     * home button.
     */
    public static boolean backClicked;
    /**
     * Checked by every asynchronous success callback before it touches the page; it becomes false
     * in onDestroy so results arriving late are dropped.
     */
    private boolean isActivityActive;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Localization is applied before setContentView so the inflated layout and its strings use
        // the chosen language.
        LanguageUtils.setLocalization();
        compositeDisposable = new CompositeDisposable();
        setContentView(R.layout.popup_view_activity);
        isActivityActive = true;
        activity = this;
        context = this;
        // The thread must be started before getLooper is called; getLooper waits until the looper
        // exists and returns null for a thread that was never started.
        mServiceThread = new HandlerThread("marking", Process.THREAD_PRIORITY_BACKGROUND);
        mServiceThread.start();
        Looper mServiceLooper = mServiceThread.getLooper();
        mServiceHandler = new BridgeCallHandler(mServiceLooper, compositeDisposable);
        // Replaces the title with a custom view whose back text, like the home button, sets
        // backClicked and goes back.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.popup_view_actionbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView backTextView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.back_text_);
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClicked = true;
                onBackPressed();
            }
        });
        // Extras are read only when present; otherwise oldVersion keeps its false default.
        if (getIntent().getExtras() != null) {
            oldVersion = getIntent().getBooleanExtra("new_version", false);
        }
        toolsLayout = (LinearLayout) findViewById(R.id.tools_popup_window);
        popupWebView = (BridgeWebView) findViewById(R.id.popupWebView);
        mLoading = (ProgressBar) findViewById(R.id.loading);
        ImageView highlightImageView = (ImageView) findViewById(R.id.highlight_tool);
        ImageView noteImageView = (ImageView) findViewById(R.id.note_tool);
        ImageView annotateImageView = (ImageView) findViewById(R.id.annotate_tool);
        ImageView underlineImageView = (ImageView) findViewById(R.id.underline_tool);
        ImageView webSearchImageView = (ImageView) findViewById(R.id.web_search_tool);
        ImageView copyImageView = (ImageView) findViewById(R.id.copy_tool);
        ImageView shareImageView = (ImageView) findViewById(R.id.share_tool);
        highlightImageView.setOnClickListener(this);
        noteImageView.setOnClickListener(this);
        annotateImageView.setOnClickListener(this);
        underlineImageView.setOnClickListener(this);
        webSearchImageView.setOnClickListener(this);
        copyImageView.setOnClickListener(this);
        shareImageView.setOnClickListener(this);
        // The tools bar starts hidden; the contextMenuPopup handler shows it when the page reports
        // a selection.
        if (!activity.isFinishing()) {
            toolsLayout.setVisibility(View.GONE);
        }
        // Without a page model the activity has nothing to show, so it goes back (which finishes
        // it) and returns before any setup that dereferences the model.
        popupWindow = CSA.getInstance().getPopupWindowModel();
        if (popupWindow == null) {
            onBackPressed();
            return;
        }
        try {
            openBook = popupWindow.getOpenedBook();
        } catch (Exception e) {
            onBackPressed();
        }

        // The WebView is configured and loaded before the chapter data is built; the data itself
        // is only handed to the page later, inside the bridgeInitialized handler.
        setupPopupWebView();
        final ChapterDataForPopupView chapterData = getChapterDataForPopUpView();
        // This check depends on getChapterDataForPopUpView having run just above, because parser
        // sets hasScripts during that call.
        if (hasScripts) {
            popupWebView.setFocusableInTouchMode(true);
            popupWebView.getSettings().setBuiltInZoomControls(true);
            popupWebView.getSettings().setDisplayZoomControls(false);
        }

        // Called by the page script when its bridge is ready; it adds the user display name "First
        // Last (email)" and a language flag (0 for "en-US", 1 otherwise) to the chapter data,
        // sends it through getChapterByIdFromDb4, and answers the ready call with "1".
        popupWebView.registerHandler("bridgeInitialized", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Gson gson = new Gson();
                Accounts account = gson.fromJson(CSA.getInstance().mSessionManager.getAccount(), Accounts.class);

                chapterData.setUserName(account.getFirstName() + " " + account.getLastName() + " (" + account.getEmail() + ")");
                int currentLanguage = CSA.getInstance().mSessionManager.getLanguage().equals("en-US") ? 0 : 1;
                chapterData.setCurrentLanguage(currentLanguage);
                String userAccount = gson.toJson(chapterData);
                popupWebView.callHandler("getChapterByIdFromDb4", userAccount, new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                        Log.d("getChapterByIdFromDb4", data);
                    }
                });

                function.onCallBack("1");
            }
        });

        // The payload is the chapter id, which is stored in chapterId. The markings are loaded on
        // the io scheduler, kept in allMarkings on the main thread and turned into JSON by
        // getMarkingsJsonObject; a null payload gets no answer at all.
        popupWebView.registerHandler("getMarkings", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                if (data != null) {
                    chapterId = data;
                    compositeDisposable.add(
                            getMarkingsSingle(openBook.getBooksId(), data)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .flatMap(new Function<List<Markings>, SingleSource<JsonObject>>() {
                                        @Override
                                        public SingleSource<JsonObject> apply(@NonNull List<Markings> markings) throws Exception {
                                            allMarkings = markings;
                                            return getMarkingsJsonObject(markings);
                                        }
                                    })
                                    .subscribeWith(new DisposableSingleObserver<JsonObject>() {
                                        @Override
                                        public void onSuccess(@NonNull JsonObject jsonObject) {
                                            if (isActivityActive)
                                                function.onCallBack(jsonObject.toString());
                                        }

                                        @Override
                                        public void onError(@NonNull Throwable e) {
                                            Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                        }
                                    })
                    );
                }
            }
        });

        // The payload is a JSON array whose first string is the marking's sync guid; the database
        // lookup runs on the io scheduler and the result string goes back to the page only while
        // the activity is active.
        popupWebView.registerHandler("getBookmarkById", new BridgeHandler() {
            @Override
            public void handler(final String data, final CallBackFunction function) {
                compositeDisposable.add(
                        getBookMarkByIdSingle(data, openBook.getBooksId())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeWith(new DisposableSingleObserver<String>() {
                                    @Override
                                    public void onSuccess(@NonNull String bookmark) {
                                        if (isActivityActive)
                                            function.onCallBack(bookmark);
                                    }

                                    @Override
                                    public void onError(@NonNull Throwable e) {
                                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                    }
                                })
                );
            }
        });

        // Hands the write to the background handler with what code 0, together with the current
        // marking snapshot, book, chapter and version flag, then answers "1" at once without
        // waiting for the write to finish.
        popupWebView.registerHandler("addHighLightOrUnderline", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.d("addHighLightOrUnder_:", data);
                BridgeHandlerModel bridgeHandlerModel = new BridgeHandlerModel();
                bridgeHandlerModel.setData(data);
                bridgeHandlerModel.setAllMarkings(allMarkings);
                bridgeHandlerModel.setBookId(openBook.getBooksId());
                bridgeHandlerModel.setChapterId(chapterId);
                bridgeHandlerModel.setOldVersion(oldVersion);
                Message msg = mServiceHandler.obtainMessage(0, bridgeHandlerModel);
                mServiceHandler.sendMessage(msg);
                function.onCallBack("1");
            }
        });

        // Queued to the background handler with what code 1; the page gets "1" straight away.
        popupWebView.registerHandler("addUserHistoryActivity", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.d("addUserHistoryActivity:", data);
                BridgeHandlerModel bridgeHandlerModel = new BridgeHandlerModel();
                bridgeHandlerModel.setData(data);
                bridgeHandlerModel.setBookId(openBook.getBooksId());
                Message msg = mServiceHandler.obtainMessage(1, bridgeHandlerModel);
                mServiceHandler.sendMessage(msg);
                function.onCallBack("1");
            }
        });

        // Queued to the background handler with what code 2; the page gets "good" straight away.
        popupWebView.registerHandler("deleteAllHighLightsAndUnderlines", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.d("delAllHighLightAndUnder", data);
                BridgeHandlerModel bridgeHandlerModel = new BridgeHandlerModel();
                bridgeHandlerModel.setData(data);
                bridgeHandlerModel.setBookId(openBook.getBooksId());
                Message msg = mServiceHandler.obtainMessage(2, bridgeHandlerModel);
                mServiceHandler.sendMessage(msg);
                function.onCallBack("good");
            }
        });

        // Queued to the background handler with what code 3; the page gets "true" straight away.
        popupWebView.registerHandler("deleteBookmark", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.d("deleteBookmark:", data);
                BridgeHandlerModel bridgeHandlerModel = new BridgeHandlerModel();
                bridgeHandlerModel.setData(data);
                bridgeHandlerModel.setBookId(openBook.getBooksId());
                Message msg = mServiceHandler.obtainMessage(3, bridgeHandlerModel);
                mServiceHandler.sendMessage(msg);
                function.onCallBack("true");
            }


        });

        // SaveBookmark runs on the io scheduler; its string result is returned to the page only
        // while the activity is active.
        popupWebView.registerHandler("saveBookmark", new BridgeHandler() {
            @Override
            public void handler(final String data, final CallBackFunction function) {
                compositeDisposable.add(
                        saveBookMark(data, openBook.getBooksId(), chapterId, oldVersion)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeWith(new DisposableSingleObserver<String>() {
                                    @Override
                                    public void onSuccess(@NonNull String highlightDictionary) {
                                        if (isActivityActive)
                                            function.onCallBack(highlightDictionary);
                                    }

                                    @Override
                                    public void onError(@NonNull Throwable e) {
                                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                    }
                                })
                );
            }
        });

        // Parses the note on the main thread (getEditNoteData throws when a required key is
        // missing) and stores the raw JSON so that a later edit can seed the note dialog with it.
        popupWebView.registerHandler("showExistingNotePopup", new BridgeHandler() {
            @Override
            public void handler(final String data, CallBackFunction function) {
                Log.d("updateNote", data);
                EditNoteDictionary noteDictionary = getEditNoteData(data);
                dataForNoteEdit = data;
                showEditNotePopup(activity, noteDictionary);

            }
        });

        // Shows or hides the tools bar at positionTop minus 35 dp. For example positionTop 135
        // gives 100 dp, which on a 320 dpi screen is 100 × 320 / 160 = 200 px used as the top
        // margin.
        popupWebView.registerHandler("contextMenuPopup", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.d("contextMenu:", data);
                JsonParser parser = new JsonParser();
                JsonObject menuData = parser.parse(data).getAsJsonObject();
                boolean shouldShow = menuData.get("shouldShow").getAsBoolean();
                int positionTop = menuData.get("positionTop").getAsInt();
                screenPosition = convertDpToPixels(positionTop - 35, getApplicationContext());
                if (shouldShow) {
                    if (!activity.isFinishing()) {
                        toolsLayout.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.topMargin = (int) screenPosition;
                        toolsLayout.setLayoutParams(params);
                    }
                } else {
                    if (!activity.isFinishing()) {
                        toolsLayout.setVisibility(View.GONE);
                    }
                }
                function.onCallBack("1");
            }
        });

        // The page asks the user for a colour: the callback is kept, highlightClicked is set, and
        // the picker opens. On phones it opens at the reported X and Y plus 50 px, on tablets at X
        // 20 and Y minus 30, before showHighlightPopup adds its own offsets of -20 and +95.
        popupWebView.registerHandler("getHighlightColor", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.d("getHighlightColor:", data);
                highlightCalledFrom = "highlightsTool";
                highlightClicked = true;
                highlightClickedFunction = function;
                JsonParser parser = new JsonParser();
                int positionY = parser.parse(data).getAsJsonObject().get("Y").getAsInt();
                int positionX = parser.parse(data).getAsJsonObject().get("X").getAsInt();
                screenPosition = convertDpToPixels(positionY + 20, context);
                if (!isTablet(activity))
                    showHighlightPopup(activity, new Point(positionX, (int) screenPosition + 50));
                else
                    showHighlightPopup(activity, new Point(20, (int) screenPosition - 30));
            }
        });


    }

    /**
     * Wraps the guid lookup in a Single so it can run on the io scheduler; an empty JSON array
     * yields an empty string, and malformed JSON makes the Single fail.
     */
    private Single<String> getBookMarkByIdSingle(final String data, final int bookId) {
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                JsonArray arrayData = new JsonParser().parse(data).getAsJsonArray();
                if (arrayData.size() > 0) {

                    String elementData = arrayData.get(0).getAsString();
                    return GetBookmarkById.getHighlightsOrBookmarksById(DatabaseHelper.getInstance(CSA.getInstance()).getMarkingBySyncGuid(elementData, bookId, CSA.getInstance().mSessionManager.getUserId()));
                }
                return "";
            }
        });
    }

    /**
     * Wraps SaveBookmark so it can run off the main thread; the caller chooses the schedulers.
     */
    private Single<String> saveBookMark(final String data, final int bookId, final String chapterId, final boolean oldVersion) {
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return SaveBookmark.saveBookmark(data, bookId, chapterId, oldVersion);
            }
        });
    }

    /**
     * Only the first support action mode is recorded and has its menu cleared; later modes reach
     * the super call untouched, because mActionMode stays set.
     */
    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        if (mActionMode == null) {
            mActionMode = mode;
            mode.getMenu().clear();
        }
        super.onSupportActionModeStarted(mode);
    }

    /**
     * Every platform action mode has its menu emptied after it starts, leaving the custom tools
     * bar as the only set of actions for a text selection.
     */
    @Override
    public void onActionModeStarted(android.view.ActionMode mode) {
        super.onActionModeStarted(mode);
        mode.getMenu().clear();
    }

    /**
     * Scales by densityDpi divided by the 160 dpi baseline; for example 10 dp on a 480 dpi screen
     * is 10 × 3 = 30 px.
     */
    public static float convertDpToPixels(float dp, Context context) {

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Builds the payload for getChapterByIdFromDb4. An image file name produces a bare img tag,
     * while any other page goes through parser and getCssContent and carries its paths, search
     * data and style settings.
     */
    public ChapterDataForPopupView getChapterDataForPopUpView() {

        String newHtml = popupWindow.getBookHtmlPage().getContent();

        // Every single quote in the page HTML is replaced with the text "&apos" before the HTML is
        // embedded in the payload.
        if (newHtml.contains("'")) {
            newHtml = newHtml.replaceAll("'", "&apos");
        }

        //case when popUp view is an image
        String nameOfFile = popupWindow.getXhtmlFileName();

        // The extension runs from the last dot to the end, for example ".jpeg" from "cover.jpeg";
        // the comparisons below are case-sensitive, so ".JPG" falls through to the HTML branch.
        String extension = nameOfFile.substring(nameOfFile.lastIndexOf("."));
        if (extension.contains("jpeg") || extension.equals(".jpg") || extension.equals(".png") || extension.equals(".gif")) {
            String filePath = popupWindow.getOpenedBookPath() + popupWindow.getXhtmlFileName();
            // The image is referenced by the full path under the opened book folder; the WebView
            // allows file access from file URLs, which lets the asset page load it.
            String imageHtml = "<img src='" + filePath + "' />";

            ChapterDataForPopupView chapterData = new ChapterDataForPopupView();
            chapterData.setNewHtml(imageHtml);
            chapterData.setNameOfFile(nameOfFile);
            chapterData.setNewFileName(popupWindow.getXhtmlFileName());
            chapterData.setHasScripts(popupWindow.getHasScripts());
            chapterData.setHidetinyMceView("1");

            return chapterData;
        } else {
            // Reset on each call so that a name without a slash resolves stylesheets against the
            // empty prefix.
            folderPathToFile = "";
            if (popupWindow.getBookHtmlPage().getFileName().contains("/")) {
                int indexOfLastSlash = popupWindow.getBookHtmlPage().getFileName().lastIndexOf("/") + 1;
                folderPathToFile = popupWindow.getBookHtmlPage().getFileName().substring(0, indexOfLastSlash);
            }
            // parser must run before getCssContent, because it fills styleNodes and sets
            // hasScripts, both of which are read below.
            parser(newHtml);

            String cssContentForPopupView = getCssContent(styleNodes);
            // When the body calls init() from an onload attribute, every "</body>" is replaced
            // with a script that calls init after 500 ms instead.
            if (newHtml.contains("onload=\\\"init();\\\"") || newHtml.contains("onload=\\\"init()\\\"")) {
                String initScript = "<script>(function(){setTimeout(init,500);}());</script></body>";
                newHtml = newHtml.replace("</body>", initScript);
            }

            ChapterDataForPopupView chapterData = new ChapterDataForPopupView();
            chapterData.setNewHtml(newHtml);
            chapterData.setCssContent(cssContentForPopupView);
            chapterData.setHasScripts(hasScripts ? "1" : "0");
            chapterData.setFirstElementText("");
            chapterData.setNewFileName(popupWindow.getBookHtmlPage().getFileName());
            chapterData.setSearchWord(popupWindow.getSearchWord());
            chapterData.setSearchData(popupWindow.getSearch());
            chapterData.setIndexOnPage(popupWindow.getIndexOnPage());
            chapterData.setStyleNodes(styleNodes);

            // Keeps the path up to and including its last slash, so "/books/12/OEBPS/ch1.xhtml"
            // becomes "/books/12/OEBPS/"; a path without a slash gives an empty string.
            chapterData.setUserUrl(popupWindow.getPath().substring(0, popupWindow.getPath().lastIndexOf("/") + 1));
            chapterData.setUserUrlForScripts(popupWindow.getPathForAnimations().substring(0, popupWindow.getPathForAnimations().lastIndexOf("/") + 1));
            chapterData.setBookId(popupWindow.getOpenedBook().getBooksId());

            chapterData.setUserStyleSettings(popupWindow.getUserSettings());
            chapterData.setActiveTocLink(popupWindow.getActiveTocLink());
            return chapterData;
        }
    }

    /**
     * For each href it tries three matches against the book's stored sheets: the href prefixed
     * with folderPathToFile, then a "../" href resolved against the parent folder, then the bare
     * href. The contents of all matched sheets are joined in href order, wrapped in a single style
     * tag, and the book's container selector is retargeted to the popup container.
     */
    public String getCssContent(ArrayList<String> styleNodes) {

        String cssSheets = "";
        List<BookStyleSheets> bookStyleSheets = DatabaseHelper.getInstance(getApplicationContext()).getAllStyleSheetsForBook(popupWindow.getOpenedBook().getBooksId());
        ArrayList<BookStyleSheets> uniqueStyle = new ArrayList<>();
        for (String style : styleNodes) {
            BookStyleSheets uniqueStyleObj = null;
            BookStyleSheets foundSheet = null;
            for (BookStyleSheets bookStyle : bookStyleSheets) {
                //we need 3 attemts to merge the css content
                //first --- if the style tag for the sheet is present
                //second --- if the link tag for the cssSheet  :href="a.css"
                //third ---- handle " a.css" and "../a.css" for a file named a.css which exists int the database

                if (bookStyle.getTitle().equals(folderPathToFile + "/" + style) ||
                        bookStyle.getTitle().equals(folderPathToFile + "/" + style.replace("..", "")) ||
                        bookStyle.getTitle().equals(folderPathToFile + "/" + style.replace("../", ""))) {
                    // The first title that matches ends the scan for this href, so when titles
                    // repeat, the earlier sheet in the database list wins.
                    uniqueStyleObj = bookStyle;
                    break;
                }
            }

            // Parent-folder pass. With folderPathToFile "OEBPS/Text/" and href "../Styles/a.css",
            // the trailing slash is dropped to give "OEBPS/Text", the text after the last slash is
            // cut to give "OEBPS", and the title searched is "OEBPS/Styles/a.css".
            if (uniqueStyleObj == null && style.contains("../")) {
                String styleName = style.replace("../", "");
                String parentFolder = folderPathToFile;
                int lastSlash = parentFolder.lastIndexOf("/");
                // Only a prefix that ends in a slash found after index 0 is climbed; an empty
                // prefix stays empty, so the search uses the href with "../" removed.
                if (lastSlash > 0 && lastSlash == parentFolder.length() - 1) {
                    parentFolder = parentFolder.substring(0, parentFolder.length() - 1);
                    int slash = parentFolder.lastIndexOf("/");
                    if (slash > 0) {
                        parentFolder = parentFolder.substring(0, slash);
                    }
                    parentFolder = parentFolder + "/";
                }
                for (BookStyleSheets bookStyle : bookStyleSheets) {
                    if (bookStyle.getTitle().equals(parentFolder + styleName)) {
                        uniqueStyleObj = bookStyle;
                        break;
                    }
                }
            }

            // Last pass, which compares titles with the href itself, with ".." removed and with
            // "../" removed, ignoring the folder prefix.
            if (uniqueStyleObj == null) {
                for (BookStyleSheets bookStyle : bookStyleSheets) {
                    if (bookStyle.getTitle().equals(style) ||
                            bookStyle.getTitle().equals(style.replace("..", "")) ||
                            bookStyle.getTitle().equals(style.replace("../", ""))) {
                        foundSheet = bookStyle;
                        break;
                    }
                }
            } else {
                foundSheet = uniqueStyleObj;
            }

            // An href with no matching sheet adds nothing.
            if (foundSheet != null)
                uniqueStyle.add(foundSheet);
        }

        for (BookStyleSheets unique : uniqueStyle) {
            // Modified content is preferred when present, so edited stylesheets override the
            // original ones.
            String originalContent = unique.getModifiedContent() == null ? unique.getOriginalContent() : unique.getModifiedContent();
            cssSheets = cssSheets + originalContent;
        }

        String containerSelector = "#csa-book-content";
        // With no matched sheets the result is an empty style element, not an empty string.
        cssSheets = "<style type=\"text/css\">" + cssSheets + "</style>";
        // String.replace changes every occurrence of "#csa-book-content", so rules written for the
        // book container apply to "#popupContent".
        cssSheets = cssSheets.replace(containerSelector, "#popupContent");
        return cssSheets;

    }

    /**
     * Reads the page as an XML document with the JDK DOM parser to collect link elements whose
     * type is exactly "text/css". Any parse error is printed and skipped, so HTML that is not well
     * formed contributes no stylesheet hrefs.
     */
    public void parser(String html) {
        //style tag + cssSheets stored as styles
        if (html.contains("<link")) {
            Matcher match = Pattern.compile("<link").matcher(html);
            while (match.find()) {
                try {
                    InputStream is = new ByteArrayInputStream(html.getBytes());
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(is);
                    doc.getDocumentElement().normalize();

                    NodeList nList = doc.getElementsByTagName("link");

                    for (int i = 0; i < nList.getLength(); i++) {
                        Node nNode = nList.item(i);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;
                            String type = eElement.getAttribute("type");
                            String href = eElement.getAttribute("href");
                            // getAttribute returns an empty string, not null, when an attribute is
                            // missing.
                            if (type.equals("text/css") && href != null) {
                                styleNodes.add(href);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // This is a plain substring test, so the word "script" or "video" anywhere in the page
        // sets the flag; the method only sets it and never clears it.
        if (html.contains("script") || html.contains("video")) {
            hasScripts = true;
        }
    }

    /**
     * Configures the popup WebView and loads the asset page that hosts the bridge; the
     * BridgeWCClient set here is the chrome client that remains in effect.
     */
    public void setupPopupWebView() {

        popupWebView.setDefaultHandler(new DefaultHandler());
        popupWebView.setWebChromeClient(new WebChromeClient() {

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

                openFileChooser(uploadMsg);

            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg);
            }

        });

        popupWebView.evaluateJavascript("file:///android_asset/www/ImageClickPopUpView.html", null);
        popupWebView.setWebChromeClient(new BridgeWCClient());
        WebSettings settings = popupWebView.getSettings();
        // The asset page runs the bridge in JavaScript, and file access from file URLs lets it
        // load book files and images by their file paths, while universal access stays off.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // Remote debugging of WebView contents follows Utils.isDebuggable and only exists from
            // KitKat on.
            WebView.setWebContentsDebuggingEnabled(Utils.isDebuggable(this));
        }
        popupWebView.getSettings().setBuiltInZoomControls(true);
        popupWebView.getSettings().setDisplayZoomControls(false);
        AssetManager assetManager = getBaseContext().getAssets();
        try {
            InputStream webinput = assetManager.open("www/ImageClickPopUpView.html", AssetManager.ACCESS_BUFFER);
            String webhtmlString = StreamToString(webinput);
            webinput.close();
            popupWebView.loadDataWithBaseURL("file:///android_asset/www/", webhtmlString, "text/html", "utf-8", null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Reapplies the last chosen colour at once, then opens the picker so the colour can be
            // changed; the picker's Y position is the selection position plus 250 px on phones or
            // 35 px on tablets, before the popup's own +95 offset.
            case R.id.highlight_tool:
                highlightCalledFrom = "highlightsTool";
                callHighlightBridge(previousHighlightColor);
                if (!isTablet(this))
                    showHighlightPopup(this, new Point(20, (int) screenPosition + 250));
                else
                    showHighlightPopup(this, new Point(20, (int) screenPosition + 35));
                break;
            // Hides the tools bar and asks the page for the selection; showNotesView opens the
            // note dialog once the data comes back.
            case R.id.note_tool:
                if (!activity.isFinishing()) {
                    toolsLayout.setVisibility(View.GONE);
                    showNotesView(activity);
                }
                break;
            // An empty highlightCalledFrom makes showHighlightPopup attach the annotate listeners
            // (codes 6 to 13) instead of the plain highlight ones.
            case R.id.annotate_tool:
                highlightCalledFrom = "";
                if (!isTablet(this))
                    showHighlightPopup(this, new Point(20, (int) screenPosition + 250));
                else
                    showHighlightPopup(this, new Point(20, (int) screenPosition + 35));
                break;
            case R.id.underline_tool:
                // The "//" payload is passed to the page's handler as it stands; the reply is only
                // logged.
                popupWebView.callHandler("Underline", "//", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                        Log.d("Underline", data);
                    }
                });
                break;
            case R.id.web_search_tool:
                // The page replies with a URL, which is opened with ACTION_VIEW in whatever
                // activity the system picks.
                popupWebView.callHandler("WebSearch", "//", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                        Log.d("WebSearch url:", data);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(data));
                        startActivity(intent);
                    }
                });
                break;
            case R.id.copy_tool:
                // An empty reply does nothing. Otherwise only the plain text is put on the
                // clipboard, while the HTML is kept in copyTextHtml for the note dialog's
                // getCopiedText handler.
                popupWebView.callHandler("copytoClipboard", "//", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                        Log.d("copytoClipboard url:", data);
                        String plainText = "";
                        String copyTextHtml = "";
                        if (!data.equals("")) {
                            JsonObject dataObject = new JsonParser().parse(data).getAsJsonObject();
                            plainText = dataObject.get("plainText").getAsString();
                            copyTextHtml = dataObject.get("textHtml").getAsString();

                            copyModel = new CopyModel();
                            copyModel.setPlainText(plainText);
                            copyModel.setHtmlText(copyTextHtml);
                            PopupViewActivity.this.copyTextHtml = copyTextHtml;

                            clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("data", plainText);
                            clipboardManager.setPrimaryClip(clip);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.clipboard), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                break;
            case R.id.share_tool:
                //share intent
                toolsLayout.setVisibility(View.GONE);
                // The page returns the text to share, and callShareIntent builds the chooser from
                // it.
                popupWebView.callHandler("shareGooglePlus", "//", new CallBackFunction() {
                    @Override
                    public void onCallBack(String s) {
                        Log.d("shareGooglePlus", s);
                        callShareIntent(s);
                    }
                });
                break;
        }
    }

    /**
     * Lists every activity that accepts ACTION_SEND with text/plain in a custom chooser dialog.
     * Choosing a package whose name contains "facebook" goes to shareOnFB with the raw text, and
     * any other choice gets an explicit send intent with the text plus the fair-use line.
     */
    public void callShareIntent(final String data) {
        Gson gson = new Gson();
        Accounts account = gson.fromJson(CSA.getInstance().mSessionManager.getAccount(), Accounts.class);
        SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss a", Locale.US);

        isoDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        isoDate.format(new Date());

        String firstName = account.getFirstName();
        if (firstName.contains("\"")) {
            firstName.substring(1, firstName.length() - 1);
        }
        String lastName = account.getLastName();
        if (lastName.contains("\"")) {
            lastName.substring(1, lastName.length() - 1);
        }
        String email = account.getEmail();
        if (email.contains("\"")) {
            email.substring(1, email.length() - 1);
        }

        // The fair-use line is added only for the generic send path; the Facebook path receives
        // data without it.
        final String content = data + "\n\n" + "~Fair use license only";
        Intent htmlShareIntent = new Intent(android.content.Intent.ACTION_SEND);
        htmlShareIntent.setType("text/plain");

        PackageManager packageManager = getPackageManager();
        // Flag 0 queries every matching activity; the adapter shows them in the order the package
        // manager returns them.
        List<ResolveInfo> shareIntents = packageManager.queryIntentActivities(htmlShareIntent, 0);

        final ShareIntentAdapter adapter = new ShareIntentAdapter(PopupViewActivity.this, shareIntents.toArray());
        AlertDialog.Builder builder = new AlertDialog.Builder(PopupViewActivity.this);
        builder.setTitle("Share via");

        DialogInterface.OnClickListener sharedIntentListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // A null item from the adapter is ignored, so the dialog simply closes.
                ResolveInfo info = (ResolveInfo) adapter.getItem(item);
                if (info != null) {
                    if (info.activityInfo.packageName.contains("facebook")) {
                        //facebook intent
                        shareOnFB(data);
                    } else {

                        Intent altShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        altShareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        altShareIntent.setType("text/plain");
                        altShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
                        startActivity(altShareIntent);
                    }
                }
            }
        };

        builder.setAdapter(adapter, sharedIntentListener);
        AlertDialog hybridShareDialog = builder.create();
        // The dialog is shown only while the activity is not finishing, because showing a window
        // for a finishing activity fails.
        if (!isFinishing())
            hybridShareDialog.show();
    }

    /**
     * Builds link content whose quote is the shared text and shows the Facebook ShareDialog only
     * while the activity is not finishing.
     */
    public void shareOnFB(String shareText) {
        final ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentTitle("Example Publisher")
                .setContentDescription(
                        "~Fair use license only")
                .setContentUrl(Uri.parse("http://facebook.com"))
                .setQuote(shareText)
                .build();
        if (!isFinishing())
            ShareDialog.show(PopupViewActivity.this, linkContent);
    }

    /**
     * Asks the page for the new note's selection data and stores it in dataFromBridge before
     * opening the dialog; showNotePopup sends it to the dialog when the dialog's bridge is ready.
     * A null reply opens nothing.
     */
    public void showNotesView(final Activity context) {
        popupWebView.callHandler("popUPcreateNoteObject", "", new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (data != null) {
                    Log.d("onCallbackNote", data);
                    dataFromBridge = data;
                    showNotePopup(context);
                }
            }
        });
    }

    /**
     * Sends the colour code to the page's Highlight handler, which applies the highlight to the
     * current selection; the reply is only logged.
     */
    public void callHighlightBridge(String colorCode) {
        popupWebView.callHandler("Highlight", colorCode, new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                Log.d("Highlight**", data);

            }
        });
    }

    /**
     * Fetches the annotate selection data for the chosen colour, stores it, opens the note dialog,
     * and calls initNoteObject right away; the dialog's bridgesInitialized handler also calls
     * initNoteObject with the same data.
     */
    public void callAnnotateWithHighlightBridge(String colorCode, final Activity context) {
        popupWebView.callHandler("popUPcreateAnnotateWithNoteObject", colorCode, new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                Log.d("onCallbackAnnotate", data);
                dataFromAnnotate = data;
                showNotePopup(context);
                initNoteObject(data, true, false);
            }
        });
    }

    /**
     * Shows an existing note read-only in a focusable PopupWindow with edit, remove and cancel
     * buttons. Its WebView opens http links externally and turns the "htttp" form into a jump to a
     * chapter in the popup page.
     */
    public void showEditNotePopup(final Activity context, final EditNoteDictionary note) {
        RelativeLayout layout = (RelativeLayout) context.findViewById(R.id.edit_note_frame);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.edit_note_popup, layout);
        final PopupWindow notePopup = new PopupWindow(context);
        notePopup.setContentView(popupView);
        notePopup.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
        notePopup.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        notePopup.setFocusable(true);
        notePopup.setBackgroundDrawable(new BitmapDrawable());
        if (!context.isFinishing())
            notePopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        BridgeWebView webView = (BridgeWebView) popupView.findViewById(R.id.noteWebView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // "htttp" does not start with "http" (the fourth letter differs), so the two
                // branches cannot both match; every other URL is also swallowed by returning true,
                // which keeps the note WebView from navigating.
                if (url.startsWith("http")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("htttp")) {
                    String editNoteData;
                    editNoteData = note.getNote();
                    // Only the first href inside the note is used; when the note has no anchor,
                    // hrefLink keeps its value from earlier.
                    if (editNoteData.contains("<a href")) {
                        HtmlParser parser = new HtmlParser();
                        hrefLink = parser.hrefValue(editNoteData, "a", "href");
                    }
                    dismissView(context, notePopup);
                    popupWebView.callHandler("getChapterFromPopupLink", hrefLink, new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {
                            Log.d("getChapterFromPopupLink", data);
                        }
                    });
                    return true;
                }

                return true;

            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Unlike the popup page, the note HTML gets no file access from file URLs, and it is
        // loaded with a null base URL.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(Utils.isDebuggable(this));
        }
        webView.loadDataWithBaseURL(null, note.getNote(), "text/html", "utf-8", null);
        Button cancelBtn = (Button) popupView.findViewById(R.id.note_cancel);
        Button removeBtn = (Button) popupView.findViewById(R.id.edit_remove);
        Button editBtn = (Button) popupView.findViewById(R.id.edit_note);
        // The edit flag must be set before showNotePopup, because showNotePopup reads it to
        // register the edit branch that seeds the dialog with dataForNoteEdit.
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initNoteFromEdit = true;
                dismissView(context, notePopup);
                showNotePopup(context);
            }
        });

        // Marks the note as removed in the database on the io scheduler; only after that succeeds
        // does the page remove it by sync guid, and the popup closes.
        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                note.setSyncIsRemoved("true");
                compositeDisposable.add(
                        markingForDeletionSingle(note, openBook.getBooksId())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeWith(new DisposableSingleObserver<Boolean>() {
                                    @Override
                                    public void onSuccess(@NonNull Boolean aBoolean) {
                                        if (isActivityActive) {
                                            popupWebView.callHandler("removeAnnotateWithNote", note.getSyncGuid(), new CallBackFunction() {
                                                @Override
                                                public void onCallBack(String data) {
                                                    Log.d("onCallbackRemoveNote", data);
                                                }
                                            });
                                            dismissView(context, notePopup);
                                            initNoteFromEdit = false;
                                        }
                                    }

                                    @Override
                                    public void onError(@NonNull Throwable e) {
                                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get error message");
                                    }
                                })
                );

            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissView(context, notePopup);
            }
        });
    }

    /**
     * Writes the removal flag and a UTC timestamp for the note's sync guid. The pattern's "SS"
     * prints milliseconds with at least two digits, so 7 ms prints "07" and 123 ms prints "123".
     */
    private Single<Boolean> markingForDeletionSingle(final EditNoteDictionary note, final int bookId) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US);
                isoDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                String removedLocalDate = isoDate.format(new Date()); // date removed locally
                DatabaseHelper.getInstance(CSA.getInstance()).updateMarkingForDeletion(CSA.getInstance().mSessionManager.getUserId(), bookId, note.getSyncGuid(), removedLocalDate, "true");
                return true;
            }
        });
    }

    /**
     * Each call creates a new dialog and stores its WebView in noteWebView, so later
     * initNoteObject calls target the newest dialog. The payload for bridgesInitialized is fixed
     * when the dialog opens: edit gives dataForNoteEdit (isNew false, isNote true), annotate gives
     * dataFromAnnotate (true, false), and otherwise dataFromBridge (true, true).
     */
    public void showNotePopup(final Activity context) {
        final PopupDialog noteDialog = new PopupDialog(context, R.style.AppTheme);
        noteDialog.setContentView(R.layout.notes_dialog);
        noteWebView = (BridgeWebView) noteDialog.findViewById(R.id.notesMCEWebView);
        noteWebView.setWebChromeClient(new BridgeWCClient());
        WebSettings settings = noteWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(Utils.isDebuggable(this));
        }
        AssetManager assetManager = getBaseContext().getAssets();
        try {
            InputStream noteViewInputStream = assetManager.open("www/NoteView.html", AssetManager.ACCESS_BUFFER);
            String notehtmlString = StreamToString(noteViewInputStream);
            noteViewInputStream.close();
            noteWebView.loadDataWithBaseURL("file:///android_asset/www/", notehtmlString, "text/html", "utf-8", null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The dialog is shown before its handlers are registered; the page inside it loads
        // asynchronously from the string above.
        if (!context.isFinishing())
            noteDialog.showAtLocation(0, 0);
        if (!initNoteFromEdit) {
            if (initNoteFromAnnotate) {
                noteWebView.registerHandler("bridgesInitialized", new BridgeHandler() {
                    @Override
                    public void handler(String data, CallBackFunction function) {
                        function.onCallBack("1");
                        initNoteObject(dataFromAnnotate, true, false);

                    }
                });
            } else {
                noteWebView.registerHandler("bridgesInitialized", new BridgeHandler() {
                    @Override
                    public void handler(String data, CallBackFunction function) {
                        function.onCallBack("1");
                        initNoteObject(dataFromBridge, true, true);

                    }
                });
            }
        } else {
            noteWebView.registerHandler("bridgesInitialized", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    function.onCallBack("1");
                    initNoteObject(dataForNoteEdit, false, true);
                }
            });
        }
        // The note page's copy puts the raw data on the clipboard as plain text and also replaces
        // copyTextHtml, which getCopiedText returns.
        noteWebView.registerHandler("copytoClipboard", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) throws ParseException {
                Log.d("copytoClipboard", data);
                copyTextHtml = data;
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", data);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.clipboard), Toast.LENGTH_LONG).show();
            }
        });
        // Cancelling clears both flags, so the next dialog opens as a plain new note unless a flag
        // is set again.
        noteWebView.registerHandler("noteCancel", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                initNoteFromEdit = false;
                initNoteFromAnnotate = false;
                if (!context.isFinishing())
                    noteDialog.dismiss();
            }
        });
        // UpdateNote runs on the io scheduler. On success the page's callback gets the sync guid,
        // the dialog closes, and the popup page is refreshed with the colour and the serialized
        // dictionary.
        noteWebView.registerHandler("noteUpdate", new BridgeHandler() {
            @Override
            public void handler(final String data, final CallBackFunction function) {
                compositeDisposable.add(
                        updateNoteSingle(oldVersion, data, openBook.getBooksId(), chapterId)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeWith(new DisposableSingleObserver<HighlightDictionary>() {
                                    @Override
                                    public void onSuccess(@NonNull HighlightDictionary dictionary) {
                                        if (isActivityActive) {
                                            if (dictionary.getType() != 10 && dictionary.getType() == 4) {
                                                if (!context.isFinishing())
                                                    noteDialog.dismiss();
                                            }
                                            // contentTxt carries the whole dictionary as a JSON
                                            // string nested inside the outer JSON object.
                                            String updateNote = new Gson().toJson(dictionary);
                                            JsonObject updateNoteModel = new JsonObject();
                                            updateNoteModel.addProperty("color", dictionary.getColor());
                                            updateNoteModel.addProperty("contentTxt", updateNote);
                                            function.onCallBack(dictionary.getSyncGuid());
                                            if (!context.isFinishing())
                                                noteDialog.dismiss();
                                            popupWebView.callHandler("refreshPageAfterNoteEdit", updateNoteModel.toString(), new CallBackFunction() {
                                                @Override
                                                public void onCallBack(String data) {

                                                }
                                            });
                                            initNoteFromAnnotate = false;
                                        }
                                    }

                                    @Override
                                    public void onError(@NonNull Throwable e) {
                                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                    }
                                })
                );
            }
        });
        // The soft keyboard is hidden before saving. On success the sync guid goes back, the
        // dialog closes, and the popup page either adds the note or applies or removes the
        // annotate highlight.
        noteWebView.registerHandler("noteSave", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                compositeDisposable.add(
                        saveNoteSingle(oldVersion, data, openBook.getBooksId(), chapterId)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeWith(new DisposableSingleObserver<HighlightDictionary>() {
                                    @Override
                                    public void onSuccess(@NonNull HighlightDictionary dictionary) {
                                        if (isActivityActive) {
                                            function.onCallBack(dictionary.getSyncGuid());
                                            if (!context.isFinishing())
                                                noteDialog.dismiss();
                                            String saveNote = new Gson().toJson(dictionary);

                                            if (!initNoteFromAnnotate)
                                                popupWebView.callHandler("addNoteOnPage", saveNote, new CallBackFunction() {
                                                    @Override
                                                    public void onCallBack(String data) {

                                                    }
                                                });
                                            else {
                                                // Converts the annotate code back to a highlight
                                                // colour: for example bright green picks 7, so
                                                // hColor is set to 7 - 5 = 2. With no annotate
                                                // colour (0) the page's highlight is removed
                                                // instead.
                                                if (previousAnnotateWithHighlightColor != 0) {
                                                    int color = previousAnnotateWithHighlightColor - 5;
                                                    dictionary.sethColor(String.valueOf(color));
                                                    String saveNoteAnnotateHighlight = new Gson().toJson(dictionary);
                                                    Timber.d("AnnotateHighlight_new");
                                                    popupWebView.callHandler("AnnotateHighlight_new", saveNoteAnnotateHighlight, new CallBackFunction() {
                                                        @Override
                                                        public void onCallBack(String data) {
                                                            Timber.d("AnnotateHighlight_new %s", data);
                                                        }
                                                    });
                                                } else {
                                                    Timber.d("removeHighlight");
                                                    popupWebView.callHandler("removeHighlight", "//", new CallBackFunction() {
                                                        @Override
                                                        public void onCallBack(String data) {

                                                        }
                                                    });
                                                }
                                                initNoteFromAnnotate = false;
                                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(@NonNull Throwable e) {
                                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                    }
                                })
                );
            }
        });

        // Returns the last copied HTML as a JSON string so the note editor can paste it; img tags
        // get an inline full-width style first. When nothing has been copied, no reply is sent.
        noteWebView.registerHandler("getCopiedText", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.d("getCopiedText***: ", data);
                Gson gson = new Gson();
                if (copyTextHtml != null && copyTextHtml.length() > 0) {
                    if (copyTextHtml.contains("<img")) {
                        copyTextHtml = copyTextHtml.replace("<img", "<img style=\"width: 100% !important;\"");
                    }
                    function.onCallBack(gson.toJson(copyTextHtml));
                }
            }
        });
    }

    /**
     * Wraps SaveNote so it can run on a background scheduler; the resulting dictionary is sent
     * back to the pages.
     */
    private Single<HighlightDictionary> saveNoteSingle(final boolean oldVersion, final String data, final int bookId, final String chapterId) {
        return Single.fromCallable(new Callable<HighlightDictionary>() {
            @Override
            public HighlightDictionary call() throws Exception {
                return SaveNote.getHighLightDictionary(oldVersion, data, bookId, chapterId);
            }
        });
    }

    /**
     * Wraps UpdateNote in the same way for edits of an existing note.
     */
    private Single<HighlightDictionary> updateNoteSingle(final boolean oldVersion, final String data, final int bookId, final String chapterId) {
        return Single.fromCallable(new Callable<HighlightDictionary>() {
            @Override
            public HighlightDictionary call() throws Exception {
                return UpdateNote.getHighlightDictionary(oldVersion, data, bookId, chapterId);
            }
        });
    }

    /**
     * Sends the seed payload to the note dialog's initNoteObject handler. The edit path parses an
     * EditNoteDictionary on io and builds the payload on the computation scheduler, while every
     * other path uses prepareInitNoteSingle on io. Both payloads carry isNew, isNote, contentTxt
     * as a nested JSON string, userName and CurrentLanguage.
     */
    public void initNoteObject(final String data, final boolean isNew, final boolean isNote) {
        // The edit path is taken only when edit is set and annotate is not; an annotate in
        // progress always uses the generic path.
        if (initNoteFromEdit && !initNoteFromAnnotate) {
            if (data != null) {
                compositeDisposable.add(
                        getEditNoteSingle(data)
                                .subscribeOn(Schedulers.io())
                                .observeOn(Schedulers.computation())
                                .map(new Function<EditNoteDictionary, JsonObject>() {
                                    @Override
                                    public JsonObject apply(@NonNull EditNoteDictionary dictionary) throws Exception {
                                        Gson gson = new Gson();
                                        String noteInJson = gson.toJson(dictionary);

                                        JsonObject sendData = new JsonObject();
                                        sendData.addProperty("isNew", isNew);
                                        sendData.addProperty("isNote", isNote);
                                        sendData.addProperty("contentTxt", noteInJson);

                                        Accounts account = gson.fromJson(CSA.getInstance().mSessionManager.getAccount(), Accounts.class);
                                        sendData.addProperty("userName", account.getFirstName() + " " + account.getLastName() + " (" + account.getEmail() + ")");
                                        int currentLanguage = CSA.getInstance().mSessionManager.getLanguage().equals("en-US") ? 0 : 1;
                                        sendData.addProperty("CurrentLanguage", currentLanguage);
                                        return sendData;
                                    }
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeWith(new DisposableSingleObserver<JsonObject>() {
                                    @Override
                                    public void onSuccess(@NonNull JsonObject json) {
                                        if (isActivityActive)
                                            noteWebView.callHandler("initNoteObject", json.toString(), new CallBackFunction() {
                                                @Override
                                                public void onCallBack(String data) {

                                                }
                                            });
                                    }

                                    @Override
                                    public void onError(@NonNull Throwable e) {
                                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get error message");
                                    }
                                })

                );
            }
            // The edit flag is cleared as soon as the request is made, even when data is null, so
            // a later call with the same dialog uses the generic path.
            initNoteFromEdit = false;
        } else {
            if (data != null) {
                compositeDisposable.add(prepareInitNoteSingle(data, isNew, isNote)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<JsonObject>() {
                                           @Override
                                           public void onSuccess(@NonNull JsonObject json) {
                                               if (isActivityActive)
                                                   noteWebView.callHandler("initNoteObject", json.toString(), new CallBackFunction() {
                                                       @Override
                                                       public void onCallBack(String data) {

                                                       }
                                                   });
                                           }

                                           @Override
                                           public void onError(@NonNull Throwable e) {
                                               Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get error message");
                                           }
                                       }
                        ));

            }
        }
    }

    /**
     * Moves getEditNoteData onto the subscribing scheduler, so a parse failure arrives as onError
     * instead of an exception on the caller's thread.
     */
    private Single<EditNoteDictionary> getEditNoteSingle(final String data) {
        return Single.fromCallable(new Callable<EditNoteDictionary>() {
            @Override
            public EditNoteDictionary call() throws Exception {
                return getEditNoteData(data);
            }
        });
    }

    /**
     * Keys section, color, subSection1, subSection2 and note may be missing or JSON null and then
     * become "", and content becomes "" only when missing. Every other key must be present, since
     * get returns null for a missing key and the next call then throws a NullPointerException.
     */
    private static EditNoteDictionary getEditNoteData(String data) {
        JsonParser parser = new JsonParser();
        JsonObject noteObject = parser.parse(data).getAsJsonObject();
        EditNoteDictionary noteDictionary = new EditNoteDictionary();
        noteDictionary.setAccountID(noteObject.get("accountID").getAsInt());
        noteDictionary.setMarkingsId(noteObject.get("markingsId").getAsInt());
        noteDictionary.setStartIndex(noteObject.get("startIndex").getAsInt());
        noteDictionary.setTextLength(noteObject.get("textLength").getAsInt());
        noteDictionary.setContentToUpdate(noteObject.get("contentToUpdate").getAsString());
        noteDictionary.setActionType(noteObject.get("actionType").getAsInt());
        noteDictionary.setBookID(noteObject.get("bookID").getAsInt());
        noteDictionary.setEndIndex(noteObject.get("endIndex").getAsInt());
        noteDictionary.setSelectionParentOuterHtml(noteObject.get("selectionParentOuterHtml").getAsString());
        noteDictionary.setType(noteObject.get("type").getAsInt());
        noteDictionary.setSection(noteObject.has("section") && !noteObject.get("section").isJsonNull() ? noteObject.get("section").getAsString() : "");
        noteDictionary.setVersion(noteObject.get("version").getAsString());
        noteDictionary.setContent(noteObject.has("content") ? noteObject.get("content").getAsString() : "");
        noteDictionary.setSelectionOuterHtml(noteObject.get("selectionOuterHtml").getAsString());
        noteDictionary.setChapterId(noteObject.get("chapterId").getAsString());
        noteDictionary.setColor(noteObject.has("color") && !noteObject.get("color").isJsonNull() ? noteObject.get("color").getAsString() : "");
        noteDictionary.setSelectionInnerHtml(noteObject.get("selectionInnerHtml").getAsString());
        noteDictionary.setSubSection1(noteObject.has("subSection1") && !noteObject.get("subSection1").isJsonNull() ? noteObject.get("subSection1").getAsString() : "");
        noteDictionary.setSubSection2(noteObject.has("subSection2") && !noteObject.get("subSection2").isJsonNull() ? noteObject.get("subSection2").getAsString() : "");
        noteDictionary.setSyncGuid(noteObject.get("syncGuid").getAsString());
        noteDictionary.setSyncIsRemoved(noteObject.get("syncIsRemoved").getAsString());
        noteDictionary.setNote(noteObject.has("note") && !noteObject.get("note").isJsonNull() ? noteObject.get("note").getAsString() : "");
        noteDictionary.setBookName(noteObject.get("bookName").getAsString());
        return noteDictionary;
    }

    /**
     * Copies only the keys present in the selection JSON into a NoteDictionary; section and the
     * subsections are set to null when they are JSON null, and CharIndexEnd is copied only while
     * highlightCalledFrom is non-empty.
     */
    private Single<JsonObject> prepareInitNoteSingle(final String data, final boolean isNew, final boolean isNote) {
        return Single.fromCallable(new Callable<JsonObject>() {
            @Override
            public JsonObject call() throws Exception {
                JsonParser parser = new JsonParser();
                JsonObject noteObject = parser.parse(data).getAsJsonObject();
                NoteDictionary noteDictionary = new NoteDictionary();
                if (!highlightCalledFrom.equals("") && noteObject.has("CharIndexEnd")) {
                    noteDictionary.setCharIndexEnd(noteObject.get("CharIndexEnd").getAsInt());
                }
                if (noteObject.has("CharIndexStart"))
                    noteDictionary.setCharIndexStart(noteObject.get("CharIndexStart").getAsInt());
                if (noteObject.has("bookId"))
                    noteDictionary.setBookId(noteObject.get("bookId").getAsInt());
                if (noteObject.has("chapter"))
                    noteDictionary.setChapter(noteObject.get("chapter").getAsString());
                if (noteObject.has("chapterId"))
                    noteDictionary.setChapterId(noteObject.get("chapterId").getAsString());
                if (noteObject.has("color"))
                    noteDictionary.setColor(noteObject.get("color").getAsString());
                if (noteObject.has("content"))
                    noteDictionary.setContent(noteObject.get("content").getAsString());
                if (noteObject.has("note"))
                    noteDictionary.setNote(noteObject.get("note").getAsString());
                if (noteObject.has("section"))
                    noteDictionary.setSection(noteObject.get("section").isJsonNull() ? null : noteObject.get("section").getAsString());
                if (noteObject.has("selectionInnerHtml"))
                    noteDictionary.setSelectionInnerHtml(noteObject.get("selectionInnerHtml").getAsString());
                if (noteObject.has("selectionOuterHtml"))
                    noteDictionary.setSelectionOuterHtml(noteObject.get("selectionOuterHtml").getAsString());
                if (noteObject.has("subSection1"))
                    noteDictionary.setSubSection1(noteObject.get("subSection1").isJsonNull() ? null : noteObject.get("subSection1").getAsString());
                if (noteObject.has("subSection2"))
                    noteDictionary.setSubSection2(noteObject.get("subSection2").isJsonNull() ? null : noteObject.get("subSection2").getAsString());
                if (noteObject.has("type"))
                    noteDictionary.setType(noteObject.get("type").getAsInt());
                Gson gson = new Gson();
                String noteInJson = gson.toJson(noteDictionary);
                JsonObject sendData = new JsonObject();
                sendData.addProperty("isNew", isNew);
                sendData.addProperty("isNote", isNote);
                sendData.addProperty("contentTxt", noteInJson);
                Accounts account = gson.fromJson(CSA.getInstance().mSessionManager.getAccount(), Accounts.class);
                sendData.addProperty("userName", account.getFirstName() + " " + account.getLastName() + " (" + account.getEmail() + ")");
                int currentLanguage = CSA.getInstance().mSessionManager.getLanguage().equals("en-US") ? 0 : 1;
                sendData.addProperty("CurrentLanguage", currentLanguage);
                return sendData;
            }
        });
    }

    /**
     * Dismisses only while the activity is not finishing, which keeps the window from being
     * dismissed after the activity is being torn down.
     */
    private void dismissView(Activity context, PopupWindow popup) {
        if (!context.isFinishing())
            popup.dismiss();
    }

    private void showHighlightPopup(final Activity context, Point p) {
        // Inflate the highlights_dialog layout
        RelativeLayout viewGroup = (RelativeLayout) context.findViewById(R.id.popup_);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.highlights_dialog, viewGroup);

        // Creating the PopupWindow
        highlightPopup = new PopupWindow(context);
        // The popup is rebuilt on every call and stored in highlightPopup, so highlightClicked
        // always dismisses the most recent one.
        highlightPopup.setContentView(popupView);
        highlightPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        highlightPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Making the popup focusable together with a non-null background lets a touch outside it
        // or the back key dismiss it.
        highlightPopup.setFocusable(true);

        // Clear the default translucent background
        highlightPopup.setBackgroundDrawable(new BitmapDrawable());

        // Displaying the popup at the specified location, + offsets.
        if (!context.isFinishing())
            highlightPopup.showAtLocation(popupView, Gravity.NO_GRAVITY, p.x - 20, p.y + 95);

        // Getting references to the color buttons
        ImageView light_yellow = (ImageView) popupView.findViewById(R.id.light_yellow);
        // All nine buttons come from highlights_dialog, and their listeners depend on the mode
        // chosen by highlightCalledFrom.
        ImageView bright_green = (ImageView) popupView.findViewById(R.id.bright_green);
        ImageView light_turquoise = (ImageView) popupView.findViewById(R.id.light_turquoise);
        ImageView light_blue = (ImageView) popupView.findViewById(R.id.light_blue);
        ImageView light_red = (ImageView) popupView.findViewById(R.id.light_red);
        ImageView light_pink = (ImageView) popupView.findViewById(R.id.light_pink);
        ImageView light_purple = (ImageView) popupView.findViewById(R.id.light_purple);
        ImageView light_orange = (ImageView) popupView.findViewById(R.id.light_orange);
        ImageView remove_highlight = (ImageView) popupView.findViewById(R.id.remove_highlight);
        // Plain highlight mode: each colour stores its code, "1" to "8", in
        // previousHighlightColor, then either applies it through the Highlight handler or, when
        // the page asked through getHighlightColor, returns it to the waiting callback.
        if (highlightCalledFrom.equals("highlightsTool")) {
            light_yellow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousHighlightColor = "1";
                    if (!highlightClicked)
                        callHighlightBridge("1");
                    else
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                }
            });
            bright_green.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousHighlightColor = "2";
                    if (!highlightClicked)
                        callHighlightBridge("2");
                    else
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                }
            });
            light_turquoise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousHighlightColor = "3";
                    if (!highlightClicked)
                        callHighlightBridge("3");
                    else
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                }
            });
            light_blue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousHighlightColor = "4";
                    if (!highlightClicked)
                        callHighlightBridge("4");
                    else
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                }
            });
            light_red.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousHighlightColor = "5";
                    if (!highlightClicked)
                        callHighlightBridge("5");
                    else
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                }
            });
            light_pink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousHighlightColor = "6";
                    if (!highlightClicked)
                        callHighlightBridge("6");
                    else
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                }
            });
            light_purple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousHighlightColor = "7";
                    if (!highlightClicked)
                        callHighlightBridge("7");
                    else
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                }
            });
            light_orange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousHighlightColor = "8";
                    if (!highlightClicked)
                        callHighlightBridge("8");
                    else
                        highlightClicked(previousHighlightColor, highlightClickedFunction);

                }
            });
            // When the page asked for a colour, removal is answered with the code "9" instead of
            // calling the page's removeHighlight handler.
            remove_highlight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!highlightClicked) {
                        popupWebView.callHandler("removeHighlight", "//", new CallBackFunction() {
                            @Override
                            public void onCallBack(String data) {
                                Log.d("removeHighlight", data);
                            }
                        });
                    } else
                        highlightClicked("9", highlightClickedFunction);
                    dismissView(context, highlightPopup);
                }
            });
        } else {
            // Annotate mode: each colour stores a code from 6 to 13, sets initNoteFromAnnotate,
            // and starts an annotate-with-note, so the following noteSave applies the code minus 5
            // as the highlight colour.
            light_yellow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousAnnotateWithHighlightColor = 6;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("6", context);
                }
            });
            bright_green.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousAnnotateWithHighlightColor = 7;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("7", context);

                }
            });
            light_turquoise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousAnnotateWithHighlightColor = 8;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("8", context);
                }
            });
            light_blue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousAnnotateWithHighlightColor = 9;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("9", context);
                }
            });
            light_red.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousAnnotateWithHighlightColor = 10;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("10", context);
                }
            });
            light_pink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousAnnotateWithHighlightColor = 11;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("11", context);

                }
            });
            light_purple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousAnnotateWithHighlightColor = 12;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("12", context);

                }
            });
            light_orange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousAnnotateWithHighlightColor = 13;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("13", context);
                }
            });
            // Removal in annotate mode calls removeHighlightFromAnnotate and still sets
            // initNoteFromAnnotate, so the next noteSave takes the annotate branch.
            remove_highlight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWebView.callHandler("removeHighlightFromAnnotate", "", new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {
                            Log.d("removeHighlightAnnotate", data);
                        }
                    });
                    dismissView(context, highlightPopup);
                    initNoteFromAnnotate = true;
                }
            });
        }
    }

    /**
     * Handles {"method":"save","state":n} commands from the prompt bridge: state 0 shows the
     * spinner, state 1 hides it and calls Bridge.callBack on the page, and any other method or
     * state is ignored. A missing key throws JSONException, which BridgeWCClient catches.
     */
    private void processCommand(JSONObject object) throws JSONException {
        if ("save".equals(object.getString("method"))) {
            int state = object.getInt("state");
            if (state == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoading.setVisibility(View.VISIBLE);
                    }
                });
            } else if (state == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoading.setVisibility(View.GONE);
                        popupWebView.loadUrl("javascript:Bridge.callBack({success:true, message:\"saved\"})");
                    }
                });
            }
        }
    }

    /**
     * Decodes the stream as UTF-8 in 1024-character chunks until read returns -1; a null stream
     * gives an empty string, and the caller closes the stream.
     */
    public static String StreamToString(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        int n;
        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }
        return writer.toString();
    }

    /**
     * The home button sets backClicked before going back; the result of the super call is still
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                backClicked = true;
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the chapter's markings for this book and the current user; it runs on whichever
     * scheduler the caller subscribes on.
     */
    private Single<List<Markings>> getMarkingsSingle(final int booksId, final String chapterId) {
        return Single.fromCallable(new Callable<List<Markings>>() {
            @Override
            public List<Markings> call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance()).getMarkingsByChapterId(booksId, CSA.getInstance().mSessionManager.getUserId(), chapterId);
            }
        });
    }

    /**
     * Keeps only markings whose removal flag is exactly "false". For example three markings with
     * one flagged "true" give {"result":[two items],"success":true}, while no surviving markings
     * give an empty object without the success key.
     */
    private Single<JsonObject> getMarkingsJsonObject(final List<Markings> markings) {
        return Single.fromCallable(new Callable<JsonObject>() {
            @Override
            public JsonObject call() throws Exception {
                ArrayList<Markings> markingsArr = new ArrayList<>();
                if (markings.size() > 0) {
                    for (Markings markObj : markings) {
                        if (markObj.getSyncIsRemoved().equals("false")) {
                            markingsArr.add(markObj);
                        }
                    }
                }

                JsonObject markingsObject = new JsonObject();
                if (markingsArr.size() > 0) {
                    Gson gson = new Gson();
                    JsonElement markingsElement = gson.toJsonTree(markingsArr, new TypeToken<List<Markings>>() {
                    }.getType());
                    if (markingsElement.isJsonArray()) {
                        markingsObject.add("result", markingsElement.getAsJsonArray());
                    }
                    markingsObject.addProperty("success", true);
                }
                return markingsObject;
            }
        });
    }

    /**
     * Intercepts JavaScript prompts to receive JSON commands from the page.
     */
    private class BridgeWCClient extends WebChromeClient {
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {

            // Any other prompt returns false, so the WebView handles it in its default way.
            if (message.equals(BRIDGE_KEY)) {
                try {
                    JSONObject command = new JSONObject(defaultValue);
                    processCommand(command);
                } catch (JSONException e) {
                    // The prompt is confirmed even when the JSON is invalid, so the page's prompt
                    // call always returns.
                    result.confirm();
                    return true;
                }
                result.confirm();
                return true;
            }

            return false;
        }

    }

    /**
     * Compares the screen-size bits of the configuration, so both large and xlarge screens count
     * as tablets.
     */
    public static boolean isTablet(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Every back action, including the ones from the action bar, goes through handleBack.
     */
    @Override
    public void onBackPressed() {
        handleBack();

    }

    public void handleBack() {

        // An open popupDialog is closed first and the activity stays; otherwise the window's views
        // are removed and the activity finishes.
        if (popupDialog != null && popupDialog.isShowing() && !activity.isFinishing()) {
            popupDialog.dismiss();
            popupDialog = null;
        } else {
            ((ViewGroup) getWindow().getDecorView()).removeAllViews();
            // The content is removed from the decor view just before finishing.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed here to avoid leaking its window past the activity.
        if (popupDialog != null) {
            popupDialog.dismiss();
            popupDialog = null;
        }
        if (compositeDisposable != null)
            compositeDisposable.clear();
        // quitSafely lets messages already due in the queue run before the looper stops, so a
        // write queued just before destruction can still finish.
        mServiceThread.quitSafely();
        isActivityActive = false;
    }

    /**
     * Dismisses the picker, answers the page's pending getHighlightColor request with the code,
     * and clears highlightClicked so the next tool-bar picker applies colours through the
     * Highlight handler.
     */
    public void highlightClicked(String colorCode, CallBackFunction function) {
        if (!isFinishing())
            highlightPopup.dismiss();
        function.onCallBack(colorCode);
        highlightClicked = false;
    }

    /**
     * Reads the stored account for the current user id on the subscribing scheduler.
     */
    private Single<Accounts> getAccount() {
        return Single.fromCallable(new Callable<Accounts>() {
            @Override
            public Accounts call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance()).fetchAccountById(CSA.getInstance().mSessionManager.getUserId());   // retrieve user accounts
            }
        });
    }

}
