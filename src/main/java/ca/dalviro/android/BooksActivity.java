/*
 * Shows a two-page book screen (page 0 lists the user's books, page 1 lists available books) with
 * a side drawer of account and app actions. Paging is disabled, so the tab buttons, intent extras
 * and events switch pages through handleTabSelectionFromHomeActivity, which also restyles the tabs
 * and rebuilds the custom action bar title. moveDrawerToTop wraps the window's content in a drawer
 * before initDrawer fills it, and onItemClick maps list positions to menu actions. Between onStart
 * and onStop the activity receives EventBus events that drive a fragment-based loading dialog and
 * the static isBookSettingUP flag, and it forwards book-open requests to the presenter, which
 * answers through the BookContract.View methods. The page index, title, back text and tab
 * visibility are saved and restored across recreation.
 */
package ca.dalviro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.dalviro.android.adapter.BooksAdapter;
import ca.dalviro.android.adapter.SlideMenuAdapter;
import ca.dalviro.android.adapter.ViewPagerAdapter;
import ca.dalviro.android.books.BookContract;
import ca.dalviro.android.books.BookPresenterFactory;
import ca.dalviro.android.books.BooksPresenter;
import ca.dalviro.android.data.CheckInternetConnection;
import ca.dalviro.android.data.StringPreference;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.ErrorMessageEvent;
import ca.dalviro.android.download.SetUpEvent;
import ca.dalviro.android.fragment.AboutUsFragment;
import ca.dalviro.android.fragment.AvailableBooksFragment;
import ca.dalviro.android.fragment.ChangePassword;
import ca.dalviro.android.fragment.LoginFragment;
import ca.dalviro.android.fragment.RegisterFragment;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.Category;
import ca.dalviro.android.model.OpenBookEvent;
import ca.dalviro.android.model.PrepareBookModel;
import ca.dalviro.android.model.ProgressEvent;
import ca.dalviro.android.mvp.BasePresenterActivity;
import ca.dalviro.android.mvp.PresenterFactory;
import ca.dalviro.android.utils.HelpScreen;
import ca.dalviro.android.utils.LanguageUtils;
import ca.dalviro.android.utils.PermissionUtil;
import ca.dalviro.android.utils.callbacks.ShowMyBooksListener;
import ca.dalviro.android.utils.interfaces.Listener;
import ca.dalviro.android.utils.service.SyncService;
import ca.dalviro.android.view.CustomViewPager;
import ca.dalviro.android.view.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Acts as the presenter's view, as the drawer list's item-click handler and as the Listener that
 * can switch to the available page.
 */
