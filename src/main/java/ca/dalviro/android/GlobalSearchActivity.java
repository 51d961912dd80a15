/*
 * Runs a full-text search over the open book and shows the hits in a bridged WebView that loads a
 * bundled results page. A query of at least three letters goes to a background Single that reads
 * matching HTML pages and notes from the database, either for every chapter or for the one picked
 * in the chapter spinner. When pages match, their hits are queued in allResults and fed to a
 * content-search manager ten at a time, and each batch the page acknowledges is removed before the
 * next is sent. When no pages match, the Single builds a note-only result object and pushes it
 * straight to the page. Clicking a result stores it in a static field and a preference and closes
 * the screen; every async result is dropped once onDestroy has run.
 */
package ca.dalviro.android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ca.dalviro.android.bridge.BridgeHandler;
import ca.dalviro.android.bridge.BridgeWebView;
import ca.dalviro.android.bridge.CallBackFunction;
import ca.dalviro.android.bridge.DefaultHandler;
import ca.dalviro.android.data.StringPreference;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.LinearSearchItems;
import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.Position;
import ca.dalviro.android.model.SearchDictionary;
import ca.dalviro.android.model.SearchNoteDictionary;
import ca.dalviro.android.model.SearchResult;
import ca.dalviro.android.model.SearchViewModel;
import ca.dalviro.android.model.TreeItem;
import ca.dalviro.android.search.ContentSearchManager;
import ca.dalviro.android.search.ContentSearchOperations;
import ca.dalviro.android.search.ContentSearchProvider;
import ca.dalviro.android.search.FindIndexesManager;
import ca.dalviro.android.search.PrepareSearchResultsManager;
import ca.dalviro.android.search.PrepareSearchResultsProvider;
import ca.dalviro.android.utils.LanguageUtils;
import ca.dalviro.android.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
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
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Besides being the screen, the activity is the callback target the search managers call with
 * their results, so results from the managers come back through the three interface methods below.
 */
