/*
 * Shows the signed-in user's books in a RecyclerView that can be filtered through a spinner (all,
 * not read, recently read, recently added, expired) and ordered by title or by last read.
 * onActivityCreated runs two background steps in sequence: it loads the active account book ids,
 * then builds an ExpiredModel. Only after both succeed does it call setupViews, which creates the
 * adapter, builds the spinner, restores the saved filter and order from the session manager, and
 * wires pull-to-refresh. Each loader reads the database, removes hidden books, merges account data
 * through AdapterUtils on an io thread, and then on the main thread replaces the adapter list,
 * sorts it and switches the empty-state views. The loaders share the selection, deleteMode,
 * isActivityActive and compositeDisposable fields. EventBus delivers download progress and
 * show-my-books requests while the fragment is started.
 */
package ca.dalviro.android.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ca.dalviro.android.CSA;
import ca.dalviro.android.R;
import ca.dalviro.android.adapter.BooksAdapter;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.model.AccountBooks;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.Download;
import ca.dalviro.android.model.ExpiredModel;
import ca.dalviro.android.model.RefreshDataEvent;
import ca.dalviro.android.utils.AdapterUtils;
import ca.dalviro.android.utils.callbacks.ShowMyBooksListener;
import ca.dalviro.android.utils.interfaces.Listener;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MyBooksFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyBooksFragment extends Fragment  implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, BooksAdapter.BookDeleteListener{

    /**
     * Filled in setupViews from the active account books. getUnreadBooks, getRecentlyReadBooks and
     * getRecentlyAddedBooks pass it to BooksOperations.isNewVersion, so they read whatever
     * setupViews stored; before setupViews runs, the field is still null.
     */
    private List<AccountBooks> allAccBooksArray;
    /**
     * The list handed to BooksAdapter when it is built. Later loads reach the adapter through
     * updateList, not through this field.
     */
    private ArrayList<Books> booksList = new ArrayList<>();
    private RecyclerView myBooksView;
    /**
     * Created in setupViews, so it stays null until both background steps of onActivityCreated
     * succeed. That is why onResume and the download event handler check it for null.
     */
    private BooksAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /** What a pull does; set in setupViews. */
    private SwipeRefreshLayout.OnRefreshListener refreshListener;
    private TextView orderByTitle;
    private TextView orderByLatest;
    private TextView noBooksToDisplay;
    private LinearLayout noAccountBooksLayout;
    private Spinner spinner;
    private Button deleteBook;
    /**
     * Marker views under the two order buttons. The active order gets the slide_menu_background
     * colour and the other gets white.
     */
    private View titleSelected;
    private View lastSelected;
    /**
     * Current order key, either "title" or "lastRead". Every reload path passes it on to
     * adapter.sortBooks, and the refresh listener and onItemSelected branch on it.
     */
    private String selection = "title";
    private Button availableBooks;
    /**
     * Static, so its value is shared by every instance and outlives a recreated fragment.
     * setupViews reads it to choose the delete button label and the adapter's mode.
     */
    private static boolean deleteMode = false;
    private ProgressBar progressBar;
    private RelativeLayout filterLayout;
    private Listener listener;
    /**
     * Created in onCreate. Every subscription started by this fragment is added here, so onDestroy
     * can drop all of them together.
     */
    private CompositeDisposable compositeDisposable;
    /**
     * Set in onCreate and cleared in onDestroy, and every async callback checks it before
     * touching views.
     */
    private boolean isActivityActive;

    /**
     * The host must implement Listener. If it does not, the cast throws ClassCastException as soon
     * as the fragment attaches.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener= (Listener) context;
    }

    /**
     * Clearing the reference makes the available-books click in onClick do nothing once the
     * fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Sets the active flag and a fresh container before any view work. onActivityCreated, which
     * runs later, adds to that container.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActivityActive = true;
        compositeDisposable = new CompositeDisposable();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_books_fragment, container, false);
    }

    /**
     * clear() disposes every pending subscription while leaving the container usable. The flag set
     * to false here also stops callbacks that are already queued on the main thread from touching
     * views.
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
     * Stores the message under the "msg" key of the argument bundle, so it is kept when the system
     * recreates the fragment.
     */
    public static MyBooksFragment newInstance(String message) {
        MyBooksFragment fragment = new MyBooksFragment();
        Bundle args = new Bundle();
        args.putString("msg", message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs after onViewCreated has bound the views. Login state is read once here and passed down
     * to the adapter in setupViews.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final boolean isLogged =  CSA.getInstance().mSessionManager.isLoggedIn();
        DatabaseHelper.getInstance(getActivity()).getActiveAccountBooks(CSA.getInstance().mSessionManager.getUserId());
        // Step one loads the account book ids on an io thread. The nested step starts only inside
        // its onSuccess. If either step fails, the error is only logged and setupViews does not
        // run, so the adapter, spinner and refresh listener stay unset.
        compositeDisposable.add(AvailableBooksFragment.getActiveAccountBookIds()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<List<Integer>>() {
                    @Override
                    public void onSuccess(final List<Integer> accountBookIds) {
                        //Books available
                        if (isActivityActive) {
                            // Step two builds the ExpiredModel, which decides whether the spinner
                            // offers an expired entry and how that entry is labelled.
                            compositeDisposable.add(getExpired()
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeWith(new DisposableSingleObserver<ExpiredModel>() {
                                        @Override
                                        public void onSuccess(ExpiredModel expiredModel) {
                                            // The fragment may have been destroyed while step two
                                            // was running; this check keeps setupViews from
                                            // touching released views.
                                            if (isActivityActive) {
                                                setupViews(isLogged, accountBookIds, expiredModel);
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            Timber.e(e);
                                        }
                                    }));

                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                    }
                }));

    }

    /**
     * Assumes that onViewCreated has bound every view field and that the two background steps have
     * produced the ids and the ExpiredModel. It fixes the layout, spinner, delete toggle and
     * refresh listener, then starts the first load.
     */
    private void setupViews(boolean isLogged, List<Integer> accountBookIds, ExpiredModel expiredModel) {

        int orientation = getResources().getConfiguration().orientation;
        boolean isLandscape = false;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            isLandscape = true;
        }
        adapter = new BooksAdapter(booksList, getActivity(), 0, isLogged, this);
        allAccBooksArray = DatabaseHelper.getInstance(CSA.getInstance()).getActiveAccountBooks(CSA.getInstance().mSessionManager.getUserId());
        // Layout choice: a phone in portrait gets a one-column list with DefaultItemAnimator, a
        // phone in landscape a 2-column grid, a tablet in portrait a 2-column grid and a tablet in
        // landscape a 3-column grid. isTablet decides which case is a tablet.
        if (! isTablet(getActivity().getApplicationContext())) {
            if(!isLandscape) {
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
                myBooksView.setLayoutManager(mLayoutManager);
                myBooksView.setItemAnimator(new DefaultItemAnimator());
                myBooksView.setAdapter(adapter);
            } else{
                GridLayoutManager grid = new GridLayoutManager(getActivity(), 2);
                myBooksView.setLayoutManager(grid);
                myBooksView.setAdapter(adapter);
            }
        } else{
            if(!isLandscape) {
                GridLayoutManager grid = new GridLayoutManager(getActivity(), 2);
                myBooksView.setLayoutManager(grid);
                myBooksView.setAdapter(adapter);
            } else{
                GridLayoutManager grid = new GridLayoutManager(getActivity(), 3);
                myBooksView.setLayoutManager(grid);
                myBooksView.setAdapter(adapter);
            }
        }

        // Saved filter text and order key from the session manager. An empty string means nothing
        // was saved, and the branches below test for that.
        String filterSelection = CSA.getInstance().mSessionManager.getFilterSelection();
        String orderMySelection =  CSA.getInstance().mSessionManager.getOrderMySelection();
        orderByTitle.setOnClickListener(this);
        orderByLatest.setOnClickListener(this);
        availableBooks.setOnClickListener(this);
        // The spinner is filled, and loadSpinner selects position 1, before the restore code below
        // reads spinner.getSelectedItem().
        loadSpinner(expiredModel);
        spinner.setOnItemSelectedListener(this);


        // The label follows the static flag, so a recreated fragment shows "done" while delete
        // mode is still on.
        if (deleteMode) {
            deleteBook.setText(getResources().getString(R.string.done));
        } else{
            deleteBook.setText(getResources().getString(R.string.delete));
        }
        //update do adapter com o valor de deleteMode
        adapter.deleteMode(deleteMode);
        // The toggle reads the button's current text. The delete text turns delete mode on and the
        // done text turns it off. Each branch updates the adapter and the static flag and then
        // redraws the rows.
        deleteBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (adapter != null) {

                    Button del = (Button) view;
                    if (del.getText().toString().equals(getResources().getString(R.string.delete))) {

                        adapter.deleteMode(true);
                        adapter.notifyDataSetChanged();
                        deleteMode = true;
                        deleteBook.setText(getResources().getString(R.string.done));
                    } else if (del.getText().toString().equals(getResources().getString(R.string.done))) {
                        adapter.deleteMode(false);
                        adapter.notifyDataSetChanged();
                        deleteMode = false;
                        deleteBook.setText(getResources().getString(R.string.delete));
                    }
                }
            }


        });

        // Restore paths. With nothing saved, all books are loaded by title. With a saved order,
        // the order block loads using the spinner's current entry. With a saved filter, the filter
        // block then moves the spinner to that filter and loads again. When both are saved, both
        // blocks run one after the other.
        if (filterSelection.equals("") && orderMySelection.equals("")) {
            //orderSelection = title by default

            getMyBooks("title");
        } else{
            if (!orderMySelection.equals("")) {

                // An empty filter is replaced by the literal "All Books" so that the filter block
                // below runs. That block acts on the value only where it equals one of the string
                // resources.
                if (filterSelection.equals("")) filterSelection ="All Books";
                if (orderMySelection.equals("title")){
                    selection = "title";
                    CSA.getInstance().mSessionManager.orderSelectionMyBooks(selection);
                    // At this point the spinner shows what loadSpinner selected, so the branch
                    // that matches follows that entry.
                    if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.my_all))) {
                        getMyBooks("title");
                    } else if(spinner.getSelectedItem().toString().equals(getResources().getString(R.string.my_not_read))) {
                        getUnreadBooks("title");
                    } else if(spinner.getSelectedItem().toString().equals(getResources().getString(R.string.recently_read))) {
                        getRecentlyReadBooks("title");
                    } else if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.recently_added))) {
                        getRecentlyAddedBooks("title");
                    }
                    // Highlights the title marker and clears the last-read marker. The lastRead
                    // branch below does the reverse.
                    titleSelected.setBackgroundColor(getResources().getColor(R.color.slide_menu_background));
                    lastSelected.setBackgroundColor(getResources().getColor(R.color.white));
                }
                if(orderMySelection.equals("lastRead")){
                    selection = "lastRead";
                    CSA.getInstance().mSessionManager.orderSelectionMyBooks(selection);
                    if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.my_all)))
                        getMyBooks(selection);
                    else if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.my_not_read)))
                        getUnreadBooks("lastRead");
                    else if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.recently_read)))
                        getRecentlyReadBooks("lastRead");
                    else if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.recently_added)))
                        getRecentlyAddedBooks("lastRead");
                    titleSelected.setBackgroundColor(getResources().getColor(R.color.white));
                    lastSelected.setBackgroundColor(getResources().getColor(R.color.slide_menu_background));
                }
            }
            if (!filterSelection.equals("")) {
                // An empty saved order means title. This changes only the local copy used by the
                // loads in this block.
                if (orderMySelection.equals(""))orderMySelection ="title";
                if (filterSelection.equals(getResources().getString(R.string.my_all))) {
                    CSA.getInstance().mSessionManager.filterSelectionMyBooks(getResources().getString(R.string.my_all));
                    // Spinner positions follow the list built in loadSpinner: 0 is the hint, then
                    // 1 all books, 2 not read, 3 recently read, 4 recently added and 5 expired.
                    spinner.setSelection(1);
                    if (orderMySelection.equals("title")) getMyBooks("title");
                    if (orderMySelection.equals("lastRead")) getMyBooks("lastRead");
                }
                if (filterSelection.equals(getResources().getString(R.string.my_not_read))) {
                    CSA.getInstance().mSessionManager.filterSelectionMyBooks(getResources().getString(R.string.my_not_read));
                    spinner.setSelection(2);
                    if (orderMySelection.equals("title")) getUnreadBooks("title");
                    if (orderMySelection.equals("lastRead")) getUnreadBooks("lastRead");

                }
                if (filterSelection.equals(getResources().getString(R.string.recently_read))) {
                    CSA.getInstance().mSessionManager.filterSelectionMyBooks(getResources().getString(R.string.recently_read));
                    spinner.setSelection(3);
                    if (orderMySelection.equals("title")) getRecentlyReadBooks("title");
                    if (orderMySelection.equals("lastRead")) getRecentlyReadBooks("lastRead");
                }
                if (filterSelection.equals(getResources().getString(R.string.recently_added))) {
                    CSA.getInstance().mSessionManager.filterSelectionMyBooks(getResources().getString(R.string.recently_added));
                    spinner.setSelection(4);
                    if (orderMySelection.equals("title")) getRecentlyAddedBooks("title");
                    if (orderMySelection.equals("lastRead")) getRecentlyAddedBooks("lastRead");
                }
                // The expired filter is matched against the plain expired label. It reloads
                // through filterByExpiredStatus rather than through the merge path used by the
                // other filters.
                if (filterSelection.equals(getString(R.string.expired))) {
                    CSA.getInstance().mSessionManager.filterSelectionMyBooks(getString(R.string.expired));
                    spinner.setSelection(5);
                    if (orderMySelection.equals("title")) filterByExpiredStatus("title");
                    if (orderMySelection.equals("lastRead")) filterByExpiredStatus("lastRead");
                }
            }
        }
        // The listener is stored in refreshListener in the same expression, so onShowMyBooks can
        // start the same reload. A pull reloads the spinner's current filter in the current
        // selection order.
        swipeRefreshLayout.setOnRefreshListener(refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                spinner.getSelectedItem().toString();
                if (selection.equals("title")) {
                    if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.my_all)))
                        getMyBooks("title");
                    else if(spinner.getSelectedItem().toString().equals(getResources().getString(R.string.my_not_read)))
                        getUnreadBooks("title");
                    else if(spinner.getSelectedItem().toString().equals(getResources().getString(R.string.recently_read)))
                        getRecentlyReadBooks("title");
                    else if(spinner.getSelectedItem().toString().equals(getResources().getString(R.string.recently_added)))
                        getRecentlyAddedBooks("title");
                        else if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.expired)))
                            filterByExpiredStatus("title");
                }
                // Same dispatch as the title block but with the lastRead key. If selection holds
                // any other value, the pull starts no load and the spinner keeps spinning.
                if (selection.equals("lastRead")) {
                    if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.my_all)))
                        getMyBooks(selection);
                    else if(spinner.getSelectedItem().toString().equals(getResources().getString(R.string.my_not_read)))
                        getUnreadBooks("lastRead");
                    else if(spinner.getSelectedItem().toString().equals(getResources().getString(R.string.recently_read)))
                        getRecentlyReadBooks("lastRead");
                    else if(spinner.getSelectedItem().toString().equals(getResources().getString(R.string.recently_added)))
                        getRecentlyAddedBooks("lastRead");
                        else if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.expired)))
                            filterByExpiredStatus("lastRead");
                }
            }
        });
        // The refresh spinner cycles through these four colours in this order.
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Rebinds the visible rows when the fragment returns to the foreground, without reading the
     * database again. Before setupViews has run there is no adapter to redraw.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds every view field. In the support fragment lifecycle this runs before
     * onActivityCreated, so setupViews and the loaders find the fields set.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        spinner = view.findViewById(R.id.spinner);
        deleteBook = view.findViewById(R.id.delete);
        myBooksView = view.findViewById(R.id.my_books_list);
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        orderByTitle = view.findViewById(R.id.order_by_title);
        orderByLatest = view.findViewById(R.id.order_by_last_read);
        noBooksToDisplay = view.findViewById(R.id.no_unread_books);
        noAccountBooksLayout = view.findViewById(R.id.no_books);
        availableBooks = view.findViewById(R.id.available_books);
        progressBar = view.findViewById(R.id.progress_);
        filterLayout = view.findViewById(R.id.filter_layout);
        titleSelected = view.findViewById(R.id.title_selected);
        lastSelected = view.findViewById(R.id.last_selected);

    }

    /**
     * Registration is paired with the unregister in onStop, so download and show-my-books events
     * arrive only while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        Timber.d("onStart");
    }

    /**
     * Without this, the default EventBus would keep a reference to the stopped fragment and keep
     * delivering events to it.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    //Create the listener to handle download update progressbars
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadListeneEvent(Download download) {
        //Receives the new Download item change || progress value and pass it to adapter
        if (adapter != null)  adapter.onNewUpdateProgress(download);
    }

    /**
     * The books screen is told to show My Books after a book was added or downloaded elsewhere:
     * the list is read again, as a pull does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowMyBooks(ShowMyBooksListener listener) {
        // refreshListener is null until setupViews has run, so a request that arrives earlier is
        // dropped instead of starting a load.
        if (refreshListener != null) refreshListener.onRefresh();
    }

    /**
     * Builds the entries: the hint at index 0, four filters, the expired entry when expiredModel
     * asks for it, and a trailing all-books entry. getCount reports one fewer than the list size,
     * so the trailing entry is never shown. For example, with the expired entry the list has 7
     * items and count 6 (positions 0 to 5); without it, 6 items and count 5.
     */
    public void loadSpinner(ExpiredModel expiredModel) {

        List<String> filtersList = new ArrayList<>();
        filtersList.add(getResources().getString(R.string.my_filter));
        filtersList.add(getResources().getString(R.string.my_all));
        filtersList.add(getResources().getString(R.string.my_not_read));
        filtersList.add(getResources().getString(R.string.recently_read));
        filtersList.add(getResources().getString(R.string.recently_added));
        if (expiredModel.isShowExpiredFilter()) {
            // A nonzero count of newly expired books uses the expired_new format. For example, a
            // count of 2 formats the text with "2". A count of zero uses the plain expired label.
            if (expiredModel.getNumOfNewExpired() != 0) {
                filtersList.add(String.format(getString(R.string.expired_new), String.valueOf(expiredModel.getNumOfNewExpired())));
            } else {
                filtersList.add(getString(R.string.expired));
            }
        }
        filtersList.add(getResources().getString(R.string.my_all));

        // Initializing an ArrayAdapter
        final int listsize = filtersList.size() - 1;
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, filtersList){

            @Override
            public int getCount() {

                return(listsize); // Truncate the list
            }

            // Position 0 is the hint text, so it stays visible as the closed spinner's prompt but
            // cannot be picked from the dropdown.
            @Override
            public boolean isEnabled(int position) {
                if (position == 0){
                    // Disable the first item from Spinner
                    // First item will be used for hint
                    return false;
                } else
                    return true;
            }

        };
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(spinnerArrayAdapter);
        // Starts on all books. setupViews may later move the selection to the saved filter.
        spinner.setSelection(1);

    }

    /**
     * Rebuilds the spinner with the plain expired label in place of the one carrying a count, then
     * selects that entry at position 5. onItemSelected calls it once the expired filter has been
     * opened.
     */
    public void resetSpinner() {
        List<String> filtersList = new ArrayList<>();
        filtersList.add(getResources().getString(R.string.my_filter));
        filtersList.add(getResources().getString(R.string.my_all));
        filtersList.add(getResources().getString(R.string.my_not_read));
        filtersList.add(getResources().getString(R.string.recently_read));
        filtersList.add(getResources().getString(R.string.recently_added));
        // The expired entry is added unconditionally here, unlike in loadSpinner. That keeps
        // position 5 inside the reported count of 6.
        filtersList.add(getString(R.string.expired));
        filtersList.add(getResources().getString(R.string.my_all));
        // Initializing an ArrayAdapter
        final int listsize = filtersList.size() -1;
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(),android.R.layout.simple_spinner_item,filtersList){
            @Override
            public int getCount() {
                return(listsize); // Truncate the list
            }
            @Override
            public boolean isEnabled(int position) {
                if(position == 0){
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                }
                else{
                    return true;
                }
            }
        };
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setSelection(5);
    }

    /**
     * Reads the active account books synchronously on the calling thread. For each one whose book
     * row exists, it loads the book, copies the account's download flag and marks whether a newer
     * version exists. prepareBooks then drops hidden books and does the asynchronous merge.
     */
    public void getMyBooks(String orderBy) {
        // The list is made invisible, not gone, while loading, so it keeps its space and the
        // progress bar shows on top.
        myBooksView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        ArrayList<Books> cleanMyBooks = new ArrayList<>();
         List<AccountBooks> allAccBooks = DatabaseHelper.getInstance(CSA.getInstance()).getActiveAccountBooks(CSA.getInstance().mSessionManager.getUserId());
        for (AccountBooks accBook : allAccBooks
                ) {
            // Account rows whose book is not in the books table are skipped, so bookById is only
            // called for books that exist.
            if (DatabaseHelper.getInstance(CSA.getInstance()).checkIfBookExists(accBook.getBook())) {
                Books book = DatabaseHelper.getInstance(CSA.getInstance()).bookById(accBook.getBook());
                book.setIsDownloaded(accBook.getIsDownloaded());
                book.setHasNewVersion(BooksOperations.isNewVersion(book, allAccBooks));
                cleanMyBooks.add(book);
            }
        }

        prepareBooks(cleanMyBooks, BooksOperations.getHiddenBooks(), orderBy);
    }

    /**
     * Copies every book whose id is not in hiddenBooks. The copies are merged with account data on
     * an io thread, using the three strings for start and remaining-day texts, and the result
     * comes back on the main thread. Only the adapter's list is replaced; sourceBooksList is left
     * unchanged.
     */
    public void prepareBooks(ArrayList<Books> sourceBooksList, List<Integer> hiddenBooks, final String orderBy) {
        final ArrayList<Books> visibleBooks = new ArrayList<>();
        for (final Books book : sourceBooksList) {
            if (hiddenBooks.contains(book.getBooksId())) {
                continue;
            }
            visibleBooks.add(book);
        }
        compositeDisposable.add(AdapterUtils.mergeWithAccountBooks(visibleBooks, getString(R.string.starts), getString(R.string.day_remaining), getString(R.string.days_remaining))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<List<Books>>() {
                    @Override
                    public void onSuccess(List<Books> listBooks) {
                        if (isActivityActive) {
                            // An empty result here means the user has no visible books at all. So
                            // the filter bar is hidden and the no-account-books layout is shown,
                            // unlike the per-filter loaders, which show the no-books message.
                            if (listBooks.size() != 0) {
                                noAccountBooksLayout.setVisibility(View.GONE);
                                noBooksToDisplay.setVisibility(View.GONE);
                                myBooksView.setVisibility(View.VISIBLE);
                                filterLayout.setVisibility(View.VISIBLE);
                            } else {
                                filterLayout.setVisibility(View.GONE);
                                myBooksView.setVisibility(View.GONE);
                                noAccountBooksLayout.setVisibility(View.VISIBLE);
                                noBooksToDisplay.setVisibility(View.GONE);
                            }
                            // The list is replaced first and sorted afterwards, so sortBooks
                            // orders the new rows by orderBy. deleteMode goes along with the sort.
                            adapter.updateList(listBooks);
                            adapter.sortBooks(orderBy, deleteMode);
                            progressBar.setVisibility(View.GONE);
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }

                    // On failure the screen looks the same as the empty case, and the refresh
                    // spinner is stopped so a pull does not hang.
                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                        if (isActivityActive) {
                            filterLayout.setVisibility(View.GONE);
                            myBooksView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            noAccountBooksLayout.setVisibility(View.VISIBLE);
                            noBooksToDisplay.setVisibility(View.GONE);
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }

                })
        );
    }


    /**
     * Unlike the other loaders, all database work here happens inside getBooksWithExpired on an io
     * thread. An empty result shows the no-books message but keeps the filter bar visible, so
     * another filter can be picked.
     */
    private void filterByExpiredStatus(final String orderBy) {
        myBooksView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        compositeDisposable.add(getBooksWithExpired()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<List<Books>>() {
                    @Override
                    public void onSuccess(List<Books> list) {
                        if (isActivityActive) {
                            if (list.size() != 0) {
                                myBooksView.setVisibility(View.VISIBLE);
                                noBooksToDisplay.setVisibility(View.GONE);
                            } else {
                                myBooksView.setVisibility(View.GONE);
                                noBooksToDisplay.setVisibility(View.VISIBLE);
                            }
                            adapter.updateList(list);
                            adapter.sortBooks(orderBy, deleteMode);
                            filterLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                        if (isActivityActive) {
                            progressBar.setVisibility(View.GONE);
                            filterLayout.setVisibility(View.VISIBLE);
                            myBooksView.setVisibility(View.GONE);
                            noAccountBooksLayout.setVisibility(View.GONE);
                            noBooksToDisplay.setVisibility(View.VISIBLE);
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                })
        );
    }


    /**
     * For each active account book, loads the book and keeps it only when both dates are present
     * and AdapterUtils.getDaysRemaining returns -3. Each kept book is marked for renewal, given
     * its formatted end date and status 2, and flagged as seen both in the object and in the
     * database. Opening this filter therefore lowers the unseen count that getExpired reports
     * later.
     */
    private Single<List<Books>> getBooksWithExpired() {
        return Single.fromCallable(new Callable<List<Books>>() {
            @Override
            public List<Books> call() throws Exception {
                ArrayList<Books> books = new ArrayList<>();
                List<AccountBooks> allAccBooks =  DatabaseHelper.getInstance(CSA.getInstance()).getActiveAccountBooks(CSA.getInstance().mSessionManager.getUserId());
                for (AccountBooks accBook: allAccBooks
                        ) {
                    Books book = DatabaseHelper.getInstance(CSA.getInstance()).bookById(accBook.getBook());
                    // Only proceeds when the loaded book's id matches the account row's book id.
                    if (accBook.getBook() == book.getBooksId()){
                        book.setExpiredSeen(accBook.getExpiredSeen());
                        book.setAccountCodeId(accBook.getAccountCodeId());
                        String startingDate = accBook.getStartDate();
                        String endingDate = accBook.getEndDate();
                        if (startingDate != null && endingDate != null) {
                            int dateRemaining = AdapterUtils.getDaysRemaining(startingDate, endingDate);
                            // The new-version flag is computed before the expiry test, so it is
                            // also set on books that are not kept.
                            book.setHasNewVersion(BooksOperations.isNewVersion(book, allAccBooks));
                            if (dateRemaining == -3){
                                book.setRenewButtonRequired(true);
                                book.setExpiredSeen(1);
                                book.setDateExpired(AdapterUtils.setDate(endingDate));
                                // Writes the seen state to the database for this account code
                                // while the list is being built, so just computing the filter has
                                // this side effect.
                                DatabaseHelper.getInstance(CSA.getInstance()).updateAccontBookWithExpiredSeen(CSA.getInstance().mSessionManager.getUserId(), accBook.getAccountCodeId());
                                book.setStatus(2);
                                books.add(book);
                            }
                        }
                    }
                }
                return books;
            }
        });
    }

    /**
     * Maps the books from AdapterUtils.getBooksWithExpiredSeen to an ExpiredModel. The expired
     * filter is shown when the list is non-empty, and the count is the number of books with
     * expiredSeen 0. For example, three books with flags 0, 1 and 0 give ExpiredModel(true, 2), so
     * the spinner label carries 2. An empty list gives (false, 0).
     */
    private Single<ExpiredModel> getExpired() {
        // counts the expired books that have not been seen yet
        return AdapterUtils.getBooksWithExpiredSeen()
                .map(new Function<List<Books>, ExpiredModel>() {
                    @Override
                    public ExpiredModel apply(List<Books> list) throws Exception {
                        int i = 0;
                        for (Books b : list
                                ) {
                            //expiredseen value 0=false 1=true
                            if (b.getExpiredSeen() == 0) {
                                i++;
                            }
                        }
                        return new ExpiredModel((list.size() != 0), i);
                    }
                });
    }

    /**
     * Reads unread books for the user synchronously, marks new versions against allAccBooksArray,
     * removes hidden ids and merges asynchronously. With no unread books it skips the async step
     * and shows the no-books message straight away.
     */
    public void getUnreadBooks(final String orderBy) {

        myBooksView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        List<Books> myBooks = DatabaseHelper.getInstance(getActivity().getApplicationContext()).getUnreadBooksForUser(CSA.getInstance().mSessionManager.getUserId());
        List<Integer> hiddenBooksList = BooksOperations.getHiddenBooks();
        // With an empty query result the list is never copied, and the else branch below only sets
        // views.
        if (myBooks.size() > 0) {
            List<Books> unreadBooks = new ArrayList<>();
            for (Books book : myBooks) {
                book.setHasNewVersion(BooksOperations.isNewVersion(book, allAccBooksArray));
                unreadBooks.add(book);
            }
            // remove hidden books
            for (int x = 0; x < unreadBooks.size(); x++) {
                if (hiddenBooksList.contains(unreadBooks.get(x).getBooksId())) {
                    unreadBooks.remove(unreadBooks.get(x));
                    x--;
                }
            }
            compositeDisposable.add(AdapterUtils.mergeWithAccountBooks(unreadBooks, getString(R.string.starts), getString(R.string.day_remaining), getString(R.string.days_remaining))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableSingleObserver<List<Books>>() {
                        // Shows the list or the no-books message depending on the merged size. The
                        // filter bar stays visible and the no-account-books layout is hidden,
                        // because the user does have books, just none matching this filter.
                        @Override
                        public void onSuccess(List<Books> listBooks) {
                            if (isActivityActive) {
                                if (listBooks.size() != 0) {
                                    myBooksView.setVisibility(View.VISIBLE);
                                    noBooksToDisplay.setVisibility(View.GONE);
                                } else {
                                    myBooksView.setVisibility(View.GONE);
                                    noBooksToDisplay.setVisibility(View.VISIBLE);
                                }
                                filterLayout.setVisibility(View.VISIBLE);
                                adapter.updateList(listBooks);
                                adapter.sortBooks(orderBy, deleteMode);
                                noAccountBooksLayout.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                swipeRefreshLayout.setRefreshing(false);

                            }
                        }

                        // Shows the same state as an empty filter result, then logs the error
                        // whether or not the fragment is still active.
                        @Override
                        public void onError(Throwable e) {
                            if (isActivityActive) {
                                filterLayout.setVisibility(View.VISIBLE);
                                myBooksView.setVisibility(View.GONE);
                                noAccountBooksLayout.setVisibility(View.GONE);
                                noBooksToDisplay.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                swipeRefreshLayout.setRefreshing(false);

                            }
                            Timber.e(e);
                        }
                    }));

        } else {
            // The same views as the empty async result, set synchronously because no merge was
            // started.
            filterLayout.setVisibility(View.VISIBLE);
            myBooksView.setVisibility(View.GONE);
            noAccountBooksLayout.setVisibility(View.GONE);
            noBooksToDisplay.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);

        }

    }

    /**
     * Same flow as getUnreadBooks but the source is the database's recently-read query for the
     * user. An empty result shows the no-books message without an async step.
     */
    public void getRecentlyReadBooks(final String orderBy) {
        myBooksView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        List<Books> myBooks = DatabaseHelper.getInstance(getActivity().getApplicationContext()).getRecentlyReadBooks(CSA.getInstance().mSessionManager.getUserId());
        List<Integer> hiddenBooksList = BooksOperations.getHiddenBooks();
        if (myBooks.size() > 0) {
            List<Books> recentlyReadBooks = new ArrayList<>();
            for (Books book : myBooks
                    ) {
                book.setHasNewVersion(BooksOperations.isNewVersion(book, allAccBooksArray));
                recentlyReadBooks.add(book);
            }
            // remove hidden books
            for (int x = 0; x < recentlyReadBooks.size(); x++) {
                if (hiddenBooksList.contains(recentlyReadBooks.get(x).getBooksId())) {
                    recentlyReadBooks.remove(recentlyReadBooks.get(x));
                    x--;
                }
            }
            // Merges on an io thread with the same start and remaining-day strings as the other
            // loaders, and updates views on the main thread only if the fragment is still active.
            compositeDisposable.add(AdapterUtils.mergeWithAccountBooks(recentlyReadBooks, getString(R.string.starts), getString(R.string.day_remaining), getString(R.string.days_remaining))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableSingleObserver<List<Books>>() {
                        @Override
                        public void onSuccess(List<Books> listBooks) {
                            if (isActivityActive) {
                                if (listBooks.size() != 0) {
                                    myBooksView.setVisibility(View.VISIBLE);
                                    noBooksToDisplay.setVisibility(View.GONE);
                                } else {
                                    myBooksView.setVisibility(View.GONE);
                                    noBooksToDisplay.setVisibility(View.VISIBLE);
                                }
                                filterLayout.setVisibility(View.VISIBLE);
                                adapter.updateList(listBooks);
                                adapter.sortBooks(orderBy, deleteMode);
                                noAccountBooksLayout.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                swipeRefreshLayout.setRefreshing(false);

                            }
                        }

                        // The failure path stops the progress and refresh indicators and keeps the
                        // filter bar visible.
                        @Override
                        public void onError(Throwable e) {
                            if (isActivityActive) {
                                filterLayout.setVisibility(View.VISIBLE);
                                myBooksView.setVisibility(View.GONE);
                                noAccountBooksLayout.setVisibility(View.GONE);
                                noBooksToDisplay.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                swipeRefreshLayout.setRefreshing(false);

                            }
                            Timber.e(e);
                        }
                    }));
        } else {
            filterLayout.setVisibility(View.VISIBLE);
            myBooksView.setVisibility(View.GONE);
            noAccountBooksLayout.setVisibility(View.GONE);
            noBooksToDisplay.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);

        }
    }



    /**
     * Same flow as getUnreadBooks, but the source is the recently-added query, and it also drops
     * any book for which AdapterUtils.isBeforeSevenDays reports true on its purchase date.
     */
    public void getRecentlyAddedBooks(final String orderBy) {

        myBooksView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        List<Books> myBooks = DatabaseHelper.getInstance(getActivity().getApplicationContext()).getRecentlyAddedBooks(CSA.getInstance().mSessionManager.getUserId());
        List<Integer> hiddenBooksList = BooksOperations.getHiddenBooks();
        if (myBooks.size() > 0) {
            List<Books> recentlyAddedBooks = new ArrayList<>();
            for (Books book : myBooks) {
                // The purchase-date test runs before the new-version mark, so dropped books are
                // not marked.
                if (!AdapterUtils.isBeforeSevenDays(book.getDatePurchased())) {
                    book.setHasNewVersion(BooksOperations.isNewVersion(book, allAccBooksArray));
                    recentlyAddedBooks.add(book);
                }
            }
            // remove hidden books
            for (int x = 0; x < recentlyAddedBooks.size(); x++) {
                if (hiddenBooksList.contains(recentlyAddedBooks.get(x).getBooksId())) {
                    recentlyAddedBooks.remove(recentlyAddedBooks.get(x));
                    x--;
                }
            }
            compositeDisposable.add(AdapterUtils.mergeWithAccountBooks(recentlyAddedBooks, getString(R.string.starts), getString(R.string.day_remaining), getString(R.string.days_remaining))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableSingleObserver<List<Books>>() {
                        // Same view handling as the other per-filter loaders: the list or the
                        // no-books message, with the filter bar kept visible.
                        @Override
                        public void onSuccess(List<Books> listBooks) {
                            if (isActivityActive) {
                                if (listBooks.size() != 0) {
                                    myBooksView.setVisibility(View.VISIBLE);
                                    noBooksToDisplay.setVisibility(View.GONE);
                                } else {
                                    myBooksView.setVisibility(View.GONE);
                                    noBooksToDisplay.setVisibility(View.VISIBLE);
                                }
                                filterLayout.setVisibility(View.VISIBLE);
                                adapter.updateList(listBooks);
                                adapter.sortBooks(orderBy, deleteMode);
                                noAccountBooksLayout.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }

                        // Shows the no-books message, stops both indicators and logs the error.
                        @Override
                        public void onError(Throwable e) {
                            if (isActivityActive) {
                                filterLayout.setVisibility(View.VISIBLE);
                                myBooksView.setVisibility(View.GONE);
                                noAccountBooksLayout.setVisibility(View.GONE);
                                noBooksToDisplay.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            Timber.e(e);
                        }
                    }));
        } else {
            // The query returned nothing, so views are set directly without a merge.
            filterLayout.setVisibility(View.VISIBLE);
            myBooksView.setVisibility(View.GONE);
            noAccountBooksLayout.setVisibility(View.GONE);
            noBooksToDisplay.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View view) {

        // Filter names are matched against texts here. The title order uses the string resources,
        // the last-read order uses its all-books resource and English and French literals, and the
        // expired entry goes through its string resource.
        switch (view.getId()) {
            // Saves the title order for later restores, reloads the spinner's current filter by
            // title and moves the highlight to the title marker.
            case R.id.order_by_title:
                selection = "title";
                CSA.getInstance().mSessionManager.orderSelectionMyBooks(selection);
                if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.my_all))) getMyBooks("title");
                else if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.my_not_read))) getUnreadBooks("title");
                else if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.recently_read))) getRecentlyReadBooks("title");
                else if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.recently_added))) getRecentlyAddedBooks("title");
                else if (spinner.getSelectedItem().toString().equals(getString(R.string.expired))) filterByExpiredStatus("title");
                titleSelected.setBackgroundColor(getResources().getColor(R.color.slide_menu_background));
                lastSelected.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            // Saves the last-read order and reloads the current filter in that order.
            case R.id.order_by_last_read:
                selection = "lastRead";
                CSA.getInstance().mSessionManager.orderSelectionMyBooks(selection);
                if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.my_all))) getMyBooks(selection);
                else if (spinner.getSelectedItem().toString().equals("Not Read") || spinner.getSelectedItem().toString().equals("Non lu")) getUnreadBooks(selection);
                else if (spinner.getSelectedItem().toString().equals("Recently Read") || spinner.getSelectedItem().toString().equals("Lu r\u00e9cemment")) getRecentlyReadBooks(selection);
                else if (spinner.getSelectedItem().toString().equals("Recently Added")  || spinner.getSelectedItem().toString().equals("Ajout\u00e9 r\u00e9cemment")) getRecentlyAddedBooks(selection);
                else if (spinner.getSelectedItem().toString().equals(getString(R.string.expired))) filterByExpiredStatus("lastRead");
                titleSelected.setBackgroundColor(getResources().getColor(R.color.white));
                lastSelected.setBackgroundColor(getResources().getColor(R.color.slide_menu_background));
                break;
            case R.id.available_books:
                // Delegates to the host through the Listener captured in onAttach. After onDetach
                // the click is ignored.
                if (listener !=null) listener.onAvailableBtnClick();
                break;
        }

    }

    /**
     * Masks the size bits out of screenLayout and compares them with the LARGE constant, so large
     * and xlarge screens count as tablets and small and normal ones do not.
     */
    public boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The four named filters are matched by entry text. The expired entry is matched by position
     * 5, because its text may carry a count. Each branch saves the filter in the session manager
     * and reloads in the current selection order.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        String chosen = adapterView.getItemAtPosition(position).toString();
        // Child 0 of the spinner is the view showing the selected entry. It is null when nothing
        // has been laid out yet, hence the checks below.
        TextView tv = (TextView) adapterView.getChildAt(0);
        if (chosen.equals(getResources().getString(R.string.my_all))) {
            CSA.getInstance().mSessionManager.filterSelectionMyBooks(getResources().getString(R.string.my_all));
            if (selection.equals("title")) getMyBooks("title");
            if (selection.equals("lastRead")) getMyBooks("lastRead");
        }if (chosen.equals(getResources().getString(R.string.my_not_read))) {
            CSA.getInstance().mSessionManager.filterSelectionMyBooks(getResources().getString(R.string.my_not_read));
            if (selection.equals("title")) getUnreadBooks("title");
            if (selection.equals("lastRead")) getUnreadBooks("lastRead");
        }if (chosen.equals(getResources().getString(R.string.recently_read))) {
            CSA.getInstance().mSessionManager.filterSelectionMyBooks(getResources().getString(R.string.recently_read));
            if (selection.equals("title")) getRecentlyReadBooks("title");
            if (selection.equals("lastRead")) getRecentlyReadBooks("lastRead");
        }if (chosen.equals(getResources().getString(R.string.recently_added))) {
            CSA.getInstance().mSessionManager.filterSelectionMyBooks(getResources().getString(R.string.recently_added));
            if (selection.equals("title")) getRecentlyAddedBooks("title");
            if (selection.equals("lastRead")) getRecentlyAddedBooks("lastRead");
        }
        if (position == 5) {
            CSA.getInstance().mSessionManager.filterSelectionMyBooks(getString(R.string.expired));
            if (selection.equals("title"))  filterByExpiredStatus("title");
            if (selection.equals("lastRead"))  filterByExpiredStatus("lastRead");
            // The first time the labelled entry with a count is chosen, the shown text is replaced
            // by the plain expired label and the spinner is rebuilt by resetSpinner. A later pass
            // that finds the plain label skips this rebuild.
            if (tv != null && !Objects.equals(tv.getText().toString(), getString(R.string.expired))) {
                tv.setText(getString(R.string.expired));
                resetSpinner();
            }
        }
        // Makes the shown selection white each time an entry is picked.
        if (tv != null) tv.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Turns on the refresh indicator while BooksOperations.deleteBook runs on an io thread. On
     * completion it posts RefreshDataEvent(0, "") for other subscribers and redraws the current
     * rows. On failure it only logs and stops the indicator.
     */
    @Override
    public void onDeleteClicked(String itemTitle) {
        swipeRefreshLayout.setRefreshing(true);
        final Integer userId = CSA.getInstance().mSessionManager.getUserId();
        compositeDisposable.add(BooksOperations.deleteBook(itemTitle, userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        if(isActivityActive) {
                            // The event is posted only while the fragment is active. A delete that
                            // finishes after onDestroy is disposed and posts nothing.
                            EventBus.getDefault().post(new RefreshDataEvent(0, ""));
                            adapter.notifyDataSetChanged();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                        if (isActivityActive) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                    }
                }));
    }
}
