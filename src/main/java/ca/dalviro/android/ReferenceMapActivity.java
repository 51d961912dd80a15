/*
 * Shows a book's reference map in a bridged web page, with five tabs: table of contents, notes,
 * highlights, bookmarks and history. onCreate reads the open book from the session, loads the
 * ReferenceMap.html asset and registers the handlers the page can call back through. Each tab
 * recolours the icon bar and shows the loading overlay. The non-TOC tabs then read markings or
 * history from the database on the io scheduler, turn them into JSON with Gson, and pass the
 * result to a named page handler on the main thread. The isActivityActive flag and
 * compositeDisposable are shared by every async path so that nothing reaches the view after
 * onDestroy.
 */
package ca.dalviro.android;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.dalviro.android.bridge.BridgeHandler;
import ca.dalviro.android.bridge.BridgeWebView;
import ca.dalviro.android.bridge.CallBackFunction;
import ca.dalviro.android.bridge.DefaultHandler;
import ca.dalviro.android.data.StringPreference;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.EPubActivityHistories;
import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.Position;
import ca.dalviro.android.utils.LanguageUtils;
import ca.dalviro.android.utils.Utils;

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
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Handles the five tab icons itself as their click listener; the selected tab index is kept in
 * selectedTab so it can be redrawn after the instance state is restored.
 */
