/*
 * Builds the home screen: a horizontal category strip, a featured-books pager, a search box, tabs
 * that open the book lists, and a slide-out menu drawer. The drawer is grafted onto the window's
 * decor view so it slides over the action bar too. onCreate wires the views and loads categories
 * either from the network, through an RxJava Single, or from image files on disk when offline. It
 * may also swap the main content for a login or register fragment, depending on the "login" intent
 * extra. Every subscription goes into one CompositeDisposable, which onDestroy clears as it drops
 * the isActive flag, so late callbacks skip all view updates.
 */
package ca.dalviro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.dalviro.android.adapter.BooksAdapter;
import ca.dalviro.android.adapter.CategoriesAdapter;
import ca.dalviro.android.adapter.FeaturedPagerAdapter;
import ca.dalviro.android.adapter.SlideMenuAdapter;
import ca.dalviro.android.data.CheckInternetConnection;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.fragment.AboutUsFragment;
import ca.dalviro.android.fragment.ChangePassword;
import ca.dalviro.android.fragment.LoginFragment;
import ca.dalviro.android.fragment.RegisterFragment;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.Category;
import ca.dalviro.android.utils.HelpScreen;
import ca.dalviro.android.utils.LanguageUtils;
import ca.dalviro.android.utils.PermissionUtil;
import ca.dalviro.android.utils.service.DownloadCategoriesImagesService;
import ca.dalviro.android.utils.service.SyncProvider;
import ca.dalviro.android.utils.service.SyncService;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class HomeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, RegisterFragment.Listener {

    /**
     * Static, so one value is shared by every HomeActivity instance. setupActionBar sets it true
     * and the home icon's click clears it. onSaveInstanceState copies it into the bundle so
     * onRestoreInstanceState can show the home icon again.
     */
    private static volatile boolean showHomeBtn;
    /**
     * True from onCreate until onDestroy. The network and offline category callbacks check it
     * before touching views.
     */
    private boolean isActive;
    private TextView title;
    private ImageView home;
    private TextView user;
    private TextView info;
    private TextView version;
    /**
     * Only ever set to true, on a category tap, and then sent as the "selected_category" extra to
     * BooksActivity.
     */
    private boolean categoryClicked = false;
    private Context context;
    private Activity activity;

    /**
     * Filled once by addItems before the drawer adapter is built. Because the drawer list has a
     * header, entry i shows at list position i + 1, which is what onItemClick switches on.
     */
    private ArrayList<String> menuItems = new ArrayList<>();
    private RelativeLayout mDrawerContent;
    private ListView mDrawerList;
    private DrawerLayout mDrawerLayout;
    private CustomActionBarDrawerToggle drawerToggle;
    private ActionBar actionBar;
    private SlideMenuAdapter adapter;
    private ViewPager vpFeatured;
    private FeaturedPagerAdapter featuredPagerAdapter;
    private SwipeRefreshLayout swipeContainer;
    private HListView categoriesHList;
    private EditText searchEdit;

    private CategoriesAdapter categoryAdapter;
    /**
     * Holds ViewConfiguration.hasPermanentMenuKey(). When true, initDrawer removes the padding of
     * the bottom layout.
     */
    private boolean hasSoftKey;
    /**
     * Chooses where initDrawer puts the version and e-mail: the bottom layout in portrait, or a
     * footer added to the drawer list in landscape.
     */
    private boolean landscapeMode;
    private ImageView logo;
    private RelativeLayout layoutTabs;
    private TextView myBooks;
    private TextView availableBooks;
    private ImageView closeSearch;
    /**
     * The category last tapped in the strip, passed to BooksActivity as the "category" extra.
     */
    public Category selectedCategory;
    private RelativeLayout content;

    private Button disableSearch;
    public boolean logoutClicked = false;
    /**
     * Tracks whether the language entry was last toggled on; each tap of drawer position 3 flips
     * it and passes the new value to the adapter.
     */
    private boolean languageClicked = false;
    /**
     * Static, so it can be read without an instance: -1 means no tab chosen, 1 the available-books
     * tab and 0 the my-books tab. onCreate resets it to -1.
     */
    public static int openBooksTab = -1;
    // Disposable for all network calls
    private CompositeDisposable compositeDisposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before getCategoriesSingle subscribes below and before FeaturedPagerAdapter
        // receives it, so all their requests are disposed together in onDestroy.
        compositeDisposable = new CompositeDisposable();
        isActive = true;
        // Runs before setContentView, so it takes effect before any view in the layout is
        // inflated.
        LanguageUtils.setLocalization();
        setContentView(R.layout.activity_home);
        context = this;
        activity = this;
        // get has soft key every time it reloads incase it changes
        hasSoftKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        //check whether is landscape mode or portrait mode
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeMode = true;
        } else {
            landscapeMode = false;
        }
        // Reset on each creation, so a tab picked on an earlier visit does not carry over.
        openBooksTab = -1;


        content = (RelativeLayout) findViewById(R.id.main_content);
        myBooks = (TextView) findViewById(R.id.my_books_btn);
        availableBooks = (TextView) findViewById(R.id.available_books_btn);
        vpFeatured = (ViewPager) findViewById(R.id.vpFeatured);
        categoriesHList = (HListView) findViewById(R.id.categories_hList);
        logo = (ImageView) findViewById(R.id.logo);
        searchEdit = (EditText) findViewById(R.id.search_box);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        disableSearch = (Button) findViewById(R.id.disable_search);
        layoutTabs = (RelativeLayout) findViewById(R.id.layout_tabs);
        closeSearch = (ImageView) findViewById(R.id.close_search);

        // The adapter starts empty. getCategoriesSingle or getCategoriesOffline later replaces its
        // list through updateList.
        categoryAdapter = new CategoriesAdapter(getApplicationContext(), new ArrayList<Category>());
        categoriesHList.setAdapter(categoryAdapter);

        // Online, the categories come from the API. Offline, they come from files saved earlier,
        // and the search box stops taking focus while the disableSearch button is shown over it.
        // The pull-to-refresh handler repeats the same check and can undo this.
        if (CheckInternetConnection.isConnectedToInternet(HomeActivity.this)) {

            getCategoriesSingle();

        } else {
            getCategoriesOffline();
            searchEdit.setFocusable(false);
            searchEdit.setFocusableInTouchMode(false);
            disableSearch.setVisibility(View.VISIBLE);
        }

        content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch on the main content hides the soft keyboard. Returning false leaves
                // the touch unconsumed, so child views still get it.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled. Non-empty text opens BooksActivity
                // with the query in the "search" extra, and an empty box shows a toast instead.
                // Returning true marks the action as consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchEdit.getText().length() > 0) {
                        Intent search = new Intent(HomeActivity.this, BooksActivity.class);
                        search.putExtra("search", searchEdit.getText().toString());
                        startActivity(search);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.three_letters), Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown as soon as the box holds any text. Tapping it empties
                // the box through setText("").
                if (s.length() > 0) {
                    closeSearch.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        closeSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEdit.setText("");
            }
        });

        // The my-books tab is only shown to a logged-in session.
        if (!CSA.getInstance().mSessionManager.isLoggedIn()) {
            myBooks.setVisibility(View.GONE);
        }
        Glide.with(this).load("https://elearning.example/robot2/books/books/Features/CEC2015NA.jpg").into(logo);

        // Replaces the action bar's standard content with a custom layout. The title and home
        // views are looked up inside it, so they must be assigned before the login branches and
        // setupActionBar use them.
        getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.home_actionbar);
        title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.home_actionbar_title);
        home = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.home_icon);
        title.setText(getResources().getString(R.string.csa_reader));

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example"));
                startActivity(i);
            }
        });
        actionBar = getSupportActionBar();
        // moveDrawerToTop must run before initDrawer. It attaches the drawer layout to the decor
        // view, and only then can initDrawer's findViewById calls reach the drawer views.
        moveDrawerToTop();
        initActionBar();
        initDrawer();


        // The pager adapter shares this activity's CompositeDisposable, so its requests are
        // cleared in onDestroy as well.
        featuredPagerAdapter = new FeaturedPagerAdapter(getSupportFragmentManager(), this, compositeDisposable);

        vpFeatured.setAdapter(featuredPagerAdapter);


        availableBooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Also records the chosen tab in the static openBooksTab, alongside the
                // "open_fragment" extra.
                openBooksTab = 1; // opens available books tab

                Intent availableBooks = new Intent(HomeActivity.this, BooksActivity.class);
                availableBooks.putExtra("open_fragment", "available");
                startActivity(availableBooks);

            }
        });
        myBooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBooksTab = 0; // opens my books tab

                Intent myBooks = new Intent(HomeActivity.this, BooksActivity.class);
                myBooks.putExtra("open_fragment", "myBooks");
                startActivity(myBooks);
            }
        });

        categoriesHList.setOnItemClickListener(new it.sephiroth.android.library.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> adapterView, View view, int i, long l) {
                // Opening a category needs a connection. Offline, the tap only shows a toast and
                // leaves selectedCategory unchanged.
                if (CheckInternetConnection.isConnectedToInternet(getApplicationContext())) {
                    categoryClicked = true;
                    selectedCategory = (Category) categoriesHList.getItemAtPosition(i);
                    Intent searchIntent = new Intent(getApplicationContext(), BooksActivity.class);
                    searchIntent.putExtra("selected_category", categoryClicked);
                    searchIntent.putExtra("category", selectedCategory);
                    startActivity(searchIntent);
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                }
            }
        });


        // The "login" extra picks the fragment that replaces main_content. "redeem", "feature" and
        // "free" open LoginFragment with a "login for" argument, the last two also carrying
        // bookId. "new user" opens RegisterFragment and "register" opens a plain LoginFragment.
        // Any other value keeps the home screen. Each branch shows the home icon, whose click
        // starts a new HomeActivity.
        if (getIntent().getExtras() != null && getIntent().getStringExtra("login") != null) {

            if (getIntent().getStringExtra("login").equals("redeem")) {

                LoginFragment loginFragment = new LoginFragment();
                Bundle args = new Bundle();
                args.putString("login for", "redeem");
                loginFragment.setArguments(args);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_content, loginFragment)
                        .commit();
                title.setText(getResources().getString(R.string.slide_login));
                home.setVisibility(View.VISIBLE);
                home.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent homeIntent = new Intent(HomeActivity.this, HomeActivity.class);
                        startActivity(homeIntent);
                    }
                });
            } else if (getIntent().getStringExtra("login").equals("feature")) {

                LoginFragment loginFragment = new LoginFragment();
                // getIntExtra returns 0 when the caller sent no "bookId".
                int bookId = getIntent().getIntExtra("bookId", 0);

                Bundle args = new Bundle();
                args.putString("login for", "feature");
                args.putInt("bookId", bookId);
                loginFragment.setArguments(args);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_content, loginFragment)
                        .commit();
                title.setText(getResources().getString(R.string.slide_login));
                home.setVisibility(View.VISIBLE);
                home.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent homeIntent = new Intent(HomeActivity.this, HomeActivity.class);
                        startActivity(homeIntent);
                    }
                });
            } else if (getIntent().getStringExtra("login").equals("new user")) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_content, RegisterFragment.newInstance())
                        .commit();
                title.setText(getResources().getString(R.string.slide_register));
                home.setVisibility(View.VISIBLE);
                home.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent homeIntent = new Intent(HomeActivity.this, HomeActivity.class);
                        startActivity(homeIntent);
                    }
                });

            } else if (getIntent().getStringExtra("login").equals("free")) {
                int bookId = getIntent().getIntExtra("bookId", 0);
                LoginFragment loginFragment = new LoginFragment();
                Bundle args = new Bundle();
                args.putString("login for", "free");
                args.putInt("bookId", bookId);
                loginFragment.setArguments(args);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_content, loginFragment)
                        .commit();
                title.setText(getResources().getString(R.string.slide_login));
                home.setVisibility(View.VISIBLE);
                home.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent homeIntent = new Intent(HomeActivity.this, HomeActivity.class);
                        startActivity(homeIntent);
                    }
                });

            }
            // Although written as a separate if, it cannot match together with the chain above,
            // because each branch compares the same extra against a different string.
            if (getIntent().getStringExtra("login").equals("register")) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_content, LoginFragment.newInstance())
                        .commit();
                title.setText(getResources().getString(R.string.slide_login));
                home.setVisibility(View.VISIBLE);
                home.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent homeIntent = new Intent(HomeActivity.this, HomeActivity.class);
                        startActivity(homeIntent);
                    }
                });
            }
        }

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Logs how many history rows the database holds each time a refresh starts.
                Timber.d("EPubActivityHistories %s", String.valueOf(DatabaseHelper.getInstance(context).getAllHistoryActivitiesTest().size()));
                // Re-runs the connectivity choice from onCreate. A successful online check also
                // re-enables the search box that offline mode disabled.
                if (CheckInternetConnection.isConnectedToInternet(getApplicationContext())) {
                    getCategoriesSingle();
                    searchEdit.setFocusable(true);
                    searchEdit.setFocusableInTouchMode(true);
                    disableSearch.setVisibility(View.GONE);
                } else {
                    getCategoriesOffline();
                    searchEdit.setFocusable(false);
                    searchEdit.setFocusableInTouchMode(false);
                    disableSearch.setVisibility(View.VISIBLE);
                }
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Requests the category JSON on an io thread. Because observeOn comes before map, the parsing
     * and both observer callbacks run on the main thread. A null body or a null "categories" value
     * throws IllegalStateException with the message the retry predicate looks for. If the body has
     * no "categories" key at all, get returns null and isJsonNull throws NullPointerException,
     * which is not retried. Each array entry must carry name, id, image, image2 and color, or the
     * getAs calls throw and the Single fails.
     */
    private void getCategoriesSingle() {
        compositeDisposable.add(
                CSA.getInstance().mApiClient.getBooksSingle()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(new Function<JsonObject, List<Category>>() {
                            @Override
                            public List<Category> apply(@NonNull JsonObject response) throws Exception {
                                if (response == null) {
                                    throw new IllegalStateException("Response body is null");
                                } else if (response.isJsonNull()) {
                                    throw new IllegalStateException("Response body is null");
                                }

                                List<Category> categories = new ArrayList<>();

                                JsonArray data = response.get("categories").isJsonNull() ? null : response.getAsJsonArray("categories");
                                if (data == null) {
                                    throw new IllegalStateException("Response body is null");
                                }

                                Log.d("result_categories", data.toString());
                                for (int i = 0; i < data.size(); i++) {

                                    Category category = new Category();
                                    String categoryName = data.get(i).getAsJsonObject().get("name").getAsString().trim();
                                    // A name containing a double quote loses its first and last
                                    // characters. For example, a seven-character value made of
                                    // Codes wrapped in quotes becomes substring(1, 6), which is
                                    // Codes.
                                    if (categoryName.contains("\"")) {
                                        categoryName = categoryName.substring(1, categoryName.length() - 1);
                                    }
                                    category.setId(data.get(i).getAsJsonObject().get("id").getAsInt());
                                    category.setName(categoryName);
                                    category.setImage(data.get(i).getAsJsonObject().get("image").getAsString());
                                    category.setImage2(data.get(i).getAsJsonObject().get("image2").getAsString());
                                    category.setColor(data.get(i).getAsJsonObject().get("color").getAsString());
                                    categories.add(category);
                                }
                                return categories;
                            }
                        })
                        .retry(new BiPredicate<Integer, Throwable>() {
                            @Override
                            public boolean test(@NonNull Integer numberOfTries, @NonNull Throwable throwable) throws Exception {
                                // A SocketTimeoutException or an error whose message is "Response
                                // body is null" resubscribes only while numberOfTries is below 3.
                                // RxJava counts the first failure as 1, so these get two retries,
                                // three requests in all. Every other error goes straight to onError.
                                return (throwable instanceof SocketTimeoutException || "Response body is null".equals(throwable.getMessage())) && numberOfTries < 3;
                            }
                        })
                        .subscribeWith(new DisposableSingleObserver<List<Category>>() {
                            @Override
                            public void onSuccess(List<Category> categories) {
                                // isActive is cleared in onDestroy. This check keeps a late
                                // response from touching the views of a destroyed activity.
                                if (isActive) {
                                    // The new list replaces whatever the strip showed, including
                                    // offline entries, and ends any pull-to-refresh spinner.
                                    categoryAdapter.updateList(categories);
                                    swipeContainer.setRefreshing(false);

                                    // For a French session, the names are stored in the French
                                    // offline table only once. The session flag set afterwards
                                    // stops later responses from adding them again.
                                    if (CSA.getInstance().mSessionManager.getLanguage().equals("fr")) {
                                        if (!CSA.getInstance().mSessionManager.areCategoriesFrenchSaved()) {
                                            for (Category category : categories) {

                                                DatabaseHelper.getInstance(getApplicationContext()).saveCategoriesForOfflineModeFrench(category.getName());
                                            }
                                            CSA.getInstance().mSessionManager.CategoryFrenchSaved(true);
                                        }
                                    }
                                    // Runs at most once, while the images-downloaded flag is false
                                    // and the device is on Wi-Fi. Spaces in each image URL become
                                    // %20, each name is saved to the offline table, and
                                    // DownloadCategoriesImagesService receives the URLs with type
                                    // "category". The non-French offline names are only written
                                    // here, so getCategoriesOffline finds none until this branch
                                    // has run.
                                    if (!CSA.getInstance().mSessionManager.areCategoryImagesDownloaded() && checkForWiFi(CSA.getInstance())) {
                                        // download category images
                                        ArrayList<String> images = new ArrayList<>();

                                        for (Category category : categories) {
                                            images.add(category.getImage().replaceAll(" ", "%20"));
                                            DatabaseHelper.getInstance(getApplicationContext()).saveCategoriesForOfflineMode(category.getName());
                                        }
                                        Intent downloadIntent = new Intent(CSA.getInstance(), DownloadCategoriesImagesService.class);
                                        Bundle extras = new Bundle();
                                        extras.putStringArrayList("downloadUrls", images);
                                        extras.putString("type", "category");
                                        downloadIntent.putExtras(extras);
                                        startService(downloadIntent);
                                        CSA.getInstance().mSessionManager.CategoryImagesDownloaded(true);

                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable error) {
                                // After the retries are used up, the error is only logged; the
                                // strip keeps its previous content.
                                Timber.e(error);
                                if (isActive) {
                                    swipeContainer.setRefreshing(false);
                                }
                            }
                        })
        );
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear() disposes every pending subscription but leaves the container usable. Together
        // with isActive = false, this stops late results from reaching the views.
        isActive = false;
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored before calling super, so the value is in the bundle the system saves.
        savedInstanceState.putBoolean("showHomeBtn", showHomeBtn);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has rebuilt the views, so home is already assigned. The listener
        // matches the one setupActionBar installs.
        if (savedInstanceState.getBoolean("showHomeBtn")) {
            home.setVisibility(View.VISIBLE);
            home.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent homeIntent = new Intent(HomeActivity.this, HomeActivity.class);
                    startActivity(homeIntent);
                }
            });
        }
    }

    public void getCategoriesOffline() {
        List<Category> images = new ArrayList<>();
        // Offline categories come from the files under the app's external files dir at
        // CSA/category. File i in name order is paired with offline name i. The list is built only
        // when both names and files exist; otherwise the adapter keeps what it already shows.
        File folder = new File(getApplicationContext().getExternalFilesDir(null) + File.separator + "CSA" + File.separator + "category");
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            // Sorts the files by path, which gives a stable order for pairing them with the names
            // from the database. The loop below expects at least as many names as there are files.
            // For example, files a.png and b.png with names X and Y pair a.png with X and b.png
            // with Y.
            Arrays.sort(files);
            List<Category> cat = new ArrayList<>();
            // A French session reads the French name table; every other language reads the default
            // table.
            if (!CSA.getInstance().mSessionManager.getLanguage().equals("fr")) {
                cat = DatabaseHelper.getInstance(getApplicationContext()).getCategoriesOffline();
            } else {
                cat = DatabaseHelper.getInstance(getApplicationContext()).getCategoriesOfflineFrench();
            }
            if (cat.size() > 0) {
                if (files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        Category category = new Category();
                        category.setImagePathOffline(files[i].getAbsolutePath());
                        category.setName(cat.get(i).getName());
                        images.add(category);
                    }
                }
            }
            if (images.size() > 0) {
                if (isActive) {
                    if (categoryAdapter != null) {
                        categoryAdapter.updateList(images);
                    }
                }
            }
        }
        // Runs whether or not the folder exists, so an offline pull-to-refresh always stops its
        // spinner.
        swipeContainer.setRefreshing(false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the activity state is restored, so the toggle's indicator matches whether
        // the drawer is open or closed.
        drawerToggle.syncState();
    }

    private void moveDrawerToTop() {
        // Inflated with no parent because it is attached by hand below. The decor view's first
        // child holds the whole activity content, action bar included. Moving that child into
        // drawer_content at index 0 and then adding the drawer to the decor lets the drawer open
        // over the action bar. The drawer list is padded down by the status bar height so its
        // first row is not hidden under the status bar.
        DrawerLayout drawer = (DrawerLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_layout, null);
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        View child = decor.getChildAt(0);
        decor.removeView(child);
        LinearLayout container = (LinearLayout) drawer.findViewById(R.id.drawer_content);
        container.addView(child, 0);
        drawer.findViewById(R.id.drawer).setPadding(0, getStatusBarHeight(), 0, 0);
        decor.addView(drawer);
    }

    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the system has no "status_bar_height" dimension, and in
        // that case the method returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle handle a tap on the home indicator by opening or closing the drawer.
        // Returning true stops further handling; any other item goes to the superclass.
        drawerToggle.syncState();
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initActionBar() {
        actionBar = getSupportActionBar();
        // Both flags are needed so the action bar's home area shows the drawer indicator and
        // delivers taps to onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    private void initDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer);
        mDrawerContent = (RelativeLayout) findViewById(R.id.relative_layout);

        // The toggle doubles as the drawer listener, so the open, close and slide callbacks below
        // run on every drawer move.
        drawerToggle = new CustomActionBarDrawerToggle(this, mDrawerLayout);
        mDrawerLayout.setDrawerListener(drawerToggle);

        // addItems must fill menuItems before the adapter is created from that list.
        addItems();
        adapter = new SlideMenuAdapter(getApplicationContext(), menuItems);

        View header = getLayoutInflater().inflate(R.layout.slide_menu_header, mDrawerList, false);


        TextView menuLabel = (TextView) header.findViewById(R.id.menu_label);

        menuLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawer(mDrawerContent);
            }
        });

        ImageView drawerCancel = (ImageView) header.findViewById(R.id.cancel_button);
        drawerCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawer(mDrawerContent);
            }
        });
        // The header is added with isSelectable false, so it is not a clickable row. It still
        // takes list position 0, which is why onItemClick numbers the menu entries from 1.
        mDrawerList.addHeaderView(header, null, false);
        mDrawerList.setBackgroundColor(getResources().getColor(R.color.slide_menu_background));
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(this);

        DatabaseHelper db = DatabaseHelper.getInstance(getApplicationContext());
        // The account is fetched from the session user id before the login state is checked, but
        // it is only read in the logged-in branch below.
        Accounts loginUser = db.fetchAccountById(CSA.getInstance().mSessionManager.getUserId());


        RelativeLayout lyt = (RelativeLayout) findViewById(R.id.bottom_relative);
        user = (TextView) findViewById(R.id.user_mail);
        TextView ver = (TextView) findViewById(R.id.version);
        if (hasSoftKey) {
            lyt.setPadding(0, 0, 0, 0);
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(R.layout.user_info_footer, null, false);
        version = (TextView) footerView.findViewById(R.id.versionApp);
        info = (TextView) footerView.findViewById(R.id.userInfo);

        // get version name
        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The version line always reads "v." plus versionName, for example "v.2.1".
        String versionName = pInfo.versionName;
        ver.setText("v." + versionName);
        if (CSA.getInstance().mSessionManager.isLoggedIn()) {
            String userMail = loginUser.getEmail();

            // In portrait, the e-mail goes to the bottom layout's user view, with the same
            // outer-quote stripping used for category names. In landscape, the bottom layout is
            // hidden and a list footer shows the version and e-mail instead.
            if (!landscapeMode) {
                if (userMail != null) {
                    if (userMail.contains("\"")) {
                        userMail = userMail.substring(1,userMail.length()-1);
                    }
                    user.setText(userMail);
                }
            } else {
                lyt.setVisibility(View.GONE);
                version.setText("v." + versionName);
                if (userMail != null) {
                    if (userMail.contains("\"")) {
                        userMail = userMail.substring(1,userMail.length()-1);
                    }
                    info.setText(userMail);
                }
                mDrawerList.addFooterView(footerView);
            }
        } else {
            // The locals declared here hide the info and version fields, so those fields keep
            // pointing at the footer inflated above, which is never added to the list in this
            // branch.
            if (landscapeMode) {
                lyt.setVisibility(View.GONE);
                LayoutInflater inflaters = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View footerViews = inflaters.inflate(R.layout.user_info_footer, null, false);
                TextView version = (TextView) footerViews.findViewById(R.id.versionApp);
                TextView info = (TextView) footerViews.findViewById(R.id.userInfo);
                info.setText("");
                version.setText("v." + versionName);
                mDrawerList.addFooterView(footerViews);
            }
        }
    }

    public void addItems() {
        // The first two entries depend on the session: logout and change password when logged in,
        // login and register otherwise. The five fixed entries follow, so list positions run 1 to
        // 7. Entries are only appended, so a second call would duplicate them.
        if (CSA.getInstance().mSessionManager.isLoggedIn()) {
            menuItems.add(0, getResources().getString(R.string.slide_logout));
            menuItems.add(1, getResources().getString(R.string.slide_change_pass));
        } else {
            menuItems.add(0, getResources().getString(R.string.slide_login));
            menuItems.add(1, getResources().getString(R.string.slide_register));
        }
        menuItems.add(getResources().getString(R.string.slide_language));
        menuItems.add(getResources().getString(R.string.slide_help));
        menuItems.add(getResources().getString(R.string.slide_about_us));
        menuItems.add(getResources().getString(R.string.slide_community));
        menuItems.add(getResources().getString(R.string.slide_contact_us));
    }


    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        // Offline, only positions 1 (login or logout), 3 (language), 4 (help) and 5 (about) work.
        // Positions 2, 6 and 7 show the no-internet toast instead.
        if (!CheckInternetConnection.isConnectedToInternet(getApplicationContext())
                && position != 1 && position != 3 && position != 5 && position != 4) {
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        } else {

            switch (position) {
                case 1: {
                    // Position 1 holds either logout or login, so the label text decides which
                    // action runs. Logout is refused while BooksAdapter reports a book download in
                    // progress.
                    if (mDrawerList.getItemAtPosition(position).toString().equals(getResources().getString(R.string.slide_logout))) {
                        if (BooksAdapter.isBookDownloading.get()) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.cant_logout), Toast.LENGTH_LONG).show();
                        } else {
                            logoutClicked = true;
                            logout();
                            user.setText("");
                            info.setText("");

                        }
                    } else {
                        mDrawerLayout.closeDrawer(mDrawerContent);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.main_content, LoginFragment.newInstance())
                                .commit();
                        setupActionBar(getResources().getString(R.string.slide_login));
                    }
                    break;
                }
                case 2: {
                    // Position 2 is change password for a logged-in session and register
                    // otherwise, told apart by the label in the same way.
                    if (mDrawerList.getItemAtPosition(position).toString().equals(getResources().getString(R.string.slide_change_pass))) {
                        mDrawerLayout.closeDrawer(mDrawerContent);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.main_content, ChangePassword.newInstance())
                                .commit();
                        setupActionBar(getResources().getString(R.string.slide_change_pass));
                    } else {
                        mDrawerLayout.closeDrawer(mDrawerContent);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.main_content, RegisterFragment.newInstance())
                                .commit();
                        setupActionBar(getResources().getString(R.string.slide_register));

                    }
                    break;
                }
                case 3: {
                    // Each tap flips languageClicked, hands the new value to the adapter and
                    // redraws the list. The drawer stays open.
                    if (!languageClicked) {

                        languageClicked = true;
                        adapter.setLanguage(true);
                        adapter.notifyDataSetChanged();

                    } else {
                        languageClicked = false;
                        adapter.setLanguage(false);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                case 4: {
                    // The help files are copied only when storage permission is granted; otherwise
                    // PermissionUtil.requestStoragePermission is called.
                    if (PermissionUtil.isStoragePermissionGranted(this)) {
                        HelpScreen helpScreen = new HelpScreen();
                        helpScreen.copyReadAssets(this);
                    } else {
                        PermissionUtil.requestStoragePermission(this);

                    }
                    break;
                }
                case 5: {
                    mDrawerLayout.closeDrawer(mDrawerContent);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.main_content, AboutUsFragment.newInstance())
                            .commit();
                    setupActionBar(getResources().getString(R.string.slide_about_us));
                    break;
                }
                case 6: {
                    mDrawerLayout.closeDrawer(mDrawerContent);
                    // Opens the community login page in whatever app handles ACTION_VIEW for the
                    // URL, after closing the drawer.
                    String url = "https://community.example/login.jspa?referer=%252Findex.jspa";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    break;
                }
                case 7: {
                    // Builds a send intent with a fixed recipient and subject and an empty body,
                    // then lets the user pick a mail app through a chooser.
                    Intent emailIntent = new Intent(
                            android.content.Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                            new String[]{"training@mail.example"});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            "CSA Reader: Android");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                    startActivity(Intent.createChooser(emailIntent, ""));


                    break;
                }
            }
        }

    }

    /**
     * Stops SyncService before the session is cleared. It then resets the saved filters, sort
     * orders, download marker and search state, and starts a new HomeActivity. In that new
     * activity, addItems sees the logged-out session and shows login and register again.
     */
    private void logout() {
        //first stop the sync service
        stopService(new Intent(this, SyncService.class));

        CSA.getInstance().mSessionManager.logoutUser();
        user.setText("");
        info.setText("");
        CSA.getInstance().mSessionManager.filterSelectionMyBooks("");
        CSA.getInstance().mSessionManager.orderSelectionMyBooks("");
        CSA.getInstance().mSessionManager.orderSelectionAvailableBooks("");
        CSA.getInstance().mSessionManager.setBookIsDownloading(-1, -1, "");
        CSA.getInstance().mSessionManager.setSearchedObject("");
        CSA.getInstance().mSessionManager.setSearchQuery("");
        CSA.getInstance().mSessionManager.setSearchedTOC("");
        Intent i = new Intent(HomeActivity.this, HomeActivity.class);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    public void onCreateViewRegisterFragment() {
        // Called through RegisterFragment.Listener. While the register form covers the screen, the
        // logo link and the tab layout stop responding to taps.
        logo.setClickable(false);
        layoutTabs.setClickable(false);
    }

    private class CustomActionBarDrawerToggle extends ActionBarDrawerToggle {

        public CustomActionBarDrawerToggle(Activity hostActivity, DrawerLayout drawerLayout) {
            // The two string resources are the accessibility descriptions ActionBarDrawerToggle
            // uses for the open and closed states.
            super(hostActivity, drawerLayout, R.string.drawer_open, R.string.drawer_closed);
        }


        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            // Clears the action bar title and calls invalidateOptionsMenu, so the options menu is
            // rebuilt for the closed drawer.
            getSupportActionBar().setTitle("");
            getSupportActionBar().setIcon(R.drawable.ic_menu_close);
            invalidateOptionsMenu();
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // Hides the soft keyboard when a view has focus, so it does not stay over the opened
            // menu.
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            super.onDrawerOpened(drawerView);
            getSupportActionBar().setTitle("Menu");
            drawerToggle.setDrawerIndicatorEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_menu_close);
            invalidateOptionsMenu();
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            super.onDrawerSlide(drawerView, slideOffset);
            // shift the content and the action bar along with the drawer
            float moveLeft = mDrawerList.getWidth() * slideOffset;
            content.setX(moveLeft);
            ((View) getSupportActionBar().getCustomView().getParent().getParent()).setX(moveLeft);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new SyncProvider is created on every start, so a sync runs each time the activity
        // becomes visible. The results are only logged.
        final SyncProvider sync = new SyncProvider();

        // The subscription is cleared in onDestroy, not onStop, so a sync started here may keep
        // running while the activity is stopped.
        compositeDisposable.add(sync.sync()
                .subscribeOn(Schedulers.io())
                .subscribeWith(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(@NonNull Boolean aBoolean) {
                        Timber.d("Sync completed successfully");
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                        // Logs a fixed text when the error has no message.
                        Timber.e(error != null && error.getMessage() != null ? error.getMessage() : "error onSync");
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    public void setupActionBar(String label) {
        title.setText(label);
        home.setVisibility(View.VISIBLE);
        // Setting the static flag lets onSaveInstanceState keep the home icon across recreation.
        // Tapping the icon starts a fresh HomeActivity and clears the flag.
        HomeActivity.showHomeBtn = true;
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent homeIntent = new Intent(HomeActivity.this, HomeActivity.class);
                startActivity(homeIntent);
                showHomeBtn = false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume, so the keyboard does not open on its own when the screen
        // returns.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    public static boolean checkForWiFi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;

        // Returns true only when an active network exists and its type is TYPE_WIFI. Mobile or
        // other network types, and no active network at all, all give false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            // connected to the internet
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {

                return true;
            } else {
                return false;
            }
        }
        return isConnected;
    }

    @Override
    public void onBackPressed() {
        // Calling super first finishes this activity. The ACTION_MAIN intent with CATEGORY_HOME
        // then brings up the device home screen in a cleared task, so Back leaves the app instead
        // of returning to an earlier screen.
        super.onBackPressed();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

}
