package ca.dalviro.android.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.dalviro.android.CSA;
import ca.dalviro.android.HomeActivity;
import ca.dalviro.android.R;
import ca.dalviro.android.adapter.BooksAdapter;
import ca.dalviro.android.data.CheckInternetConnection;
import ca.dalviro.android.data.IntegerPreference;
import ca.dalviro.android.data.StringPreference;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.model.AccountBooks;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.Category;
import ca.dalviro.android.model.Download;
import ca.dalviro.android.model.RedeemBookParcelable;
import ca.dalviro.android.model.RefreshDataEvent;
import ca.dalviro.android.utils.AdapterUtils;
import ca.dalviro.android.utils.Utils;
import ca.dalviro.android.utils.callbacks.ShowMyBooksListener;
import ca.dalviro.android.utils.interfaces.Listener;
import ca.dalviro.android.view.RedeemCodeDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Acts as the click listener for the three sort headers, unless a category launch replaces those
 * handlers, and as the delete listener that BooksAdapter reports to.
 */
public class AvailableBooksFragment extends Fragment implements View.OnClickListener, BooksAdapter.BookDeleteListener {


    /**
     * Limits the retries of a timeout and of the "Response body is null" failure in each retry
     * predicate.
     */
    public static final int RETRY_COUNT = 3;
    /**
     * Preference key for an id to download once the next full list arrives. setupViews writes it
     * when checkIfIsDownloaded returns non-zero; orderBooks reads it, passes it to
     * adapter.downloadBook and deletes it, but only after a non-empty list.
     */
    private static final String DOWNLOAD_LOGIN_KEY = "downloadBookFromLoginKey";
    /**
     * Holds every request this fragment starts. Created in onCreate and cleared, not disposed, in
     * onDestroy; an RxJava CompositeDisposable that has been cleared still accepts and runs new
     * subscriptions.
     */
    private CompositeDisposable compositeDisposable;
    /**
     * Only the initial backing list given to the adapter; the onSuccess callbacks below take a
     * parameter of the same name, which hides this field inside them.
     */
    private ArrayList<Books> booksList = new ArrayList<>();
    private RecyclerView availableBooks;
    private LinearLayout orderLayout;
    private RelativeLayout searchLayout;
    private Button closeSearch;
    private EditText searchEdit;
    private BooksAdapter adapter;
    private BooksAdapter featuredAdapter;
    private TextView orderByTitle;
    private TextView orderByLatest;
    private TextView orderByOldest;
    private TextView emptyCategory;
    private View titleSelected;
    private View latestSelected;
    private View oldestSelected;
    /**
     * Selects the category reload in the refresh and close handlers: "title_", "latest_" or
     * "oldest_". A home search sets it to "", which matches no case, so those category reloads
     * then do nothing.
     */
    private String orderByCategory = "title_";
    /**
     * Set once a search returns; while true, the sort headers rerun the search instead of loading
     * the full list. closeSearchResults resets it.
     */
    private boolean searched = false;
    private TextView searchResultMessage;
    /**
     * Sort key for the full list and for searches, normally "title_available", "latest_available"
     * or "oldest_available", and saved across recreation. The category header handlers store
     * "title", "latest" or "oldest" instead; both switch methods send those to their default case,
     * name ascending.
     */
    private String sortAvailable = "title_available";
    private boolean landscapeMode = false;
    /**
     * Replaced whenever setupViews or the first featured display picks a layout; the featured path
     * always uses a single linear column.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Static flags belong to the class, not to one fragment, so they outlive an instance;
     * onSaveInstanceState and setupViews also carry them through the bundle.
     */
    public static boolean inFeatured;
    public static boolean inSearchMode;
    /**
     * Stays -1 unless a "logged" or "show feature" launch supplies "bookID"; an absent extra gives
     * 0.
     */
    public int bookId = -1;
    private ImageView clearSearch;
    /**
     * Text of the active search. Set on an IME search, from the saved bundle or by a
     * RefreshDataEvent of type 1; cleared when the search is closed.
     */
    private String searchedText;
    private ProgressBar progressBar;
    /**
     * True only while the fragment was launched for a category; it also keeps the no-extras branch
     * from loading the full list.
     */
    private boolean showCategoryResults = false;
    private Category selectedCategory;
    private SwipeRefreshLayout swipeContainer;
    /**
     * The book last shown by showFeaturedBook, copied back into CSA on save so a recreated
     * fragment finds it again.
     */
    private Books featuredBook;
    private RelativeLayout noInternetConnection;
    private RelativeLayout mainContent;
    /**
     * Set in onCreate and cleared in onDestroy, for this instance only; callbacks check it before
     * touching views.
     */
    private boolean isActivityActive;

    /**
     * The host, cast from the Context in onAttach; a host that does not implement Listener makes
     * that cast throw ClassCastException. It is null after onDetach, and its single use checks for
     * that.
     */
    private Listener listener;

