/*
 * Runs an e-book reader screen around a BridgeWebView that loads BookView.html from the app's
 * assets and trades JSON strings with the page's JavaScript through named handlers. onCreate
 * restores the open book, the prepared book model and the account from the session manager,
 * registers the handlers, and waits for the page's "bridges_called" message before
 * prepareBookContent builds the first chapter and sends it to the page as "initCSAObject".
 * Database reads and writes run as RxJava Singles off the main thread; they are collected in
 * compositeDisposable, and their main-thread callbacks do nothing once isActivityActive is false.
 * Marking and history changes go as numbered messages to a BridgeCallHandler on a background
 * HandlerThread. Toolbar taps, the highlight and note popups, the page slider and double-tap
 * hiding of the chrome call back into the page, and onResume acts once on values that other
 * screens leave in shared preferences.
 */
package ca.dalviro.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ca.dalviro.android.async.ChapterDataForPopupView;
import ca.dalviro.android.async.GetBookmarkById;
import ca.dalviro.android.async.GetChapterDataAsync;
import ca.dalviro.android.async.SaveBookmark;
import ca.dalviro.android.async.SaveNote;
import ca.dalviro.android.async.ShowBookWithHtmlPageAsync;
import ca.dalviro.android.async.UpdateNote;
import ca.dalviro.android.bridge.BridgeHandler;
import ca.dalviro.android.bridge.BridgeWebView;
import ca.dalviro.android.bridge.CallBackFunction;
import ca.dalviro.android.bridge.DefaultHandler;
import ca.dalviro.android.data.StringPreference;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.BridgeHandlerModel;
import ca.dalviro.android.model.ChapterDataModel;
import ca.dalviro.android.model.CopyModel;
import ca.dalviro.android.model.EPubActivityHistories;
import ca.dalviro.android.model.EditNoteDictionary;
import ca.dalviro.android.model.FileNamesWraper;
import ca.dalviro.android.model.HighlightDictionary;
import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.NoteDictionary;
import ca.dalviro.android.model.PopupWindowModel;
import ca.dalviro.android.model.PrepareBookModel;
import ca.dalviro.android.model.SearchViewModel;
import ca.dalviro.android.model.Settings;
import ca.dalviro.android.model.ShowBookWithHtmlPage;
import ca.dalviro.android.utils.BridgeCallHandler;
import ca.dalviro.android.utils.HtmlParser;
import ca.dalviro.android.utils.ShareIntentAdapter;
import ca.dalviro.android.utils.service.SyncProvider;
import ca.dalviro.android.utils.Utils;
import ca.dalviro.android.view.CustomImageView;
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
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements both listener interfaces itself: onClick serves every toolbar and menu button wired
 * in setupViews, and onTouch watches the main WebView for double taps.
 */