public class BooksActivity extends BasePresenterActivity<BooksPresenter, BookContract.View> implements View.OnClickListener,
        AdapterView.OnItemClickListener, Listener, BookContract.View {

  private static final String TAG = "BooksActivity";
  private CustomViewPager viewPager;
  /**
   * Index of the page currently shown by the pager, 0 or 1; updated by the page listener and saved
   * under "type".
   */
  private int type;
  private DrawerLayout mDrawerLayout;
  private RelativeLayout mDrawerContent;
  private ListView mDrawerList;
  private TextView availableBooks;
  private TextView myBooks;
  private TextView actionBarTitle;
  private TextView actionbarBackText;
  private SlideMenuAdapter adapter;
  private ArrayList<String> menuItems = new ArrayList<>();
  /**
   * Title of the last drawer entry that replaced the main content; while non-empty it is shown
   * instead of the tab's default title.
   */
  public String selectedSlideMenu = "";
  private RelativeLayout content;
  /**
   * Flips on each tap of the language entry and tells the drawer adapter which mode to draw.
   */
  private boolean languageClicked = false;
  /**
   * Static, so it is shared by every instance and survives recreation; set while a book setup
   * dialog is wanted, cleared by progress and error events, and read in onResume to show the
   * dialog again.
   */
  public static AtomicBoolean isBookSettingUP = new AtomicBoolean(false);
  private Activity activity;
  private BooksPresenter presenter;
  /**
   * A title restored from saved state; empty means use the normal title rules. Used together with
   * backVisible.
   */
  private String actionTitle = "";
  private boolean backVisible = false;
  private ProgressDialog progressDialog;
  private ViewPagerAdapter viewPagerAdapter;
  private LinearLayout layoutTabs;
  /**
   * Both are read once in onCreate; landscapeMode picks where the drawer shows the email and
   * version, hasSoftKey holds whether the device has a permanent menu key.
   */
  private boolean landscapeMode, hasSoftKey;
  private CustomActionBarDrawerToggle drawerToggle;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);


    // Runs before the layout is inflated, so the views pick up strings for the chosen locale.
    LanguageUtils.setLocalization();
    setContentView(R.layout.books_activity);

    landscapeMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    hasSoftKey = ViewConfiguration.get(this).hasPermanentMenuKey();

    activity = BooksActivity.this;

    viewPager = (CustomViewPager) findViewById(R.id.pager);
    layoutTabs = (LinearLayout) findViewById(R.id.layout_tabs);
    myBooks = (TextView) findViewById(R.id.my_books_btn);
    availableBooks = (TextView) findViewById(R.id.available_books_btn);
    content = (RelativeLayout) findViewById(R.id.main_content);

    viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(viewPagerAdapter);

    // Page changes therefore come only from the setCurrentItem calls in this class.
    viewPager.setPagingEnabled(false);

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // Keeps type in step with the pager so onSaveInstanceState stores the page actually shown.
        type = position;
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });

    // Must run before initDrawer: the drawer views it looks up exist only after the drawer layout
    // has been added to the decor view.
    moveDrawerToTop();
    initDrawer();

    // A logged-out user has no books of their own, so only the available tab stays visible.
    if (!CSA.getInstance().mSessionManager.isLoggedIn()) {
      myBooks.setVisibility(View.GONE);
    }

    // The extras are checked in order and each match selects a page again, so the last matching
    // one wins; for example "open_fragment" set to anything other than "available" first selects
    // page 0, then a "search" extra moves to page 1.
    if (getIntent() != null) {
      if (getIntent().getStringExtra("open_fragment") != null && getIntent().getStringExtra("open_fragment").equals("available")) {
        handleTabSelectionFromHomeActivity(1);
      } else {
        handleTabSelectionFromHomeActivity(0);
      }

      if (getIntent().getBooleanExtra("valid_redeem", false)) {
        handleTabSelectionFromHomeActivity(1);
      }

      if (getIntent().getStringExtra("search") != null) {
        String searchQuery = getIntent().getStringExtra("search");
        handleTabSelectionFromHomeActivity(1);

        // The query is not applied here; it is stored in the "homeSearchText" shared preference
        // for code that reads that preference.
        StringPreference homeSearchText = new StringPreference(PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()), "homeSearchText");
        homeSearchText.set(searchQuery);
      }

      if (getIntent().getBooleanExtra("logged", false) || getIntent().getBooleanExtra("show feature", false)) {
        handleTabSelectionFromHomeActivity(1);
      }

      // Opens page 1 directly, without the tab restyling done by
      // handleTabSelectionFromHomeActivity, then titles the bar with the category and hides the
      // tabs.
      if (getIntent().getBooleanExtra("selected_category", false)) {
        viewPager.setCurrentItem(1);

        Category category = getIntent().getParcelableExtra("category");
        String name = category.getName();
        String categoryName = name;
        // A quoted name loses its first and last characters: "\"History\"" (length 9) becomes
        // substring(1, 8), which is History.
        if (name.contains("\"")) {
          categoryName = name.substring(1, name.length() - 1);
        }

        // true shows the back text, which finishes this activity.
        setupActionBar(categoryName, true);
        layoutTabs.setVisibility(View.GONE);
      }

      if (getIntent().getBooleanExtra("show redeem", false)) {
        handleTabSelectionFromHomeActivity(1);
      }

      if (getIntent().getBooleanExtra("featured_book", false)) {
        viewPager.setCurrentItem(1);
        setupActionBar(getResources().getString(R.string.featured), true);
        layoutTabs.setVisibility(View.GONE);
      }

      if (getIntent().getBooleanExtra("register", false)) {
        handleTabSelectionFromHomeActivity(1);
      }

    } else {

      // Without an intent the start page depends on the database: page 0 if the logged-in account
      // has at least one book, page 1 otherwise.
      if (DatabaseHelper.getInstance(getApplicationContext())
              .getActiveAccountBooks(CSA.getInstance().mSessionManager.getUserId()).size() > 0) {
        handleTabSelectionFromHomeActivity(0);
      } else {
        handleTabSelectionFromHomeActivity(1);
      }

    }

    myBooks.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        handleTabSelectionFromHomeActivity(0);
      }
    });

    availableBooks.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        handleTabSelectionFromHomeActivity(1);
      }
    });
  }

  @NonNull
  @Override
  protected String tag() {
    return TAG;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registration lasts from onStart to onStop, so the @Subscribe methods below only run while
    // the activity is visible.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    EventBus.getDefault().unregister(this);
    // A presenter progress dialog is dismissed so it does not outlive the visible activity.
    dismissProgressDialog();
    super.onStop();
  }

  @NonNull
  @Override
  protected PresenterFactory<BooksPresenter> getPresenterFactory() {
    return new BookPresenterFactory();
  }

  @Override
  protected void onPresenterCreatedOrRestored(@NonNull BooksPresenter mainPresenter) {
    // Kept for onOpenBookEvent; it stays null until the base class calls this, which is why that
    // handler checks for null.
    presenter = mainPresenter;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {

    // The title, back and tab flags are saved only when a title is showing; actionbarBackText is
    // set in the same setupActionBar call as actionBarTitle, so it is non-null here.
    outState.putInt("type", type);
    if (actionBarTitle != null && actionBarTitle.getText().toString().length() > 0) {
      outState.putString("actionbar_title", actionBarTitle.getText().toString());

      if (actionbarBackText.getVisibility() == View.VISIBLE) {
        outState.putBoolean("back_visible", true);
      } else {
        outState.putBoolean("back_visible", false);
      }

      if (layoutTabs.getVisibility() == View.VISIBLE) {
        outState.putBoolean("tabs_visible", true);
      } else {
        outState.putBoolean("tabs_visible", false);
      }
    }

    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Keeps the keyboard hidden when returning to the screen.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    // Reflects the static flag, so a setup that was running when the activity was recreated gets
    // its dialog back.
    if (isBookSettingUP.get()) {
      showLoadingDialog();
    } else {
      hideLoadingDialog();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {

    super.onRestoreInstanceState(savedInstanceState);
    // 0 (page 0) when no page was saved.
    int type = savedInstanceState.getInt("type");
    // A restored title is shown once by handleTabSelectionFromHomeActivity instead of the tab's
    // default title; later tab selections show their own titles.
    if (savedInstanceState.getString("actionbar_title") != null) {
      actionTitle = savedInstanceState.getString("actionbar_title");
      backVisible = savedInstanceState.getBoolean("back_visible");
    }

    // Restores the tab row visibility recorded by onSaveInstanceState.
    if (savedInstanceState.getBoolean("tabs_visible")) {
      layoutTabs.setVisibility(View.VISIBLE);
    } else {
      layoutTabs.setVisibility(View.GONE);
    }

    handleTabSelectionFromHomeActivity(type);
    actionTitle = "";
  }

  private void initDrawer() {
    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    mDrawerList = (ListView) findViewById(R.id.drawer);
    mDrawerContent = (RelativeLayout) findViewById(R.id.relative_layout);


    // The toggle is also the drawer listener, so its onDrawerSlide moves the content with the
    // drawer.
    drawerToggle = new CustomActionBarDrawerToggle(this, mDrawerLayout);
    mDrawerLayout.setDrawerListener(drawerToggle);

    // Fills menuItems before the adapter is built from it.
    addItems();

    adapter = new SlideMenuAdapter(getApplicationContext(), menuItems);

    LayoutInflater inflater = getLayoutInflater();

    View view = inflater.inflate(R.layout.slide_menu_header, mDrawerList, false);
    TextView title = (TextView) view.findViewById(R.id.menu_label);
    title.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mDrawerLayout.closeDrawer(mDrawerContent);
      }
    });
    ImageView cancelButton = (ImageView) view.findViewById(R.id.cancel_button);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mDrawerLayout.closeDrawer(mDrawerContent);
      }
    });
    // The header is not selectable and takes list position 0, so the seven menu items sit at
    // positions 1 to 7, which is the numbering used by onItemClick.
    mDrawerList.addHeaderView(view, null, false);

    mDrawerList.setBackgroundColor(getResources().getColor(R.color.slide_menu_background));
    mDrawerList.setAdapter(adapter);
    mDrawerList.setOnItemClickListener(this);

    // Account of the current user id; its email is read only when the session is logged in.
    Accounts user = DatabaseHelper.getInstance(getApplicationContext())
            .fetchAccountById(CSA.getInstance().mSessionManager.getUserId());
    RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.bottom_relative);
    TextView userInfo = (TextView) findViewById(R.id.user_mail);
    TextView versionApp = (TextView) findViewById(R.id.version);
    PackageInfo packageInfo = null;
    try {
      packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    String version = packageInfo.versionName;
    // The version is shown with a "v." prefix, for example versionName 2.1 gives "v.2.1".
    versionApp.setText("v." + version);

    if (hasSoftKey) {
      // On devices with a permanent menu key the bottom block loses its padding.
      bottomLayout.setPadding(0, 0, 0, 0);
    }

    // In portrait the email goes into the fixed bottom block; in landscape that block is hidden
    // and the same data goes into a list footer so it scrolls with the items.
    if (CSA.getInstance().mSessionManager.isLoggedIn()) {
      String email = user.getEmail();

      if (!landscapeMode) {
        if (email != null) {
          // Same quote stripping as for category names: the first and last characters are removed.
          if (email.contains("\"")) {
            email = email.substring(1, email.length() - 1);
          }
          userInfo.setText(email);
        }
      } else {
        //move user mail and versionApp to footer
        bottomLayout.setVisibility(View.GONE);

        LayoutInflater footerInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View footer = footerInflater.inflate(R.layout.user_info_footer, null, false);

        TextView footerVersion = (TextView) footer.findViewById(R.id.versionApp);
        TextView footerUserInfo = (TextView) footer.findViewById(R.id.userInfo);
        footerVersion.setText("v." + version);

        if (email != null) {
          if (email.contains("\"")) {
            email = email.substring(1, email.length() - 1);
          }
          footerUserInfo.setText(email);
        }
        mDrawerList.addFooterView(footer);
      }
    } else if (landscapeMode) {
      //move versionApp to footer
      bottomLayout.setVisibility(View.GONE);

      LayoutInflater footerInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      View footer = footerInflater.inflate(R.layout.user_info_footer, null, false);

      TextView footerVersion = (TextView) footer.findViewById(R.id.versionApp);
      TextView footerUserInfo = (TextView) footer.findViewById(R.id.userInfo);
      footerUserInfo.setText("");
      footerVersion.setText("v." + version);

      mDrawerList.addFooterView(footer);
    }
  }

  /**
   * Builds seven entries: the first two depend on login state (logout and change password, or
   * login and register), then language, help, about us, community and contact us in that fixed
   * order.
   */
  public void addItems() {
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

  /**
   * Takes the decor view's first child (the activity's whole window content, action bar included),
   * re-parents it into the drawer layout's content container and puts the drawer in its place, so
   * the drawer slides over the action bar as well.
   */
  private void moveDrawerToTop() {
    LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
    DrawerLayout drawer = (DrawerLayout) inflater.inflate(R.layout.drawer_layout, null);
    ViewGroup decor = (ViewGroup) this.getWindow().getDecorView();
    View child = decor.getChildAt(0);
    decor.removeView(child);
    LinearLayout container = (LinearLayout) drawer.findViewById(R.id.drawer_content);
    container.addView(child, 0);
    // The drawer list starts below the status bar, for example with 24 px of top padding when the
    // status bar is 24 px high.
    drawer.findViewById(R.id.drawer).setPadding(0, this.getStatusBarHeight(), 0, 0);
    decor.addView(drawer);
  }

  /**
   * Reads the platform's status_bar_height dimension; returns 0 when the resource id is not found.
   */
  public int getStatusBarHeight() {
    int result = 0;
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  /**
   * Hides the keyboard, then shows page 0 for type 0 and page 1 for any other value. The title
   * comes from, in order of priority, a restored actionTitle, then selectedSlideMenu, then the
   * tab's default; for example after opening About us from the drawer, tapping either tab still
   * shows the About us title.
   */
  public void handleTabSelectionFromHomeActivity(int type) {
    View view = this.getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    if (type == 0) {
      viewPager.setCurrentItem(0);
      viewPagerAdapter.notifyDataSetChanged();

      if (actionTitle.equals("")) {

        if (!selectedSlideMenu.equals("")) {
          setupActionBar(selectedSlideMenu, false);
        } else {
          setupActionBar(getResources().getString(R.string.my_books), false);
        }
      } else {
        setupActionBar(actionTitle, backVisible);
      }
      myBooks.setBackgroundResource(R.drawable.my_books_btn_selected);
      myBooks.setTextColor(getResources().getColor(R.color.white));
      availableBooks.setBackgroundResource(R.drawable.available_books_tab);
      availableBooks.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

    } else {
      viewPager.setCurrentItem(1);
      viewPagerAdapter.notifyDataSetChanged();

      if (actionTitle.equals("")) {
        if (!selectedSlideMenu.equals("")) {
          setupActionBar(selectedSlideMenu, false);
        } else {
          setupActionBar(getResources().getString(R.string.available), false);
        }
      } else {
        setupActionBar(actionTitle, backVisible);
      }

      myBooks.setBackgroundResource(R.drawable.my_books_tab);
      myBooks.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
      availableBooks.setBackgroundResource(R.drawable.available_books_selecte);
      availableBooks.setTextColor(getResources().getColor(R.color.white));
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Syncs the drawer indicator with the drawer's state once creation, including any state
    // restore, has finished.
    drawerToggle.syncState();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    drawerToggle.syncState();
    // The toggle consumes the home button tap to open or close the drawer.
    if (drawerToggle.onOptionsItemSelected(item)) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onClick(final View view) {
    // Does the same as the tab button listeners set in onCreate, and also keeps the keyboard
    // hidden.
    switch (view.getId()) {
      case R.id.my_books_btn:
        handleTabSelectionFromHomeActivity(0);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        break;
      case R.id.available_books_btn:
        handleTabSelectionFromHomeActivity(1);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        break;
    }
  }

  /**
   * Stops the sync service, ends the session, clears the saved filter, order, download and search
   * settings, then starts HomeActivity as a new task.
   */
  private void logout() {
    Intent serviceIntent = new Intent(this, SyncService.class);
    this.stopService(serviceIntent);

    CSA.getInstance().mSessionManager.logoutUser();
    CSA.getInstance().mSessionManager.deleteLoginSession();
    CSA.getInstance().mSessionManager.filterSelectionMyBooks("");
    CSA.getInstance().mSessionManager.orderSelectionMyBooks("");
    CSA.getInstance().mSessionManager.orderSelectionAvailableBooks("");
    CSA.getInstance().mSessionManager.setBookIsDownloading(-1, -1, "");
    CSA.getInstance().mSessionManager.setSearchedObject("");
    CSA.getInstance().mSessionManager.setSearchQuery("");
    CSA.getInstance().mSessionManager.setSearchedTOC("");
    Intent home = new Intent(this, HomeActivity.class);
    home.addCategory(Intent.CATEGORY_HOME);
    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(home);
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
    // Offline, only positions 1 (login or logout), 3 (language), 4 (help) and 5 (about us) work;
    // 2, 6 and 7 show the no-internet toast.
    if (!CheckInternetConnection.isConnectedToInternet(this) && position != 1 && position != 3 && position != 5 && position != 4) {
      Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG)
              .show();
    } else {
      switch (position) {
        case 1:
          // Position 1 holds logout or login depending on login state, so the item text decides
          // which action runs.
          if (mDrawerList.getItemAtPosition(position).toString()
                  .equals(getResources().getString(R.string.slide_logout))) {
            // Logout is refused while a book download is flagged as running.
            if (BooksAdapter.isBookDownloading.get()) {
              Toast.makeText(getApplicationContext(),
                      getResources().getString(R.string.cant_logout), Toast.LENGTH_LONG).show();
              break;
            }
            logout();
          } else {
            selectedSlideMenu = getResources().getString(R.string.slide_login);
            mDrawerLayout.closeDrawer(mDrawerContent);
            // Drawer screens replace the main content in place and set selectedSlideMenu so that
            // later tab selections keep their title.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, LoginFragment.newInstance()).commit();

            try {
              setupActionBar(getResources().getString(R.string.slide_login), false);
            } catch (NullPointerException e) {
              e.printStackTrace();

            }
          }
          break;
        case 2:
          if (mDrawerList.getItemAtPosition(position).toString()
                  .equals(getResources().getString(R.string.slide_change_pass))) {
            selectedSlideMenu = getResources().getString(R.string.slide_change_pass);
            mDrawerLayout.closeDrawer(mDrawerContent);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, ChangePassword.newInstance()).commit();
            setupActionBar(getResources().getString(R.string.slide_change_pass), false);
          } else {
            selectedSlideMenu = getResources().getString(R.string.slide_register);
            mDrawerLayout.closeDrawer(mDrawerContent);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, RegisterFragment.newInstance()).commit();
            setupActionBar(getResources().getString(R.string.slide_register), false);
          }
          break;
        case 3:
          // Only toggles the adapter's language mode and redraws the list; the drawer stays open.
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
        case 4:
          // Help needs storage permission; without it the permission is requested and the help
          // screen is not opened on this tap.
          if (PermissionUtil.isStoragePermissionGranted(this)) {
            HelpScreen helpScreen = new HelpScreen();
            helpScreen.copyReadAssets(this);
          } else {
            PermissionUtil.requestStoragePermission(this);
          }
          break;
        case 5:
          selectedSlideMenu = getResources().getString(R.string.slide_about_us);
          mDrawerLayout.closeDrawer(mDrawerContent);
          getSupportFragmentManager().beginTransaction()
                  .replace(R.id.main_content, AboutUsFragment.newInstance()).commit();
          setupActionBar(getResources().getString(R.string.slide_about_us), false);
          break;
        case 6:
          // Opens the community page in a browser through an ACTION_VIEW intent.
          mDrawerLayout.closeDrawer(mDrawerContent);
          Intent communityIntent = new Intent(Intent.ACTION_VIEW,
                  Uri.parse("https://community.example/login.jspa?referer=%252Findex.jspa"));
          startActivity(communityIntent);
          break;
        case 7:
          // Offers a chooser for an email with a preset recipient and subject and an empty body.
          Intent i = new Intent(Intent.ACTION_SEND);
          i.setType("plain/text");
          i.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@reader.example"});
          i.putExtra(Intent.EXTRA_SUBJECT, "Example Reader: Android");
          i.putExtra(Intent.EXTRA_TEXT, "");
          startActivity(Intent.createChooser(i, ""));
          break;
      }
    }
  }

  @Override
  public void onAvailableBtnClick() {
    // Switches only once the pager exists, since handleTabSelectionFromHomeActivity uses it.
    if (viewPager != null) {
      handleTabSelectionFromHomeActivity(1);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onSetUpEvent(SetUpEvent event) {
    BooksAdapter.isBookDownloading.set(false);
    if (event.isDialogNeeded()) {
      showLoadingDialog();
      isBookSettingUP.set(true);
    } else {
      hideLoadingDialog();
      isBookSettingUP.set(false);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onOpenBookEvent(OpenBookEvent event) {
    if (presenter != null) {
      presenter.openBook(event.getBooks(), new PrepareBookModel(), event.isOldVersion());
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onStopDialog(ProgressEvent event) {

    Timber.d("DownloadBookManager progressEvent");

    BooksAdapter.isBookDownloading.set(false);
    isBookSettingUP.set(false);
    hideLoadingDialog();

    if (!event.getMessage().equals("") && !event.getMessage().equals(CSA.getInstance().getResources().getString(R.string.book_downloaded))) {
      if (activity != null) {
        showAlertDialogWithoutTitle(event.getMessage(), activity);
      } else {
        Toast.makeText(CSA.getInstance(), event.getMessage(), Toast.LENGTH_LONG).show();
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onErrorMessageWhileDownload(ErrorMessageEvent event) {
    BooksAdapter.isBookDownloading.set(false);
    isBookSettingUP.set(false);

    if (!event.getErrorMessage().equals("")) {
      Toast.makeText(CSA.getInstance(), event.getErrorMessage(), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onNoInternetConnecton() {

  }

  @Override
  public void startActivity(boolean oldVersion) {
    Intent intent = new Intent(activity, TinyMCEActivity.class);
    intent.putExtra("old_version", oldVersion);
    activity.startActivity(intent);
  }

  @Override
  public void showProgressDialog(boolean withProgressDialog) {
    if (withProgressDialog) {
      showProgressDialog(this);
    } else {
      dismissProgressDialog();
    }
  }

  @Override
  public void onFailure(String errorMessage) {
    Timber.e(errorMessage);
    // The message is logged, while the user sees a fixed toast.
    Toast.makeText(this, "Unable to open Book", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    Intent intent = new Intent(this, HomeActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  /**
   * Sets the custom action bar layout again on each call and re-reads its views, so actionBarTitle
   * and actionbarBackText always point at the current bar, as onSaveInstanceState needs.
   */
  public void setupActionBar(String title, boolean backVisible) {

    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    getSupportActionBar().setCustomView(R.layout.home_actionbar);

    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    actionBarTitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.home_actionbar_title);
    actionBarTitle.setText(title);

    actionbarBackText = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.back_text);
    actionbarBackText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    ImageView homeIcon = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.home_icon);
    homeIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Leaving through the home icon clears the available-books search mode before opening
        // HomeActivity.
        AvailableBooksFragment.inSearchMode = false;
        Intent intent = new Intent(BooksActivity.this, HomeActivity.class);
        startActivity(intent);
      }
    });

    // Only one of the two views is made visible here; the other keeps the visibility it has in the
    // layout.
    if (backVisible) {
      actionbarBackText.setVisibility(View.VISIBLE);
    } else {
      homeIcon.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Looks the dialog up by its "SettingUpTag" tag and adds it only if absent, so repeated events
   * show one dialog. executePendingTransactions makes the add happen now, so a call right after
   * finds it; commitAllowingStateLoss lets the add go through even after state has been saved, and
   * any exception is ignored.
   */
  private void showLoadingDialog() {
    Timber.d("DownloadBookManager showLoadingDialog");
    ProgressDialogFragment pdf = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("SettingUpTag");
    if (pdf == null) {
      try {
        pdf = new ProgressDialogFragment();
        pdf.setCancelable(false);
        getFragmentManager().beginTransaction()
                .add(pdf, "SettingUpTag").commitAllowingStateLoss();
        getFragmentManager().executePendingTransactions();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Removes the tagged setup dialog if present; does nothing otherwise.
   */
  public void hideLoadingDialog() {
    Timber.d("DownloadBookManager hideLoadingDialog");
    ProgressDialogFragment pdf = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("SettingUpTag");
    if (pdf != null) {
      try {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(pdf).commitAllowingStateLoss();
      } catch (Exception e) {
        e.fillInStackTrace();
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void handleMyBooks(ShowMyBooksListener listener) {
    // Skipped while finishing; otherwise the tab row is shown again and page 0 selected.
    if (!activity.isFinishing()) {
      layoutTabs.setVisibility(View.VISIBLE);
      handleTabSelectionFromHomeActivity(0);
    }
  }

  private void showProgressDialog(Context context) {
    // At most one presenter dialog exists: a showing one is dismissed before a new one replaces
    // it.
    if (progressDialog != null && progressDialog.isShowing()) {
      dismissProgressDialog();
    }
    progressDialog = new ProgressDialog(context);
    progressDialog.setCancelable(false);
    // The message joins the two strings with ". ", as in "Loading. Please wait".
    progressDialog.setMessage(getResources().getString(R.string.loading) + ". " + getResources().getString(R.string.pls_wait));
    progressDialog.show();
  }

  private void dismissProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      // Nulling the field makes repeated calls, such as the one in onStop, do nothing.
      progressDialog = null;
    }
  }

  private void showAlertDialogWithoutTitle(String msg, Activity activity) {
    // A message-only dialog whose single OK button dismisses it.
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(msg)
            .setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            });

    builder.show();
  }

  /**
   * Drawer toggle that also updates the action bar title and icon on open and close and slides the
   * content along with the drawer.
   */
  private class CustomActionBarDrawerToggle extends ActionBarDrawerToggle {
    public CustomActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout) {
      super(activity,                    /* host Activity */
              drawerLayout,                  /* DrawerLayout object */
              R.string.drawer_open,          /* "open drawer" description */
              R.string.drawer_closed);        /* "close drawer" description */
    }

    @Override
    public void onDrawerClosed(View view) {
      super.onDrawerClosed(view);

      if (getSupportActionBar() != null) {
        // Clears the title on close; the icon and options menu are refreshed as well.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setIcon(R.drawable.ic_menu_close);
        invalidateOptionsMenu();
      }
    }

    @Override
    public void onDrawerOpened(View view) {
      super.onDrawerOpened(view);
      if (getSupportActionBar() != null) {
        // Shows "Menu" as the title while the drawer is open and keeps the drawer indicator
        // enabled.
        getSupportActionBar().setTitle("Menu");
        drawerToggle.setDrawerIndicatorEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_menu_close);
        invalidateOptionsMenu();
      }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
      super.onDrawerSlide(drawerView, slideOffset);
      // Moves the content and the action bar by the drawer list's width times the slide offset; a
      // 600 px list at offset 0.5 shifts both by 300 px.
      float moveFactor = (mDrawerList.getWidth() * slideOffset);
      content.setX(moveFactor);
      // The custom view's grandparent is the action bar's own view, so the whole bar moves, not
      // just the custom title.
      View actionBarView = (View) getSupportActionBar().getCustomView().getParent().getParent();
      actionBarView.setX(moveFactor);
    }
  }
}