    /**
     * attachToRoot is false because the FragmentManager adds the returned view to the container
     * itself.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup,
                             @Nullable Bundle savedInstanceState) {

        return layoutInflater.inflate(R.layout.available_books_fragment, viewGroup, false);
    }


    /**
     * Builds a fresh fragment and puts the message into its arguments under "msg".
     */
    public static AvailableBooksFragment newInstance(String message) {
        AvailableBooksFragment fragment = new AvailableBooksFragment();
        Bundle args = new Bundle();
        args.putString("msg", message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The flag and the disposable container must exist before onActivityCreated, whose first act
     * is to add a subscription. The search block runs only when searchedText already holds text
     * and the static search flag is set; it clears the category key and reruns the search with the
     * current sortAvailable.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActivityActive = true;
        compositeDisposable = new CompositeDisposable();
        if (searchedText != null && !Objects.equals(searchedText, "") && inSearchMode) {
            orderByCategory = "";
            searchEdit.setText(searchedText);
            searchEdit.setFocusable(true);
            clearSearch.setVisibility(View.VISIBLE);
            mainContent.requestFocus();
            getSearchedBooksSwitch(searchedText);
        }
    }

    /**
     * The host must implement Listener; see the field above.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (Listener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * clear() cancels requests still in flight, so their callbacks never run. The flag covers
     * callbacks already queued on the main thread, which check it before touching views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isActivityActive = false;
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
    }

    /**
     * Redraws the rows on return, so download state recorded while the fragment was paused shows
     * up without a new request.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds every view used later. The progress bar stays visible until the first load's callback
     * hides it.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // In landscape the whole activity window goes fullscreen; the landscapeMode flag later
        // picks the column count in setupViews.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeMode = true;
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            landscapeMode = false;
        }
        searchLayout = view.findViewById(R.id.search_layout);
        availableBooks = view.findViewById(R.id.available_books_list);
        orderLayout = view.findViewById(R.id.order_layout);
        closeSearch = view.findViewById(R.id.cancel_search_results);
        searchEdit = view.findViewById(R.id.search_box);
        searchResultMessage = view.findViewById(R.id.search_message);
        noInternetConnection = view.findViewById(R.id.no_internet_connection);
        orderByTitle = view.findViewById(R.id.order_by_title);
        orderByLatest = view.findViewById(R.id.order_by_latest);
        orderByOldest = view.findViewById(R.id.order_by_oldest);
        titleSelected = view.findViewById(R.id.title_selected);
        latestSelected = view.findViewById(R.id.latest_selected);
        oldestSelected = view.findViewById(R.id.oldest_selected);
        swipeContainer = view.findViewById(R.id.swipeContainer);
        progressBar = view.findViewById(R.id.progress_);
        mainContent = view.findViewById(R.id.main_content);
        clearSearch = view.findViewById(R.id.close_search);
        emptyCategory = view.findViewById(R.id.empty_category);

        // These handlers route to onClick; a category launch replaces all three in setupViews with
        // category-specific ones.
        orderByTitle.setOnClickListener(this);
        orderByLatest.setOnClickListener(this);
        orderByOldest.setOnClickListener(this);

        progressBar.setVisibility(View.VISIBLE);


    }

    /**
     * Deferred database read: nothing runs until subscription, and it runs on whichever scheduler
     * the caller subscribes on. getDownloadedList chains it, and the category and search loads zip
     * it with their network call.
     */
    private static Single<List<AccountBooks>> getAllAccountBooksArray() {
        return Single.fromCallable(new Callable<List<AccountBooks>>() {
            @Override
            public List<AccountBooks> call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance()).getActiveAccountBooks(CSA.getInstance().mSessionManager.getUserId());
            }
        });
    }


    /**
     * isLogged is read on the main thread before the chain starts. The active account book ids are
     * read on an io thread, and setupViews runs only if the fragment is still alive when they
     * arrive. On error the failure is only logged; setupViews is then not called, so no adapter is
     * attached and the progress bar stays visible.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        boolean isLogged = CSA.getInstance().mSessionManager.isLoggedIn();
        compositeDisposable.add(getActiveAccountBookIds()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<List<Integer>>() {
                    @Override
                    public void onSuccess(List<Integer> list) {
                        if (isActivityActive) {
                            setupViews(savedInstanceState, isLogged, list);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);

                    }
                })
        );

    }

    /**
     * Builds the main adapter and layout, restores saved state, then reacts to each launch extra
     * in turn. Several branches may start a load; every load writes into the same adapter, so
     * whichever finishes last decides what is shown. Columns come from size and orientation: a
     * phone in portrait gets one linear column, a phone in landscape 2, a tablet in portrait 2 and
     * a tablet in landscape 3.
     */
    private void setupViews(@Nullable Bundle savedInstanceState, boolean isLogged, List<Integer> accountBooks) {

        adapter = new BooksAdapter(booksList, getActivity(), 1, isLogged, this);
        if (!isTablet(CSA.getInstance())) {

            if (!landscapeMode) {
                mLayoutManager = new LinearLayoutManager(getActivity());
                availableBooks.setLayoutManager(mLayoutManager);
            } else {
                mLayoutManager = new GridLayoutManager(getActivity(), 2);
                availableBooks.setLayoutManager(mLayoutManager);
            }
        } else {

            if (!landscapeMode) {
                mLayoutManager = new GridLayoutManager(getActivity(), 2);
                availableBooks.setLayoutManager(mLayoutManager);
            } else {
                mLayoutManager = new GridLayoutManager(getActivity(), 3);
                availableBooks.setLayoutManager(mLayoutManager);
            }
        }

        availableBooks.setItemAnimator(new DefaultItemAnimator());
        availableBooks.setAdapter(adapter);

        // A bundle exists only after recreation. "listBooks" equal to "saved" means
        // onSaveInstanceState stored the adapter's list in CSA, so it is shown again without a
        // request; a null or empty stored list falls back to a reload in the saved sort order.
        if (savedInstanceState != null) {

            String s = savedInstanceState.getString("listBooks");
            inFeatured = savedInstanceState.getBoolean("inFeatured");
            inSearchMode = savedInstanceState.getBoolean("inSearch");

            if (s != null) {
                if (s.equals("saved")) {
                    List<Books> preferenceList = CSA.getInstance().getList();

                    if (preferenceList != null && preferenceList.size() > 0) {
                        adapter.updateList(preferenceList);
                    } else {
                        orderBookSwitch();
                    }
                }
            }
            // The restored sort key picks which header is highlighted; an unknown key leaves all
            // three unchanged.
            sortAvailable = savedInstanceState.getString("searchAvailable");

            if (sortAvailable != null) {
                switch (sortAvailable) {
                    case "title_available":
                        setColorOrderByTitle();
                        break;
                    case "latest_available":
                        setColorOrderByLatest();
                        break;
                    case "oldest_available":
                        setColorOrderByOldest();
                        break;
                }
            }

            // The saved box text is restored even when no search was active. The search reruns
            // only if the search flag came back true and a sort key was saved.
            searchedText = savedInstanceState.getString("searchedText");
            searchEdit.setText(searchedText);
            if (searchedText != null && inSearchMode && sortAvailable != null) {
                getSearchedBooksSwitch(searchedText);
            }

        } else if (searchedText == null && inSearchMode) {
            // A search flag left over from an earlier instance, with no text to search for, falls
            // back to the full list, unless a category or a home search is asked for: that loads
            // its own list.
            inSearchMode = false;
            if (!getActivity().getIntent().getBooleanExtra("selected_category", false)
                    && !new StringPreference(PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()), "homeSearchText").isSet()) {
                orderBookSwitch();
            }
        }

        // Each extra is checked independently, so one launch can set off more than one of the
        // loads below.
        if (getActivity().getIntent().getExtras() != null) {

            if (getActivity().getIntent().getBooleanExtra("register", false)) {
                orderBookSwitch();
            }

            // The sticky Books event is removed as it is read, so the redeem step runs at most
            // once per posted book. The full list loads first. The dialog opens only when the book
            // is not yet in the user's account; otherwise a ShowMyBooksListener event is posted
            // instead.
            if (getActivity().getIntent().getBooleanExtra("show redeem", false)) {

                Books book = EventBus.getDefault().removeStickyEvent(Books.class);

                orderBookSwitch();
                if (book != null) {
                    boolean checkIfBookExistsInAccount = DatabaseHelper.getInstance(getActivity().getApplicationContext()).checkIfBookExistsInAccount(book.getBooksId(), CSA.getInstance().mSessionManager.getUserId());
                    if (!checkIfBookExistsInAccount) {

                        Bundle bundle = new Bundle();

                        // isFree is true only when getStatus() returns 2; any other status passes
                        // false.
                        boolean isFree = book.getStatus() == 2;

                        Integer productId = DatabaseHelper.getInstance(getActivity().getApplicationContext()).getProductIdForBookId(book.getBooksId());

                        try {
                            // A null account code id is sent as 0. Any exception while building or
                            // showing the dialog is logged, and no dialog appears.
                            RedeemBookParcelable redeemBookParcelable = new RedeemBookParcelable(
                                    book.getTitle(),
                                    book.getFileSize(),
                                    book.getAccountCodeId() != null ? book.getAccountCodeId() : 0,
                                    book.getBooksId(),
                                    isFree,
                                    productId);
                            bundle.putParcelable("redeem_book", redeemBookParcelable);
                            DialogFragment dialogFragment = new RedeemCodeDialog();
                            dialogFragment.setArguments(bundle);
                            dialogFragment.show(getActivity().getFragmentManager(), "customDialogFragment");
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    } else {
                        EventBus.getDefault().post(new ShowMyBooksListener());
                    }
                }
            }

            // After a valid redeem, the book's product id is queued under DOWNLOAD_LOGIN_KEY when
            // checkIfIsDownloaded returns non-zero, so orderBooks starts that download once the
            // list arrives.
            if (getActivity().getIntent().getBooleanExtra("valid_redeem", false)) {

                Books book = EventBus.getDefault().removeStickyEvent(Books.class);

                if (book != null) {
                    int downloaded = DatabaseHelper.getInstance(CSA.getInstance()).checkIfIsDownloaded(book.getProductId(), CSA.getInstance().mSessionManager.getUserId());
                    if (downloaded != 0) {

                        new IntegerPreference(PreferenceManager.getDefaultSharedPreferences(getActivity()), DOWNLOAD_LOGIN_KEY).set(book.getProductId());
                    }
                }
            }

            // Same queueing as above, but the id comes from the "bookID" extra and is kept in the
            // bookId field.
            if (getActivity().getIntent().getBooleanExtra("logged", false)
                    || getActivity().getIntent().getBooleanExtra("show feature", false)) {
                bookId = getActivity().getIntent().getIntExtra("bookID", 0);
                int isDownloaded = DatabaseHelper.getInstance(CSA.getInstance()).checkIfIsDownloaded(bookId, CSA.getInstance().mSessionManager.getUserId());
                if (isDownloaded != 0) {
                    new IntegerPreference(PreferenceManager.getDefaultSharedPreferences(getActivity()), DOWNLOAD_LOGIN_KEY).set(bookId);
                }
            }

            // Featured mode shows only CSA's featured book, and a swipe reloads just that book
            // rather than the catalogue.
            if (getActivity().getIntent().getBooleanExtra("featured_book", false)) {

                inFeatured = true;

                showFeaturedBook();
                swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        showFeaturedBook();
                    }
                });
                swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                        android.R.color.holo_green_light,
                        android.R.color.holo_orange_light,
                        android.R.color.holo_red_light);
            }

            // A login launch loads by name ascending directly, whatever sortAvailable says.
            if (getActivity().getIntent().getBooleanExtra("logged", false)) {
                orderBooks("name", "Ascending");
            }

            // Unless a search is active, the full list loads now. The refresh handler installed
            // here checks inSearchMode on each swipe, so it follows later changes to the flag.
            if (getActivity().getIntent().getStringExtra("open_fragment") != null) {


                if (!inSearchMode) {
                    orderBookSwitch();
                }

                swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (!inSearchMode) {
                            orderBookSwitch();
                        } else {
                            getSearchedBooksSwitch(searchedText);
                        }
                    }
                });
            }

            if (getActivity().getIntent().getBooleanExtra("call", false)) {

                orderBookSwitch();
            }

            // Category mode hides the search bar and replaces the three header handlers and the
            // refresh handler, so the sort headers reload the category instead of calling onClick.
            // selectedCategory must arrive as the "category" Parcelable extra, because getId() is
            // called on it right away.
            if (getActivity().getIntent().getBooleanExtra("selected_category", false)) {


                searchLayout.setVisibility(View.GONE);

                showCategoryResults = true;
                selectedCategory = getActivity().getIntent().getParcelableExtra("category");

                orderByCategory = "title_";
                orderBooksInCategory("name", "Ascending", selectedCategory.getId());

                orderByTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressBar.setVisibility(View.VISIBLE);
                        availableBooks.setVisibility(View.INVISIBLE);
                        orderByCategory = "title_";
                        // Stores the short key "title"; the shared switch methods treat it like
                        // "title_available" through their default case.
                        sortAvailable = "title";

                        orderBooksInCategory("name", "Ascending", selectedCategory.getId());
                        setColorOrderByTitle();
                    }
                });

                orderByLatest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressBar.setVisibility(View.VISIBLE);
                        availableBooks.setVisibility(View.INVISIBLE);
                        orderByCategory = "latest_";
                        // Stores "latest", which orderBookSwitch and getSearchedBooksSwitch send
                        // to their default case, name ascending, and not to date order.
                        sortAvailable = "latest";

                        orderBooksInCategory("date", "Descending", selectedCategory.getId());
                        setColorOrderByLatest();
                    }
                });

                orderByOldest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressBar.setVisibility(View.VISIBLE);
                        availableBooks.setVisibility(View.INVISIBLE);
                        orderByCategory = "oldest_";
                        // Stores "oldest", which the shared switch methods also send to their
                        // default case, name ascending.
                        sortAvailable = "oldest";

                        orderBooksInCategory("date", "Ascending", selectedCategory.getId());
                        setColorOrderByOldest();
                    }
                });
                // Reloads the category in the order last picked. orderByCategory starts at
                // "title_" here, so the first swipe always reloads by name.
                swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        switch (orderByCategory) {
                            case "title_":
                                orderBooksInCategory("name", "Ascending", selectedCategory.getId());
                                break;
                            case "latest_":
                                orderBooksInCategory("date", "Descending", selectedCategory.getId());
                                break;
                            case "oldest_":
                                orderBooksInCategory("date", "Ascending", selectedCategory.getId());
                                break;

                        }


                    }
                });
                swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                        android.R.color.holo_green_light,
                        android.R.color.holo_orange_light,
                        android.R.color.holo_red_light);

            } else {
                // Clearing the flag here lets a later no-extras path load the full list.
                showCategoryResults = false;
            }

            // A search typed on the home screen arrives through this preference. It is consumed
            // once: the text is read, the search starts, then the key is deleted, so a later
            // launch does not repeat it.
            StringPreference pref = new StringPreference(PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()), "homeSearchText");
            if (pref.isSet()) {

                inSearchMode = true;

                orderByCategory = "";
                searchEdit.setText(pref.get());
                searchEdit.setFocusable(true);
                clearSearch.setVisibility(View.VISIBLE);
                mainContent.requestFocus();
                getSearchedBooksSwitch(pref.get());
                pref.delete();
                // Refresh reruns the search with whatever the box holds at swipe time, not with
                // the original preference text.
                swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        getSearchedBooksSwitch(searchEdit.getText().toString());
                    }
                });

                // Closing a home search starts HomeActivity rather than restoring the list in
                // place; the flags are cleared first so the new screen does not reopen the search.
                closeSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        inSearchMode = false;
                        searchedText = null;
                        Intent intent = new Intent(getActivity(), HomeActivity.class);
                        startActivity(intent);
                    }
                });

                swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                        android.R.color.holo_green_light,
                        android.R.color.holo_orange_light,
                        android.R.color.holo_red_light);
            } else {
                // Closing a search here reloads the full list through closeSearchResults, then
                // reloads the category too if one is selected; both requests write to the same
                // adapter.
                closeSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        closeSearchResults();
                        orderLayout.setVisibility(View.VISIBLE);

                        searchEdit.setText("");
                        if (selectedCategory != null) {
                            switch (orderByCategory) {
                                case "title_":
                                    orderBooksInCategory("name", "Ascending", selectedCategory.getId());
                                    break;
                                case "latest_":
                                    orderBooksInCategory("date", "Descending", selectedCategory.getId());
                                    break;
                                case "oldest_":
                                    orderBooksInCategory("date", "Ascending", selectedCategory.getId());
                                    break;

                            }
                        }
                    }
                });
            }
        } else {
            // No extras at all: load the full list unless a search, a category or a pending home
            // search will fill it.
            StringPreference pref = new StringPreference(PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()), "homeSearchText");

            if (!inSearchMode && !showCategoryResults && !pref.isSet()) {
                orderBookSwitch();
            }

            // When offline, the host is told, the sort bar is hidden and the no-internet view is
            // shown. The load above was already started and runs into its own error handling.
            if (!CheckInternetConnection.isConnectedToInternet(getActivity())) {
                if (listener != null) {
                    listener.onNoInternetConnecton();
                }
                orderLayout.setVisibility(View.GONE);
                noInternetConnection.setVisibility(View.VISIBLE);
            }

            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    // A search refresh stops the spinner at once instead of waiting for the search
                    // callback, which stops it again when it finishes.
                    if (inSearchMode && searchedText != null && !Objects.equals(searchedText, "")) {
                        getSearchedBooksSwitch(searchedText);
                        swipeContainer.setRefreshing(false);
                    } else {
                        orderBookSwitch();
                    }


                }
            });
            swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);

            closeSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeSearchResults();
                }
            });

        }

        // Only the IME search action is handled; returning true consumes it, and false lets other
        // actions through. Empty text shows a toast instead of searching. getSearchedBooksSwitch
        // uses its argument, so storing searchedText after the call does not change that search.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    if (searchEdit.getText().length() > 0) {

                        inSearchMode = true;

                        getSearchedBooksSwitch(searchEdit.getText().toString());
                        searchedText = searchEdit.getText().toString();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.three_letters), Toast.LENGTH_LONG).show();
                    }

                    return true;
                }
                return false;
            }
        });

        // Shows the clear icon as soon as the box holds text. Nothing in this watcher hides it
        // again; closeSearchResults does that.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Only empties the box; the search flags, the results and the close button stay as they
        // were.
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEdit.setText("");
            }
        });
    }

    /**
     * Turns the list sort key into the word getSearchedBooks passes to sortSearchedBooks. For
     * example, "latest_available" gives getSearchedBooks("latest", text). Any other non-null key,
     * such as the category handlers' "latest", gives "name".
     */
    public void getSearchedBooksSwitch(String searchedText) {
        switch (sortAvailable) {
            case "title_available":
                getSearchedBooks("name", searchedText);
                break;
            case "latest_available":
                getSearchedBooks("latest", searchedText);
                break;
            case "oldest_available":
                getSearchedBooks("oldest", searchedText);
                break;
            default:
                getSearchedBooks("name", searchedText);
                break;
        }
    }


    /**
     * The bundle holds only small values. The adapter's list and the featured book go into the CSA
     * instance instead, and "listBooks" set to "saved" tells setupViews to look there. The box
     * text is saved even when no search is active.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("listBooks", "saved");
        outState.putString("searchedText", searchEdit.getText().toString());
        outState.putString("searchAvailable", sortAvailable);
        outState.putBoolean("inFeatured", inFeatured);
        outState.putBoolean("inSearch", inSearchMode);

        if (featuredBook != null) {
            CSA.getInstance().setFeaturedBook(featuredBook);
        }
        if (adapter != null) {
            CSA.getInstance().setList(adapter.getList());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Makes two calls: getBooksSingle supplies "totalCount", and that count goes with the sort
     * field and direction to sortAvailableBooksSingle. retry resubscribes the whole chain above
     * it, count request included. Because RxJava 2 passes 1 on the first failure, RETRY_COUNT of 3
     * gives at most three attempts: failures one and two retry, and the third reaches onError. A
     * missing "books" array throws "Book list is empty", which is not retried, and a missing
     * "totalCount" fails without a retry too.
     */
    public void orderBooks(String orderBy, String orderDir) {

        if (compositeDisposable != null) {

            compositeDisposable.add(
                    CSA.getInstance().mApiClient.getBooksSingle()
                            .subscribeOn(Schedulers.io())
                            .flatMap(new Function<JsonObject, Single<JsonObject>>() {
                                @Override
                                public Single<JsonObject> apply(JsonObject jsonObject) throws Exception {

                                    int count = jsonObject.get("totalCount").getAsInt();
                                    return CSA.getInstance().mApiClient.sortAvailableBooksSingle(count, orderBy, orderDir);
                                }
                            }).flatMap(new Function<JsonObject, Single<List<Books>>>() {
                                        @Override
                                        public Single<List<Books>> apply(JsonObject response) throws Exception {
                                            JsonObject result = Utils.checkForErrors(response);
                                            if (result == null) throw new IllegalStateException("Response body is null");

                                            JsonArray jsonArray = result.getAsJsonArray("books");

                                            if (jsonArray != null) {
                                                return getDownloadedList(jsonArray);
                                            } else {
                                                throw new IllegalStateException("Book list is empty");
                                            }
                                        }
                                    }
                            ).retry(new BiPredicate<Integer, Throwable>() {
                                @Override
                                public boolean test(@NonNull Integer retryCount, @NonNull Throwable throwable) throws Exception {
                                    // Only timeouts and the "Response body is null" failure are
                                    // retried, and both stop once the counter reaches
                                    // RETRY_COUNT.
                                    return (throwable instanceof SocketTimeoutException || "Response body is null".equals(throwable.getMessage())) && retryCount < RETRY_COUNT;
                                }
                            })
                            .observeOn(Schedulers.computation())
                            .flatMap(new Function<List<Books>, Single<List<Books>>>() {
                                @Override
                                public Single<List<Books>> apply(List<Books> list) throws Exception {
                                    // getString needs the fragment attached to its host; here it
                                    // runs on a computation thread, after the io work.
                                    return AdapterUtils.mergeWithAccountBooks(list,
                                            getString(R.string.starts),
                                            getString(R.string.day_remaining),
                                            getString(R.string.days_remaining));
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSingleObserver<List<Books>>() {
                                @Override
                                public void onSuccess(List<Books> booksList) {
                                    if (isActivityActive) {
                                        // An empty result leaves the adapter's old rows in place;
                                        // only the spinner and visibility are reset.
                                        if (booksList.size() > 0) {

                                            adapter.updateList(booksList);

                                            // A queued download starts only after a non-empty
                                            // list, so the adapter can find that book among its
                                            // rows; deleting the key makes it a one-time action.
                                            IntegerPreference pref = new IntegerPreference(PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()), DOWNLOAD_LOGIN_KEY);
                                            if (pref.isSet()) {
                                                adapter.downloadBook(pref.get());
                                                pref.delete();
                                            }
                                        }
                                        availableBooks.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);

                                        swipeContainer.setRefreshing(false);
                                    }
                                }


                                @Override
                                public void onError(Throwable e) {
                                    Timber.e(e);

                                    // These view resets run even when the fragment is no longer
                                    // active; only the toast checks the flag.
                                    availableBooks.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);

                                    swipeContainer.setRefreshing(false);

                                    if (isActivityActive) {
                                        Toast.makeText(getActivity(), "An error has occurred, Please swipe down to refresh.", Toast.LENGTH_LONG).show();
                                    }

                                }
                            })
            );

        }
    }

    /**
     * Static, so it can be reused without a fragment. It reads the active account books first,
     * then builds Books from the JSON on the same thread. Entries without a "booksBookID" key are
     * skipped: an array of three where one lacks the key gives two books. A JSON null id becomes
     * -1 and skips both download flags. Gson's getAsString and getAsInt throw on a JSON null, so
     * one such field in any kept entry fails the whole Single.
     */
    public static Single<List<Books>> getDownloadedList(JsonArray json) {

        return getAllAccountBooksArray()
                .flatMap(new Function<List<AccountBooks>, Single<List<Books>>>() {
                    @Override
                    public Single<List<Books>> apply(List<AccountBooks> allAccBooksArray) throws Exception {
                        return Single.fromCallable(new Callable<List<Books>>() {
                            @Override
                            public List<Books> call() throws Exception {
                                List<Books> list = new ArrayList<>();

                                for (int i = 0; i < json.size(); i++) {
                                    Books book = new Books();
                                    if (json.get(i).getAsJsonObject().has("booksBookID")) {
                                        if (json.get(i).getAsJsonObject().get("booksBookID").isJsonNull()) {
                                            book.setBooksId(-1);
                                        } else {

                                            book.setBooksId(json.get(i).getAsJsonObject().get("booksBookID").getAsInt());
                                            book.setIsDownloaded(DatabaseHelper.getInstance(CSA.getInstance()).checkIfIsDownloaded(json.get(i).getAsJsonObject().get("booksBookID").getAsInt(), CSA.getInstance().mSessionManager.getUserId()));
                                            book.setDownloadedOnDevice(DatabaseHelper.getInstance(CSA.getInstance()).checkIfIsDownloadedOnDevice(json.get(i).getAsJsonObject().get("booksBookID").getAsInt()));
                                        }
                                        book.setTitle(json.get(i).getAsJsonObject().get("title").getAsString());
                                        book.setDescriptionBook(json.get(i).getAsJsonObject().get("description").getAsString());
                                        // The cover is stored in raw JSON form via toString, so a
                                        // string value keeps its surrounding quotes.
                                        book.setCover(json.get(i).getAsJsonObject().get("cover").toString());
                                        book.setProductId(json.get(i).getAsJsonObject().get("ProductId").getAsInt());
                                        book.setLocked(json.get(i).getAsJsonObject().get("locked").getAsBoolean());
                                        book.setInMyBooks(json.get(i).getAsJsonObject().get("isInMyBooks").getAsBoolean());
                                        book.setAuthor(json.get(i).getAsJsonObject().get("author").getAsString());
                                        book.setVersion(json.get(i).getAsJsonObject().get("version").getAsString());
                                        book.setPublisher(json.get(i).getAsJsonObject().get("publisher").getAsString());
                                        book.setParent(json.get(i).getAsJsonObject().get("parent").getAsString());
                                        book.setBookVersion(json.get(i).getAsJsonObject().get("bookVersion").getAsString());

                                        // An absent "fileSize" leaves the Books default unchanged;
                                        // a JSON null gives 0.
                                        if (json.get(i).getAsJsonObject().get("fileSize") != null) {
                                            book.setFileSize(json.get(i).getAsJsonObject().get("fileSize").isJsonNull() ? 0 : json.get(i).getAsJsonObject().get("fileSize").getAsLong());
                                        }

                                        // With no active account books, no entry is marked as
                                        // having a new version, and isNewVersion is not called.
                                        if (allAccBooksArray.size() > 0) {
                                            book.setHasNewVersion(BooksOperations.isNewVersion(book, allAccBooksArray));
                                        } else {
                                            book.setHasNewVersion(false);
                                        }


                                        list.add(book);
                                    }

                                }

                                return list;
                            }
                        });
                    }
                });

    }

    /**
     * Hides the search and sort bars and shows only CSA's stored featured book. If CSA holds none,
     * the list stays empty, nothing is requested and the progress bar keeps its current state.
     */
    public void showFeaturedBook() {
        searchLayout.setVisibility(View.GONE);
        orderLayout.setVisibility(View.GONE);

        featuredBook = CSA.getInstance().getFeaturedBook();

        List<Books> list = new ArrayList<>();

        if (featuredBook != null) {
            list.add(featuredBook);
        }

        // The chain only starts when the one-element list was filled.
        if (list.size() > 0) {
            // The merge runs on an io thread and its result comes back on the main thread, where
            // onError resets the views. The nested lookup runs on an io thread too.
            compositeDisposable.add(AdapterUtils.mergeWithAccountBooks(list,
                    getString(R.string.starts),
                    getString(R.string.day_remaining),
                    getString(R.string.days_remaining))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableSingleObserver<List<Books>>() {
                        @Override
                        public void onSuccess(List<Books> mergedBooks) {

                            boolean isLogged = CSA.getInstance().mSessionManager.isLoggedIn();

                            // isLogged is read on the main thread before the nested id lookup; the
                            // ids it returns are not used by the adapter code below.
                            compositeDisposable.add(getActiveAccountBookIds()
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeWith(new DisposableSingleObserver<List<Integer>>() {
                                        @Override
                                        public void onSuccess(List<Integer> accountBooksId) {
                                            if (isActivityActive) {
                                                // The first call installs a dedicated adapter with a
                                                // single linear column, whatever column count
                                                // setupViews chose; later calls, such as a swipe
                                                // refresh, only replace its list.
                                                if (featuredAdapter == null) {
                                                    featuredAdapter = new BooksAdapter(list, getActivity(), 1, isLogged, AvailableBooksFragment.this);
                                                    mLayoutManager = new LinearLayoutManager(getActivity());
                                                    availableBooks.setLayoutManager(mLayoutManager);
                                                    availableBooks.setItemAnimator(new DefaultItemAnimator());
                                                    availableBooks.setAdapter(featuredAdapter);
                                                    featuredAdapter.notifyDataSetChanged();

                                                } else {
                                                    featuredAdapter.updateList(list);
                                                }
                                                progressBar.setVisibility(View.INVISIBLE);
                                                availableBooks.setVisibility(View.VISIBLE);
                                                swipeContainer.setRefreshing(false);
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            Timber.e(e);
                                            // These view resets run without the isActivityActive
                                            // check used in onSuccess.
                                            progressBar.setVisibility(View.INVISIBLE);
                                            availableBooks.setVisibility(View.VISIBLE);
                                            swipeContainer.setRefreshing(false);
                                        }
                                    })
                            );
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e);

                            progressBar.setVisibility(View.INVISIBLE);
                            availableBooks.setVisibility(View.VISIBLE);
                            swipeContainer.setRefreshing(false);
                        }
                    })
            );
        }
    }

    /**
     * Reads the user's active account books and keeps only each entry's getBook() value, in the
     * order the database returns them; no active books gives an empty list.
     */
    public static Single<List<Integer>> getActiveAccountBookIds() {
        return Single.fromCallable(new Callable<List<Integer>>() {
            @Override
            public List<Integer> call() throws Exception {
                List<Integer> list = new ArrayList<>();
                List<AccountBooks> books = DatabaseHelper.getInstance(CSA.getInstance()).getActiveAccountBooks(CSA.getInstance().mSessionManager.getUserId());
                for (AccountBooks item : books) {
                    list.add(item.getBook());
                }

                return list;
            }
        });
    }

    /**
     * Runs the same database query as getAllAccountBooksArray, but is public and static so callers
     * outside this fragment can subscribe to it.
     */
    public static Single<List<AccountBooks>> getAccountBooks() {
        return Single.fromCallable(new Callable<List<AccountBooks>>() {

            @Override
            public List<AccountBooks> call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance()).getActiveAccountBooks(CSA.getInstance().mSessionManager.getUserId());
            }
        });
    }

    /**
     * One request with no count step. retry sits before the zip, so it repeats only the network
     * call and never the database read. The zip subscribes both sources on the io scheduler and
     * builds Books once both have emitted. A missing "books" array throws "JsonArray is empty",
     * which is not retried. The per-entry conversion follows the same rules as getDownloadedList.
     */
    public void orderBooksInCategory(String orderBy, String orderDir, int categoryId) {

        Single<JsonArray> single = CSA.getInstance().mApiClient.sortBooksInCategorySingle(orderBy, orderDir, categoryId)
                .map(new Function<JsonObject, JsonArray>() {
                    @Override
                    public JsonArray apply(JsonObject response) throws Exception {
                        JsonObject result = Utils.checkForErrors(response);
                        if (result == null) throw new IllegalStateException("Response body is null");

                        JsonArray jsonArray = result.getAsJsonArray("books");

                        if (jsonArray == null) {
                            throw new IllegalStateException("JsonArray is empty");
                        }


                        return jsonArray;
                    }

                })
                .retry(new BiPredicate<Integer, Throwable>() {
                    @Override
                    public boolean test(@NonNull Integer retryCount, @NonNull Throwable throwable) throws Exception {
                        // The retry rule is the same as in orderBooks: timeouts or "Response body
                        // is null", while the counter is below RETRY_COUNT.
                        return (throwable instanceof SocketTimeoutException || "Response body is null".equals(throwable.getMessage())) && retryCount < RETRY_COUNT;
                    }
                });

        Single<List<AccountBooks>> accountBooksSingle = getAllAccountBooksArray();

        if (compositeDisposable != null) {
            compositeDisposable.add(
                    Single.zip(single, accountBooksSingle, new BiFunction<JsonArray, List<AccountBooks>, List<Books>>() {
                        @Override
                        public List<Books> apply(JsonArray jsonArray, List<AccountBooks> accountBooks) throws Exception {

                            List<Books> books = new ArrayList<>();

                            for (int i = 0; i < jsonArray.size(); i++) {

                                Books book = new Books();

                                if (jsonArray.get(i).getAsJsonObject().has("booksBookID")) {
                                    if (jsonArray.get(i).getAsJsonObject().get("booksBookID").isJsonNull()) {
                                        book.setBooksId(-1);
                                    } else {
                                        book.setBooksId(jsonArray.get(i).getAsJsonObject().get("booksBookID").getAsInt());
                                        book.setIsDownloaded(DatabaseHelper.getInstance(CSA.getInstance()).checkIfIsDownloaded(jsonArray.get(i).getAsJsonObject().get("booksBookID").getAsInt(), CSA.getInstance().mSessionManager.getUserId()));
                                        book.setDownloadedOnDevice(DatabaseHelper.getInstance(CSA.getInstance()).checkIfIsDownloadedOnDevice(jsonArray.get(i).getAsJsonObject().get("booksBookID").getAsInt()));
                                    }
                                    book.setTitle(jsonArray.get(i).getAsJsonObject().get("title").getAsString());
                                    book.setDescriptionBook(jsonArray.get(i).getAsJsonObject().get("description").getAsString());
                                    book.setCover(jsonArray.get(i).getAsJsonObject().get("cover").toString());
                                    book.setProductId(jsonArray.get(i).getAsJsonObject().get("ProductId").getAsInt());
                                    book.setLocked(jsonArray.get(i).getAsJsonObject().get("locked").getAsBoolean());
                                    book.setInMyBooks(jsonArray.get(i).getAsJsonObject().get("isInMyBooks").getAsBoolean());
                                    book.setAuthor(jsonArray.get(i).getAsJsonObject().get("author").getAsString());
                                    book.setVersion(jsonArray.get(i).getAsJsonObject().get("version").getAsString());
                                    book.setPublisher(jsonArray.get(i).getAsJsonObject().get("publisher").getAsString());
                                    book.setParent(jsonArray.get(i).getAsJsonObject().get("parent").getAsString());
                                    book.setBookVersion(jsonArray.get(i).getAsJsonObject().get("bookVersion").getAsString());

                                    if (jsonArray.get(i).getAsJsonObject().get("fileSize") != null) {
                                        book.setFileSize(jsonArray.get(i).getAsJsonObject().get("fileSize").isJsonNull() ? 0 : jsonArray.get(i).getAsJsonObject().get("fileSize").getAsLong());
                                    }

                                    if (accountBooks.size() > 0) {
                                        book.setHasNewVersion(BooksOperations.isNewVersion(book, accountBooks));
                                    } else {
                                        book.setHasNewVersion(false);
                                    }

                                    books.add(book);
                                }
                            }
                            return books;
                        }
                    }).subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .flatMap(new Function<List<Books>, Single<List<Books>>>() {
                                @Override
                                public Single<List<Books>> apply(List<Books> books) throws Exception {
                                    return AdapterUtils.mergeWithAccountBooks(books,
                                            getString(R.string.starts),
                                            getString(R.string.day_remaining),
                                            getString(R.string.days_remaining));
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSingleObserver<List<Books>>() {

                                @Override
                                public void onSuccess(List<Books> books) {
                                    if (isActivityActive) {
                                        // Even an empty result replaces the rows and hides the
                                        // empty-category view, so an empty category shows a blank
                                        // list; the empty view appears only on error.
                                        adapter.updateList(books);

                                        progressBar.setVisibility(View.GONE);
                                        emptyCategory.setVisibility(View.GONE);
                                        availableBooks.setVisibility(View.VISIBLE);

                                        swipeContainer.setRefreshing(false);
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Timber.e(e);
                                    if (isActivityActive) {
                                        progressBar.setVisibility(View.GONE);
                                        // On failure the old rows stay behind the empty-category
                                        // view; the list's visibility is not changed.
                                        emptyCategory.setVisibility(View.VISIBLE);
                                        swipeContainer.setRefreshing(false);
                                    }

                                }
                            })
            );
        }

    }

    /**
     * The search UI is shown and the list hidden before any request, so this must run on the main
     * thread. "Result.totalCount" from searchedResultSizeSingle sets how many results
     * searchedResultSingle asks for. A "Result" that is not a JSON object makes getAsJsonObject
     * throw ClassCastException, which is turned into "Response body is null"; so is a missing
     * "books" array here, so these cases are retried up to RETRY_COUNT, unlike in orderBooks.
     */
    public void getSearchedBooks(String orderBy, String title) {

        searchLayout.setVisibility(View.VISIBLE);
        closeSearch.setVisibility(View.VISIBLE);
        availableBooks.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Sorting is not sent to the server; orderBy is applied afterwards by
        // adapter.sortSearchedBooks.
        Single<JsonArray> single = CSA.getInstance().mApiClient.searchedResultSizeSingle(title)
                .flatMap(new Function<JsonObject, Single<JsonObject>>() {
                    @Override
                    public Single<JsonObject> apply(JsonObject jsonObject) throws Exception {
                        JsonObject result;

                        try {
                            result = jsonObject.getAsJsonObject("Result").isJsonNull() ? null : jsonObject.getAsJsonObject("Result");
                        } catch (ClassCastException e) {
                            throw new IllegalStateException("Response body is null");
                        }

                        if (result == null) {
                            throw new IllegalStateException("Response body is null");
                        }

                        int count = result.get("totalCount").getAsInt();

                        return CSA.getInstance().mApiClient.searchedResultSingle(count, title);
                    }
                }).map(new Function<JsonObject, JsonArray>() {
                    @Override
                    public JsonArray apply(JsonObject jsonObject) throws Exception {
                        JsonObject result;

                        try {
                            result = jsonObject.getAsJsonObject("Result").isJsonNull() ? null : jsonObject.getAsJsonObject("Result");
                        } catch (ClassCastException e) {
                            throw new IllegalStateException("Response body is null");
                        }

                        if (result == null) {
                            throw new IllegalStateException("Response body is null");
                        }

                        JsonArray jsonArray = result.getAsJsonArray("books");

                        if (jsonArray == null) {
                            throw new IllegalStateException("Response body is null");
                        }

                        return jsonArray;
                    }

                }).retry(new BiPredicate<Integer, Throwable>() {
                    @Override
                    public boolean test(@NonNull Integer retryCount, @NonNull Throwable throwable) throws Exception {
                        return (throwable instanceof SocketTimeoutException || "Response body is null".equals(throwable.getMessage())) && retryCount < RETRY_COUNT;
                    }
                });

        Single<List<AccountBooks>> accountBooksSingle = getAllAccountBooksArray();

        if (compositeDisposable != null) {
            compositeDisposable.add(
                    Single.zip(single, accountBooksSingle, new BiFunction<JsonArray, List<AccountBooks>, List<Books>>() {
                        @Override
                        public List<Books> apply(JsonArray jsonArray, List<AccountBooks> accountBooks) throws Exception {

                            List<Books> books = new ArrayList<>();

                            for (int i = 0; i < jsonArray.size(); i++) {

                                Books book = new Books();

                                if (jsonArray.get(i).getAsJsonObject().has("booksBookID")) {
                                    if (!jsonArray.get(i).getAsJsonObject().get("booksBookID").isJsonNull()) {
                                        book.setBooksId(jsonArray.get(i).getAsJsonObject().get("booksBookID").getAsInt());
                                    } else {
                                        book.setBooksId(-1);
                                    }
                                    // the raw JSON form of a string keeps its surrounding quotes
                                    String jsonTitle = jsonArray.get(i).getAsJsonObject().get("title").toString();
                                    // A quoted form such as "\"Atlas\"" loses its first and last
                                    // characters and becomes Atlas.
                                    if (jsonTitle.contains("\"")) {
                                        jsonTitle = jsonTitle.substring(1, jsonTitle.length() - 1);
                                    }
                                    book.setTitle(jsonTitle);
                                    // Description, cover, author, version and publisher are kept
                                    // in raw JSON form, so string values keep their quotes, unlike
                                    // the title above.
                                    book.setDescriptionBook(jsonArray.get(i).getAsJsonObject().get("description").toString());
                                    book.setCover(jsonArray.get(i).getAsJsonObject().get("cover").toString());
                                    book.setProductId(jsonArray.get(i).getAsJsonObject().get("ProductId").getAsInt());
                                    book.setLocked(jsonArray.get(i).getAsJsonObject().get("locked").getAsBoolean());
                                    book.setInMyBooks(jsonArray.get(i).getAsJsonObject().get("isInMyBooks").getAsBoolean());
                                    book.setAuthor(jsonArray.get(i).getAsJsonObject().get("author").toString());
                                    book.setVersion(jsonArray.get(i).getAsJsonObject().get("version").toString());
                                    book.setPublisher(jsonArray.get(i).getAsJsonObject().get("publisher").toString());
                                    book.setParent(jsonArray.get(i).getAsJsonObject().get("parent").getAsString());
                                    // Unlike the other loads, "fileSize" is read with no presence
                                    // check. "date" is read only in this path, and a JSON null
                                    // date becomes "".
                                    book.setFileSize(jsonArray.get(i).getAsJsonObject().get("fileSize").isJsonNull() ? 0 : jsonArray.get(i).getAsJsonObject().get("fileSize").getAsLong());
                                    book.setDate(jsonArray.get(i).getAsJsonObject().get("date").isJsonNull() ? "" : jsonArray.get(i).getAsJsonObject().get("date").getAsString());
                                    book.setBookVersion(jsonArray.get(i).getAsJsonObject().get("bookVersion").getAsString());

                                    if (accountBooks.size() > 0) {
                                        book.setHasNewVersion(BooksOperations.isNewVersion(book, accountBooks));
                                    } else {
                                        book.setHasNewVersion(false);
                                    }
                                    books.add(book);
                                }
                            }

                            // The downloaded flag is set in a second pass, for every book
                            // including those with id -1. The on-device flag used by the other
                            // loads is not set here.
                            for (Books b : books) {
                                b.setIsDownloaded(DatabaseHelper.getInstance(CSA.getInstance()).checkIfIsDownloaded(b.getBooksId(), CSA.getInstance().mSessionManager.getUserId()));
                            }

                            return books;
                        }
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .flatMap(new Function<List<Books>, Single<List<Books>>>() {
                                @Override
                                public Single<List<Books>> apply(List<Books> books) throws Exception {
                                    return AdapterUtils.mergeWithAccountBooks(books,
                                            getString(R.string.starts),
                                            getString(R.string.day_remaining),
                                            getString(R.string.days_remaining));
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSingleObserver<List<Books>>() {
                                @Override
                                public void onSuccess(List<Books> books) {
                                    if (isActivityActive) {
                                        if (books.size() > 0) {

                                            searchResultMessage.setVisibility(View.VISIBLE);
                                            // The searched term is appended directly after the
                                            // localized prefix, with no separator added.
                                            searchResultMessage.setText(getResources().getString(R.string.search_results) + title);

                                            adapter.updateList(books);
                                            adapter.sortSearchedBooks(orderBy);
                                            availableBooks.setVisibility(View.VISIBLE);
                                            progressBar.setVisibility(View.GONE);

                                            swipeContainer.setRefreshing(false);
                                        } else {

                                            searchResultMessage.setVisibility(View.VISIBLE);
                                            searchResultMessage.setText(getResources().getString(R.string.search_term) + title);
                                            availableBooks.setVisibility(View.GONE);
                                            progressBar.setVisibility(View.GONE);

                                            swipeContainer.setRefreshing(false);
                                        }
                                        // From now on the sort headers rerun this search through
                                        // onClick.
                                        searched = true;

                                        // Hides the soft keyboard through whichever view currently
                                        // holds focus; with no focused view it stays open.
                                        View view = getActivity().getCurrentFocus();
                                        if (view != null) {
                                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                        }
                                    }

                                }


                                @Override
                                public void onError(Throwable e) {
                                    Timber.e(e);

                                    // On failure the list stays hidden and the result message
                                    // keeps its earlier text.
                                    if (isActivityActive) {
                                        progressBar.setVisibility(View.GONE);
                                        swipeContainer.setRefreshing(false);

                                    }


                                }
                            })
            );
        }

    }


    /**
     * Counts large and xlarge screens as tablets, since the masked size values rise with screen
     * size. A fragment that is not attached always reports false, whatever context is passed.
     */
    public boolean isTablet(Context context) {
        if (getActivity() != null) {
            return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
        return false;
    }

    /**
     * Runs only for the three header views when they keep this listener, which a category launch
     * replaces. Each header sets both sort keys, so refresh and restore follow the choice. It
     * reruns the current search when one has returned and otherwise reloads the full list; the
     * spinner shows and the list hides until a callback restores them.
     */
    @Override
    public void onClick(View v) {
        progressBar.setVisibility(View.VISIBLE);
        availableBooks.setVisibility(View.INVISIBLE);
        switch (v.getId()) {

            case R.id.order_by_latest:


                sortAvailable = "latest_available";
                orderByCategory = "latest_";
                setColorOrderByLatest();
                if (searched) {
                    getSearchedBooks("latest", searchEdit.getText().toString());
                } else {
                    orderBooks("date", "Descending");
                }
                break;

            case R.id.order_by_oldest:

                sortAvailable = "oldest_available";
                orderByCategory = "oldest_";
                setColorOrderByOldest();
                if (searched) {
                    getSearchedBooks("oldest", searchEdit.getText().toString());
                } else {
                    orderBooks("date", "Ascending");
                }
                break;

            case R.id.order_by_title:

                sortAvailable = "title_available";
                orderByCategory = "title_";
                setColorOrderByTitle();
                if (searched) {
                    getSearchedBooks("name", searchEdit.getText().toString());
                } else {
                    orderBooks("name", "Ascending");
                }
                break;

        }
    }

    /**
     * The chosen header's marker gets the menu background color and the other two get white.
     */
    private void setColorOrderByOldest() {
        setColor(titleSelected, R.color.white);
        setColor(latestSelected, R.color.white);
        setColor(oldestSelected, R.color.slide_menu_background);

    }

    private void setColorOrderByLatest() {
        setColor(titleSelected, R.color.white);
        setColor(latestSelected, R.color.slide_menu_background);
        setColor(oldestSelected, R.color.white);
    }

    private void setColorOrderByTitle() {
        setColor(titleSelected, R.color.slide_menu_background);
        setColor(latestSelected, R.color.white);
        setColor(oldestSelected, R.color.white);
    }

    /**
     * API 23 and later use the getColor overload that takes a theme, here passed null; older
     * versions use the single-argument form.
     */
    private void setColor(View view, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setBackgroundColor(getResources().getColor(color, null));
        } else {
            view.setBackgroundColor(getResources().getColor(color));
        }
    }

    /**
     * The fragment receives EventBus events only between onStart and onStop; anything posted while
     * it is stopped, and not sticky, is not delivered here.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so both adapters can redraw progress directly; each is updated
     * only once it exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadListeneEvent(Download download) {
        if (adapter != null) {
            adapter.onNewUpdateProgress(download);
        }

        if (featuredAdapter != null) {
            featuredAdapter.onNewUpdateProgress(download);
        }
    }

    /**
     * Type 0 reloads the full list in the current sort once the main adapter exists. Type 1 only
     * records the search text and sets the flag; no search runs until something else, such as a
     * swipe, uses them. Other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshAdapter(RefreshDataEvent event) {

        if (event.getType() == 0) {
            if (adapter != null) {
                orderBookSwitch();
            }
        } else if (event.getType() == 1) {
            Timber.e("searchMode");

            searchedText = event.getMessage();
            inSearchMode = true;

        }
    }

    /**
     * Same key-to-order mapping as getSearchedBooksSwitch, but for the full list. For example,
     * "oldest_available" calls orderBooks("date", "Ascending"), and any other non-null key loads
     * by name ascending.
     */
    public void orderBookSwitch() {
        switch (sortAvailable) {
            case "title_available":
                orderBooks("name", "Ascending");
                break;
            case "latest_available":
                orderBooks("date", "Descending");
                break;
            case "oldest_available":
                orderBooks("date", "Ascending");
                break;
            default:
                orderBooks("name", "Ascending");
        }
    }

    /**
     * Does nothing unless a search is active. The reload is started before the flags are cleared,
     * but its callbacks run later on the main thread, so they see the cleared state. Emptying the
     * box does not hide the clear icon through the text watcher, which only shows it, so it is
     * hidden explicitly here.
     */
    public void closeSearchResults() {
        if (inSearchMode) {
            progressBar.setVisibility(View.VISIBLE);
            orderBookSwitch();
            inSearchMode = false;
            searched = false;
            searchedText = null;
            closeSearch.setVisibility(View.GONE);
            clearSearch.setVisibility(View.GONE);
            searchEdit.setText("");
            searchResultMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Required by BooksAdapter.BookDeleteListener; the body takes no action.
     */
    @Override
    public void onDeleteClicked(final String bookTitle) {
    }

}