public class ReferenceMapActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * Hosts the reference map page; every tab hands its JSON to this view through callHandler, and
     * only the htmlLoaded handler makes it visible again.
     */
    private BridgeWebView webView;
    /**
     * Prompt message that BridgeWCClient treats as a native command instead of a normal prompt
     * dialog.
     */
    private static final String BRIDGE_KEY = "android";
    /**
     * Spinner shown whenever a tab starts loading; the htmlLoaded handler hides it, and so does
     * each tab's error path.
     */
    private ProgressBar mLoading;
    /**
     * Tab icons; the selected one gets a #696969 background and its white drawable, and the other
     * four get a white background.
     */
    private ImageView tableOfContent, notes, highlights, bookmarks, history;
    /**
     * Overlay made visible while a tab loads; only the htmlLoaded handler hides it again.
     */
    private LinearLayout hiddenView;
    /**
     * Parsed from the session's open-book JSON; when it is null, onCreate skips all setup and
     * leaves.
     */
    private Books openBook;
    /**
     * Read once in onCreate; its font size is sent with the table-of-contents payload.
     */
    private Accounts account;
    private RelativeLayout webViewContainer;

    /**
     * Stays empty when the intent has no extras; if extras exist without this key, getStringExtra
     * gives null instead.
     */
    private String activeTocLink = "";
    /**
     * Table-of-contents markup for the open book, with every apostrophe turned into &apos; before
     * it is sent to the page.
     */
    String TOCHtmlString;

    /**
     * Taken from the intent's "sections" map and sent to the page as the nonLinearLinks array.
     */
    ArrayList<String> nonLinearLinks;

    /**
     * Taken from the intent's "sections" map and sent to the page as the orderedChapters array.
     */
    ArrayList<String> orderedChapters;

    /**
     * Taken from the intent's "sections" map and sent to the page as the orderedChaptersAll array.
     */
    ArrayList<String> orderedChaptersAll;
    /**
     * Set true in onCreate and false in onDestroy, for this instance only, and async callbacks
     * check it so that no result reaches a destroyed WebView.
     */
    private boolean isActivityActive;
    /**
     * Static, so the value set by the getChapterInDiffWebView handler stays readable after this
     * activity finishes; both close actions reset it to null.
     */
    public static String clickedContent;
    /**
     * Static, set by the throwTocClick handler and reset by both close actions, like
     * clickedContent.
     */
    public static String throwToc;
    /**
     * Stays 0 until a tab is drawn; then 1 to 5 stand for TOC, notes, highlights, bookmarks and
     * history, matching the cases in onRestoreInstanceState.
     */
    private int selectedTab = 0;

    /**
     * Collects each tab's and each handler's subscription so that onDestroy can dispose of them in
     * one call.
     */
    private CompositeDisposable compositeDisposable;

    /**
     * Sets the active flag and the disposable container first, because every handler and tab
     * registered below uses them. setupWebView runs before the TOC is drawn and before the
     * handlers are registered.
     */
    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Async callbacks deliver to the page only while this is true; it is cleared in onDestroy.
        isActivityActive = true;
        compositeDisposable = new CompositeDisposable();
        LanguageUtils.setLocalization();
        setContentView(R.layout.reference_map_activity);

        if (getIntent().getExtras() != null) {
            activeTocLink = getIntent().getStringExtra("activeTocLink");
        }

        // Replaces the default title with a custom view; the home-as-up arrow is routed to
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_title);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title)).setText(getResources().getString(R.string.reference_map));

        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.back_text)).setOnClickListener(new View.OnClickListener()
                {
                    // Clears all three static selection fields, this activity's and
                    // GlobalSearchActivity's, so that closing without a pick leaves none of them
                    // set.
                    public void onClick(View v)
                    {
                        clickedContent = null;
                        throwToc = null;
                        GlobalSearchActivity.clickedContent = null;
                        ReferenceMapActivity.this.finish();
                    }
                }
        );

        // Looked up by the session's user id; only its font size is used, in showTableOfContent.
        account = DatabaseHelper.getInstance(CSA.getInstance()).fetchAccountById(CSA.getInstance().mSessionManager.getUserId());

        tableOfContent = (ImageView) findViewById(R.id.table_of_content);
        notes = (ImageView) findViewById(R.id.notes);
        highlights = (ImageView) findViewById(R.id.highlights);
        bookmarks = (ImageView) findViewById(R.id.bookmarks);
        history = (ImageView) findViewById(R.id.history);
        webView = (BridgeWebView) findViewById(R.id.tinyMCEWebView);
        mLoading = (ProgressBar) findViewById(R.id.progressBar);


        // Hidden View
        hiddenView = (LinearLayout) findViewById(R.id.hidden_view);
        webViewContainer = (RelativeLayout) findViewById(R.id.webview_container);

        // The TOC tab starts highlighted because it is the first tab drawn; showTableOfContent
        // below repeats the same styling.
        tableOfContent.setBackgroundColor(Color.parseColor("#696969"));

        // From API 21 the themed getDrawable overload is used; older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tableOfContent.setImageDrawable(getResources().getDrawable(R.drawable.table_of_content_white, getApplicationContext().getTheme()));
        } else {
            tableOfContent.setImageDrawable(getResources().getDrawable(R.drawable.table_of_content_white));
        }

        String openBookJson = CSA.getInstance().mSessionManager.getOpenBook();
        // Gson returns null for a null or empty session string, and that case takes the else
        // branch below.
        openBook = new Gson().fromJson(openBookJson, Books.class);
        // Unchecked cast of the serialized extra; the three list keys read below come from this
        // map.
        HashMap<String, List<String>> sections = (HashMap<String, List<String>>) getIntent().getSerializableExtra("sections");
        if (openBook != null) {
            tableOfContent.setOnClickListener(this);
            notes.setOnClickListener(this);
            highlights.setOnClickListener(this);
            bookmarks.setOnClickListener(this);
            history.setOnClickListener(this);

            setupWebView();
            TOCHtmlString = BooksOperations.getTOCHtmlString(openBook);
            // The contains check only skips the regex call when the markup has no apostrophe;
            // either way no literal apostrophe is sent to the page.
            if (TOCHtmlString.contains("'")) {
                TOCHtmlString = TOCHtmlString.replaceAll("'", "&apos;");
            }

            nonLinearLinks = (ArrayList<String>) sections.get("nonLinearLinks");
            orderedChapters = (ArrayList<String>) sections.get("orderedChapters");
            orderedChaptersAll = (ArrayList<String>) sections.get("orderedChaptersAll");

            // Draws the first tab as soon as the page has been set up, which also sets selectedTab
            // to 1.
            showTableOfContent();
            // Page picks a chapter: the data is kept in the static field and under the
            // "referenceClickedContent" key of the default shared preferences, then the activity
            // closes. finish only schedules the close, so the echo to the page after it still
            // runs.
            webView.registerHandler("getChapterInDiffWebView", new BridgeHandler()
            {

                @Override
                public void handler(String data, CallBackFunction function)
                {
                    Log.d("getChapterInDiffWebView", data);
                    clickedContent = data;
                    StringPreference refClickedContent = new StringPreference(PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()), "referenceClickedContent");
                    refClickedContent.set(clickedContent);
                    finish();
                    function.onCallBack(data);
                }

            });

            // Page asks for one marking by sync GUID, passed as the raw data string. The database
            // read runs on io, the Position JSON is built on computation, and the reply goes back
            // on the main thread. On an error the page gets no reply and the message is only
            // logged.
            webView.registerHandler("getHighlightsById", new BridgeHandler()
            {

                @Override
                public void handler(String data, final CallBackFunction function)
                {
                    Log.d("getHighlightsById", data);
                    compositeDisposable.add(getMarking(data, openBook.getBooksId(),
                            CSA.getInstance().mSessionManager.getUserId())
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.computation())
                            .map(new Function<Markings, String>()
                            {
                                @Override
                                public String apply(Markings markings) throws Exception
                                {
                                    return getHighlightsOrBookmarksById(markings);
                                }
                            }).observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSingleObserver<String>()
                            {
                                @Override
                                public void onSuccess(@NonNull String s)
                                {
                                    // Replies only while the activity is alive, so a late result
                                    // never reaches a destroyed view.
                                    if(isActivityActive) {
                                        function.onCallBack(s);
                                    }
                                }

                                @Override
                                public void onError(@NonNull Throwable e)
                                {
                                    Timber.e(e != null && e.getMessage() != null? e.getMessage() : "failed to get message");
                                }
                            }));

                }

            });


            // Page picks a TOC entry: the data is kept in the static field and under the
            // "throwToc" preference key, the activity closes, and the page gets the fixed reply
            // "ff".
            webView.registerHandler("throwTocClick", new BridgeHandler()
            {

                @Override
                public void handler(String data, CallBackFunction function)
                {
                    Log.d("throwTocClick", data);
                    throwToc = data;
                    StringPreference refClickedTOCContent = new StringPreference(PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()), "throwToc");
                    refClickedTOCContent.set(throwToc);
                    finish();
                    function.onCallBack("ff");
                }

            });

            // Unlike getHighlightsById, the data here is a JSON array whose first element is the
            // sync GUID, and lookup and conversion both run inside one io callable. For example
            // ["g1"] looks up g1, and [] replies with an empty string.
            webView.registerHandler("getBookmarkById", new BridgeHandler()
            {

                @Override
                public void handler(String data, final CallBackFunction function)
                {
                    compositeDisposable.add(getBookMarkByIdSingle(data, openBook.getBooksId())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSingleObserver<String>()
                            {
                                @Override
                                public void onSuccess(@NonNull String s)
                                {
                                    // Same liveness guard as the highlight reply: no callback
                                    // reaches the page after onDestroy.
                                    if(isActivityActive)
                                    function.onCallBack(s);
                                }

                                @Override
                                public void onError(@NonNull Throwable e)
                                {
                                    Timber.e(e != null && e.getMessage() != null? e.getMessage() : "failed to get message");
                                }
                            }));

                }

            });

            // Page reports it has rendered: this is the one place that shows the web view and
            // hides both the spinner and the overlay. The page gets no reply.
            webView.registerHandler("htmlLoaded", new BridgeHandler()
            {
                @Override
                public void handler(String data, CallBackFunction function)
                {
                    Log.d("htmlLoaded", data);
                    webView.setVisibility(View.VISIBLE);
                    mLoading.setVisibility(View.GONE);
                    hiddenView.setVisibility(View.GONE);
                    Log.d("htmlLoaded1", data);
                }

            });
        }
        else {

            // No open book: the activity backs out at once, and the toast still shows because it
            // is created right after on this context.
            onBackPressed();
            Toast.makeText(this, getResources().getString(R.string.ref_not_available), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * fromCallable defers the work until subscription, so the parse, the database read and the
     * conversion all run on the subscribing scheduler. A malformed or non-array payload makes the
     * parse throw, and that reaches the observer's onError.
     */
    private Single<String> getBookMarkByIdSingle(final String data, final int bookId) {
        return Single.fromCallable(new Callable<String>()
        {
            @Override
            public String call() throws Exception
            {
                JsonArray dataArray = new JsonParser().parse(data).getAsJsonArray();
                if (dataArray.size() > 0){
                    // Only the first element is used; any further elements in the array are
                    // ignored.
                    String bookmarkId = dataArray.get(0).getAsString();
                    Markings marking = DatabaseHelper.getInstance(CSA.getInstance()).getMarkingBySyncGuid(bookmarkId, bookId, CSA.getInstance().mSessionManager.getUserId());
                    return getHighlightsOrBookmarksById(marking);
                }
                return "";
            }});
    }

    /**
     * The read is deferred to subscription time and so runs on the io scheduler chosen by the
     * caller. In RxJava 2 a null result from the callable reaches onError as a
     * NullPointerException.
     */
    private Single<Markings> getMarking(final String data, final int bookId, final int userId) {
        return Single.fromCallable(new Callable<Markings>()
        {
            @Override
            public Markings call() throws Exception
            {
                return DatabaseHelper.getInstance(CSA.getInstance()).getMarkingBySyncGuid(data, bookId, userId);
            }});
    }

    /**
     * Copies a marking into a Position and returns it as Gson JSON. Null note, color and parent
     * outer HTML become empty strings. Book name and contentToUpdate are always empty, and
     * actionType is always 0. Both the highlight and the bookmark lookups use this conversion.
     */
    public String getHighlightsOrBookmarksById(Markings marking){
        Position pos = new Position();
        pos.setMarkingsId(marking.getMarkingsId());
        pos.setSyncGuid(marking.getSyncGuid());
        pos.setAccountID(marking.getAccountId());
        pos.setBookID(marking.getBookId());
        pos.setBookName("");
        pos.setVersion(String.valueOf(marking.getProductVersion()));
        pos.setContent(marking.getContent());
        pos.setChapter(marking.getChapter());
        pos.setChapterId(marking.getChapterId());
        pos.setSection(marking.getSection());
        pos.setSubSection1(marking.getSubsection1());
        pos.setSubSection2(marking.getSubsection2());
        pos.setNote((marking.getNote() == null)?"":marking.getNote());
        pos.setColor((marking.getColor() == null)?"":marking.getColor());
        pos.setStartIndex(marking.getCharIndexStart());
        pos.setEndIndex(marking.getCharIndexEnd());
        pos.setType(marking.getType());
        pos.setActionType(0);
        pos.setTextLength(marking.getTextLength());
        pos.setSelectionOuterHtml(marking.getSectionOuterHtml());
        pos.setSelectionParentOuterHtml((marking.getSectionParentOuterHtml() == null)?"":marking.getSectionParentOuterHtml());
        pos.setSelectionInnerHtml(marking.getSectionInnerHtml());
        pos.setContentToUpdate("");
        pos.setColor(marking.getColor() == null ? "" : marking.getColor());
        pos.setNote(marking.getNote() == null ? "" : marking.getNote());
        String date = marking.getTimeStamp();
        Date msgDate = null;
        SimpleDateFormat formatter;
        // Markings are stamped in UTC as "yyyy-MM-dd'T'HH:mm:ss.SS". Locale.US keeps parsing
        // independent of the device locale.
        formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));


        // If the timestamp does not match, msgDate stays null; Gson's default settings then leave
        // timestamp out of the JSON.
        try {
            msgDate = formatter.parse(date);
            System.out.println(msgDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        pos.setTimestamp(msgDate);
        // Exact, case-sensitive comparison: only the string "false" gives false, so "False" or any
        // other value marks the position as removed.
        if(marking.getSyncIsRemoved().equals("false")) {
            pos.setSyncIsRemoved(false);
        } else {
            pos.setSyncIsRemoved(true);
        }
        // A fresh default Gson, so null fields of the Position are not written.
        Gson gson = new Gson();
        return gson.toJson(pos);

    }

    /**
     * Must run before showTableOfContent and before the handlers in onCreate. It installs the
     * bridge's default handler, the prompt-based chrome client and the settings, and then loads
     * the page markup from assets.
     */
    public void setupWebView()
    {
        webView.setDefaultHandler(new DefaultHandler());

        webView.setWebChromeClient(new WebChromeClient()
        {
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
            {
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
            {
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg)
            {
            }

        });


        webView.evaluateJavascript("file:///android_asset/www/ReferenceMap.html", null);

        // This is the chrome client in place once setup finishes, so page prompts carrying the
        // bridge key reach processCommand.
        webView.setWebChromeClient(new BridgeWCClient());
        WebSettings webSettings = webView.getSettings();
        // The page and the bridge both need JavaScript; the two file-URL settings below keep file
        // pages from reading other file URLs or other origins.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // setWebContentsDebuggingEnabled is static and applies to every WebView in the
            // process; here it follows Utils.isDebuggable for this context.
            WebView.setWebContentsDebuggingEnabled(Utils.isDebuggable(this));
        }
        AssetManager assets = getBaseContext().getAssets();
        try
        {
            // The markup is read into a string and loaded with the assets' www folder as base, so
            // relative script and style paths in the page resolve there. If reading fails, the
            // trace is printed and no page is loaded, so htmlLoaded never fires and the overlay
            // stays up.
            InputStream is = assets.open("www/ReferenceMap.html", AssetManager.ACCESS_BUFFER);
            String html = StreamToString(is);
            is.close();
            webView.loadDataWithBaseURL("file:///android_asset/www/", html, "text/html", "utf-8", null);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each tab method also sets selectedTab itself; tapping the tab that is already selected
     * reloads its data.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.table_of_content:
                selectedTab = 1;
                showTableOfContent();
                break;

            case R.id.notes:
                selectedTab = 2;
                showNotes();
                break;

            case R.id.highlights:
                selectedTab = 3;
                showHighlights();
                break;

            case R.id.bookmarks:
                selectedTab = 4;
                showBookmarks();
                break;
            case R.id.history:
                selectedTab = 5;
                showHistory();
                break;
            default:
                break;
        }
    }

    // Handles commands sent from the page through prompt() with the bridge key as message
    private class BridgeWCClient extends WebChromeClient
    {
        /**
         * Only prompts whose message is the bridge key are handled: the default value is parsed as
         * a JSON command. The result is confirmed on both the success and the JSONException path
         * so the page's prompt call returns, and returning true stops the system dialog. Any other
         * message returns false and gets the default prompt handling.
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
        {
            if (message.equals(BRIDGE_KEY))
            {

                try
                {
                    JSONObject jsonObj = new JSONObject(defaultValue);
                    processCommand(jsonObj);

                } catch (JSONException e)
                {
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
     * Only the "save" method is acted on; a missing "method" or "state" throws JSONException,
     * which the caller swallows. State 0 shows the spinner, state 1 hides it and answers the page,
     * and other states do nothing. Both updates go through runOnUiThread, which runs at once when
     * already on the UI thread.
     */
    private void processCommand(JSONObject jsonObj) throws JSONException
    {

        if ("save".equals(jsonObj.getString("method")))
        {
            int state = jsonObj.getInt("state");
            if (state == 0)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        mLoading.setVisibility(View.VISIBLE);
                    }
                });
            } else if (state == 1)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        mLoading.setVisibility(View.GONE);
                        // Runs script in the page that calls its global Bridge.callBack with
                        // success true and the message "saved".
                        webView.loadUrl("javascript:Bridge.callBack({success:true, message:\"saved\"})");
                    }
                });
            }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Only the tab index is saved; the page and its data are rebuilt by redrawing that tab on
        // restore.
        outState.putInt("selectedTab", selectedTab);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreate and onStart, so by then onCreate has already drawn the TOC and a saved 1
     * simply draws it again. A saved 0 matches no case and leaves the TOC in place.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        switch (savedInstanceState.getInt("selectedTab"))
        {
            case 1:
                showTableOfContent();
                break;
            case 2:
                showNotes();
                break;
            case 3:
                showHighlights();
                break;
            case 4:
                showBookmarks();
                break;
            case 5:
                showHistory();
                break;
        }
    }

    /**
     * A null stream gives "". Otherwise the text is decoded as UTF-8 and copied in chunks of up to
     * 1024 chars, so a 2500-char file takes at least three reads. The stream is not closed here;
     * setupWebView closes it afterwards.
     */
    public static String StreamToString(InputStream inputStream) throws IOException
    {
        if (inputStream == null)
        {
            return "";
        }
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        int n;
        while ((n = reader.read(buffer)) != -1)
        {
            writer.write(buffer, 0, n);
        }
        return writer.toString();
    }

    /**
     * The action-bar home arrow behaves like the custom back text: it clears the three static
     * selections and closes. Every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                clickedContent = null;
                throwToc = null;
                GlobalSearchActivity.clickedContent = null;
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }

    }

    /**
     * Unlike the other tabs this one does no database work: the payload is built synchronously
     * from fields set in onCreate and sent to the page's tableOfContentsMobile handler, whose
     * reply is only logged. The overlay stays up until the page calls htmlLoaded.
     */
    public void showTableOfContent()
    {
        hiddenView.setVisibility(View.VISIBLE);
        mLoading.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        selectedTab = 1;

        tableOfContent.setBackgroundColor(Color.parseColor("#696969"));
        notes.setBackgroundColor(Color.parseColor("#ffffff"));
        highlights.setBackgroundColor(Color.parseColor("#ffffff"));
        bookmarks.setBackgroundColor(Color.parseColor("#ffffff"));
        history.setBackgroundColor(Color.parseColor("#ffffff"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            tableOfContent.setImageDrawable(getResources().getDrawable(R.drawable.table_of_content_white, getApplicationContext().getTheme()));
            notes.setImageDrawable(getResources().getDrawable(R.drawable.notes, getApplicationContext().getTheme()));
            highlights.setImageDrawable(getResources().getDrawable(R.drawable.highlights, getApplicationContext().getTheme()));
            bookmarks.setImageDrawable(getResources().getDrawable(R.drawable.bookmark, getApplicationContext().getTheme()));
            history.setImageDrawable(getResources().getDrawable(R.drawable.history, getApplicationContext().getTheme()));
        } else
        {
            tableOfContent.setImageDrawable(getResources().getDrawable(R.drawable.table_of_content_white));
            notes.setImageDrawable(getResources().getDrawable(R.drawable.notes));
            highlights.setImageDrawable(getResources().getDrawable(R.drawable.highlights));
            bookmarks.setImageDrawable(getResources().getDrawable(R.drawable.bookmark));
            history.setImageDrawable(getResources().getDrawable(R.drawable.history));
        }

        Gson gson = new Gson();
        JsonObject jObject = new JsonObject();
        jObject.addProperty("table_of_content", TOCHtmlString);
        jObject.addProperty("activeTocLink", activeTocLink);
        jObject.addProperty("bookTitle", openBook.getTitle());

        // The anonymous TypeToken subclass keeps the List<String> type argument so Gson can
        // serialize the three lists as string arrays.
        Type listType = new TypeToken<List<String>>()
        {
        }.getType();
        JsonElement jsonArray1 = gson.toJsonTree(nonLinearLinks, listType);
        jObject.add("nonLinearLinks", jsonArray1.getAsJsonArray());

        JsonElement jsonArray2 = gson.toJsonTree(orderedChapters, listType);
        jObject.add("orderedChapters", jsonArray2.getAsJsonArray());

        JsonElement jsonArray3 = gson.toJsonTree(orderedChaptersAll, listType);
        jObject.add("orderedChaptersAll", jsonArray3.getAsJsonArray());

        // Exact match on "en-US": that gives 0 and any other language, "fr" or plain "en" alike,
        // gives 1.
        boolean isEnglish = CSA.getInstance().mSessionManager.getLanguage().equals("en-US");
        jObject.addProperty("CurrentLanguage", isEnglish ? 0 : 1);
        jObject.addProperty("fontSize", account.getFontSize());


        webView.callHandler("tableOfContentsMobile", jObject.toString(), new CallBackFunction()
        {
            @Override
            public void onCallBack(String data)
            {
                Log.d("tableOfContentsMobile", data);
            }
        });
    }

    /**
     * Redraws the bar with history selected, then runs getActivityHistories on io, builds the
     * payload on computation and sends it to the page's getHistory_new handler on the main thread.
     */
    private void showHistory()
    {
        selectedTab = 5;

        tableOfContent.setBackgroundColor(Color.parseColor("#ffffff"));
        notes.setBackgroundColor(Color.parseColor("#ffffff"));
        highlights.setBackgroundColor(Color.parseColor("#ffffff"));
        bookmarks.setBackgroundColor(Color.parseColor("#ffffff"));
        history.setBackgroundColor(Color.parseColor("#696969"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            tableOfContent.setImageDrawable(getResources().getDrawable(R.drawable.table_of_content, getApplicationContext().getTheme()));
            notes.setImageDrawable(getResources().getDrawable(R.drawable.notes, getApplicationContext().getTheme()));
            highlights.setImageDrawable(getResources().getDrawable(R.drawable.highlights, getApplicationContext().getTheme()));
            bookmarks.setImageDrawable(getResources().getDrawable(R.drawable.bookmark, getApplicationContext().getTheme()));
            history.setImageDrawable(getResources().getDrawable(R.drawable.history_white, getApplicationContext().getTheme()));
        } else
        {
            tableOfContent.setImageDrawable(getResources().getDrawable(R.drawable.table_of_content));
            notes.setImageDrawable(getResources().getDrawable(R.drawable.notes));
            highlights.setImageDrawable(getResources().getDrawable(R.drawable.highlights));
            bookmarks.setImageDrawable(getResources().getDrawable(R.drawable.bookmark));
            history.setImageDrawable(getResources().getDrawable(R.drawable.history_white));
        }

        hiddenView.setVisibility(View.VISIBLE);
        mLoading.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        compositeDisposable.add(getActivityHistoriesSingle(openBook.getBooksId(),
                CSA.getInstance().mSessionManager.getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map(new Function<List<EPubActivityHistories>, JsonObject>()
                {
                    @Override
                    public JsonObject apply(List<EPubActivityHistories> historyList) throws Exception
                    {
                        Gson gson = new Gson();
                        JsonObject jObject = new JsonObject();

                        Type listType = new TypeToken<List<EPubActivityHistories>>()
                        {
                        }.getType();
                        // The payload holds historyArray as a JSON string made from the array's
                        // text, not as a nested array, next to showHistory set to 1.
                        JsonElement jsonArray = gson.toJsonTree(historyList, listType);
                        if (jsonArray.isJsonArray())
                        {
                            JsonArray array = jsonArray.getAsJsonArray();
                            jObject.addProperty("showHistory", 1);
                            jObject.addProperty("historyArray", array.toString());
                        } else {
                            jObject = new JsonObject();
                        }
                        return jObject;
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<JsonObject>()
                {
                    @Override
                    public void onSuccess(@NonNull JsonObject jsonObject)
                    {
                        // The page is called only while the activity is alive.
                        if(isActivityActive) {
                            webView.callHandler("getHistory_new", jsonObject.toString(), new CallBackFunction()
                            {
                                @Override
                                public void onCallBack(String data)
                                {
                                    Log.d("onCallbackHistory", data);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e)
                    {
                        // The error path hides only the spinner and shows a toast; the overlay
                        // stays visible and the web view stays hidden.
                        if(isActivityActive)
                        {
                            mLoading.setVisibility(View.GONE);
                            Toast.makeText(ReferenceMapActivity.this, "Unable to Show History right now, Please try again Later", Toast.LENGTH_SHORT).show();
                        }

                        Timber.e(e != null && e.getMessage() != null? e.getMessage() : "failed to get message");
                    }
                }));

    }

    /**
     * Same flow as history, but the payload is a plain JSON array of the filtered notes, sent to
     * the getNotes_new handler.
     */
    private void showNotes()
    {
        selectedTab = 2;

        tableOfContent.setBackgroundColor(Color.parseColor("#ffffff"));
        notes.setBackgroundColor(Color.parseColor("#696969"));
        highlights.setBackgroundColor(Color.parseColor("#ffffff"));
        bookmarks.setBackgroundColor(Color.parseColor("#ffffff"));
        history.setBackgroundColor(Color.parseColor("#ffffff"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            tableOfContent.setImageDrawable(getResources().getDrawable(R.drawable.table_of_content, getApplicationContext().getTheme()));
            notes.setImageDrawable(getResources().getDrawable(R.drawable.notes_white, getApplicationContext().getTheme()));
            highlights.setImageDrawable(getResources().getDrawable(R.drawable.highlights, getApplicationContext().getTheme()));
            bookmarks.setImageDrawable(getResources().getDrawable(R.drawable.bookmark, getApplicationContext().getTheme()));
            history.setImageDrawable(getResources().getDrawable(R.drawable.history, getApplicationContext().getTheme()));
        } else
        {
            tableOfContent.setImageDrawable(getResources().getDrawable(R.drawable.table_of_content));
            notes.setImageDrawable(getResources().getDrawable(R.drawable.notes_white));
            highlights.setImageDrawable(getResources().getDrawable(R.drawable.highlights));
            bookmarks.setImageDrawable(getResources().getDrawable(R.drawable.bookmark));
            history.setImageDrawable(getResources().getDrawable(R.drawable.history));
        }

        hiddenView.setVisibility(View.VISIBLE);
        mLoading.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        // getNotes runs inside the io callable, so the filtering and previews are done before the
        // computation step starts.
        compositeDisposable.add(getNotesSingle(openBook.getBooksId(),
                CSA.getInstance().mSessionManager.getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map(new Function<List<Markings>, JsonArray>()
                {
                    @Override
                    public JsonArray apply(List<Markings> notesList) throws Exception
                    {
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<Markings>>()
                        {
                        }.getType();
                        JsonElement notesArray = gson.toJsonTree(notesList, listType);
                        if (notesArray.isJsonArray())
                        {
                            return notesArray.getAsJsonArray();
                        }
                        return new JsonArray();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<JsonArray>()
                {
                    @Override
                    public void onSuccess(@NonNull JsonArray array)
                    {
                        if(isActivityActive) {
                            webView.callHandler("getNotes_new", array.toString(), new CallBackFunction()
                            {
                                @Override
                                public void onCallBack(String data)
                                {
                                    Log.d("onCallbackNotes", data);
                                }
                            });
                        }
                    }
                    @Override
                    public void onError(@NonNull Throwable e)
                    {
                        // As in the other tabs, the overlay and the hidden web view are left as
                        // they are on error.
                        if(isActivityActive)
                        {
                            mLoading.setVisibility(View.GONE);
                            Toast.makeText(ReferenceMapActivity.this, "Unable to Show Notes right now, Please try again Later", Toast.LENGTH_SHORT).show();
                        }
                        Timber.e(e != null && e.getMessage() != null? e.getMessage() : "failed to get message");
                    }
                }));


    }

    /**
     * Same flow as notes, except the merging of grouped highlights runs in the computation map
     * step before the result goes to the getHighlights_new handler.
     */
    private void showHighlights()
    {
        selectedTab = 3;

        tableOfContent.setBackgroundColor(Color.parseColor("#ffffff"));
        notes.setBackgroundColor(Color.parseColor("#ffffff"));
        highlights.setBackgroundColor(Color.parseColor("#696969"));
        bookmarks.setBackgroundColor(Color.parseColor("#ffffff"));
        history.setBackgroundColor(Color.parseColor("#ffffff"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            tableOfContent.setImageDrawable(getResources().getDrawable(R.drawable.table_of_content, getApplicationContext().getTheme()));
            notes.setImageDrawable(getResources().getDrawable(R.drawable.notes, getApplicationContext().getTheme()));
            highlights.setImageDrawable(getResources().getDrawable(R.drawable.highlights_white, getApplicationContext().getTheme()));
            bookmarks.setImageDrawable(getResources().getDrawable(R.drawable.bookmark, getApplicationContext().getTheme()));
            history.setImageDrawable(getResources().getDrawable(R.drawable.history, getApplicationContext().getTheme()));
        } else
        {
            tableOfContent.setImageDrawable(getResources().getDrawable(R.drawable.table_of_content));
            notes.setImageDrawable(getResources().getDrawable(R.drawable.notes));
            highlights.setImageDrawable(getResources().getDrawable(R.drawable.highlights_white));
            bookmarks.setImageDrawable(getResources().getDrawable(R.drawable.bookmark));
            history.setImageDrawable(getResources().getDrawable(R.drawable.history));
        }

        hiddenView.setVisibility(View.VISIBLE);
        mLoading.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        compositeDisposable.add(getHighlightsArray(openBook.getBooksId(),
                CSA.getInstance().mSessionManager.getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map(new Function<List<Markings>, JsonArray>()
                {
                    @Override
                    public JsonArray apply(List<Markings> highlightsArray) throws Exception
                    {
                        // Grouped highlights are merged here, off the main thread, before
                        // serialization.
                        highlightsArray = getHighlights(highlightsArray);
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<Markings>>()
                        {
                        }.getType();
                        JsonElement jsonArray = gson.toJsonTree(highlightsArray, listType);
                        if (jsonArray.isJsonArray())
                        {
                            return jsonArray.getAsJsonArray();
                        }
                        return new JsonArray();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<JsonArray>()
                {
                    @Override
                    public void onSuccess(@NonNull JsonArray jsonArray)
                    {
                        if(isActivityActive) {
                            webView.callHandler("getHighlights_new", jsonArray.toString(), new CallBackFunction()
                            {
                                @Override
                                public void onCallBack(String data)
                                {
                                    Log.d("onCallbackHighlights", data);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e)
                    {
                        if(isActivityActive)
                        {
                            mLoading.setVisibility(View.GONE);
                            Toast.makeText(ReferenceMapActivity.this, "Unable to Show Highlights right now, Please try again Later", Toast.LENGTH_SHORT).show();
                        }
                        Timber.e(e != null && e.getMessage() != null? e.getMessage() : "failed to get message");
                    }
                }));

    }


    /**
     * Defers getActivityHistories until subscription, so the read and the date formatting run on
     * the scheduler chosen by showHistory.
     */
    private Single<List<EPubActivityHistories>> getActivityHistoriesSingle(final int bookId, final int userId)
    {
        return Single.fromCallable(new Callable<List<EPubActivityHistories>>()
        {
            @Override
            public List<EPubActivityHistories> call() throws Exception
            {
                return getActivityHistories(bookId, userId);
            }
        });

    }

    /**
     * Entries without a timestamp are dropped. Each remaining timestamp is parsed as UTC and
     * rewritten in the device's time zone. A timestamp that fails to parse still keeps its entry,
     * with an empty time.
     */
    private static List<EPubActivityHistories> getActivityHistories(int bookId, int userId)
    {
        List<EPubActivityHistories> historyList = DatabaseHelper.getInstance(CSA.getInstance()).getHistoryActivityForBook(bookId,
                userId, 1);
        List<EPubActivityHistories> updateList = new ArrayList<>();

        SimpleDateFormat readFormat, writeFormat;

        for (EPubActivityHistories historyObj : historyList)
        {
            if (historyObj.getTimestamp() == null) continue;

            String sourceDate = historyObj.getTimestamp();
            // A new formatter each pass; parse ignores any text after the seconds, such as a
            // fraction.
            readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            readFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date  parsedDate = null;
            try
            {
                parsedDate = readFormat.parse(sourceDate);
            } catch (ParseException e)
            {
                parsedDate = null;
                e.fillInStackTrace();
            }

            // For languages other than "fr" the output is 12-hour with AM/PM. For "fr" it is
            // 24-hour with a T that is later swapped for a space. For example, 13:05:00 UTC on a
            // UTC+2 device becomes "03:05:00 PM" and "15:05:00" respectively, after the date part.
            if (!CSA.getInstance().mSessionManager.getLanguage().equals("fr"))
                writeFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa", Locale.US);
            else
                writeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

            writeFormat.setTimeZone(TimeZone.getDefault());
            String timeStamp = "";
            if (parsedDate != null)
                timeStamp = writeFormat.format(parsedDate);
            // Only the "fr" pattern puts a T in the output; the 12-hour pattern has none, so the
            // check changes nothing for other languages.
            if (timeStamp.contains("T")) timeStamp = timeStamp.replace("T", " ");
            historyObj.setTime(timeStamp);
            updateList.add(historyObj);
        }
        return updateList;
    }

    /**
     * Unlike notes and highlights there is no computation step: showBookMarksAsync fetches and
     * serializes in one io callable, and the array goes to the getBookmarks_new handler.
     */
    private void showBookmarks()
    {
        selectedTab = 4;

        tableOfContent.setBackgroundColor(Color.parseColor("#ffffff"));
        notes.setBackgroundColor(Color.parseColor("#ffffff"));
        highlights.setBackgroundColor(Color.parseColor("#ffffff"));
        bookmarks.setBackgroundColor(Color.parseColor("#696969"));
        history.setBackgroundColor(Color.parseColor("#ffffff"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            tableOfContent.setImageDrawable(getResources().getDrawable(R.drawable.table_of_content, getApplicationContext().getTheme()));
            notes.setImageDrawable(getResources().getDrawable(R.drawable.notes, getApplicationContext().getTheme()));
            highlights.setImageDrawable(getResources().getDrawable(R.drawable.highlights, getApplicationContext().getTheme()));
            bookmarks.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_white, getApplicationContext().getTheme()));
            history.setImageDrawable(getResources().getDrawable(R.drawable.history, getApplicationContext().getTheme()));
        } else
        {
            tableOfContent.setImageDrawable(getResources().getDrawable(R.drawable.table_of_content));
            notes.setImageDrawable(getResources().getDrawable(R.drawable.notes));
            highlights.setImageDrawable(getResources().getDrawable(R.drawable.highlights));
            bookmarks.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_white));
            history.setImageDrawable(getResources().getDrawable(R.drawable.history));
        }

        hiddenView.setVisibility(View.VISIBLE);
        mLoading.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        compositeDisposable.add(showBookMarksAsync(openBook)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<JsonArray>()
                {
                    @Override
                    public void onSuccess(@NonNull final JsonArray jsonArray)
                    {
                        if(isActivityActive) {
                            webView.callHandler("getBookmarks_new", jsonArray.toString(), new CallBackFunction()
                            {
                                @Override
                                public void onCallBack(String data)
                                {
                                    Log.d("onCallbackBookmarks", data);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e)
                    {
                        // Only the spinner is hidden and a toast shown; the overlay and the hidden
                        // web view stay as they were.
                        if(isActivityActive)
                        {
                            mLoading.setVisibility(View.GONE);
                            Toast.makeText(ReferenceMapActivity.this, "Unable to Show Bookmarks right now, Please try again Later", Toast.LENGTH_SHORT).show();
                        }
                        Timber.e(e != null && e.getMessage() != null? e.getMessage() : "failed to get message");
                    }
                }));

    }

    /**
     * Uses the openBook passed in, which shadows the field. The bookmark content has already been
     * cut to 100 chars by getBookmarks.
     */
    private Single< JsonArray> showBookMarksAsync(final Books openBook)
    {
        return Single.fromCallable(new Callable<JsonArray>()
        {
            @Override
            public JsonArray call() throws Exception
            {
                List<Markings> bookMarkList = getBookmarks(openBook.getBooksId(), CSA.getInstance().mSessionManager.getUserId());

                Gson gson = new Gson();
                Type listType = new TypeToken<List<Markings>>()
                {
                }.getType();
                JsonElement jsonArray = gson.toJsonTree(bookMarkList, listType);
                if (jsonArray.isJsonArray())
                {
                    return jsonArray.getAsJsonArray();
                }
                return new JsonArray();
            }
        });
    }


    /**
     * The web view is taken out of its container before destroy, as WebView.destroy requires it to
     * be detached from the view system first. clear then disposes each pending subscription and
     * leaves the container usable.
     */
    @Override
    protected void onDestroy()
    {
        webViewContainer.removeView(webView);
        if (webView != null)
        {
            webView.destroy();
        }
        super.onDestroy();
        isActivityActive = false;
        if (this.compositeDisposable != null)
            this.compositeDisposable.clear();
    }

    /**
     * Reads the markings of type 1 and cuts each non-null content to its first 100 chars: 250
     * chars become 100, and 80 chars stay as they are. The size check only skips the loop for an
     * empty list.
     */
    private static List<Markings> getBookmarks(int bookID, int userId)
    {
        List<Markings> markingsArray = DatabaseHelper.getInstance(CSA.getInstance()).getMarkingsByType(bookID, userId, 1);
        if (markingsArray.size() > 0)
        {
            for (Markings marking : markingsArray)
            {
                    if (marking.getContent() != null && marking.getContent().length() > 100)
                    {
                        marking.setContent(marking.getContent().substring(0, 100));
                    }
            }
        }

        return markingsArray;
    }

    /**
     * Deferred database read of markings of type 3; showHighlights then merges them with
     * getHighlights.
     */
    private Single<List<Markings>> getHighlightsArray(final int bookID, final int userId) {
        return Single.fromCallable(new Callable<List<Markings>>() {
            @Override
            public List<Markings> call() throws Exception
            {
                return DatabaseHelper.getInstance(CSA.getInstance()).getMarkingsByType(bookID, userId, 3);
            }
        });
    }

    // Merges highlights sharing a group id into one entry and adds a short plain-text preview
    private static List<Markings> getHighlights(List<Markings> highlightsArray) {
        // First pass builds the ordered key list: the group id, added once per group, or else the
        // sync GUID, which is not de-duplicated.
        List<String> groupKeys = new ArrayList<String>();
        List<Markings> highlightsArrayPruned = new ArrayList<Markings>();

        for(Markings marking : highlightsArray) {
            if(marking.getGroupId() != null) {
                if(!groupKeys.contains(marking.getGroupId())) {
                    groupKeys.add(marking.getGroupId());
                }

            }
            else {
                groupKeys.add(marking.getSyncGuid());
            }

        }

        // Second pass: each group's first marking becomes the entry, and the inner HTML of later
        // members is appended to it in list order, which changes that object in place. For example
        // A(group g, "x"), B(no group, guid b), C(group g, "y") gives keys [g, b] and the result
        // [A with "xy", B].
        for(String groupKey : groupKeys) {
            Markings groupedMarkings = null;
            for(Markings marking : highlightsArray) {
                if (marking.getGroupId() != null) {
                    if ((groupedMarkings == null && marking.getGroupId().equals(groupKey)) || marking.getGroupId().equals(groupKey)) {
                        if (groupedMarkings == null) {
                            groupedMarkings = marking;
                        } else {
                            groupedMarkings.setSectionInnerHtml(groupedMarkings.getSectionInnerHtml() + marking.getSectionInnerHtml());
                        }

                    } else if (marking.getSyncGuid().equals(groupKey)) {
                        groupedMarkings = marking;
                    }

                } else {
                    if(marking.getSyncGuid() != null && marking.getSyncGuid().equals(groupKey)){
                        groupedMarkings = marking;
                    }
                }

            }
            if(groupedMarkings != null)highlightsArrayPruned.add(groupedMarkings);
        }
        // Each kept entry gets a preview: its inner HTML with tags stripped, cut to at most 100
        // chars.
        if(highlightsArrayPruned.size() > 0){
            for(Markings marking : highlightsArrayPruned) {
                if(marking != null){
                    String shortText = Utils.stripHtml(marking.getSectionInnerHtml());
                    if (shortText.length() > 100) shortText = shortText.substring(0, 100);
                    marking.setShortText(shortText);
                }
            }
        }
        return highlightsArrayPruned;
    }

    /**
     * Defers getNotes until subscription, so the read, the filter and the previews run on the io
     * scheduler.
     */
    private Single<List<Markings>> getNotesSingle(final int bookID, final int userId) {
        return Single.fromCallable(new Callable<List<Markings>>()
        {
            @Override
            public List<Markings> call() throws Exception
            {
                return getNotes(bookID, userId);
            }
        });
    }

    /**
     * Keeps only notes of type 4 whose removal flag is exactly "false" and whose deletion mark is
     * 0. A section of exactly "//" is cleared to null. Each kept note gets a tag-free preview of
     * its note text, at most 100 chars.
     */
    private static List<Markings> getNotes(int bookID, int userId)
    {
        List<Markings> notesArray = new ArrayList<Markings>();
        List<Markings> notes = DatabaseHelper.getInstance(CSA.getInstance()).getMarkingsByType(bookID, userId, 4);
        for (Markings marking : notes)
        {

            if (marking.getSyncIsRemoved().equals("false") && marking.getIsMarkedForDeletion() == 0)
            {
                if ((marking.getSection() != null) && (marking.getSection().equals("//")))
                {
                    marking.setSection(null);
                }
                notesArray.add(marking);
            }
        }

        for (Markings marking : notesArray)
        {
            // Both branches set shortText; a 150-char stripped note keeps its first 100 chars, and
            // a 40-char one is kept whole.
            String shortText = Utils.stripHtml(marking.getNote());
            if (shortText.length() > 100) {
                shortText = shortText.substring(0, 100);
                marking.setShortText(shortText);
            }
            else {
                marking.setShortText(shortText);
            }
        }
        return notesArray;
    }
}