public class TinyMCEActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Static, so it outlives this activity instance; it is replaced each time the copy tool gets a
     * non-empty selection back from the page.
     */
    public static CopyModel copyModel;
    /**
     * Prompt message that BridgeWCClient.onJsPrompt treats as a command from the page; any prompt
     * with a different message gets the WebView's default handling.
     */
    private static final String BRIDGE_KEY = "android";
    public static String TAG = "ZOOM:";
    /**
     * Static; holds the page's reply to "getActiveTocLink" and is also sent to
     * ReferenceMapActivity as an intent extra.
     */
    public static String activeTocLink = "";
    /**
     * Static; rebuilt by menuSearch each time search is opened that way, holding the open book,
     * the non-linear links and the initial page object.
     */
    public static SearchViewModel searchViewModel;
    /**
     * Static flag for the note editor: the Edit button of the existing-note popup sets it, so
     * setNotePopUp and initNoteObject choose the edit path; initNoteObject, noteCancel and a
     * successful remove clear it again.
     */
    public static boolean initNoteFromEdit = false;
    /**
     * Fallback for the toolbar, menu, bottom bar and status bar colours when the account has no
     * background colour.
     */
    static final String DEFAULT_COLOR = "#ffffff";
    /**
     * Set in onCreate and cleared in onDestroy, for this instance only. Every async callback checks
     * it before touching views.
     */
    private boolean isActivityActive = false;

    private BridgeWebView tinyMCEWebview;
    private AppBarLayout appBarLayout;
    /**
     * "highlightsTool" makes showHighlightPopup wire its swatches to highlight codes 1 to 8; the
     * empty string wires them to annotate codes 6 to 13. prepareInitNoteSingle also reads
     * CharIndexEnd only when this is non-empty.
     */
    private String highlightCalledFrom = "";
    private Context context;
    private Activity activity;
    private ProgressBar mLoading;
    /**
     * Annotate colour code of the last annotate swatch, 6 to 13; 0 means none was picked. noteSave
     * subtracts 5 to get the highlight code it sends to the page.
     */
    private int previousAnnotateWithHighlightColor = 0;
    /**
     * Last highlight code chosen from a swatch, "1" to "8"; the highlight tool applies it at once
     * before the popup lets the user change it.
     */
    private String previousHighlightColor = "1";
    /**
     * JSON returned by the page's "createNoteObject"; setNotePopUp passes it to initNoteObject for
     * a new plain note.
     */
    private String dataFromBridge = "";
    /**
     * JSON returned by "createAnnotateWithNoteObject"; used for a new note made from an annotate
     * swatch.
     */
    private String dataFromAnnotate = "";
    /**
     * Raw JSON of the note shown in the existing-note popup, kept so the Edit button can reopen
     * the editor on the same note.
     */
    private String dataForNoteEdit = "";
    private List<FileNamesWraper> fileNamesWrapper;
    /**
     * True while a note editor is open from an annotate swatch; it changes which payload
     * setNotePopUp sends and what noteSave asks the page to draw, and is cleared after a save,
     * update or cancel.
     */
    private boolean initNoteFromAnnotate = false;
    /**
     * Chapter id last passed in by the page's "getMarkings" call; bookmark saves, note saves and
     * updates and highlight messages are stored under it.
     */
    private String chapterId;
    private String book_title = "";
    /**
     * Single-page position reported by "positionSliderSinglePageView" and moved one step by the
     * arrow buttons; calculateSliderSingleView turns it into slider progress.
     */
    private int currentPage = 0;
    private int numberOfPages = 0;
    private String photoUrl;
    /**
     * Vertical pixel offset worked out by contextMenu or the "getHighlightColor" handler; the
     * highlight tool and annotate tool place their colour popup from it.
     */
    public float screenPosition;
    /**
     * True while double tap has collapsed the toolbar, menu and bottom bars; onTouch uses it to
     * choose between collapsing and expanding, and the photo viewer's close button restores the
     * same state.
     */
    private boolean tinyDoubleTapped = false;
    public Bitmap clickedBitmap = null;
    /**
     * While true, the "getChapterDataForPopUpView" handler isn't registered and onResume doesn't
     * send "callGetChapter" to the page.
     */
    public boolean isInPopup = false;
    /**
     * Chapter id from the prepared book model, copied into every highlight or underline message.
     */
    public String currentChapterId;
    private int screenWidth;
    /**
     * The page object built by prepareBookContent; menuSearch hands it to the search screen
     * through searchViewModel.
     */
    private ShowBookWithHtmlPage initCSAObject;
    /**
     * Runs on the "marking" HandlerThread's looper; handlers send it BridgeHandlerModel messages
     * with what codes 0 to 3.
     */
    private BridgeCallHandler mServiceHandler;
    /**
     * Holds every subscription made here; onDestroy clears it so pending work is disposed.
     */
    private CompositeDisposable compositeDisposable;
    private LinearLayout webViewContainer;
    /**
     * OPF path from the prepared book model, needed to build a chapter for the popup view.
     */
    private String opfPath;
    private ActionMode mActionMode = null;
    public String hrefLink = "";
    /**
     * Set from the "old_version" intent extra; it is passed to bookmark and note saves and makes
     * bookLoaded show a notice.
     */
    private boolean oldVersion = false;
    /**
     * Ordered list of all chapter ids; its size turns slider progress into a chapter number while
     * the slider is dragged.
     */
    private ArrayList<String> orderChaptersAll = new ArrayList<>();
    /**
     * Page view mode from the account: value 1 skips the progress dialog when an arrow or the
     * slider moves the page, and calculateSliderSingleView turns on the vertical scroll bar for
     * value 2.
     */
    private int pageView;
    private boolean landscapeMode;
    /**
     * True between a "getHighlightColor" request from the page and the swatch tap that answers it;
     * while true, swatches reply through highlightClickedFunction instead of calling "Highlight".
     */
    private boolean highlightClicked = false;
    private CallBackFunction highlightClickedFunction;
    private ProgressDialog progressDialog;
    /**
     * Chapter lists from the prepared book model, read by key; this code uses "orderedChaptersAll"
     * and "nonLinearLinks".
     */
    private HashMap<String, ArrayList<String>> sections;
    /**
     * Markings of the current chapter as last loaded by "getMarkings", including removed ones;
     * sent with each highlight or underline message.
     */
    private List<Markings> allMarkings;
    /**
     * Last chapter built by getChapterData; the popup view model is built from it.
     */
    private ChapterDataModel chapterData;
    private PopupWindow infoPopup;

    private Books openBook;
    private PrepareBookModel bookModel;

    private LinearLayout hiddenView;
    private LinearLayout toolsLayout;
    public ClipboardManager clipboardManager;
    /**
     * HTML of the last copied text, from the copy tool or the note editor's own copy;
     * "getCopiedText" hands it to the note editor for pasting.
     */
    private String copyTextHtml;
    /**
     * Breadcrumb text last shown in the info popup, kept so onConfigurationChanged can reopen the
     * popup after rotation.
     */
    private String infoData;
    private RelativeLayout photoClicked;
    private TextView imageName;
    private ImageView imageClose;
    private FrameLayout bottomLayer;
    private LinearLayout menuLayout;
    private ImageView settings, menuInfo, menuSearch, menuMyBooks, menuReferenceMap;
    private ImageView btnNext, btnPrevious;
    private ImageView btnNextArrow, btnPreviousArrow;
    private LinearLayout bottomLayout;
    private TextView pageLabel;
    private SeekBar pageSeekbar;
    private CustomImageView imageClicked;
    private TextView actionTitle;
    private Toolbar toolbar;
    private BridgeWebView noteWebView;
    private TextView slideSeekbarPage;
    /**
     * Most recent colour popup; replaced on every showHighlightPopup call, and highlightClicked
     * and getChapterData dismiss it.
     */
    private PopupWindow highlightPopup = null;
    /**
     * Created on the first touch of the book WebView and reused after that.
     */
    private GestureDetector gestureDetector = null;

    /**
     * Builds the screen, restores the book from the session, registers every page handler on the
     * book WebView and leaves the first render to the page's "bridges_called" call. If the stored
     * book or book model is missing, it goes back and shows a toast instead of registering
     * anything.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tiny_mce);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Set before any subscription starts, so async callbacks that finish during onCreate still
        // update the views.
        isActivityActive = true;

        context = this;
        activity = this;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Background thread whose looper drives mServiceHandler, so marking and history writes
        // queued by the handlers below never block the UI thread.
        HandlerThread thread = new HandlerThread("marking", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        Looper mServiceLooper = thread.getLooper();
        compositeDisposable = new CompositeDisposable();
        mServiceHandler = new BridgeCallHandler(mServiceLooper, compositeDisposable);


        // Only the "old_version" boolean extra is read; without extras the book is handled as
        // current.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (getIntent().getBooleanExtra("old_version", false)) {
                oldVersion = true;
            }
        }

        // setupViews must come before the handlers below are registered, because it assigns
        // tinyMCEWebview and every view they touch. The progress dialog shown next stays up until
        // the page reports "bookLoaded".
        setupViews();
        showProgress(this);
        // scaleImage reads this flag, and onConfigurationChanged updates it when a photo or the info
        // popup is showing.
        landscapeMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Screen width is read once here; scaleImage scales clicked photos against this value in
        // both orientations.
        final Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        // Each value is a JSON string kept by the session manager; the empty string stands for
        // "nothing stored".
        String openedBookString = CSA.getInstance().mSessionManager.getOpenBook();
        String bookModelString = CSA.getInstance().mSessionManager.getBookModel();
        final String accountJson = CSA.getInstance().mSessionManager.getAccount();
        String fileNameWrapperString = CSA.getInstance().mSessionManager.getFileNamesWrapper();
        Gson gson = new Gson();
        // Both the book and its prepared model are required; if either is missing both stay null
        // and the else branch at the end closes the screen.
        if (openedBookString.equals("") || bookModelString.equals("")) {
            openBook = null;
            bookModel = null;
        } else {
            this.openBook = gson.fromJson(openedBookString, Books.class);
            this.bookModel = gson.fromJson(bookModelString, PrepareBookModel.class);
        }

        if (openBook != null && bookModel != null) {
            // Status-bar colouring needs API 21. As in onResume, a null or empty account colour
            // falls back to DEFAULT_COLOR.
            if (!accountJson.equals("")) {
                Accounts account = gson.fromJson(accountJson, Accounts.class);
                pageView = account.getPageView();
                String backgroundColor = account.getBackgroundColor();
                if (backgroundColor == null || backgroundColor.equals(""))
                    backgroundColor = DEFAULT_COLOR;

                Window window = getWindow();
                if (Build.VERSION.SDK_INT >= 21)
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (Build.VERSION.SDK_INT >= 21) {
                    window.setStatusBarColor(Color.parseColor(backgroundColor));
                }
            }
            // The file-name list is optional; without one an empty list is used so later code can
            // pass it on without null checks.
            if (!fileNameWrapperString.equals("")) {
                Type listType = new TypeToken<List<FileNamesWraper>>() {
                }.getType();
                fileNamesWrapper = gson.fromJson(fileNameWrapperString, listType);
            } else {
                fileNamesWrapper = new ArrayList<>();
            }

            // The page signals here that its bridge is ready; only then is the first chapter
            // prepared. Without a book folder path there is nothing to load, so the screen
            // finishes.
            tinyMCEWebview.registerHandler("bridges_called", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    String bookPath = CSA.getInstance().mSessionManager.getBookFolderPath();
                    if (!bookPath.equals("")) {
                        prepareBookContent(openBook, accountJson, fileNamesWrapper, bookPath);
                    } else {
                        Timber.e("folder path is empty");
                        finish();
                    }
                }
            });

            slideSeekbarPage.setVisibility(View.GONE);
            // The slider shows chapters while dragging and a position inside the book once
            // released.
            pageSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    slideSeekbarPage.setVisibility(View.VISIBLE);
                    // Turns progress 0 to 100 into a 1-based chapter number for the floating
                    // label. Example: progress 50 with 20 chapters gives 50 * 20 / 100 + 1 = 11.
                    int pageNum = ((progress * orderChaptersAll.size()) / 100) + 1;
                    sliderPageChange(pageNum);
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    slideSeekbarPage.setVisibility(View.GONE);
                    // Progress is an integer, so the formatted value has no decimals, for example
                    // "37". The page moves to that position, and after it replies the account is
                    // re-read to pick the mode.
                    final float sliderValue = pageSeekbar.getProgress();
                    DecimalFormat df = new DecimalFormat("#.####");
                    String slideValue = df.format(sliderValue);
                    tinyMCEWebview.callHandler("sliderPositionChanged", slideValue, new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {
                            compositeDisposable.add(getAccount()
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeWith(new DisposableSingleObserver<Accounts>() {
                                        @Override
                                        public void onSuccess(Accounts account) {
                                            if (isActivityActive) {
                                                pageView = account.getPageView();
                                                if (pageView == 1) {
                                                    // For page view 1 the single-page counter is derived
                                                    // from the slider; otherwise the progress dialog
                                                    // waits for the next "bookLoaded". Example: slider
                                                    // 37 with 10 pages gives (int) 370.0 / 100 = 3.
                                                    currentPage = (int) (sliderValue * numberOfPages) / 100;
                                                } else {
                                                    showProgress(context);
                                                }
                                                // Puts the thumb back on the released value once the
                                                // page has answered.
                                                pageSeekbar.setProgress((int) sliderValue);
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                        }
                                    }));
                        }
                    });
                }
            });

            // The page reports the end of each chapter load here. It re-enables the buttons the
            // arrows disabled, hides the slider label and closes the progress dialog; any reply
            // other than "Success!" is shown as an error and the screen finishes.
            tinyMCEWebview.registerHandler("bookLoaded", new BridgeHandler() {

                @Override
                public void handler(String data, CallBackFunction function) {
                    Log.d("bookLoaded called:", data);
                    if (!isFinishing()) {
                        if (!btnPreviousArrow.isEnabled()) {
                            btnPreviousArrow.setEnabled(true);
                        }
                        if (!btnNext.isEnabled()) {
                            btnNext.setEnabled(true);
                        }
                        slideSeekbarPage.setVisibility(View.GONE);
                        dismissProgress();
                        if (!data.equals("Success!")) {
                            Toast.makeText(context, String.format("An error occurred %s", data), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }

                    if (oldVersion) {
                        Toast.makeText(context, getResources().getString(R.string.book_old_version), Toast.LENGTH_LONG).show();
                    }

                    // hiddenView is made visible by onResume while a table-of-contents or
                    // reference jump is pending; it is hidden again once a load finishes.
                    hiddenView.setVisibility(View.GONE);
                }

            });
            // The reply is a JSON object whose "imageUrl" is a file path; the URL is kept so the
            // photo can be redrawn after rotation.
            tinyMCEWebview.registerHandler("photoClicked", new BridgeHandler() {

                @Override
                public void handler(String data, CallBackFunction function) {
                    Log.d("photoClicked called:", data);
                    photoUrl = data;
                    scaleImage(data);
                    function.onCallBack("Nice");
                }

            });
            // The page asks which colour to use for a highlight the user tapped. The callback is
            // stored and answered by highlightClicked when a swatch is picked, and the popup is
            // placed under the tap.
            tinyMCEWebview.registerHandler("getHighlightColor", new BridgeHandler() {

                @Override
                public void handler(String data, CallBackFunction function) {
                    Log.d("getHighlightColor:", data);
                    highlightCalledFrom = "highlightsTool";
                    highlightClicked = true;
                    highlightClickedFunction = function;
                    JsonParser parser = new JsonParser();
                    // The payload holds the tap position as integer X and Y in dp.
                    int yPosition = parser.parse(data).getAsJsonObject().get("Y").getAsInt();
                    int xPosition = parser.parse(data).getAsJsonObject().get("X").getAsInt();

                    // Example: Y = 100 at 320 dpi gives (100 + 20) * 2 = 240 px; a phone then
                    // passes y = 290, and showHighlightPopup adds 95 more.
                    screenPosition = convertDpToPixels(yPosition + 20, context);

                    if (!isTablet(context)) {
                        showHighlightPopup(activity, new Point(xPosition, (int) screenPosition + 50));
                    } else {
                        showHighlightPopup(activity, new Point(xPosition, (int) screenPosition - 30));
                    }
                }
            });

            // Not registered while isInPopup is true, so the page can't open another popup view
            // from here.
            if (!isInPopup) {
                tinyMCEWebview.registerHandler("getChapterDataForPopUpView", new BridgeHandler() {
                    @Override
                    public void handler(String data, final CallBackFunction function) {
                        Timber.d("getChapterDataForPopUpView %s", data);
                        String bookPath = CSA.getInstance().mSessionManager.getBookFolderPath();
                        // The popup model is built on an io thread from the current sections,
                        // chapter data and OPF path; on success the page gets its reply and
                        // PopupViewActivity opens, taking the model from CSA.
                        compositeDisposable.add(getPopupViewModel(openBook,
                                sections,
                                chapterData,
                                data,
                                bookPath,
                                opfPath)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeWith(new DisposableSingleObserver<PopupWindowModel>() {
                                    @Override
                                    public void onSuccess(PopupWindowModel popupWindowModel) {
                                        if (isActivityActive) {
                                            function.onCallBack("Nice");
                                            Intent popupIntent = new Intent(activity, PopupViewActivity.class);
                                            // The extra carries the oldVersion flag under the key
                                            // shown.
                                            popupIntent.putExtra("new_version", oldVersion);
                                            CSA.getInstance().setPopupWindowModel(popupWindowModel);
                                            activity.startActivity(popupIntent);
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                    }
                                }));
                    }
                });
            }

            // Chapter loads go through getChapterData, which keeps the callback and replies once
            // the chapter content is built.
            tinyMCEWebview.registerHandler("getChapterData", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    Log.d(TAG, "getChapterData");
                    getChapterData(data, function);
                }

            });

            // Replies with the book's reading history as a JSON array; getActivityHistorySingle
            // has already converted each timestamp to local time.
            tinyMCEWebview.registerHandler("getHistory_new", new BridgeHandler() {
                @Override
                public void handler(String data, final CallBackFunction function) {
                    compositeDisposable.add(getActivityHistorySingle(openBook.getBooksId())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSingleObserver<List<EPubActivityHistories>>() {
                                @Override
                                public void onSuccess(List<EPubActivityHistories> histories) {
                                    if (isActivityActive) {
                                        Gson gson = new Gson();
                                        Type listType = new TypeToken<List<EPubActivityHistories>>() {
                                        }.getType();
                                        JsonElement jsonElement = gson.toJsonTree(histories, listType);
                                        // A list always serialises to an array here, so the page
                                        // gets a reply whenever the query succeeds.
                                        if (jsonElement.isJsonArray()) {
                                            JsonArray jsonArray = jsonElement.getAsJsonArray();
                                            function.onCallBack(jsonArray.toString());
                                        }
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                }
                            }));
                }
            });

            // The page reports its single-page position as "numberOfPages" and "currentPage"; both
            // are stored before the slider is moved.
            tinyMCEWebview.registerHandler("positionSliderSinglePageView", new BridgeHandler() {

                @Override
                public void handler(String data, CallBackFunction function) {
                    Log.d("SliderSinglePageView:", data);
                    JsonObject jsonObject = new JsonParser().parse(data).getAsJsonObject();
                    numberOfPages = jsonObject.get("numberOfPages").getAsInt();
                    currentPage = jsonObject.get("currentPage").getAsInt();
                    calculateSliderSingleView(currentPage, numberOfPages);
                    function.onCallBack("1");
                }

            });
            // The payload is a JSON array whose first entry is a bookmark sync GUID; the reply is
            // the marking's JSON, or "" for an empty array.
            tinyMCEWebview.registerHandler("getBookmarkById", new BridgeHandler() {

                @Override
                public void handler(final String data, final CallBackFunction function) {
                    compositeDisposable.add(getBookMarkByIdSingle(data, openBook.getBooksId())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSingleObserver<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    if (isActivityActive) {
                                        function.onCallBack(result);
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                }
                            }));
                }

            });
            // The payload is the chapter id now shown. It becomes chapterId, moves the slider and
            // page label, and the chapter's markings are loaded on an io thread.
            tinyMCEWebview.registerHandler("getMarkings", new BridgeHandler() {
                @Override
                public void handler(final String data, final CallBackFunction function) {
                    if (data != null) {
                        chapterId = data;
                        setUpSliderAndPageLabel(data);
                        compositeDisposable.add(getMarkingsSingle(openBook.getBooksId(), data)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .flatMap(new Function<List<Markings>, Single<JsonObject>>() {
                                    @Override
                                    public Single<JsonObject> apply(List<Markings> markings) throws Exception {
                                        allMarkings = markings;
                                        return getMarkingsJsonObject(markings);
                                    }
                                })
                                .subscribeWith(new DisposableSingleObserver<JsonObject>() {
                                    @Override
                                    public void onSuccess(JsonObject json) {
                                        if (isActivityActive) {
                                            function.onCallBack(json.toString());
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                    }
                                }));
                    }
                }
            });

            // The write is queued on mServiceHandler with what code 0 and the page gets "1" at
            // once, before the marking is stored. The model carries the current markings and both
            // chapter ids so the handler has everything it needs.
            tinyMCEWebview.registerHandler("addHighLightOrUnderline", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    if (data != null) {
                        BridgeHandlerModel model = new BridgeHandlerModel();
                        model.setData(data);
                        model.setAllMarkings(allMarkings);
                        model.setBookId(openBook.getBooksId());
                        model.setCurrentChapterId(currentChapterId);
                        model.setChapterId(chapterId);
                        model.setOldVersion(oldVersion);

                        Message addHighlightOrUnderlineMsg = mServiceHandler.obtainMessage(0, model);
                        mServiceHandler.sendMessage(addHighlightOrUnderlineMsg);
                        function.onCallBack("1");
                    }
                }

            });
            // The bookmark is stored on an io thread under the current chapter; the page gets the
            // saved bookmark's JSON back.
            tinyMCEWebview.registerHandler("saveBookmark", new BridgeHandler() {

                @Override
                public void handler(final String data, final CallBackFunction function) {
                    compositeDisposable.add(saveBookMark(data, openBook.getBooksId(), chapterId, oldVersion)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSingleObserver<String>() {
                                @Override
                                public void onSuccess(String bookmarkJson) {
                                    if (isActivityActive) {
                                        function.onCallBack(bookmarkJson);
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                }
                            }));
                }
            });
            // The history entry is queued with what code 1; separately the account is re-read so
            // pageView is up to date before the page gets "1".
            tinyMCEWebview.registerHandler("addUserHistoryActivity", new BridgeHandler() {
                @Override
                public void handler(final String data, final CallBackFunction function) {
                    Log.d("addUserHistoryActivity:", data);
                    BridgeHandlerModel model = new BridgeHandlerModel();
                    model.setData(data);
                    model.setBookId(openBook.getBooksId());
                    Message addHistoryActivityMsg = mServiceHandler.obtainMessage(1, model);
                    mServiceHandler.sendMessage(addHistoryActivityMsg);

                    compositeDisposable.add(getAccount()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSingleObserver<Accounts>() {
                                @Override
                                public void onSuccess(Accounts account) {
                                    if (isActivityActive) {
                                        pageView = account.getPageView();
                                        function.onCallBack("1");
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                }
                            }));
                }
            });

            // The page reports a selection change; contextMenu places or hides the tools bar, and
            // the reply is sent without waiting for anything.
            tinyMCEWebview.registerHandler("contextMenu", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    Log.d("contextMenu:", data);
                    contextMenu(data);
                    function.onCallBack("1");
                }
            });
            // Queued with what code 2; the page gets "good" before the deletion runs.
            tinyMCEWebview.registerHandler("deleteAllHighLightsAndUnderlines", new BridgeHandler() {

                @Override
                public void handler(String data, CallBackFunction function) {

                    Log.d("delAllHighLightAndUnder", data);
                    BridgeHandlerModel model = new BridgeHandlerModel();
                    model.setData(data);
                    model.setBookId(openBook.getBooksId());
                    Message deleteAllMarkingsMsg = mServiceHandler.obtainMessage(2, model);
                    mServiceHandler.sendMessage(deleteAllMarkingsMsg);
                    function.onCallBack("good");
                }
            });
            // Queued with what code 3; the page gets "true" before the deletion runs.
            tinyMCEWebview.registerHandler("deleteBookmark", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    Log.d("deleteBookmark:", data);
                    BridgeHandlerModel model = new BridgeHandlerModel();
                    model.setData(data);
                    model.setBookId(openBook.getBooksId());
                    Message deleteBookmarkMsg = mServiceHandler.obtainMessage(3, model);
                    mServiceHandler.sendMessage(deleteBookmarkMsg);
                    function.onCallBack("true");
                }

            });
            // The tapped note's JSON is parsed on a computation thread. The raw string is kept in
            // dataForNoteEdit only once parsing succeeds, so the Edit button later reopens exactly
            // this note. No reply is sent to the page.
            tinyMCEWebview.registerHandler("showExistingNotePopup", new BridgeHandler() {
                @Override
                public void handler(final String data, final CallBackFunction function) {
                    Timber.d("updateNote %s", data);

                    compositeDisposable.add(getEditNoteSingle(data)
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSingleObserver<EditNoteDictionary>() {
                                @Override
                                public void onSuccess(EditNoteDictionary editNoteDictionary) {
                                    if (isActivityActive) {
                                        dataForNoteEdit = data;
                                        showEditNotePopup(activity, editNoteDictionary);
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                }
                            }));
                }
            });
            // The payload is a JSON object whose "from" timestamp marks where history is cut;
            // entries strictly after it are deleted on an io thread before the page gets "good".
            tinyMCEWebview.registerHandler("deletePreviousHistory", new BridgeHandler() {
                @Override
                public void handler(final String data, final CallBackFunction function) throws ParseException {
                    Log.d("deletePreviousHistory", data);
                    compositeDisposable.add(deletePreviousHistorySingle(data, openBook.getBooksId())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSingleObserver<Boolean>() {
                                @Override
                                public void onSuccess(Boolean aBoolean) {
                                    if (isActivityActive) {
                                        function.onCallBack("good");
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                }
                            }));
                }
            });

            // "false" disables the back-in-history button and dims it to half opacity; any other
            // value enables it at full opacity. Both branches put the dark history icon back.
            tinyMCEWebview.registerHandler("setPreviousButton", new BridgeHandler() {

                @Override
                public void handler(String data, CallBackFunction function) {
                    Log.d("setPreviousButton***: ", data);
                    if (data.equals("false")) {
                        btnPrevious.setImageDrawable(getResources().getDrawable(R.drawable.history));
                        btnPrevious.setAlpha(0.5f);
                        btnPrevious.setEnabled(false);
                    } else {
                        btnPrevious.setImageDrawable(getResources().getDrawable(R.drawable.history));
                        btnPrevious.setAlpha(1f);
                        btnPrevious.setEnabled(true);
                    }

                    function.onCallBack("1");
                }
            });
            // Same as setPreviousButton for the forward-in-history button.
            tinyMCEWebview.registerHandler("setNextButton", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    Log.d("setNextButton***: ", data);
                    if (data.equals("false")) {
                        btnNext.setImageDrawable(getResources().getDrawable(R.drawable.history_right));
                        btnNext.setAlpha(0.5f);
                        btnNext.setEnabled(false);
                    } else {
                        btnNext.setImageDrawable(getResources().getDrawable(R.drawable.history_right));
                        btnNext.setAlpha(1f);
                        btnNext.setEnabled(true);
                    }

                    function.onCallBack("1");
                }
            });

            // Lets onTouch see touches on the book page so double taps can collapse or expand the
            // chrome.
            tinyMCEWebview.setOnTouchListener(this);

        } else {
            // Without a stored book there is nothing to show: the screen goes back and a toast
            // explains it.
            onBackPressed();
            Toast.makeText(this, this.getResources().getString(R.string.cant_open), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on the subscriber's io thread. The bookmark is looked up by sync GUID, book and the
     * session user; only the first array entry is used.
     */
    private Single<String> getBookMarkByIdSingle(final String data, final int booksId) {
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                JsonParser parser = new JsonParser();
                JsonArray jsonArray = parser.parse(data).getAsJsonArray();
                if (jsonArray.size() > 0) {
                    final String bookmarkSyncGuid = jsonArray.get(0).getAsString();
                    Markings marking = DatabaseHelper.getInstance(CSA.getInstance()).
                            getMarkingBySyncGuid(bookmarkSyncGuid, booksId, CSA.getInstance().mSessionManager.getUserId());

                    return GetBookmarkById.getHighlightsOrBookmarksById(marking);
                }
                return "";
            }
        });
    }

    /**
     * Wraps SaveBookmark in a Single so the save runs on whichever scheduler the caller subscribes
     * on.
     */
    private Single<String> saveBookMark(final String data,
                                        final int bookId,
                                        final String chapterId,
                                        final boolean oldVersion) {
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return SaveBookmark.saveBookmark(data, bookId, chapterId, oldVersion);
            }
        });
    }

    /**
     * The field values are passed in as arguments, so the popup is built from the values current
     * when the handler ran.
     */
    private Single<PopupWindowModel> getPopupViewModel(final Books openBook,
                                                       final HashMap<String, ArrayList<String>> sections,
                                                       final ChapterDataModel chapterData,
                                                       final String data,
                                                       final String bookFolderPath,
                                                       final String opfPath) {
        return Single.fromCallable(new Callable<PopupWindowModel>() {
            @Override
            public PopupWindowModel call() throws Exception {
                return ChapterDataForPopupView.getObject(openBook,
                        sections,
                        chapterData,
                        data,
                        bookFolderPath,
                        opfPath);
            }
        });
    }

    /**
     * Fills the toolbar title, reads the chapter lists and OPF path from the prepared model, then
     * builds the first page in three chained steps: page content on a computation thread, a fresh
     * account read on an io thread, then the JSON for "initCSAObject".
     */
    public void prepareBookContent(Books openBook, final String accountJson, List<FileNamesWraper> fileNamesWrapper, String bookPath) {
        String title = openBook.getTitle();
        // A title with any double quote loses its first and last characters, so "\"Intro\"" shows
        // as Intro.
        String shownTitle = title.contains("\"") ? title.substring(1, title.length() - 1) : title;
        actionTitle.setText(shownTitle);


        sections = bookModel.getSections();
        // Replaces the empty initial list, so the slider and its label count this book's chapters
        // from here on.
        orderChaptersAll = sections.get("orderedChaptersAll");
        EPubActivityHistories lastActivity = bookModel.getLatestActivityHistory();
        opfPath = bookModel.getOpfPath();
        // The parameter is the same object as the openBook field when called from
        // "bridges_called", so the path set here is visible to later steps.
        openBook.setContentOpfPath(opfPath);
        Gson gson = new Gson();
        final Accounts account = gson.fromJson(accountJson, Accounts.class);

        currentChapterId = bookModel.getCurrentChapterId();
        // The book is built from the initial page file, the table-of-contents HTML and the latest
        // history entry, so the page can reopen at the last position.
        compositeDisposable.add(showBookWithHtmlPageSingle(bookModel.getFileName().getBookHtmlPage(), bookPath, bookModel.getTOCHtmlString(), sections, this.openBook, opfPath, bookModel.getActiveChapterId(), lastActivity, fileNamesWrapper, account)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<ShowBookWithHtmlPage>() {
                    @Override
                    public void onSuccess(final ShowBookWithHtmlPage result) {
                        if (isActivityActive) {
                            initCSAObject = result;
                            compositeDisposable.add(getAccount()
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeWith(new DisposableSingleObserver<Accounts>() {
                                        @Override
                                        public void onSuccess(Accounts storedAccount) {
                                            if (isActivityActive) {
                                                // Font size and colour come from the freshly read
                                                // account rather than the JSON passed in, so changes
                                                // made in settings since the session was stored are
                                                // used.
                                                result.setFontSize(storedAccount.getFontSize());
                                                String fontColor = storedAccount.getFontColor();
                                                // A missing font colour falls back to black.
                                                if (fontColor == null)
                                                    fontColor = "#000000";
                                                result.setFontColor(fontColor);
                                                String backgroundColor = result.getBackgroundColor();

                                                // A background colour already on the result is kept
                                                // and also colours the chrome; otherwise the
                                                // account's colour, or white, is used for both.
                                                if (backgroundColor == null) {
                                                    backgroundColor = storedAccount.getBackgroundColor();
                                                    if (backgroundColor == null)
                                                        backgroundColor = "#ffffff";
                                                    result.setBackgroundColor(backgroundColor);
                                                    backgroundColor = storedAccount.getBackgroundColor();
                                                    if (backgroundColor == null) {
                                                        backgroundColor = "#ffffff";
                                                    }
                                                }
                                                menuLayout.setBackgroundColor(Color.parseColor(backgroundColor));
                                                bottomLayout.setBackgroundColor(Color.parseColor(backgroundColor));
                                                toolbar.setBackgroundColor(Color.parseColor(backgroundColor));

                                                // Building the JSON can be large, since it embeds
                                                // the chapter HTML, CSS and table of contents, so it
                                                // runs on a computation thread before being handed
                                                // to the page.
                                                compositeDisposable.add(initCSAObjectJsonSingle(result)
                                                        .subscribeOn(Schedulers.computation())
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .subscribeWith(new DisposableSingleObserver<JsonObject>() {
                                                            @Override
                                                            public void onSuccess(JsonObject jsonObject) {
                                                                if (isActivityActive) {
                                                                    tinyMCEWebview.callHandler("initCSAObject", jsonObject.toString(), new CallBackFunction() {
                                                                        @Override
                                                                        public void onCallBack(String data) {
                                                                            Log.e("onCallbackwww", data);
                                                                        }
                                                                    });
                                                                }
                                                            }

                                                            @Override
                                                            public void onError(Throwable e) {
                                                                Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                                            }
                                                        }));

                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                        }
                                    }));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                    }
                }));
    }

    /**
     * Wraps initCSAObjectJson so the caller picks the scheduler it runs on.
     */
    private Single<JsonObject> initCSAObjectJsonSingle(final ShowBookWithHtmlPage result) {
        return Single.fromCallable(new Callable<JsonObject>() {
            @Override
            public JsonObject call() throws Exception {
                return initCSAObjectJson(result);
            }
        });
    }

    /**
     * Wraps ShowBookWithHtmlPageAsync in a Single; the arguments are captured when the Single is
     * built, not when it runs.
     */
    private Single<ShowBookWithHtmlPage> showBookWithHtmlPageSingle(final BookHtmlPages bookHtmlPage,
                                                                    final String bookFolderPath,
                                                                    final String tableOfContentHtml,
                                                                    final HashMap<String, ArrayList<String>> sections,
                                                                    final Books openBook,
                                                                    final String opfPath,
                                                                    final int activeChapterId,
                                                                    final EPubActivityHistories lastActivity,
                                                                    final List<FileNamesWraper> fileNamesWrapperList,
                                                                    final Accounts account) {
        return Single.fromCallable(new Callable<ShowBookWithHtmlPage>() {
            @Override
            public ShowBookWithHtmlPage call() throws Exception {
                return ShowBookWithHtmlPageAsync.getShowBookWithHtmlPage(fileNamesWrapperList,
                        bookHtmlPage,
                        bookFolderPath,
                        sections,
                        openBook,
                        opfPath,
                        tableOfContentHtml,
                        activeChapterId,
                        lastActivity,
                        account);
            }
        });
    }

    /**
     * Undoes collapseContent: shows the app bar, menu and both bottom bars again and clears
     * tinyDoubleTapped so the next double tap collapses.
     */
    private void expandContent() {
        appBarLayout.setExpanded(true);
        bottomLayout.setVisibility(View.VISIBLE);
        menuLayout.setVisibility(View.VISIBLE);
        if (toolbar.getVisibility() == View.GONE) {
            toolbar.setVisibility(View.VISIBLE);
        }
        if (menuLayout.getVisibility() == View.GONE) {
            menuLayout.setVisibility(View.VISIBLE);
        }
        if (bottomLayer.getVisibility() == View.GONE) {
            bottomLayer.setVisibility(View.VISIBLE);
        }
        tinyDoubleTapped = false;
    }

    /**
     * Keeps the first support action mode and empties its menu; mActionMode is only assigned here,
     * so this clearing is done for that first mode alone.
     */
    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        if (mActionMode == null) {
            mActionMode = mode;
            mActionMode.getMenu().clear();
        }
        super.onSupportActionModeStarted(mode);
    }

    /**
     * Reads the book's history for the session user on the subscriber's thread, then adds local
     * times. Entries with no timestamp are dropped.
     */
    private Single<List<EPubActivityHistories>> getActivityHistorySingle(final int bookId) {
        return Single.fromCallable(new Callable<List<EPubActivityHistories>>() {
            @Override
            public List<EPubActivityHistories> call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance()).getHistoryActivityForBook(bookId, CSA.getInstance().mSessionManager.getUserId(), 1);
            }
        }).map(new Function<List<EPubActivityHistories>, List<EPubActivityHistories>>() {
            @Override
            public List<EPubActivityHistories> apply(List<EPubActivityHistories> ePubActivityHistories) throws Exception {
                List<EPubActivityHistories> histories = new ArrayList<>();
                for (EPubActivityHistories history : ePubActivityHistories) {
                    if (history.getTimestamp() == null)
                        continue;
                    // Each timestamp is parsed as UTC and written back with the same pattern in
                    // the device time zone into the entry's time field. Example: 12:00:00 UTC on a
                    // device at UTC+2 becomes 14:00:00.
                    String inputPattern = "yyyy-MM-dd'T'HH:mm:ss";
                    SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern, Locale.US);
                    inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String str = history.getTimestamp();
                    Date date = null;
                    try {
                        date = inputFormat.parse(str);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    inputFormat.setTimeZone(TimeZone.getDefault());
                    str = inputFormat.format(date);
                    history.setTime(str);
                    histories.add(history);
                }
                return histories;
            }
        });
    }

    /**
     * Shows a stored note read-only in its own WebView with Edit, Remove and Cancel buttons. Links
     * inside the note are rewritten so that taps on in-book links are caught by the WebView client
     * below.
     */
    public void showEditNotePopup(final Activity context, final EditNoteDictionary dict) {
        final PopupDialog dialog = new PopupDialog(this, R.style.AppTheme);
        dialog.setContentView(R.layout.edit_note_popup);
        BridgeWebView noteContent = (BridgeWebView) dialog.findViewById(R.id.noteWebView);
        noteContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // "htttp" doesn't start with "http", so the two schemes don't overlap. Web links
                // open in a browser; "htttp" links are in-book targets that the book page is asked
                // to open via "getChapterFromPopupLink"; every other URL is swallowed.
                if (url.startsWith("http")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    return true;
                } else if (url.startsWith("htttp")) {
                    hrefLink = url.replace("htttp://", "");
                    dismissPoPup(context, dialog);
                    tinyMCEWebview.callHandler("getChapterFromPopupLink", hrefLink, new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {
                        }
                    });
                    return true;
                } else
                    return true;
            }

        });
        final WebSettings webSettings = noteContent.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(Utils.isDebuggable(this));
        }
        if (!context.isFinishing()) {
            dialog.showAtLocation(0, 0);
        }

        String noteValue = dict.getNote();
        // Keeps the last path segment of the chapter id, for example "OEBPS/ch3.xhtml" becomes
        // "ch3.xhtml".
        String chapterFileName = dict.getChapterId().substring(dict.getChapterId().lastIndexOf("/") + 1, dict.getChapterId().length());

        if (noteValue.contains("http")) {
            noteValue = dict.getNote();
        }
        if (noteValue.contains("href")) {
            HtmlParser htmlParser = new HtmlParser();
            List<String> aTagList = htmlParser.getTagValue("a", noteValue);
            for (String aValue : aTagList) {
                String hrefValue = htmlParser.hrefValue(aValue, "a", "href");
                if (!hrefValue.startsWith("http")) {
                    String replacement;
                    if (hrefValue.startsWith("#")) {
                        replacement = chapterFileName + hrefValue;
                        replacement = aValue.replace(hrefValue, "htttp://" + replacement);
                    } else replacement = aValue.replace(hrefValue, "htttp://" + hrefValue);

                    noteValue = noteValue.replace(aValue, replacement);
                }
            }
        }
        // A null base URL is passed, so relative links aren't resolved against a folder; the
        // rewritten scheme is what the WebView client acts on.
        noteContent.loadDataWithBaseURL(null, noteValue, "text/html", "utf-8", null);

        Button btnNoteCancel = (Button) dialog.findViewById(R.id.note_cancel);
        Button btnEditRemove = (Button) dialog.findViewById(R.id.edit_remove);
        Button btnEditNote = (Button) dialog.findViewById(R.id.edit_note);
        // initNoteFromEdit has to be set before showNotePopup, because setNotePopUp reads it to
        // register the edit version of "bridgesInitialized".
        btnEditNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initNoteFromEdit = true;
                dismissPoPup(context, dialog);
                showNotePopup(context);
            }
        });
        // Marks the note removed in memory, stores the removal with a timestamp on an io thread,
        // then asks the page to drop the note by sync GUID and closes the dialog.
        btnEditRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dict.setSyncIsRemoved("true");
                compositeDisposable.add(markingForDeletionSingle(dict, openBook.getBooksId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                if (isActivityActive) {
                                    tinyMCEWebview.callHandler("removeAnnotateWithNote", dict.getSyncGuid(), new CallBackFunction() {
                                        @Override
                                        public void onCallBack(String data) {
                                        }
                                    });
                                    dismissPoPup(context, dialog);
                                    initNoteFromEdit = false;
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get error message");
                            }
                        }));
            }
        });

        btnNoteCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPoPup(context, dialog);
            }
        });
    }

    /**
     * Writes the removal for the session user with the current UTC time; the "SS" pattern gives
     * two-digit fractional seconds.
     */
    private Single<Boolean> markingForDeletionSingle(final EditNoteDictionary dict, final int bookId) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String timestamp = format.format(new Date());

                DatabaseHelper.getInstance(CSA.getInstance()).
                        updateMarkingForDeletion(CSA.getInstance().mSessionManager.getUserId(),
                                bookId,
                                dict.getSyncGuid(),
                                timestamp,
                                "true");

                return true;
            }
        });
    }

    /**
     * Skips dismissal while the activity is finishing.
     */
    private void dismissPoPup(Activity context, PopupDialog dialog) {
        if (!context.isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * Sets the slider from a single-page position after re-reading the account. Page view 2 only
     * turns on the vertical scroll bar; any other value turns it off and moves the slider. A zero
     * page or page count puts the slider at 0.
     */
    public void calculateSliderSingleView(final int currentPage, final int numberOfPages) {
        compositeDisposable.add(getAccount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<Accounts>() {
                    @Override
                    public void onSuccess(Accounts account) {
                        if (isActivityActive) {
                            if (account.getPageView() == 2) {
                                tinyMCEWebview.setVerticalScrollBarEnabled(true);
                            } else {
                                tinyMCEWebview.setVerticalScrollBarEnabled(false);
                                if (currentPage != 0 && numberOfPages != 0) {
                                    if (currentPage == 1 && numberOfPages == 1) {
                                        pageSeekbar.setProgress(100);
                                    } else {
                                        // The fraction is rounded to two decimals and its two
                                        // fractional digits become the progress. Example: page 3
                                        // of 8 is 0.375, formatted "0.38", giving progress 38;
                                        // "1.00" and "0.00" are handled as 100 and 0.
                                        float pageNumber = ((float) currentPage / numberOfPages);
                                        String ratio = String.format(Locale.US, "%.2f", pageNumber);
                                        switch (ratio) {
                                            case "1.00":
                                                pageSeekbar.setProgress(100);
                                                break;

                                            case "0.00":
                                                pageSeekbar.setProgress(0);
                                                break;

                                            default:

                                                int separatorIndex = ratio.indexOf(".");
                                                int progress = Integer.parseInt(ratio.substring(separatorIndex + 1, separatorIndex + 3));
                                                pageSeekbar.setProgress(progress);

                                                break;
                                        }

                                    }
                                } else {
                                    pageSeekbar.setProgress(0);
                                }
                            }
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get error message");
                    }
                }));
    }

    /**
     * Sets the arrows, the "n of m" label and the slider for the chapter just loaded. An id that
     * isn't in the ordered list is treated as chapter 1.
     */
    public void setUpSliderAndPageLabel(String chapterId) {
        int itemToDisplay = 1;
        ArrayList<String> list = sections.get("orderedChaptersAll");
        if (list.contains(chapterId)) {
            itemToDisplay = list.indexOf(chapterId) + 1;
        }

        // Disables the previous arrow on the first chapter and the next arrow on the last; this
        // also re-enables the arrows their own clicks disabled.
        int firstIndex = 1;
        if (itemToDisplay == firstIndex) {
            btnPreviousArrow.setEnabled(false);
        } else {
            btnPreviousArrow.setEnabled(true);
        }
        if (itemToDisplay == list.size()) {
            btnNextArrow.setEnabled(false);
        } else {
            btnNextArrow.setEnabled(true);
        }

        // Example: the 5th of 20 chapters gives 0.25, label "5 of 20" and progress 25; the last
        // chapter gives "1.00" and progress 100.
        float value = ((float) itemToDisplay) / list.size();
        pageLabel.setText((itemToDisplay) + " of " + list.size());
        String ratio = String.format(Locale.US, "%.2f", value);
        if (ratio.contains(",")) {
            ratio = ratio.replace(",", ".");
        }
        switch (ratio) {
            case "1.00":
                pageSeekbar.setProgress(100);
                break;
            case "0.00":
                pageSeekbar.setProgress(0);
                break;
            default:
                int separatorIndex = ratio.indexOf(".");
                int progress = Integer.parseInt(ratio.substring(separatorIndex + 1, separatorIndex + 3));
                pageSeekbar.setProgress(progress);
                break;
        }
    }

    /**
     * Copies the page's note JSON into an EditNoteDictionary. Keys read directly are required, and
     * a missing one throws from this method; section, content, colour, sub-sections and note
     * default to "" when absent, and all but content also when JSON null.
     */
    private static EditNoteDictionary getEditNoteData(final String data) {
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(data).getAsJsonObject();
        EditNoteDictionary dictionary = new EditNoteDictionary();
        dictionary.setAccountID(jsonObject.get("accountID").getAsInt());
        dictionary.setMarkingsId(jsonObject.get("markingsId").getAsInt());
        dictionary.setStartIndex(jsonObject.get("startIndex").getAsInt());
        dictionary.setTextLength(jsonObject.get("textLength").getAsInt());
        dictionary.setContentToUpdate(jsonObject.get("contentToUpdate").getAsString());
        dictionary.setActionType(jsonObject.get("actionType").getAsInt());
        dictionary.setBookID(jsonObject.get("bookID").getAsInt());
        dictionary.setEndIndex(jsonObject.get("endIndex").getAsInt());
        dictionary.setSelectionParentOuterHtml(jsonObject.get("selectionParentOuterHtml").getAsString());
        dictionary.setType(jsonObject.get("type").getAsInt());
        String sectionValue = "";
        if (jsonObject.has("section") && !jsonObject.get("section").isJsonNull()) {
            sectionValue = jsonObject.get("section").getAsString();
        }
        dictionary.setSection(sectionValue);
        dictionary.setVersion(jsonObject.get("version").getAsString());
        String contentValue = "";
        if (jsonObject.has("content")) {
            contentValue = jsonObject.get("content").getAsString();
        }
        dictionary.setContent(contentValue);
        dictionary.setSelectionOuterHtml(jsonObject.get("selectionOuterHtml").getAsString());
        dictionary.setChapterId(jsonObject.get("chapterId").getAsString());
        String colorValue = "";
        if (jsonObject.has("color") && !jsonObject.get("color").isJsonNull()) {
            colorValue = jsonObject.get("color").getAsString();
        }
        dictionary.setColor(colorValue);
        dictionary.setSelectionInnerHtml(jsonObject.get("selectionInnerHtml").getAsString());
        String subSection1Value = "";
        if (jsonObject.has("subSection1") && !jsonObject.get("subSection1").isJsonNull()) {
            subSection1Value = jsonObject.get("subSection1").getAsString();
        }
        dictionary.setSubSection1(subSection1Value);
        String subSection2Value = "";
        if (jsonObject.has("subSection2") && !jsonObject.get("subSection2").isJsonNull()) {
            subSection2Value = jsonObject.get("subSection2").getAsString();
        }
        dictionary.setSubSection2(subSection2Value);
        dictionary.setSyncGuid(jsonObject.get("syncGuid").getAsString());
        dictionary.setSyncIsRemoved(jsonObject.get("syncIsRemoved").getAsString());
        String noteValue = "";
        if (jsonObject.has("note") && !jsonObject.get("note").isJsonNull()) {
            noteValue = jsonObject.get("note").getAsString();
        }
        dictionary.setNote(noteValue);
        dictionary.setBookName(jsonObject.get("bookName").getAsString());

        return dictionary;
    }

    /**
     * Wraps getEditNoteData so parsing runs on the subscriber's scheduler and a parse failure
     * reaches onError.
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
     * Runs whenever the screen returns, including after settings, search, the reference map or the
     * book list. It re-applies the chrome colours and orientation lock from the database and
     * delivers any hand-off other screens left in preferences.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // ALWAYS_HIDDEN here, unlike HIDDEN in onCreate, keeps the keyboard closed when returning
        // from another screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        compositeDisposable.add(getAccount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<Accounts>() {
                    @Override
                    public void onSuccess(Accounts account) {
                        if (isActivityActive) {
                            // The same colour is applied to the toolbar, menu, bottom bar and
                            // status bar; an empty or missing colour uses DEFAULT_COLOR for all
                            // four.
                            String backgroundColor = account.getBackgroundColor();
                            if (backgroundColor != null && !backgroundColor.equals("")) {
                                menuLayout.setBackgroundColor(Color.parseColor(backgroundColor));
                                bottomLayout.setBackgroundColor(Color.parseColor(backgroundColor));
                                toolbar.setBackgroundColor(Color.parseColor(backgroundColor));
                                Window window = getWindow();
                                if (Build.VERSION.SDK_INT >= 21)
                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                if (Build.VERSION.SDK_INT >= 21) {
                                    window.setStatusBarColor(Color.parseColor(backgroundColor));
                                }
                            } else {
                                menuLayout.setBackgroundColor(Color.parseColor(DEFAULT_COLOR));
                                bottomLayout.setBackgroundColor(Color.parseColor(DEFAULT_COLOR));
                                toolbar.setBackgroundColor(Color.parseColor(DEFAULT_COLOR));
                                Window window = getWindow();
                                if (Build.VERSION.SDK_INT >= 21)
                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                                if (Build.VERSION.SDK_INT >= 21) {
                                    window.setStatusBarColor(Color.parseColor(DEFAULT_COLOR));
                                }
                            }

                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get error message");
                    }
                }));
        // Page settings saved elsewhere are passed to the page once and then deleted, so they
        // aren't sent again on the next resume.
        StringPreference settingPreference = new StringPreference(PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()), "pageSettings");
        if (settingPreference.isSet()) {
            String data = settingPreference.get();
            tinyMCEWebview.callHandler("pageSettings", data, new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                }
            });
            settingPreference.delete();
        }

        compositeDisposable.add(getSettings()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<Settings>() {
                    @Override
                    public void onSuccess(Settings settings) {
                        if (isActivityActive) {
                            // Lock screen values: 0 lets the sensor decide, 10 portrait, 11
                            // landscape, 12 reverse portrait; any other value gives reverse
                            // landscape.
                            switch (settings.getLockScreen()) {
                                case 0: {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                    break;
                                }
                                case 10: {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    break;
                                }
                                case 11: {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    break;
                                }
                                case 12: {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                                    break;
                                }
                                default:
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                    break;
                            }

                            // Only an exact "#000000" background switches every icon and the page
                            // label to the white set; any other colour uses the dark set.
                            if (settings.getBackgroundColor().equals("#000000")) {
                                menuMyBooks.setImageDrawable(getResources().getDrawable(R.drawable.open_book_white));
                                menuReferenceMap.setImageDrawable(getResources().getDrawable(R.drawable.folder_white));
                                menuInfo.setImageDrawable(getResources().getDrawable(R.drawable.info_white));
                                TinyMCEActivity.this.settings.setImageDrawable(getResources().getDrawable(R.drawable.settings_white));
                                menuSearch.setImageDrawable(getResources().getDrawable(R.drawable.search_white));
                                btnPrevious.setImageDrawable(getResources().getDrawable(R.drawable.history_white));
                                btnNext.setImageDrawable(getResources().getDrawable(R.drawable.history_right_white));
                                btnPreviousArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left_white));
                                btnNextArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_white));
                                pageLabel.setTextColor(getResources().getColor(R.color.white));
                            } else {
                                menuMyBooks.setImageDrawable(getResources().getDrawable(R.drawable.open_book));
                                menuReferenceMap.setImageDrawable(getResources().getDrawable(R.drawable.folder));
                                menuInfo.setImageDrawable(getResources().getDrawable(R.drawable.info));
                                TinyMCEActivity.this.settings.setImageDrawable(getResources().getDrawable(R.drawable.settings));
                                menuSearch.setImageDrawable(getResources().getDrawable(R.drawable.search));
                                btnPrevious.setImageDrawable(getResources().getDrawable(R.drawable.history_black));
                                btnNext.setImageDrawable(getResources().getDrawable(R.drawable.history_right_black));
                                btnPreviousArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left));
                                btnNextArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right));
                                pageLabel.setTextColor(getResources().getColor(R.color.black));
                            }

                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get error message");
                        // If the settings can't be read, rotation is left free and the dark icon
                        // set is used.
                        if (isActivityActive) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            menuMyBooks.setImageDrawable(getResources().getDrawable(R.drawable.open_book));
                            menuReferenceMap.setImageDrawable(getResources().getDrawable(R.drawable.folder));
                            menuInfo.setImageDrawable(getResources().getDrawable(R.drawable.info));
                            settings.setImageDrawable(getResources().getDrawable(R.drawable.settings));
                            menuSearch.setImageDrawable(getResources().getDrawable(R.drawable.search));
                            btnPrevious.setImageDrawable(getResources().getDrawable(R.drawable.history_black));
                            btnNext.setImageDrawable(getResources().getDrawable(R.drawable.history_right_black));
                            btnPreviousArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left));
                            btnNextArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right));
                            pageLabel.setTextColor(getResources().getColor(R.color.black));
                        }
                    }
                }));
        // A table-of-contents choice left by another screen is sent to the page once and deleted;
        // hiddenView stays visible until "bookLoaded" hides it.
        StringPreference tocPreference = new StringPreference(PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()), "throwToc");
        String tocContent = null;

        if (tocPreference.isSet()) {
            hiddenView.setVisibility(View.VISIBLE);
            tocContent = tocPreference.get();
            tinyMCEWebview.callHandler("throwTocClick", tocContent, new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                    Log.d("throwTocClick 2", data);
                }
            });

            tocPreference.delete();
        }

        StringPreference referenceMapPreference = new StringPreference(PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()), "referenceClickedContent");
        String rmContent = null;
        // Reference-map and search results share rmContent; the search entry is read second, so it
        // wins when both are present.
        if (referenceMapPreference.isSet()) {
            hiddenView.setVisibility(View.VISIBLE);
            rmContent = referenceMapPreference.get();
            referenceMapPreference.delete();
        }

        StringPreference searchPreference = new StringPreference(PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()), "searchClickedContent");
        if (searchPreference.isSet()) {
            rmContent = searchPreference.get();
            searchPreference.delete();
        }

        // A reference or search jump is sent only when no table-of-contents jump was sent in this
        // resume. The content must be a JSON object, since parsing it throws otherwise.
        if (rmContent != null && tocContent == null) {
            JsonParser parser = new JsonParser();
            JsonObject rmObject = parser.parse(rmContent).getAsJsonObject();
            if (!isInPopup) {
                tinyMCEWebview.callHandler("callGetChapter", rmContent, new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                        Log.d("callGetChapter", data);
                    }
                });
            }
        }
        // Undoes the disabling done when the reference-map button is tapped, so the map can be
        // opened again after returning.
        menuReferenceMap.setEnabled(true);
    }

    /**
     * Reads the session user's settings row each time it is subscribed.
     */
    private Single<Settings> getSettings() {
        return Single.fromCallable(new Callable<Settings>() {
            @Override
            public Settings call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance()).getSetting(CSA.getInstance().mSessionManager.getUserId());
            }
        });
    }

    /**
     * Re-reads the session user's account from the database on every subscription, so each caller
     * gets the current values rather than the copy kept in the session.
     */
    private Single<Accounts> getAccount() {
        return Single.fromCallable(new Callable<Accounts>() {
            @Override
            public Accounts call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance()).fetchAccountById(CSA.getInstance().mSessionManager.getUserId());
            }
        });
    }

    /**
     * Flattens the built page into the JSON object the page expects for "initCSAObject": book ids,
     * colours and font, chapter HTML and CSS, table of contents, panel widths, user name and the
     * saved position.
     */
    private static JsonObject initCSAObjectJson(ShowBookWithHtmlPage result) {
        HashMap<String, String> userName = result.getUserName();
        JsonObject jsonObjectData = new JsonObject();

        jsonObjectData.addProperty("bookId", result.getBookId());
        jsonObjectData.addProperty("productId", result.getProductId());
        jsonObjectData.addProperty("BackgroundColor", result.getBackgroundColor());
        jsonObjectData.addProperty("FontColor", result.getFontColor());
        jsonObjectData.addProperty("FontSize", result.getFontSize());
        jsonObjectData.addProperty("contentOpfFile", result.getContentOpfFile());
        jsonObjectData.addProperty("htmlContent", result.getHtmlContent());
        String tableOfContentData = result.getTableOfContent();
        // Apostrophes in the table of contents are replaced with "&apos;" before being embedded.
        if (tableOfContentData.contains("'")) {
            tableOfContentData = tableOfContentData.replace("'", "&apos;");
        }
        jsonObjectData.addProperty("tableOfContent", tableOfContentData);
        jsonObjectData.addProperty("userUrl", result.getUserUrl());
        jsonObjectData.addProperty("activeChapterIndex", result.getActiveChapterIndex());
        jsonObjectData.addProperty("title", result.getTitle());
        jsonObjectData.addProperty("hasScripts", result.isHasScripts());
        jsonObjectData.addProperty("cssContent", result.getCssContent());
        jsonObjectData.addProperty("PageView", result.getPageView());
        jsonObjectData.addProperty("referenceMapWidth", result.getReferenceMapWidth());
        jsonObjectData.addProperty("tableOfContentWidth", result.getTableOfContentWidth());
        jsonObjectData.addProperty("searchResultWidth", result.getSearchResultWidth());
        // The user name map is read by key; a missing key adds a JSON null property.
        jsonObjectData.addProperty("firstName", userName.get("firstName"));
        jsonObjectData.addProperty("lastName", userName.get("lastName"));
        jsonObjectData.addProperty("email", userName.get("email"));

        // If getPositionData() returns null, the first line throws, the catch logs it and "{}" is
        // sent as the position.
        JsonObject positionData = new JsonObject();
        try {
            positionData.addProperty("id", result.getPositionData().getId());
            positionData.addProperty("syncGuid", result.getPositionData().getSyncGuid());
            positionData.addProperty("groupId", result.getPositionData().getGroupId());
            positionData.addProperty("accountId", result.getPositionData().getAccountId());
            positionData.addProperty("bookId", result.getPositionData().getBookId());
            positionData.addProperty("version", result.getPositionData().getVersion());
            positionData.addProperty("content", result.getPositionData().getContent());
            positionData.addProperty("chapter", result.getPositionData().getChapter());
            positionData.addProperty("chapterId", result.getPositionData().getChapterId());
            positionData.addProperty("section", result.getPositionData().getSection());
            positionData.addProperty("subSection1", result.getPositionData().getSubSection1());
            positionData.addProperty("subSection2", result.getPositionData().getSubSection2());
            positionData.addProperty("charIndexStart", result.getPositionData().getCharIndexStart());
            positionData.addProperty("charIndexEnd", result.getPositionData().getCharIndexEnd());
            positionData.addProperty("note", result.getPositionData().getNote());
            positionData.addProperty("color", result.getPositionData().getColor());
            positionData.addProperty("type", result.getPositionData().getType());
            positionData.addProperty("textLength", result.getPositionData().getTextLength());
            positionData.addProperty("sectionInnerHtml", result.getPositionData().getSectionInnerHtml());
            positionData.addProperty("sectionOuterHtml", result.getPositionData().getSectionOuterHtml());
            positionData.addProperty("timestamp", result.getPositionData().getTimestamp());
            positionData.addProperty("syncIsRemoved", result.getPositionData().getSyncIsRemoved());
            positionData.addProperty("sectionParentOuterHtml", result.getPositionData().getSectionParentOuterHtml());
            positionData.addProperty("ePubActivityHistoryId", result.getPositionData().getePubActivityHistoryId());
            positionData.addProperty("productVersion", result.getPositionData().getProductVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The position goes in as a JSON string, not a nested object, so the page has to parse it
        // a second time.
        jsonObjectData.addProperty("positionData", positionData.toString());

        List<String> orderedChapters = result.getOrderedChapters();
        List<String> nonLinearLinks = result.getNonLinearLinks();
        List<String> orderedChaptersAll = result.getOrderedChaptersAll();
        Gson gson = new Gson();
        Type listType = new TypeToken<List<String>>() {
        }.getType();
        // The three chapter lists are added as real JSON arrays of strings.
        JsonElement jsonElement = gson.toJsonTree(orderedChapters, listType);
        jsonObjectData.add("orderedChapters", jsonElement.getAsJsonArray());
        JsonElement jsonElement2 = gson.toJsonTree(nonLinearLinks, listType);
        jsonObjectData.add("nonLinearLinks", jsonElement2.getAsJsonArray());
        JsonElement jsonElement3 = gson.toJsonTree(orderedChaptersAll, listType);
        jsonObjectData.add("orderedChaptersAll", jsonElement3.getAsJsonArray());

        jsonObjectData.addProperty("CurrentLanguage", !CSA.getInstance().mSessionManager.getLanguage().equals("en-US") ? 1 : 0);


        return jsonObjectData;
    }

    /**
     * Finds every view, wires the toolbar listeners, sets up the book WebView and loads
     * BookView.html from assets. onCreate runs it before registering any handler, since the
     * handlers use the fields assigned here.
     */
    private void setupViews() {
        tinyMCEWebview = (BridgeWebView) findViewById(R.id.tinyMCEWebView);
        tinyMCEWebview.setDefaultHandler(new DefaultHandler());
        tinyMCEWebview.setWebChromeClient(new WebChromeClient() {
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            }
        });

        tinyMCEWebview.evaluateJavascript("file:///android_asset/www/BookView.html", null);

        // Test handler that logs the page's message and replies with a fixed string.
        tinyMCEWebview.registerHandler("messageFromWeb", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "handler = submitFromWeb, data from web = " + data);
                function.onCallBack("submitFromWeb exe, response data from Java");
            }

        });

        // Normal layout and no wide viewport make the WebView lay out at device width, as the page
        // expects.
        final WebSettings tinyMCEWebViewSettings = tinyMCEWebview.getSettings();
        tinyMCEWebViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        tinyMCEWebViewSettings.setUseWideViewPort(false);

        mLoading = (ProgressBar) findViewById(R.id.loading);
        settings = (ImageView) findViewById(R.id.menu_settings);
        menuMyBooks = (ImageView) findViewById(R.id.menu_my_books);
        menuReferenceMap = (ImageView) findViewById(R.id.menu_reference_map);
        menuInfo = (ImageView) findViewById(R.id.menu_info);
        menuSearch = (ImageView) findViewById(R.id.menu_search);
        webViewContainer = (LinearLayout) findViewById(R.id.tiny_mce_content);
        ImageView highlightTool = (ImageView) findViewById(R.id.highlight_tool);
        ImageView noteTool = (ImageView) findViewById(R.id.note_tool);
        ImageView annotateTool = (ImageView) findViewById(R.id.annotate_tool);
        ImageView underlineTool = (ImageView) findViewById(R.id.underline_tool);
        ImageView bookmarkTool = (ImageView) findViewById(R.id.bookmark_tool);
        ImageView webSearchTool = (ImageView) findViewById(R.id.web_search_tool);
        ImageView copyTool = (ImageView) findViewById(R.id.copy_tool);
        ImageView shareTool = (ImageView) findViewById(R.id.share_tool);
        btnNext = (ImageView) findViewById(R.id.next);
        btnPrevious = (ImageView) findViewById(R.id.previous);
        btnNextArrow = (ImageView) findViewById(R.id.next_arrow);
        btnPreviousArrow = (ImageView) findViewById(R.id.previous_arrow);
        pageLabel = (TextView) findViewById(R.id.page_label);
        pageSeekbar = (SeekBar) findViewById(R.id.page_seekbar);
        photoClicked = (RelativeLayout) findViewById(R.id.photo_clicked);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        bottomLayer = (FrameLayout) findViewById(R.id.bottom_webView);
        imageClicked = (CustomImageView) findViewById(R.id.image_clicked);
        imageName = (TextView) findViewById(R.id.photo_name);
        imageClose = (ImageView) findViewById(R.id.close_photo);
        menuLayout = (LinearLayout) findViewById(R.id.menu_layout);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        actionTitle = (TextView) findViewById(R.id.book_title_toolbar);
        toolsLayout = (LinearLayout) findViewById(R.id.tools_layout);
        hiddenView = (LinearLayout) findViewById(R.id.hidden_view);
        slideSeekbarPage = (TextView) findViewById(R.id.slide_seekbar_page);
        // Tints the slider's track with the dark primary colour through a multiply filter.
        pageSeekbar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY));

        // The note tool hides the selection tools bar before asking the page for the note object.
        noteTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateToolbarVisibility(false);
                showNotesView();
            }
        });
        highlightTool.setOnClickListener(this);
        annotateTool.setOnClickListener(this);
        underlineTool.setOnClickListener(this);
        bookmarkTool.setOnClickListener(this);
        webSearchTool.setOnClickListener(this);
        copyTool.setOnClickListener(this);
        shareTool.setOnClickListener(this);
        settings.setOnClickListener(this);
        menuMyBooks.setOnClickListener(this);
        menuReferenceMap.setOnClickListener(this);
        menuInfo.setOnClickListener(this);
        menuSearch.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnPrevious.setOnClickListener(this);
        btnNextArrow.setOnClickListener(this);
        btnPreviousArrow.setOnClickListener(this);
        // BridgeWCClient's onJsPrompt is what receives the page's "android" prompt commands.
        tinyMCEWebview.setWebChromeClient(new BridgeWCClient());

        final WebSettings webSettings = tinyMCEWebview.getSettings();

        // Script is on for the bridge, while file URLs may not read other file or web origins.
        // Remote debugging of web content is enabled only in debuggable builds, on API 19 and
        // later.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(Utils.isDebuggable(this));
        }

        // The HTML is read on a computation thread and loaded with the assets' www folder as its
        // base, so the page's relative scripts and styles resolve inside the APK.
        final AssetManager mgr = getBaseContext().getAssets();
        compositeDisposable.add(streamToStringSingle(mgr, "www/BookView.html")
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<String>() {
                    @Override
                    public void onSuccess(String data) {

                        if (isActivityActive) {
                            tinyMCEWebview.loadDataWithBaseURL("file:///android_asset/www/", data,
                                    "text/html", "utf-8", null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                    }
                }));

    }

    /**
     * Dispatches every toolbar, menu, history and arrow button set up in setupViews by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Applies the last chosen colour to the selection at once, then shows the colour popup
            // so a different one can be picked.
            case R.id.highlight_tool:
                highlightCalledFrom = "highlightsTool";
                callHighlightBridge(previousHighlightColor);
                if (!isTablet(this)) {
                    showHighlightPopup(this, new Point(20, (int) screenPosition + 100));
                } else {
                    showHighlightPopup(this, new Point(20, (int) screenPosition - 30));
                }

                break;

            // An empty highlightCalledFrom makes the popup use annotate codes 6 to 13, each of
            // which opens the note editor.
            case R.id.annotate_tool:
                highlightCalledFrom = "";
                if (!isTablet(this)) {
                    showHighlightPopup(this, new Point(20, (int) screenPosition + 100));
                } else {
                    showHighlightPopup(this, new Point(20, (int) screenPosition - 30));
                }
                break;

            case R.id.underline_tool: {
                // "//" is the placeholder payload for calls that carry no data.
                tinyMCEWebview.callHandler("Underline", "//", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                    }
                });
                break;
            }

            case R.id.bookmark_tool: {
                tinyMCEWebview.callHandler("Bookmark", "//", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                    }
                });
                break;
            }

            // The page answers with a search URL, opened with ACTION_VIEW in whatever app handles
            // it.
            case R.id.web_search_tool: {
                tinyMCEWebview.callHandler("WebSearch", "//", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                        Intent httpIntent = new Intent(Intent.ACTION_VIEW);
                        httpIntent.setData(Uri.parse(data));
                        startActivity(httpIntent);
                    }
                });
                break;
            }

            // The reply is a JSON object with "plainText" and "textHtml"; an empty reply means
            // nothing was selected. Plain text goes to the clipboard, and the HTML is kept for
            // pasting into the note editor.
            case R.id.copy_tool: {
                tinyMCEWebview.callHandler("copytoClipboard", "//", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                        if (!data.equals("")) {
                            JsonParser parser = new JsonParser();
                            JsonObject object = parser.parse(data).getAsJsonObject();
                            String resultTextPlain = object.get("plainText").getAsString();
                            String resultTextHtml = object.get("textHtml").getAsString();
                            copyModel = new CopyModel();
                            copyModel.setPlainText(resultTextPlain);
                            copyModel.setHtmlText(resultTextHtml);
                            copyTextHtml = resultTextHtml;
                            clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText("data", resultTextPlain);
                            clipboardManager.setPrimaryClip(clipData);

                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.clipboard), Toast.LENGTH_LONG).show();
                        }

                    }
                });
                break;
            }
            // The page returns the selected text, which callShareIntent offers to the installed
            // share targets.
            case R.id.share_tool: {
                updateToolbarVisibility(false);
                tinyMCEWebview.callHandler("shareGooglePlus", "//", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                        callShareIntent(data);
                    }
                });
                break;
            }

            case R.id.menu_settings: {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            }

            // Clears the stored search, starts a sync on an io thread whose result only matters
            // for logging, then opens the book list, asking for "my_books" when the list is
            // ordered "oldest".
            case R.id.menu_my_books: {
                CSA.getInstance().mSessionManager.setSearchedObject("");
                CSA.getInstance().mSessionManager.setSearchQuery("");
                CSA.getInstance().mSessionManager.setSearchedTOC(null);
                SyncProvider provider = new SyncProvider();
                compositeDisposable.add(provider.sync()
                        .subscribeOn(Schedulers.io())
                        .subscribeWith(new DisposableObserver<Boolean>() {
                            @Override
                            public void onNext(Boolean aBoolean) {

                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                Timber.e("Sync failed");
                            }

                            @Override
                            public void onComplete() {

                            }
                        }));

                Intent intent = new Intent(this, BooksActivity.class);
                if (CSA.getInstance().mSessionManager.getOrderMySelection().equals("oldest")) {
                    intent.putExtra("open", "my_books");
                }
                startActivity(intent);
                break;
            }

            // Disabled until onResume re-enables it, so repeated taps before the page answers
            // don't open several reference maps.
            case R.id.menu_reference_map: {
                menuReferenceMap.setEnabled(false);
                tinyMCEWebview.callHandler("getActiveTocLink", "//", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                        activeTocLink = data;
                        Intent intent = new Intent(TinyMCEActivity.this, ReferenceMapActivity.class);
                        intent.putExtra("sections", sections);
                        intent.putExtra("activeTocLink", activeTocLink);
                        activity.startActivity(intent);
                    }
                });
                break;
            }
            case R.id.menu_info: {
                menuInfo();
                break;
            }
            // GlobalSearchActivity.backClicked is a static flag of that screen; while it is false,
            // menuSearch builds a fresh search model and opens search for a result, otherwise
            // search is opened directly with the non-linear links.
            case R.id.menu_search: {
                if (!GlobalSearchActivity.backClicked) {
                    menuSearch();
                } else {
                    Intent intent = new Intent(this, GlobalSearchActivity.class);
                    ArrayList<String> nonLinearLinks = sections.get("nonLinearLinks");
                    intent.putStringArrayListExtra("nonLinear", nonLinearLinks);
                    startActivity(intent);
                }
                break;
            }

            case R.id.next: {
                tinyMCEWebview.callHandler("nextHistory", "//", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                    }
                });
                break;
            }

            case R.id.previous: {
                tinyMCEWebview.callHandler("previousHistory", "//", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                    }
                });
                break;
            }

            // The arrow stays disabled until the next chapter load or slider update enables it.
            // The page counter never drops below 1: from page 1 it goes to 0 and is put back to 1.
            case R.id.previous_arrow: {
                btnPreviousArrow.setEnabled(false);
                compositeDisposable.add(getAccount()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<Accounts>() {
                            @Override
                            public void onSuccess(Accounts account) {
                                if (isActivityActive) {
                                    tinyMCEWebview.callHandler("previousClicked", "//", new CallBackFunction() {
                                        @Override
                                        public void onCallBack(String data) {
                                        }
                                    });
                                    pageView = account.getPageView();
                                    if (pageView != 1) {
                                        showProgress(context);
                                    }
                                    // The counter is moved here ahead of the page's own report;
                                    // "positionSliderSinglePageView" overwrites it when the page
                                    // next reports.
                                    currentPage--;
                                    if (currentPage < 0 || currentPage == 0) {
                                        currentPage = 1;
                                    }
                                    calculateSliderSingleView(currentPage, numberOfPages);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                            }
                        }));
                break;
            }
            // Same as the previous arrow, but the counter wraps to 0 past the last page, which
            // resets the slider to 0. Example: page 8 of 8 becomes 9 and then 0.
            case R.id.next_arrow: {
                Timber.d("R.id.next_arrow");
                btnNextArrow.setEnabled(false);
                compositeDisposable.add(getAccount()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<Accounts>() {
                            @Override
                            public void onSuccess(Accounts account) {
                                if (isActivityActive) {
                                    tinyMCEWebview.callHandler("nextClicked", "//", new CallBackFunction() {
                                        @Override
                                        public void onCallBack(String data) {
                                        }
                                    });
                                    pageView = account.getPageView();
                                    if (pageView != 1) {
                                        showProgress(context);
                                    }
                                    currentPage++;
                                    if (currentPage > numberOfPages) {
                                        currentPage = 0;
                                    }
                                    calculateSliderSingleView(currentPage, numberOfPages);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                            }
                        }));
                break;
            }
        }
    }

    /**
     * Opens the Facebook SDK share dialog with the selected text as the quote and a fixed title
     * and licence description.
     */
    public void shareOnFB(String newText) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle("Acme Standards")
                .setContentDescription(
                        "~Fair use license only")
                .setContentUrl(Uri.parse("http://facebook.com"))
                .setQuote(newText)
                .build();
        if (!isFinishing()) {
            ShareDialog.show(this, content);
        }
    }

    /**
     * Lists every activity that accepts a plain-text ACTION_SEND in a chooser dialog. A target
     * whose package name contains "facebook" goes through shareOnFB; any other gets the text plus
     * a fair-use line through an explicit intent.
     */
    public void callShareIntent(String data) {
        Gson gson = new Gson();
        Accounts account = gson.fromJson(CSA.getInstance().mSessionManager.getAccount(), Accounts.class);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss a", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = formatter.format(new Date());
        String firstName = account.getFirstName();
        // Names and email lose their first and last characters whenever they contain a double
        // quote, as with the book title.
        firstName = firstName.contains("\"") ? firstName.substring(1, firstName.length() - 1) : firstName;
        String lastName = account.getLastName();
        lastName = lastName.contains("\"") ? lastName.substring(1, lastName.length() - 1) : lastName;
        String email = account.getEmail();
        email = email.contains("\"") ? email.substring(1, email.length() - 1) : email;
        String newText = data + "\n\n" + "Licensed for " + firstName + " " + lastName + " (" + email + ") by/per " + "Acme Standards" + " on/le " + now + ". ~ Fair use license only" + " \n" + "www.shop.example";
        String sharedText = data + "\n\n" + "~Fair use license only";
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(shareIntent, 0);
        final ShareIntentAdapter adapter = new ShareIntentAdapter(this, list.toArray());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Share via");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                ResolveInfo result = (ResolveInfo) adapter.getItem(item);
                if (result != null) {
                    if (result.activityInfo.packageName.contains("facebook")) {
                        shareOnFB(data);
                    } else {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setClassName(result.activityInfo.packageName, result.activityInfo.name);
                        send.setType("text/plain");
                        send.putExtra(Intent.EXTRA_TEXT, sharedText);
                        startActivity(send);
                    }
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        if (!isFinishing()) {
            alertDialog.show();
        }

    }

    /**
     * Asks the page for the breadcrumb of the current position and shows it in the info popup; the
     * text is kept for redisplay after rotation.
     */
    public void menuInfo() {

        tinyMCEWebview.callHandler("showBreadcrumb", "//", new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                infoData = data;
                showInfoPopup(activity, data);
            }
        });
    }

    /**
     * Builds a new focusable popup each time and shows it under the toolbar, shifted right by half
     * the screen width. The empty bitmap background lets the popup close on an outside touch.
     */
    public void showInfoPopup(final Activity context, String info) {
        LinearLayout viewGroup = (LinearLayout) context.findViewById(R.id.info_container);
        LayoutInflater layoutInflater
                = (LayoutInflater) context
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.info_popup, viewGroup);
        infoPopup = new PopupWindow(context);
        infoPopup.setContentView(layout);
        infoPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        infoPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        infoPopup.setFocusable(true);
        infoPopup.setBackgroundDrawable(new BitmapDrawable());
        final Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        if (!context.isFinishing()) {
            infoPopup.showAsDropDown(toolbar, width / 2, 0, Gravity.BOTTOM);
        }
        TextView content = (TextView) layout.findViewById(R.id.info_content);
        Button close = (Button) layout.findViewById(R.id.close_info);
        content.setText(info);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!context.isFinishing()) {
                    infoPopup.dismiss();
                }
            }
        });
    }

    /**
     * Builds the model search expects and posts the open book as a sticky EventBus event, so the
     * search screen can read it even though it subscribes after the post.
     */
    public void menuSearch() {
        searchViewModel = new SearchViewModel();
        searchViewModel.setOpenBook(openBook);
        searchViewModel.setNonLinearLinks(sections.get("nonLinearLinks"));
        searchViewModel.setInitCSADictionary(initCSAObject);

        Intent intent = new Intent(this, GlobalSearchActivity.class);
        EventBus.getDefault().postSticky(openBook);

        ArrayList<String> nonLinearLinks = sections.get("nonLinearLinks");
        intent.putStringArrayListExtra("nonLinear", nonLinearLinks);
        startActivityForResult(intent, 0);
    }

    /**
     * state 0 shows the loading spinner; state 1 hides it and tells the page, through
     * Bridge.callBack, that the save succeeded. Both run on the UI thread because they change
     * views.
     */
    private void processCommand(JSONObject jsonObject) throws JSONException {
        // Commands arrive as {"method": ..., "state": ...}; only "save" is handled
        if ("save".equals(jsonObject.getString("method"))) {
            final int state = jsonObject.getInt("state");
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
                        tinyMCEWebview.evaluateJavascript(
                                "javascript:Bridge.callBack({success:true, message:\"saved\"})", null);
                    }
                });
            }
        }
    }

    /**
     * Reads an asset into a string on the subscriber's thread; the stream is closed once
     * converted.
     */
    private Single<String> streamToStringSingle(final AssetManager mgr, final String htmlFilename) {
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                InputStream stream = mgr.open(htmlFilename, AssetManager.ACCESS_BUFFER);
                String s = GlobalSearchActivity.StreamToString(stream);
                stream.close();
                return s;
            }
        });
    }

    /**
     * Used by the book WebView and each note WebView so pages can send commands through prompt():
     * the prompt's default value holds the JSON command.
     */
    private class BridgeWCClient extends WebChromeClient {
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // confirm() completes the prompt, and returning true stops the WebView from showing a
            // dialog; this is done for invalid JSON too.
            if (message.equals(BRIDGE_KEY)) {
                try {
                    JSONObject jsonObject = new JSONObject(defaultValue);
                    processCommand(jsonObject);
                } catch (JSONException e) {
                    Log.e(TAG, "Invalid JSON: " + e.getMessage());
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
     * Inflates a fresh colour popup and places it at (p.x - 20, p.y + 95) in window coordinates,
     * so a tool tap at x = 20 lands at x = 0. Which action each swatch takes depends on
     * highlightCalledFrom at the moment it is called.
     */
    private void showHighlightPopup(final Activity context, Point p) {
        RelativeLayout viewGroup = (RelativeLayout) context.findViewById(R.id.popup_);
        LayoutInflater layoutInflater
                = (LayoutInflater) context
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.highlights_dialog, viewGroup);
        highlightPopup = new PopupWindow(context);
        highlightPopup.setContentView(layout);
        highlightPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        highlightPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        highlightPopup.setFocusable(true);
        highlightPopup.setBackgroundDrawable(new BitmapDrawable());
        if (!context.isFinishing()) {
            highlightPopup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x - 20, p.y + 95);
        }
        ImageView yellow = (ImageView) layout.findViewById(R.id.light_yellow);
        ImageView green = (ImageView) layout.findViewById(R.id.bright_green);
        ImageView turquoise = (ImageView) layout.findViewById(R.id.light_turquoise);
        ImageView blue = (ImageView) layout.findViewById(R.id.light_blue);
        ImageView red = (ImageView) layout.findViewById(R.id.light_red);
        ImageView pink = (ImageView) layout.findViewById(R.id.light_pink);
        ImageView purple = (ImageView) layout.findViewById(R.id.light_purple);
        ImageView orange = (ImageView) layout.findViewById(R.id.light_orange);
        ImageView removeHighlight = (ImageView) layout.findViewById(R.id.remove_highlight);

        // Highlight mode: yellow to orange give codes "1" to "8" in order. Each tap closes the
        // popup and stores the code, then either applies it to the selection or answers the page's
        // pending "getHighlightColor" request.
        if (highlightCalledFrom.equals("highlightsTool")) {
            yellow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!context.isFinishing()) {
                        highlightPopup.dismiss();
                    }
                    previousHighlightColor = "1";
                    if (!highlightClicked) {
                        callHighlightBridge("1");
                    } else {
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                    }
                }
            });

            green.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!context.isFinishing()) {
                        highlightPopup.dismiss();
                    }
                    previousHighlightColor = "2";
                    if (!highlightClicked) {
                        callHighlightBridge("2");
                    } else {
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                    }
                }
            });

            turquoise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!context.isFinishing()) {
                        highlightPopup.dismiss();
                    }
                    previousHighlightColor = "3";
                    if (!highlightClicked) {
                        callHighlightBridge("3");
                    } else {
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                    }
                }
            });

            blue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!context.isFinishing()) {
                        highlightPopup.dismiss();
                    }
                    previousHighlightColor = "4";
                    if (!highlightClicked) {
                        callHighlightBridge("4");
                    } else {
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                    }
                }
            });
            red.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!context.isFinishing()) {
                        highlightPopup.dismiss();
                    }
                    previousHighlightColor = "5";
                    if (!highlightClicked) {
                        callHighlightBridge("5");
                    } else {
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                    }

                }
            });
            pink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!context.isFinishing()) {
                        highlightPopup.dismiss();
                    }
                    previousHighlightColor = "6";
                    if (!highlightClicked) {
                        callHighlightBridge("6");
                    } else {
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                    }
                }
            });
            purple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!context.isFinishing()) {
                        highlightPopup.dismiss();
                    }
                    previousHighlightColor = "7";
                    if (!highlightClicked) {
                        callHighlightBridge("7");
                    } else {
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                    }

                }
            });
            orange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!context.isFinishing()) {
                        highlightPopup.dismiss();
                    }
                    previousHighlightColor = "8";
                    if (!highlightClicked) {
                        callHighlightBridge("8");
                    } else {
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                    }
                }
            });

            // Removes the selection's highlight, or answers a pending colour request with "9".
            removeHighlight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!highlightClicked) {
                        tinyMCEWebview.callHandler("removeHighlight", "//", new CallBackFunction() {
                            @Override
                            public void onCallBack(String data) {
                            }
                        });
                    } else {
                        highlightClicked("9", highlightClickedFunction);
                    }
                    if (!context.isFinishing()) {
                        highlightPopup.dismiss();
                    }
                }
            });
        } else {
            // Annotate mode: yellow to orange give codes 6 to 13. Each tap stores the code, marks
            // the note as coming from annotate, and asks the page for an annotate-with-note
            // object, which opens the note editor.
            yellow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!context.isFinishing()) {
                        highlightPopup.dismiss();
                    }
                    previousAnnotateWithHighlightColor = 6;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("6", context);
                }
            });

            green.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!context.isFinishing()) {
                        highlightPopup.dismiss();
                    }
                    previousAnnotateWithHighlightColor = 7;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("7", context);

                }
            });

            turquoise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!context.isFinishing()) {
                        highlightPopup.dismiss();
                    }
                    previousAnnotateWithHighlightColor = 8;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("8", context);
                }
            });

            blue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!context.isFinishing()) {
                        highlightPopup.dismiss();
                    }
                    previousAnnotateWithHighlightColor = 9;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("9", context);
                }
            });
            red.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!context.isFinishing()) {
                        highlightPopup.dismiss();
                    }
                    previousAnnotateWithHighlightColor = 10;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("10", context);

                }
            });
            pink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!context.isFinishing()) {
                        highlightPopup.dismiss();
                    }
                    previousAnnotateWithHighlightColor = 11;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("11", context);
                }
            });
            purple.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!context.isFinishing()) {
                        highlightPopup.dismiss();
                    }

                    previousAnnotateWithHighlightColor = 12;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("12", context);
                }
            });
            orange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!context.isFinishing()) {
                        highlightPopup.dismiss();
                    }
                    previousAnnotateWithHighlightColor = 13;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("13", context);
                }
            });

            // Asks the page to take the highlight off the annotated text; initNoteFromAnnotate is
            // set as for the colour swatches.
            removeHighlight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tinyMCEWebview.callHandler("removeHighlightFromAnnotate", "", new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {
                        }
                    });
                    if (!context.isFinishing()) {
                        highlightPopup.dismiss();
                    }
                    initNoteFromAnnotate = true;
                }
            });
        }
    }

    /**
     * Sends a highlight code to the page for the current selection; the reply is ignored.
     */
    public void callHighlightBridge(String val) {
        tinyMCEWebview.callHandler("Highlight", val, new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
            }
        });
    }

    /**
     * A null reply opens no editor; any other reply is stored in dataFromBridge for setNotePopUp
     * to send once the editor page is ready.
     */
    public void showNotesView() {
        tinyMCEWebview.callHandler("createNoteObject", "", new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (data != null) {
                    Log.d("onCallbackNote", data);
                    dataFromBridge = data;
                    showNotePopup(activity);

                }
            }
        });
    }

    /**
     * Passes the annotate colour code; the reply becomes dataFromAnnotate and the note editor
     * opens for it.
     */
    public void callAnnotateWithHighlightBridge(String color, final Activity context) {
        tinyMCEWebview.callHandler("createAnnotateWithNoteObject", color, new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                dataFromAnnotate = data;
                showNotePopup(context);
            }
        });
    }

    /**
     * Creates a new note editor dialog with its own bridged WebView and loads NoteView.html into
     * it; the dialog is shown and wired by setNotePopUp only once that HTML has been read.
     * noteWebView is replaced each time, so later bridge calls go to the newest editor.
     */
    public void showNotePopup(final Activity activity) {
        final PopupDialog dialog = new PopupDialog(activity, R.style.AppTheme);
        dialog.setContentView(R.layout.notes_dialog);
        noteWebView = (BridgeWebView) dialog.findViewById(R.id.notesMCEWebView);
        noteWebView.setWebChromeClient(new BridgeWCClient());

        final WebSettings webSettings = noteWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        WebView.setWebContentsDebuggingEnabled(Utils.isDebuggable(activity));

        final AssetManager mgr = activity.getAssets();
        compositeDisposable.add(streamToStringSingle(mgr, "www/NoteView.html")
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<String>() {
                    @Override
                    public void onSuccess(String data) {
                        if (isActivityActive) {
                            noteWebView.loadDataWithBaseURL("file:///android_asset/www/", data,
                                    "text/html", "utf-8", null);
                            setNotePopUp(dialog);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                    }
                }));
    }

    /**
     * Shows the dialog and registers the editor's handlers. "bridgesInitialized" sends one of
     * three payloads: edit mode (initNoteFromEdit) sends dataForNoteEdit as not new; otherwise
     * annotate mode sends dataFromAnnotate as a new non-note, and plain mode sends dataFromBridge
     * as a new note.
     */
    private void setNotePopUp(final PopupDialog dialog) {
        dialog.showAtLocation(0, 0);
        if (!initNoteFromEdit) {
            if (initNoteFromAnnotate) {
                noteWebView.registerHandler("bridgesInitialized", new BridgeHandler() {
                    @Override
                    public void handler(String data, CallBackFunction function) {
                        function.onCallBack("1");
                        Timber.d("bridgesInitialized1");
                        initNoteObject(dataFromAnnotate, true, false);
                    }
                });
            } else {
                noteWebView.registerHandler("bridgesInitialized", new BridgeHandler() {
                    @Override
                    public void handler(String data, CallBackFunction function) {
                        function.onCallBack("1");
                        Timber.d("bridgesInitialized2");
                        initNoteObject(dataFromBridge, true, true);
                    }
                });
            }

        } else {
            noteWebView.registerHandler("bridgesInitialized", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    function.onCallBack("1");
                    Timber.d("bridgesInitialized3");
                    initNoteObject(dataForNoteEdit, false, true);
                }
            });
        }
        // Copying inside the editor stores the HTML as copyTextHtml and puts the same text on the
        // clipboard.
        noteWebView.registerHandler("copytoClipboard", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) throws ParseException {
                Log.d("copytoClipboard", data);
                copyTextHtml = data;
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", data);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.clipboard), Toast.LENGTH_LONG).show();
            }

        });
        // Updates an existing note on an io thread. The editor gets the sync GUID back and closes,
        // and the book page redraws the marking from "refreshPageAfterNoteEdit" with its colour
        // and full JSON.
        noteWebView.registerHandler("noteUpdate", new BridgeHandler() {

            @Override
            public void handler(String data, final CallBackFunction function) {
                compositeDisposable.add(updateNoteSingle(oldVersion, data, openBook.getBooksId(), chapterId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<HighlightDictionary>() {
                            @Override
                            public void onSuccess(HighlightDictionary dictionary) {
                                if (isActivityActive) {
                                    if (dictionary.getType() != 10) {
                                        if (dictionary.getType() == 4) {
                                            dismissPoPup(activity, dialog);
                                        }
                                    }

                                    Gson gson = new Gson();
                                    String json = gson.toJson(dictionary);
                                    JsonObject sendData = new JsonObject();
                                    sendData.addProperty("color", dictionary.getColor());
                                    sendData.addProperty("contentTxt", json);

                                    function.onCallBack(dictionary.getSyncGuid());
                                    dismissPoPup(activity, dialog);
                                    tinyMCEWebview.callHandler("refreshPageAfterNoteEdit", sendData.toString(), new CallBackFunction() {
                                        @Override
                                        public void onCallBack(String data) {
                                        }
                                    });
                                    initNoteFromAnnotate = false;
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                            }
                        }));
            }

        });
        // Saves a new note on an io thread and replies with its sync GUID. A plain note is drawn
        // with "addNoteOnPage". An annotate note with a colour is drawn with
        // "AnnotateHighlight_new": code 9 becomes hColor "4" by subtracting 5. With no colour the
        // highlight is removed instead.
        noteWebView.registerHandler("noteSave", new BridgeHandler() {

            @Override
            public void handler(String data, final CallBackFunction function) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                compositeDisposable.add(saveNoteSingle(oldVersion, data, openBook.getBooksId(), chapterId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<HighlightDictionary>() {
                            @Override
                            public void onSuccess(HighlightDictionary dictionary) {
                                if (isActivityActive) {

                                    function.onCallBack(dictionary.getSyncGuid());
                                    dismissPoPup(activity, dialog);
                                    Gson gson = new Gson();
                                    final String json = gson.toJson(dictionary);
                                    if (!initNoteFromAnnotate) {
                                        Timber.d("addNoteOnPage");
                                        tinyMCEWebview.callHandler("addNoteOnPage", json, new CallBackFunction() {
                                            @Override
                                            public void onCallBack(String data) {
                                                Timber.d("addNoteOnPage %s", data);
                                            }
                                        });

                                    } else {
                                        if (previousAnnotateWithHighlightColor != 0) {
                                            dictionary.sethColor(String.valueOf(previousAnnotateWithHighlightColor - 5));
                                            String dictionaryStr = gson.toJson(dictionary);
                                            Timber.d("AnnotateHighlight_new");
                                            tinyMCEWebview.callHandler("AnnotateHighlight_new", dictionaryStr, new CallBackFunction() {
                                                @Override
                                                public void onCallBack(String data) {
                                                    Timber.d("AnnotateHighlight_new %s", data);
                                                }
                                            });

                                        } else {
                                            tinyMCEWebview.callHandler("removeHighlight", "//", new CallBackFunction() {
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
                            public void onError(Throwable e) {
                                Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                            }
                        }));
            }

        });

        // Cancelling clears both mode flags and closes the editor without replying to the page.
        noteWebView.registerHandler("noteCancel", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                initNoteFromEdit = false;
                initNoteFromAnnotate = false;
                dismissPoPup(activity, dialog);
            }
        });
        // Pasting: images get full width so they fit the editor, and the HTML is sent as a
        // Gson-encoded string with quotes and escapes. With no copied HTML the page gets no reply.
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
     * Wraps UpdateNote so the update runs on the caller's scheduler.
     */
    private Single<HighlightDictionary> updateNoteSingle(final boolean oldVersion,
                                                        final String data,
                                                        final int bookId,
                                                        final String chapterId) {
        return Single.fromCallable(new Callable<HighlightDictionary>() {
            @Override
            public HighlightDictionary call() throws Exception {
                return UpdateNote.getHighlightDictionary(oldVersion, data, bookId, chapterId);
            }
        });
    }

    /**
     * Wraps SaveNote so the save runs on the caller's scheduler.
     */
    private Single<HighlightDictionary> saveNoteSingle(final boolean oldVersion,
                                                       final String data,
                                                       final int bookId,
                                                       final String chapterId) {
        return Single.fromCallable(new Callable<HighlightDictionary>() {
            @Override
            public HighlightDictionary call() throws Exception {
                return SaveNote.getHighLightDictionary(oldVersion, data, bookId, chapterId);
            }
        });
    }

    /**
     * Sends the editor its starting object. In edit mode the note JSON is parsed on io and the
     * payload built on a computation thread; otherwise prepareInitNoteSingle builds it. Both
     * payloads carry isNew, isNote, the note as a JSON string, the user's display name and the
     * language flag. A null payload sends nothing.
     */
    public void initNoteObject(final String data, final boolean isNew, final boolean isNote) {
        if (initNoteFromEdit && !initNoteFromAnnotate) {
            if (data != null) {
                compositeDisposable.add(getEditNoteSingle(data)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.computation())
                        .map(new Function<EditNoteDictionary, JsonObject>() {
                            @Override
                            public JsonObject apply(EditNoteDictionary dictionary) throws Exception {
                                Gson gson = new Gson();
                                String json = gson.toJson(dictionary);
                                JsonObject sendData = new JsonObject();
                                sendData.addProperty("isNew", isNew);
                                sendData.addProperty("isNote", isNote);
                                sendData.addProperty("contentTxt", json);
                                Accounts account = gson.fromJson(CSA.getInstance().mSessionManager.getAccount(), Accounts.class);
                                sendData.addProperty("userName", account.getFirstName() + " " + account.getLastName() + " (" + account.getEmail() + ")");
                                // Same language flag as in initCSAObjectJson: 0 for "en-US", 1
                                // otherwise.
                                sendData.addProperty("CurrentLanguage", !CSA.getInstance().mSessionManager.getLanguage().equals("en-US") ? 1 : 0);

                                return sendData;
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<JsonObject>() {
                            @Override
                            public void onSuccess(JsonObject json) {
                                if (isActivityActive) {
                                    Timber.d("initNoteObject2");
                                }
                                noteWebView.callHandler("initNoteObject", json.toString(), new CallBackFunction() {
                                    @Override
                                    public void onCallBack(String data) {
                                        Timber.d("initNoteObject %s", data);
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get error message");
                            }
                        }));
            }
            // Cleared right after subscribing, not after delivery, so the next editor opens in the
            // new-note mode unless Edit is pressed again.
            initNoteFromEdit = false;
        } else {
            if (data != null) {
                compositeDisposable.add(prepareInitNoteSingle(data, isNew, isNote)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<JsonObject>() {
                            @Override
                            public void onSuccess(JsonObject json) {
                                if (isActivityActive) {
                                    Timber.d("initNoteObject1");
                                }
                                noteWebView.callHandler("initNoteObject", json.toString(), new CallBackFunction() {
                                    @Override
                                    public void onCallBack(String data) {
                                        Timber.d("initNoteObject %s", data);
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get error message");
                            }
                        }));
            }
        }
    }

    /**
     * Copies the fields the editor needs from the page's note JSON into a NoteDictionary, skipping
     * absent keys and storing JSON null section and sub-sections as null. Runs on the subscriber's
     * io thread and reads highlightCalledFrom from there.
     */
    private Single<JsonObject> prepareInitNoteSingle(final String data, final boolean isNew, final boolean isNote) {
        return Single.fromCallable(new Callable<JsonObject>() {
            @Override
            public JsonObject call() throws Exception {
                JsonParser parser = new JsonParser();
                JsonObject noteObject = parser.parse(data).getAsJsonObject();
                NoteDictionary dictionary = new NoteDictionary();
                if (!highlightCalledFrom.equals("")) {
                    if (noteObject.has("CharIndexEnd")) {
                        dictionary.setCharIndexEnd(noteObject.get("CharIndexEnd").getAsInt());
                    }
                }
                if (noteObject.has("CharIndexStart")) {
                    dictionary.setCharIndexStart(noteObject.get("CharIndexStart").getAsInt());
                }
                if (noteObject.has("bookId")) {
                    dictionary.setBookId(noteObject.get("bookId").getAsInt());
                }
                if (noteObject.has("chapter")) {
                    dictionary.setChapter(noteObject.get("chapter").getAsString());
                }
                if (noteObject.has("chapterId")) {
                    dictionary.setChapterId(noteObject.get("chapterId").getAsString());
                }
                if (noteObject.has("color")) {
                    dictionary.setColor(noteObject.get("color").getAsString());
                }
                if (noteObject.has("content")) {
                    dictionary.setContent(noteObject.get("content").getAsString());
                }
                if (noteObject.has("note")) {
                    dictionary.setNote(noteObject.get("note").getAsString());
                }
                if (noteObject.has("section")) {
                    dictionary.setSection(noteObject.get("section").isJsonNull() ? null : noteObject.get("section").getAsString());
                }
                if (noteObject.has("selectionInnerHtml")) {
                    dictionary.setSelectionInnerHtml(noteObject.get("selectionInnerHtml").getAsString());
                }
                if (noteObject.has("selectionOuterHtml")) {
                    dictionary.setSelectionOuterHtml(noteObject.get("selectionOuterHtml").getAsString());
                }
                if (noteObject.has("subSection1")) {
                    dictionary.setSubSection1(noteObject.get("subSection1").isJsonNull() ? null : noteObject.get("subSection1").getAsString());
                }
                if (noteObject.has("subSection2")) {
                    dictionary.setSubSection2(noteObject.get("subSection2").isJsonNull() ? null : noteObject.get("subSection2").getAsString());
                }
                if (noteObject.has("type")) {
                    dictionary.setType(noteObject.get("type").getAsInt());
                }

                Gson gson = new Gson();
                String json = gson.toJson(dictionary);
                JsonObject sendData = new JsonObject();
                sendData.addProperty("isNew", isNew);
                sendData.addProperty("isNote", isNote);
                sendData.addProperty("contentTxt", json);
                // The display name is built as "First Last (email)" from the stored session
                // account.
                Accounts account = gson.fromJson(CSA.getInstance().mSessionManager.getAccount(), Accounts.class);
                sendData.addProperty("userName", account.getFirstName() + " " + account.getLastName() + " (" + account.getEmail() + ")");
                sendData.addProperty("CurrentLanguage", !CSA.getInstance().mSessionManager.getLanguage().equals("en-US") ? 1 : 0);
                return sendData;
            }
        });
    }

    /**
     * Returns false so the WebView still handles every touch for scrolling and text selection,
     * while the detector only watches for double taps.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.tinyMCEWebView) {
            if (gestureDetector == null) {
                gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

                    public boolean onSingleTapConfirmed(MotionEvent e) {

                        return false;
                    }

                    // The first double tap collapses the chrome and the next one expands it,
                    // following tinyDoubleTapped.
                    public boolean onDoubleTap(MotionEvent e) {
                        if (!tinyDoubleTapped) {
                            collapseContent();
                        } else {
                            expandContent();
                        }
                        return true;
                    }

                    public boolean onDoubleTapEvent(MotionEvent e) {

                        return true;
                    }
                });
            }

            gestureDetector.onTouchEvent(event);
        }
        return false;
    }

    /**
     * Hides the chrome for reading: the app bar collapses, both bottom bars are gone, and the menu
     * row is made invisible so it keeps its space.
     */
    private void collapseContent() {
        appBarLayout.setExpanded(false);
        bottomLayer.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        menuLayout.setVisibility(View.INVISIBLE);
        tinyDoubleTapped = true;
    }

    /**
     * Scales by densityDpi / 160, the baseline density. Example: 20 dp at 480 dpi gives 20 * 3 =
     * 60 px.
     */
    public static float convertDpToPixels(float dp, Context context) {
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    @Override
    public void onActionModeStarted(android.view.ActionMode mode) {
        super.onActionModeStarted(mode);
        // Empties the framework's text-selection menu, leaving the app's own tools bar as the only
        // selection actions.
        mode.getMenu().clear();
    }

    /**
     * Clears the stored search, starts a background sync, and replaces the book page with a blank
     * one before the default back handling closes the screen.
     */
    @Override
    public void onBackPressed() {
        CSA.getInstance().mSessionManager.setSearchedObject("");
        CSA.getInstance().mSessionManager.setSearchQuery("");
        CSA.getInstance().mSessionManager.setSearchedTOC(null);

        SyncProvider syncProvider = new SyncProvider();
        compositeDisposable.add(syncProvider.sync()
                .subscribeOn(Schedulers.io())
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e("Sync failed");
                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
        if (tinyMCEWebview != null) {
            tinyMCEWebview.loadUrl("about:blank");
        }
        super.onBackPressed();
    }

    /**
     * Shows a clicked book image full screen over the reader. The payload's "imageUrl" is a local
     * file path; the reader WebView and chrome are hidden first. If the file doesn't exist the
     * previous bitmap stays, but the name label still updates.
     */
    public void scaleImage(String data) {
        clickedBitmap = null;
        imageClicked.resetMatrix();
        JsonParser parser = new JsonParser();
        JsonObject imageObject = parser.parse(data).getAsJsonObject();
        String imageUrl = imageObject.get("imageUrl").getAsString();
        photoClicked.setVisibility(View.VISIBLE);
        photoClicked.setBackgroundColor(Color.parseColor("#E8E6E7"));
        tinyMCEWebview.setVisibility(View.GONE);
        menuLayout.setVisibility(View.GONE);
        updateToolbarVisibility(false);
        bottomLayout.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        imageClicked.getImageMatrix().reset();
        if (imageUrl != null && !imageUrl.equals("") && new File(imageUrl).exists()) {
            if (clickedBitmap != null) {
                clickedBitmap = null;
            }
            clickedBitmap = ((BitmapDrawable) Drawable.createFromPath(imageUrl)).getBitmap();
            Bitmap bitmap = BitmapFactory.decodeFile(imageUrl);
            float imageWidth = bitmap.getWidth();
            float imageHeight = bitmap.getHeight();
            float scaleWidthHeight;
            // Portrait fits the image to the screen width and scales the height to match: width
            // 1080 and a 540 x 400 image give 1080 x 800. Landscape scales the width by
            // screenWidth / height and sets the height to screenWidth - 80, so the same image
            // gives 1458 x 1000.
            float aspectRatio = screenWidth / imageWidth;
            if (!landscapeMode) {
                scaleWidthHeight = aspectRatio * bitmap.getHeight();
                imageWidth = screenWidth;
            } else {
                imageWidth = (imageWidth * (screenWidth / imageHeight));
                scaleWidthHeight = screenWidth - 80;
            }

            Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                    bitmap, (int) imageWidth, (int) scaleWidthHeight, true);
            imageClicked.setImageBitmap(resizedBitmap);
            // An image already at the wanted size comes back as the same bitmap, which is shown.
            if (resizedBitmap != bitmap)
                bitmap.recycle();
        }
        // The caption is the file name after the last slash.
        String name = imageUrl != null ? imageUrl.substring(imageUrl.lastIndexOf("/") + 1) : null;
        imageName.setText(name);
        // Closing restores the reader and puts back whichever chrome state tinyDoubleTapped
        // records.
        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoClicked.setVisibility(View.GONE);
                tinyMCEWebview.setVisibility(View.VISIBLE);
                imageClicked.resetMatrix();
                if (tinyDoubleTapped) {
                    menuLayout.setVisibility(View.GONE);
                    toolbar.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.GONE);
                    tinyDoubleTapped = true;
                } else {
                    menuLayout.setVisibility(View.VISIBLE);
                    toolbar.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    tinyDoubleTapped = false;
                }
            }
        });
    }

    /**
     * Updates landscapeMode and redraws any open photo or info popup for the new orientation,
     * since both are sized from the screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (photoClicked.getVisibility() == View.VISIBLE) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                landscapeMode = true;
                scaleImage(photoUrl);
            } else {
                landscapeMode = false;
                scaleImage(photoUrl);
            }
        }

        if (infoPopup != null && infoPopup.isShowing()) {
            infoPopup.dismiss();
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                landscapeMode = true;
                showInfoPopup(activity, infoData);
            } else {
                landscapeMode = false;
                showInfoPopup(activity, infoData);
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds one chapter for the page's "getChapterData" request. Any colour popup and the tools
     * bar are closed, and a progress dialog is shown until "bookLoaded". The chapter is built on a
     * computation thread and its JSON is returned through the stored callback.
     */
    public void getChapterData(final String chapterId, final CallBackFunction function) {
        if (this.highlightPopup != null && highlightPopup.isShowing()) {
            highlightPopup.dismiss();
        }
        showProgress(activity);
        updateToolbarVisibility(false);
        String folderPath = CSA.getInstance().mSessionManager.getBookFolderPath();
        compositeDisposable.add(getChapterData(sections, openBook, fileNamesWrapper, chapterId, folderPath, folderPath)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<ChapterDataModel>() {
                    @Override
                    public void onSuccess(final ChapterDataModel model) {
                        if (isActivityActive) {
                            chapterData = model;
                            if (chapterData != null) {
                                // A chapter with scripts ("1") gets pan-on-keyboard and a
                                // touch-focusable WebView, so fields inside it can take typed
                                // input.
                                if (chapterData.getHasScripts().equals("1")) {
                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                                    tinyMCEWebview.setFocusableInTouchMode(true);
                                }
                            }
                            JsonObject json = GetChapterDataAsync.didFinishGetCssContent(model);
                            function.onCallBack(json.toString());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                    }
                }));
    }

    /**
     * The book folder path is passed as both the base URL and the folder path.
     */
    private Single<ChapterDataModel> getChapterData(final HashMap<String, ArrayList<String>> sections,
                                                    final Books book,
                                                    final List<FileNamesWraper> fileNamesWrapper,
                                                    final String chapterId,
                                                    final String baseURL,
                                                    final String folderPath) {
        return Single.fromCallable(new Callable<ChapterDataModel>() {
            @Override
            public ChapterDataModel call() throws Exception {
                return GetChapterDataAsync.getChapterDataBridge(chapterId, baseURL, folderPath, sections, book, fileNamesWrapper);
            }
        });
    }

    /**
     * Large and xlarge screen layouts count as tablets; the colour popup is placed higher on them.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Closes the given popup unless the activity is finishing.
     */
    public void dismissPopup(Activity context, PopupWindow popup) {
        if (!context.isFinishing()) {
            popup.dismiss();
        }

    }

    /**
     * Replaces any dialog already showing, so there is one at a time; it can't be cancelled and
     * closes only through dismissProgress.
     */
    private void showProgress(Context context) {
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissProgress();
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.loading) + ". " + getResources().getString(R.string.pls_wait));
        if (!isFinishing()) {
            progressDialog.show();
        }
    }

    /**
     * Sets the field back to null so showProgress and onDestroy see no dialog.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    private Single<List<Markings>> getMarkingsSingle(final int booksId, final String chapterId) {
        return Single.fromCallable(new Callable<List<Markings>>() {
            @Override
            public List<Markings> call() throws Exception {
                // Markings are stored under the chapter id without its "#" fragment.
                return DatabaseHelper.getInstance(CSA.getInstance()).getMarkingsByChapterId(booksId, CSA.getInstance().mSessionManager.getUserId(),
                        chapterId.contains("#") ? chapterId.substring(0, chapterId.indexOf("#")) : chapterId);
            }
        });
    }

    /**
     * Keeps markings whose syncIsRemoved is exactly "false" and wraps them as {"result": [...],
     * "success": true}. With none left the page gets an empty object, without a success key.
     */
    private Single<JsonObject> getMarkingsJsonObject(final List<Markings> allMarkings) {
        return Single.fromCallable(new Callable<JsonObject>() {
            @Override
            public JsonObject call() throws Exception {
                List<Markings> filteredMarkings = new ArrayList<>();
                if (allMarkings.size() > 0) {
                    for (Markings marking : allMarkings) {
                        if (marking.getSyncIsRemoved().equals("false")) {
                            filteredMarkings.add(marking);
                        }
                    }
                }
                JsonObject jsonObject = new JsonObject();
                if (filteredMarkings.size() > 0) {
                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<Markings>>() {
                    }.getType();
                    JsonElement jsonElement = gson.toJsonTree(filteredMarkings, listType);
                    if (jsonElement.isJsonArray()) {
                        JsonArray jsonArray = jsonElement.getAsJsonArray();
                        jsonObject.add("result", jsonArray);
                        jsonObject.addProperty("success", true);
                    }
                }
                return jsonObject;
            }
        });
    }

    /**
     * The WebView is detached from its container before destroy(). isActivityActive is cleared
     * here for this instance; async callbacks check it before touching views, and
     * clear() disposes whatever is still pending.
     */
    @Override
    protected void onDestroy() {
        webViewContainer.removeView(tinyMCEWebview);
        tinyMCEWebview.destroy();
        super.onDestroy();
        isActivityActive = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissProgress();
        }
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
    }

    /**
     * Positions the selection tools bar from the page's "positionTop" in dp and shows it when
     * "shouldShow" is true. The fullscreen and no-limits flags are cleared first, so the bar is
     * laid out inside the normal window.
     */
    public void contextMenu(String data) {
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().setAttributes(attrs);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        JsonParser parser = new JsonParser();
        JsonObject object = parser.parse(data).getAsJsonObject();
        float position = object.get("positionTop").getAsInt();

        // With the menu showing the bar goes 20 dp below the selection, otherwise 30 dp above it.
        // Example: positionTop 200 at 160 dpi gives 220 px or 170 px.
        if (menuLayout.getVisibility() == View.VISIBLE) {
            screenPosition = convertDpToPixels(position + 20, context);
        } else {
            screenPosition = convertDpToPixels(position - 30, context);
        }
        if (object.get("shouldShow").getAsBoolean()) {
            updateToolbarVisibility(true);
            CoordinatorLayout.LayoutParams lparams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lparams.topMargin = (int) screenPosition;
            toolsLayout.setLayoutParams(lparams);
            toolbar.setVisibility(View.VISIBLE);
        } else {
            updateToolbarVisibility(false);
        }
    }

    /**
     * Runs the deletion on the subscriber's thread; a parse error reaches onError instead of
     * throwing.
     */
    private Single<Boolean> deletePreviousHistorySingle(final String data, final int bookId) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                deletePreviousHistory(data, bookId);
                return true;
            }
        });
    }

    /**
     * Deletes the session user's history entries for the book that are strictly later than "from";
     * an entry at exactly that time is kept. All timestamps are parsed as UTC.
     */
    private static void deletePreviousHistory(String data, int bookId) throws ParseException {
        List<EPubActivityHistories> histories = DatabaseHelper.getInstance(CSA.getInstance()).
                getHistoryActivityForBook(bookId, CSA.getInstance().mSessionManager.getUserId(), 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonParser parser = new JsonParser();
        JsonObject hObject = parser.parse(data).getAsJsonObject();
        Date fromDate = format.parse(hObject.get("from").getAsString());

        for (EPubActivityHistories history : histories) {
            Date actDate = format.parse(history.getTimestamp());
            if (actDate.after(fromDate)) {
                DatabaseHelper.getInstance(CSA.getInstance()).deleteEpubHistory(bookId, history.getAccountId(), history.getSyncGuid());
            }
        }
    }

    /**
     * Shows or hides the selection tools bar, doing nothing while the activity is finishing.
     */
    public void updateToolbarVisibility(boolean visible) {
        if(visible) {
            if (!activity.isFinishing()) {
                toolsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (!activity.isFinishing()) {
                toolsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Places the floating chapter number above the slider thumb: x is left + width * progress /
     * max, in integer arithmetic. Example: left 40, right 1040 and progress 50 of 100 give 540;
     * one-digit numbers move 6 px left, longer ones 11 px.
     */
    private void sliderPageChange(int position){
        String labelValue = String.valueOf(position);
        slideSeekbarPage.setText(labelValue);
        float pos = pageSeekbar.getLeft() + (pageSeekbar.getRight()-pageSeekbar.getLeft())*pageSeekbar.getProgress()/pageSeekbar.getMax();
        if(position <= 9){
            slideSeekbarPage.setX(pos - 6);
        }else{
            slideSeekbarPage.setX(pos - 11);
        }
    }

    /**
     * Answers the callback stored by "getHighlightColor" with the colour code and clears
     * highlightClicked, so later swatch taps go back to callHighlightBridge. highlightPopup must
     * already have been created by showHighlightPopup.
     */
    public void highlightClicked(String id, CallBackFunction function) {
        if (!isFinishing()) {
            highlightPopup.dismiss();
        }
        function.onCallBack(id);
        highlightClicked = false;
    }

}