public class GlobalSearchActivity extends BaseActivity implements
        ContentSearchManager.SearchResultsCallback,
        PrepareSearchResultsManager.AllSearchResultsCallback,
        FindIndexesManager.AllIndexesCallback {

    public EditText searchView;
    private ImageView close;
    private Spinner spinnerChapters;
    private ArrayList<String> spinnerValues = new ArrayList<>();
    private Button searchBtn;
    /**
     * Static, so it outlives the instance. onCreate resets it to false, and the three back paths
     * set it to true just before finishing.
     */
    public static boolean backClicked;
    /**
     * Spinner position of the chosen chapter. Position 0 is the "search all" entry, so a position
     * p above 0 maps to TOC index p - 1. It stays -1 until the spinner first reports a selection.
     */
    private int selectedItem = -1;
    /**
     * Mirrors the include-notes checkbox. It is read when the query runs, so toggling it takes
     * effect on the next search.
     */
    private boolean notesIncluded = false;
    private ProgressBar mLoading;
    /**
     * Taken from the open book in onCreate and used for the TOC load and for marking lookups from
     * the page.
     */
    private int bookID;
    /**
     * Prompt message the page sends to mark a bridge command. Only prompts carrying exactly this
     * text are handled in BridgeWCClient.
     */
    private static final String BRIDGE_KEY = "android";

    /**
     * After loadChapters this is the same list object as treeItems, so both names always see the
     * same TOC entries.
     */
    private ArrayList<TreeItem> arrTOC = new ArrayList<>();
    /**
     * Notes that contain the query, limited to the chosen chapter unless searching all. It is
     * replaced on each search and handed to the content manager with every batch.
     */
    private List<Markings> notesFetched = new ArrayList<>();

    /**
     * Both managers are created fresh for each query and set to null when stopped. Callbacks test
     * for null so that work arriving after a stop is skipped.
     */
    private ContentSearchManager contentSearchManager;
    private PrepareSearchResultsProvider prepareSearchResultsManager;

    /**
     * Queue of hits still to display. The first ten (or fewer) are the batch in flight, and
     * onSearchResultsFinished trims that batch once the page has taken it.
     */
    private ArrayList<SearchResult> allResults = new ArrayList<>();

    private ArrayList<TreeItem> treeItems = new ArrayList<>();
    private List<BookHtmlPages> fetchedBookHtmlPages = new ArrayList<>();

    /**
     * Query of the running search, captured in the background callable and reused for every later
     * batch.
     */
    private String searchWord;
    private SearchViewModel searchViewModel;

    private CompositeDisposable compositeDisposable;
    /**
     * Holds the query Single and is given to each new manager, so clearing it in onDestroy cancels
     * all of them at once.
     */
    private CompositeDisposable searchDisposable = new CompositeDisposable();
    /**
     * True from onCreate until onDestroy, for this instance only. Async callbacks check it before touching
     * views so that late results are dropped after the screen is gone.
     */
    private boolean isActivityActive;

    /**
     * Static hand-off of the clicked result's data. onCreate resets it to null so that a stale
     * click is not reused.
     */
    public static String clickedContent;
    private BridgeWebView searchWebView;
    /** The search box's watcher, which setupWebView replaces on every call. */
    private TextWatcher searchTextWatcher;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtils.setLocalization();

        // Must exist before setupWebView runs below, because that method adds the asset load to
        // it.
        compositeDisposable = new CompositeDisposable();

        isActivityActive = true;

        setContentView(R.layout.search_activity);
        Timber.d("clearSearchedObjects  onCreate");
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_title);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView actionbarTitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title);
        actionbarTitle.setText(getResources().getString(R.string.search_text));
        TextView backText = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.back_text);
        backText.setText(getResources().getString(R.string.back));

        // The custom back text runs the same teardown as the home button: stop both managers,
        // clear the saved query state, then finish.
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backClicked = true;
                stopContentSearch();
                stopPrepareSearchManager();
                clearSearchedObjects();
                finish();
            }
        });

        clickedContent = null;

        backClicked = false;

        searchView = (EditText) findViewById(R.id.search_box);
        spinnerChapters = (Spinner) findViewById(R.id.chapter_spinner);
        CheckBox includeNotes = (CheckBox) findViewById(R.id.include_notes);
        searchWebView = (BridgeWebView) findViewById(R.id.searchWebView);
        mLoading = (ProgressBar) findViewById(R.id.search_loading);
        searchBtn = (Button) findViewById(R.id.search_btn);
        close = (ImageView) findViewById(R.id.close_search);

        // Needs searchWebView and searchView found above, since it configures the first and
        // attaches listeners to the second.
        setupWebView();

        GlobalSearchActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The open book is kept in the session as JSON. A missing or unparsable value leaves
        // selectedOpenBook null and leads to the error dialog below.
        String selectedBook = CSA.getInstance().mSessionManager.getOpenBook();
        Books selectedOpenBook = new Gson().fromJson(selectedBook, Books.class);

        if (selectedOpenBook != null) {
            searchViewModel = new SearchViewModel();
            searchViewModel.setOpenBook(selectedOpenBook);
            searchViewModel.setNonLinearLinks(getIntent().getStringArrayListExtra("nonLinear"));
            bookID = selectedOpenBook.getBooksId();

            // loadChapters fills the spinner and the view model's TOC, so searchViewModel has to
            // be set first. The two calls after it register the bridge handlers the results page
            // uses.
            loadChapters();
            getChapterInDiffView();
            getBookmarkById();

            spinnerChapters.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // Stored in the session too, so the chapter choice is kept outside this
                    // screen. Any new pick re-enables the search button.
                    selectedItem = position;
                    searchBtn.setEnabled(true);
                    CSA.getInstance().mSessionManager.setSearchChapterSpinner(selectedItem);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            //event handler for search button
            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Queries shorter than three characters only show a toast. For example
                        // "ab" is rejected and "abc" is searched.
                        if (searchView.getText().toString().length() < 3) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.three_letters), Toast.LENGTH_LONG).show();
                        } else {

                            // Any running managers are stopped and dropped before new ones are
                            // made. This keeps a previous query from feeding batches into the new
                            // one. Both new managers share the search's disposables, so
                            // onDestroy cancels them too.
                            stopContentSearch();
                            stopPrepareSearchManager();

                            // Both managers get the same searchDisposable, so they are cancelled
                            // together with the query Single.
                            contentSearchManager = new ContentSearchProvider(searchDisposable);
                            prepareSearchResultsManager = new PrepareSearchResultsProvider(searchDisposable);

                            searchWord(searchView.getText().toString());
                            // The keyboard is hidden only when some view still holds focus, since
                            // its window token is needed.
                            View currentFocus = getCurrentFocus();
                            if (currentFocus != null) {
                                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });

            includeNotes.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Changing the checkbox re-enables the button so the same query can be run
                    // again with the new notes setting.
                    searchBtn.setEnabled(true);
                    notesIncluded = isChecked;
                }
            });

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Setting empty text also fires afterTextChanged, which runs the same reset as
                    // the lines below.
                    searchView.setText("");
                    stopContentSearch();
                    stopPrepareSearchManager();
                    // Reloads the results page, which wipes any results shown, and re-attaches the
                    // text watcher.
                    setupWebView();
                    clearSearchedObjects();
                    searchBtn.setEnabled(true);
                }
            });

        } else {
            // With no open book the search cannot run. OK opens BooksActivity in a new task, and
            // Cancel disables the search box, leaving the screen inert.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getResources().getString(R.string.search_not_available))
                    .setMessage(getResources().getString(R.string.something_wrong) + " " + getResources().getString(R.string.reopen_book))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(GlobalSearchActivity.this, BooksActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            searchView.setEnabled(false);
                        }
                    }).show();
        }
    }

    /**
     * Cancels the manager's work and drops the reference, so a late callback finds
     * contentSearchManager null or different and stops.
     */
    private void stopContentSearch() {
        if (contentSearchManager != null) {
            contentSearchManager.forceStopSearching();
            contentSearchManager = null;
        }
    }

    /**
     * Shows the spinner and runs the query callable on the IO scheduler. Its result is delivered
     * on the main thread.
     */
    public void searchWord(String word) throws InterruptedException {
        mLoading.setVisibility(View.VISIBLE);
        searchView.clearFocus();
        // The spinner's label is read here on the main thread and passed in, so the callable
        // compares against the label chosen when the search started.
        searchDisposable.add(
                getSearchJsonObject(word, spinnerChapters.getSelectedItem().toString())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<String>() {
                            @Override
                            public void onSuccess(String searchJson) {
                                // An empty string means the hits are being delivered through the
                                // managers' callbacks instead, so nothing is pushed here. The
                                // spinner is then hidden later by onSearchResultsFinished.
                                if (isActivityActive && !(searchJson.equals(""))) {
                                    // Sends the note-only result JSON to the page's searchResults
                                    // handler and hides the spinner once the page answers.
                                    searchWebView.callHandler("searchResults", searchJson, new CallBackFunction() {
                                        @Override
                                        public void onCallBack(String data) {
                                            Log.d("searchResults", data);
                                            mLoading.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                // Views are touched only while the activity is alive. The error
                                // itself is only logged.
                                if (isActivityActive) {
                                    mLoading.setVisibility(View.GONE);
                                }
                            }
                        })
        );
    }

    /**
     * Runs on a background thread. It returns "" after starting the manager pipeline when matching
     * pages exist, or a serialized SearchDictionary holding only note snippets when no page
     * matches.
     */
    private Single<String> getSearchJsonObject(final String word, final String selectedSpinnerItem) {

        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {

                // The previous query's queue and pages are emptied first, so one search never
                // mixes with the last.
                allResults.clear();
                if (fetchedBookHtmlPages != null) {
                    fetchedBookHtmlPages.clear();
                }

                searchWord = word;

                // Returns null rather than an empty list when nothing matches, which selects the
                // note-only branch below.
                fetchedBookHtmlPages = fetchBookHtmlPagesByBookID(searchViewModel.getOpenBook().getBooksId(), word, spinnerValues);

                // Search all keeps every note containing the word. A single chapter keeps only
                // notes that belong to the chosen TOC entry.
                if (selectedSpinnerItem.equals(getResources().getString(R.string.search_all))) {
                    notesFetched.clear();
                    notesFetched = DatabaseHelper.getInstance(getApplicationContext())
                            .getNotesForBook(searchViewModel.getOpenBook().getBooksId(), CSA.getInstance().mSessionManager.getUserId(), 4, word);
                } else {
                    notesFetched.clear();
                    List<Markings> allNotes = DatabaseHelper.getInstance(getApplicationContext())
                            .getNotesForBook(searchViewModel.getOpenBook().getBooksId(), CSA.getInstance().mSessionManager.getUserId(), 4, word);

                    // Spinner position 3 maps to TOC entry 2, because spinner position 0 is
                    // "search all". A value such as "ch2.html#sec1" is cut to "ch2.html" below, so
                    // notes are matched by file and not by anchor.
                    String selectedTocItemHREF = treeItems.get(selectedItem - 1).getHrefValue();

                    if (selectedTocItemHREF.contains("#")) {
                        selectedTocItemHREF = selectedTocItemHREF.substring(0, selectedTocItemHREF.indexOf("#"));
                    }

                    for (int i = 0; i < allNotes.size(); i++) {

                        Markings note = allNotes.get(i);
                        String noteChapter = note.getChapter();
                        if (noteChapter.contains("#")) {
                            noteChapter = noteChapter.substring(0, noteChapter.indexOf("#"));
                        }
                        // A note is kept when its chapter id occurs in the entry's href, or when
                        // its chapter file without anchor equals the entry's file.
                        if (selectedTocItemHREF.contains(note.getChapterId()) || noteChapter.equals(selectedTocItemHREF)) {
                            notesFetched.add(note);
                        }
                    }
                }

                if (fetchedBookHtmlPages != null && fetchedBookHtmlPages.size() > 0) {

                    // For one chapter, each page goes to the prepare manager with this activity as
                    // callback. It appends results through onAllSearchObjectsLoaded, which then
                    // starts batching.
                    if (!selectedSpinnerItem.equals(getResources().getString(R.string.search_all))) {
                        for (BookHtmlPages bhp : fetchedBookHtmlPages) {
                            if (prepareSearchResultsManager != null) {
                                prepareSearchResultsManager.loadAllResults(GlobalSearchActivity.this, bhp, searchWord, searchViewModel, treeItems, selectedItem);
                            }
                        }
                    } else {
                        // For all chapters, the hit offsets in each page's body are found here and
                        // queued directly, one SearchResult per offset.
                        for (BookHtmlPages bhp : fetchedBookHtmlPages) {
                            List<Integer> allIndexes = ContentSearchOperations.findIndexes(searchWord, bhp.getBodyContentWithout());

                            for (Integer index : allIndexes) {
                                SearchResult searchResult = new SearchResult();
                                searchResult.setBhp(bhp);
                                searchResult.setIndex(index);
                                allResults.add(searchResult);
                            }
                        }

                        // Only the first ten hits go to the content manager. With 23 hits, 0-9 are
                        // sent now and the rest follow through onSearchResultsFinished.
                        if (allResults.size() > 10) {
                            ArrayList<SearchResult> list10 = new ArrayList<>();
                            for (int i = 0; i < 10; i++) {
                                list10.add(allResults.get(i));
                            }

                            if (contentSearchManager != null) {
                                contentSearchManager.loadSearchResults(GlobalSearchActivity.this, searchWord, notesIncluded, list10, searchViewModel, notesFetched);
                            }
                        } else {
                            if (contentSearchManager != null) {
                                contentSearchManager.loadSearchResults(GlobalSearchActivity.this, searchWord, notesIncluded, allResults, searchViewModel, notesFetched);
                            }
                        }

                    }

                    // "" tells the subscriber in searchWord not to touch the page, because the
                    // managers deliver results asynchronously.
                    return "";

                } else {
                    // No page matched, so the popup and body lists stay empty and only note
                    // snippets, if asked for, are sent.
                    ArrayList<LinearSearchItems> allLinearBodyItems = new ArrayList<>();
                    ArrayList<LinearSearchItems> allBodyItems = new ArrayList<>();
                    ArrayList<SearchNoteDictionary> allNotes = new ArrayList<>();

                    // Note snippets are built only when the checkbox is ticked. Otherwise allNotes
                    // stays empty and only the flag is sent.
                    if (notesIncluded) {
                        if ((notesFetched != null) && (notesFetched.size() > 0)) {
                            for (Markings m : notesFetched) {
                                String noteText = m.getNote();
                                List<Integer> allNoteIndexes = ContentSearchOperations.findIndexes(searchWord, noteText);
                                for (Integer anIndex : allNoteIndexes) {
                                    try {
                                        // The snippet starts up to 50 characters before the match
                                        // and is clamped at 0. A match at 30 therefore starts at
                                        // 0.
                                        int startNoteIndex = anIndex - 50;
                                        if (startNoteIndex < 0) {
                                            startNoteIndex = 0;
                                        }
                                        // length of the snippet taken around the match
                                        int snippetLength = searchWord.length() + 50 + 50;

                                        SearchNoteDictionary snd = new SearchNoteDictionary();
                                        // The snippet length is cut back to the end of the note.
                                        // With "grace" (5 letters) the length is 105, so for an
                                        // 80-character note starting at 0 it becomes 80. The match
                                        // offset inside the snippet is anIndex - startNoteIndex,
                                        // which is 30 in that case.
                                        if (startNoteIndex + snippetLength > noteText.length()) {
                                            snippetLength = noteText.length() - startNoteIndex;
                                        }
                                        snd.setStringText(ContentSearchOperations.surroundingTextWithSpanNotes(noteText.substring(startNoteIndex, startNoteIndex + snippetLength), searchWord, m.getChapterId(), anIndex - startNoteIndex, m.getSyncGuid()));
                                        snd.setSyncGuid(m.getSyncGuid());
                                        snd.setChapterName(m.getChapter());
                                        allNotes.add(snd);
                                    } catch (IndexOutOfBoundsException indexOOB) {
                                        indexOOB.fillInStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // Sent to the page as JSON, with notes, the include-notes flag and a language
                    // code.
                    SearchDictionary searchDict = new SearchDictionary();
                    searchDict.setPopupArray(allLinearBodyItems);
                    searchDict.setNotes(allNotes);
                    searchDict.setBookHtmlPages(allBodyItems);
                    searchDict.setIncludeNotes(notesIncluded);

                    // 0 only when the session language is exactly "en-US". Every other language
                    // code becomes 1.
                    int lang = 0;

                    if (!CSA.getInstance().mSessionManager.getLanguage().equals("en-US")) {
                        lang = 1;
                    }

                    searchDict.setCurrentLanguage(lang);

                    return new Gson().toJson(searchDict);
                }
            }
        });
    }

    /**
     * Answers the page's getBookmarkById request. It copies a database marking into a Position and
     * returns it as JSON for the page.
     */
    public String getHighlightsOrBookmarksById(Markings m) {
        Position pos = new Position();
        pos.setMarkingsId(m.getMarkingsId());
        pos.setSyncGuid(m.getSyncGuid());
        pos.setAccountID(m.getAccountId());
        pos.setBookID(m.getBookId());
        pos.setBookName("");
        pos.setVersion(String.valueOf(m.getProductVersion()));
        pos.setContent(m.getContent());
        pos.setChapter(m.getChapter());
        pos.setChapterId(m.getChapterId());
        pos.setSection(m.getSection());
        pos.setSubSection1(m.getSubsection1());
        pos.setSubSection2(m.getSubsection2());
        // Null note and color become empty strings, and the other fields are copied as stored.
        pos.setNote((m.getNote() == null) ? "" : m.getNote());
        pos.setColor((m.getColor() == null) ? "" : m.getColor());
        pos.setStartIndex(m.getCharIndexStart());
        pos.setEndIndex(m.getCharIndexEnd());
        pos.setType(m.getType());
        pos.setActionType(0);
        pos.setTextLength(m.getTextLength());
        pos.setSelectionOuterHtml(m.getSectionOuterHtml());
        pos.setSelectionParentOuterHtml((m.getSectionParentOuterHtml() == null) ? "" : m.getSectionParentOuterHtml());
        pos.setSelectionInnerHtml(m.getSectionInnerHtml());
        pos.setContentToUpdate("");
        pos.setColor(m.getColor());
        pos.setNote(m.getNote());

        Date timestampDate = null;
        // Timestamps are expected with two fractional-second digits. A parse failure is only
        // printed, and the Position then carries a null timestamp.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US);

        try {
            timestampDate = simpleDateFormat.parse(m.getTimeStamp());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        pos.setTimestamp(timestampDate);
        // Any value other than the exact string "false" counts as removed.
        pos.setSyncIsRemoved(!m.getSyncIsRemoved().equals("false"));

        return new Gson().toJson(pos);
    }

    /**
     * Collects the pages to search. It returns null, never an empty list, when nothing is found,
     * and the caller relies on that to pick the note-only path.
     */
    public List<BookHtmlPages> fetchBookHtmlPagesByBookID(int bookId, String word, ArrayList<String> spinnerValues) {
        List<BookHtmlPages> allBhps = new ArrayList<>();
        // Normal path: a real book with a loaded spinner. The spinner always holds at least the
        // "search all" entry once loadChapters has run.
        if (bookId > 0 && spinnerValues.size() > 0) {
            // This reads the spinner's current selection, not the label passed into the query
            // callable.
            if (!spinnerChapters.getSelectedItem().toString().equals(getResources().getString(R.string.search_all))) {
                String selectedChapter = "";
                // trim also strips the tab-and-space prefix that loadChapters adds for nested
                // entries, so the label matches the raw TOC title again.
                String selectedText = spinnerChapters.getSelectedItem().toString().trim();
                for (TreeItem t : arrTOC) {
                    // The index check separates TOC entries that share a title, so only the entry
                    // at the selected spinner position matches.
                    if (t.getTitle().equals(selectedText) && arrTOC.indexOf(t) == selectedItem - 1) {
                        selectedChapter = t.getHrefValue();
                        break;
                    }
                }

                String fileName = "";

                // The database is queried by file name, so any "#anchor" is dropped first. For
                // "ch3.html#p2" the lookup uses "ch3.html".
                if (selectedChapter.contains("#")) {
                    fileName = selectedChapter.substring(0, selectedChapter.indexOf("#"));
                } else {
                    fileName = selectedChapter;
                }

                BookHtmlPages bookHtmlPage = DatabaseHelper.getInstance(getApplicationContext()).fetchBookHtmlPagesByBookIdAndChapterName(bookId, word, fileName);
                Log.d("FILE_NAME", fileName);
                // The full href, anchor included, is kept on the page so a result can point back
                // into the right spot.
                bookHtmlPage.setFullFileName(selectedChapter);
                allBhps.add(bookHtmlPage);
            } else {
                List<BookHtmlPages> bhps = DatabaseHelper.getInstance(getApplicationContext()).fetchBookHtmlPagesByBookIdAndChapters(bookId, word);
                for (BookHtmlPages bhp : bhps) {
                    allBhps.add(bhp);
                }
            }
        } else if (bookId == 0 && spinnerValues.size() == 0) {
            allBhps = DatabaseHelper.getInstance(getApplicationContext()).fetchBookHtmlPagesByBookId(bookId, word);
        }
        return allBhps == null || allBhps.size() == 0 ? null : allBhps;
    }

    /**
     * Resets the results page and rebinds the search box. It is called on create, on the close
     * button and whenever the box is emptied, so each step replaces its earlier setup instead of
     * adding to it.
     */
    public void setupWebView() {

        // The default handler serves page calls that name no registered handler.
        searchWebView.setDefaultHandler(new DefaultHandler());

        searchWebView.setWebChromeClient(new WebChromeClient() {

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            }
        });

        searchWebView.evaluateJavascript("file:///android_asset/www/SearchResults.html", null);

        // Replace the chrome client with the bridge client.
        searchWebView.setWebChromeClient(new BridgeWCClient());

        WebSettings webViewSettings = searchWebView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        searchWebView.getSettings().setDomStorageEnabled(true);
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // File URLs may not reach other files or origins, even though the page is loaded from the
        // asset folder.
        webViewSettings.setAllowFileAccessFromFileURLs(false);
        webViewSettings.setAllowUniversalAccessFromFileURLs(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // WebView remote debugging follows the app's debuggable flag.
            WebView.setWebContentsDebuggingEnabled(Utils.isDebuggable(this));
        }

        final AssetManager mgr = getBaseContext().getAssets();

        // The results page is read from assets off the main thread, then loaded with the asset
        // folder as base URL so its relative scripts and styles resolve.
        compositeDisposable.add(
                streamToStringSingle(mgr, "www/SearchResults.html")
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<String>() {
                            @Override
                            public void onSuccess(String html) {

                                if (isActivityActive) {
                                    searchWebView.loadDataWithBaseURL("file:///android_asset/www/", html, "text/html", "utf-8", null);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                            }
                        })
        );

        // The previous watcher is removed first. Without this, every reset would add another
        // watcher, and one emptying of the box would reset the page many times.
        searchView.removeTextChangedListener(searchTextWatcher);
        searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown as soon as there is text. The code never hides it again.
                if (s.length() > 0) {
                    close.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the box, by typing or by the close icon, stops both managers, reloads
                // the page and forgets the saved query.
                if (s.toString().equals("")) {
                    stopContentSearch();
                    stopPrepareSearchManager();

                    setupWebView();
                    clearSearchedObjects();

                    searchBtn.setEnabled(true);
                }
            }
        };
        searchView.addTextChangedListener(searchTextWatcher);

        searchView.setFocusableInTouchMode(true);

        //event handler for the keyboard search action
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's search action is handled here. The rules match the search
                // button: at least three letters, and a fresh manager pair each time.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        if (searchView.getText().length() < 3) {
                            Toast.makeText(GlobalSearchActivity.this.getApplicationContext(), getResources().getString(R.string.three_letters), Toast.LENGTH_LONG).show();
                        } else {
                            stopContentSearch();
                            stopPrepareSearchManager();

                            contentSearchManager = new ContentSearchProvider(searchDisposable);
                            prepareSearchResultsManager = new PrepareSearchResultsProvider(searchDisposable);

                            searchWord(searchView.getText().toString());
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    //close keyboard and hide
                    View currentFocus = getCurrentFocus();
                    if (currentFocus != null) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }

                    // true consumes the search action. Other actions return false, so default
                    // editor handling still applies.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Reads an asset fully as UTF-8 text when subscribed. The stream is opened with buffered
     * access and closed after reading.
     */
    private Single<String> streamToStringSingle(final AssetManager mgr, final String htmlFilename) {
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                InputStream stream = mgr.open(htmlFilename, AssetManager.ACCESS_BUFFER);
                String html = StreamToString(stream);
                stream.close();
                return html;
            }
        });
    }

    /**
     * Builds the chapter spinner from the book's TOC. Position 0 is always "search all", and each
     * TOC entry follows in order, which is why positions are offset by one everywhere else.
     */
    public void loadChapters() {
        treeItems.clear();
        treeItems = DatabaseHelper.getInstance(this).getTOC(bookID);
        arrTOC.clear();
        spinnerValues.clear();
        arrTOC = treeItems;
        // The view model gets the same TOC list, so the content managers see the same entries as
        // the spinner.
        searchViewModel.setTocArray(treeItems);

        spinnerValues.add(getResources().getString(R.string.search_all));
        for (TreeItem item : treeItems) {
            String str = item.getTitle();
            int depth = item.getDepth();
            // Each depth level adds one tab and three spaces. A depth 2 entry "Intro" is shown as
            // two prefixes followed by "Intro".
            if (depth != 0) {
                for (int i = 0; i < depth; i++) {
                    str = "\t   " + str;
                }
            }
            spinnerValues.add(str);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, spinnerValues) {

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                // convertView is ignored, so each drop-down row is inflated fresh and its
                // background is always set from the current selection.
                View v = super.getDropDownView(position, null, parent);

                // Highlight the selected item
                if (position == selectedItem) {
                    v.setBackgroundColor(Color.BLUE);
                } else {
                    v.setBackgroundColor(Color.WHITE);
                }
                return v;
            }
        };
        adapter.setDropDownViewResource(R.layout.search_spinner_item);

        spinnerChapters.setAdapter(adapter);
    }

    /**
     * Called by the content manager when a batch is ready. The batch is pushed to the page, and
     * once the page answers it is dropped from allResults and the next batch of up to ten is
     * requested.
     */
    @Override
    public void onSearchResultsFinished(String stringDictionary) {

        Timber.d("onSearchResultsFinished");

        if (contentSearchManager != null) {

            // The manager that produced this batch is captured, so the page's answer can be
            // matched against the one still current.
            final ContentSearchManager batchManager = contentSearchManager;
            searchWebView.callHandler("searchResults", stringDictionary, new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                    // An answer that comes after its search was stopped or replaced leaves the
                    // results, which the new search now fills, alone.
                    if (batchManager != contentSearchManager) {
                        return;
                    }
                    Timber.d("allResults %s", allResults.size());
                    // drop the batch that was just shown
                    if (allResults.size() > 10) {
                        for (int i = 0; i < 10; i++) {
                            try {
                                allResults.remove(0);
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        allResults.clear();
                    }

                    // This repeats the batching rule from the search start: send ten when more
                    // remain, otherwise send all remaining, and send nothing when empty.
                    if (allResults.size() > 10) {
                        ArrayList<SearchResult> list10 = new ArrayList<>();
                        for (int i = 0; i < 10; i++) {
                            list10.add(allResults.get(i));
                        }

                        Timber.i("callback allResults.size() > 10");
                        if (contentSearchManager != null) {
                            contentSearchManager.loadSearchResults(GlobalSearchActivity.this, searchWord, notesIncluded, list10, searchViewModel, notesFetched);
                        }
                    } else if (allResults.size() > 0 && allResults.size() <= 10) {
                        Timber.i("callback allResults.size() > 0 && allResults.size() <= 10");
                        if (contentSearchManager != null) {
                            contentSearchManager.loadSearchResults(GlobalSearchActivity.this, searchWord, notesIncluded, allResults, searchViewModel, notesFetched);
                        }
                    }

                }
            });
            // The spinner is hidden as soon as the batch is handed to the page, without waiting
            // for its answer.
            mLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Registers the page handler for a clicked result. The result data is saved statically and in
     * preferences under "searchClickedContent", the view model goes to TinyMCEActivity, and the
     * search screen closes.
     */
    public void getChapterInDiffView() {
        searchWebView.registerHandler("getChapterInDiffWebView", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Timber.d("getChapterInDiffWebView %s", data);
                clickedContent = data;

                new StringPreference(PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()), "searchClickedContent").set(clickedContent);

                GlobalSearchActivity.this.finish();

                // The reader screen gets this search's view model through a static field, set
                // before the callback is answered.
                TinyMCEActivity.searchViewModel = searchViewModel;

                GlobalSearchActivity.this.finish();
                function.onCallBack(data);
            }
        });
    }

    /**
     * Registers the page handler that looks up a note by its sync GUID. The request JSON must
     * carry "noteId", and the answer is the marking as Position JSON.
     */
    public void getBookmarkById() {
        searchWebView.registerHandler("getBookmarkById", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Timber.d("getBookmarkById %s", data);
                // Lookup is scoped to this book and the current user, so the same GUID in another
                // book is not returned.
                String nId = new JsonParser().parse(data).getAsJsonObject().get("noteId").getAsString();
                Markings m = DatabaseHelper.getInstance(getApplicationContext()).getMarkingBySyncGuid(nId, bookID, CSA.getInstance().mSessionManager.getUserId());
                function.onCallBack(getHighlightsOrBookmarksById(m));
            }
        });
    }

    /**
     * Prepare-manager callback for single-chapter searches. Results are appended to the queue and
     * the first batch of up to ten is sent. The same rule runs again in onSearchResultsFinished
     * for later batches.
     */
    @Override
    public void onAllSearchObjectsLoaded(ArrayList<SearchResult> allSearchResults) {

        allResults.addAll(allSearchResults);

        Timber.d("ALL_RES %s", allResults.size());

        if (allResults.size() > 10) {
            ArrayList<SearchResult> list10 = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                list10.add(allResults.get(i));
            }

            if (contentSearchManager != null) {
                contentSearchManager.loadSearchResults(this, searchWord, notesIncluded, list10, searchViewModel, notesFetched);
            }
        } else {
            if (contentSearchManager != null) {
                contentSearchManager.loadSearchResults(this, searchWord, notesIncluded, allResults, searchViewModel, notesFetched);
            }
        }
    }

    /**
     * Index-finder callback. It replaces the whole queue with the given list instead of appending,
     * then sends the first batch of up to ten.
     */
    @Override
    public void onAllIndexesLoaded(ArrayList<SearchResult> allSearchResults) {
        allResults = allSearchResults;
        Timber.d("ALL_RESS %s", allResults.size());
        if (allResults.size() > 10) {
            ArrayList<SearchResult> list10 = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                list10.add(allResults.get(i));
            }

            if (contentSearchManager != null) {
                contentSearchManager.loadSearchResults(this, searchWord, notesIncluded, list10, searchViewModel, notesFetched);
            }
        } else {
            if (contentSearchManager != null) {
                contentSearchManager.loadSearchResults(this, searchWord, notesIncluded, allResults, searchViewModel, notesFetched);
            }
        }
    }

    /**
     * Intercepts JavaScript prompts so the page can send commands. Only prompts whose message
     * equals BRIDGE_KEY are taken, and their default value carries the JSON command.
     */
    private class BridgeWCClient extends WebChromeClient {

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (message.equals(BRIDGE_KEY)) {
                JSONObject json;
                try {
                    json = new JSONObject(defaultValue);
                    processCommand(json);
                } catch (JSONException e) {
                    Log.e("INVALID", "Invalid JSON: " + e.getMessage());
                    // Bad JSON still confirms the prompt, so the page is not left waiting, and
                    // nothing is run.
                    result.confirm();
                    return true;
                }
            } else {
                // Other prompts are not handled here, so the WebView's default prompt handling
                // applies.
                return false;
            }

            result.confirm();
            return true;
        }
    }

    /**
     * Handles the page's "save" command: state 0 shows the spinner and state 1 hides it and tells
     * the page the save succeeded. Other methods and states do nothing, and a missing "method" or
     * "state" key throws.
     */
    private void processCommand(JSONObject json) throws JSONException {

        String method = json.getString("method");

        if ("save".equals(method)) {

            int state = json.getInt("state");

            if (state == 0) {

                // View changes are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoading.setVisibility(View.VISIBLE);
                    }
                });


            } else if (state == 1) {

                // Saving complete

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoading.setVisibility(View.GONE);
                        searchWebView.evaluateJavascript("javascript:Bridge.callBack({success:true, message:\"saved\"})", null);

                    }
                });
            }

        }
    }

    /**
     * Reads a whole stream as UTF-8 in 1024-character chunks. A null stream gives "".
     */
    public static String StreamToString(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        // Closing the reader also closes the underlying stream, even when a read fails.
        try (Reader reader = new BufferedReader(
                new InputStreamReader(in, "UTF-8"))) {
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        }
        return writer.toString();
    }

    /**
     * The home arrow runs the same teardown as the custom back text before finishing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            backClicked = true;
            stopContentSearch();
            stopPrepareSearchManager();

            clearSearchedObjects();
            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empties the query and result saved in the session, so they are not restored on a later
     * visit.
     */
    private void clearSearchedObjects() {
        CSA.getInstance().mSessionManager.setSearchedObject("");
        CSA.getInstance().mSessionManager.setSearchQuery("");
    }

    /**
     * Same pattern as stopContentSearch: stop the work, then drop the reference so stale callbacks
     * find nothing.
     */
    private void stopPrepareSearchManager() {
        if (prepareSearchResultsManager != null) {
            prepareSearchResultsManager.forceStopSearching();
            prepareSearchResultsManager = null;
        }
    }

    /**
     * Cancels the asset load and every query and manager subscription, then marks the instance
     * inactive so that results already in flight are ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
        searchDisposable.clear();
        isActivityActive = false;
    }
}
