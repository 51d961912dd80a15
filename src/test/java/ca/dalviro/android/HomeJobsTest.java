/*
 * Drives HomeActivity and its FeaturedBooks pages against the BookServer started in AppTest,
 * changing connectivity or the API client per test. One group covers the offline path, which reads
 * categories and featured books saved in the database plus empty image files in external storage.
 * There, covers must match saved rows by file name. Other tests check the Available and My Books
 * buttons, retries on timeouts, and Wi-Fi-only caching of category images. The remaining tests
 * cover a refresh after a second home screen closes, the drawer toggle, the category and search
 * intents, and the drawer items and logo. Helpers add a featured page by index, read the books
 * screen's titles once a count is reached, and create empty files.
 */
package ca.dalviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import ca.dalviro.android.api.APIClient;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.fragment.FeaturedBooks;
import ca.dalviro.android.model.Category;
import ca.dalviro.android.utils.service.DownloadCategoriesImagesService;
import it.sephiroth.android.library.widget.HListView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.OkHttpClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** The home screen's jobs against the stand-in server. */
public class HomeJobsTest extends AppTest {

    @Test
    public void tabsOpenAvailableBooksAndMyBooksOnceLoggedIn() throws Exception {
        // Logged out, the My Books button is hidden.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.my_books_btn).getVisibility());
        home.findViewById(R.id.available_books_btn).performClick();
        Intent available = shadowOf(home).getNextStartedActivity();
        assertEquals("available", available.getStringExtra("open_fragment"));
        // Builds the books screen from the captured intent and waits for two available books.
        assertTrue(bookTitles(Robolectric.buildActivity(BooksActivity.class, available).setup().get(), 2)
                .contains("Notes on River Stones"));

        // Creates a session locally for user 1; a new home screen is then built so it sees the
        // login.
        CSA.getInstance().mSessionManager.createLoginSession(1, "token");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.my_books_btn).performClick();
        assertEquals("myBooks", shadowOf(home).getNextStartedActivity().getStringExtra("open_fragment"));
    }

    @Test
    public void offlineHomeShowsCachedCategoriesAndFeaturedBooks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // One saved category, one saved featured row and an empty 0.png for each give the offline
        // screen one of each to show.
        db.saveCategoriesForOfflineMode("Stories");
        db.saveFeaturedBooksForOfflineMode("The Lighthouse Keeper", "A keeper's year");
        touch(new File(app.getExternalFilesDir(null), "CSA/category/0.png"));
        touch(new File(app.getExternalFilesDir(null), "CSA/featured/0.png"));
        // With no active network, the home screen takes its offline path.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HListView strip = home.findViewById(R.id.categories_hList);
        assertEquals(1, strip.getAdapter().getCount());
        assertEquals("Stories", ((Category) strip.getAdapter().getItem(0)).getName());
        ViewPager pager = home.findViewById(R.id.vpFeatured);
        assertEquals("The Lighthouse Keeper", ((TextView) pager.findViewById(R.id.book_title)).getText().toString());
        // Offline, the disable_search view is shown.
        assertEquals(View.VISIBLE, home.findViewById(R.id.disable_search).getVisibility());
    }

    /** Offline, each featured cover goes with the saved row its file is named after; a cover with no row is left out. */
    @Test
    public void offlineFeaturedCoversKeepTheirTitles() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // Files are created out of order, so a cover can only end up with its title if matching is
        // by file name.
        for (int i : new int[] {3, 0, 5, 1, 4, 2}) {
            touch(new File(app.getExternalFilesDir(null), "CSA/featured/00" + i + ".png"));
        }
        for (int i = 0; i < 6; i++) {
            // Rows are saved in order, so row i has the title Book i.
            db.saveFeaturedBooksForOfflineMode("Book " + i, "About " + i);
        }
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (int i = 0; i < 6; i++) {
            View page = featuredPage(home, i).getView();
            Bitmap cover = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.book_cover)).getDrawable()).getBitmap();
            String title = ((TextView) page.findViewById(R.id.book_title)).getText().toString();
            // For example, the page showing Book 3 must have its bitmap loaded from a path ending
            // in 003.png.
            assertTrue(title, shadowOf(cover).getCreatedFromPath().endsWith(title.replace("Book ", "00") + ".png"));
        }

        // a seventh cover whose row was never saved; a seventh page counted while online
        touch(new File(app.getExternalFilesDir(null), "CSA/featured/006.png"));
        // The new home screen sees seven files, but the pager still counts six pages, one per
        // saved row.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(6, ((ViewPager) home.findViewById(R.id.vpFeatured)).getAdapter().getCount());
        // A page at index 6, added by hand, has no row and so shows an empty title.
        assertEquals("", ((TextView) featuredPage(home, 6).getView().findViewById(R.id.book_title)).getText().toString());
    }

    /** One featured page going while another's books are on their way leaves the other to show its book. */
    @Test
    public void featuredPageShowsItsBookWhenAnotherGoes() throws Exception {
        // A bare FragmentActivity hosts two featured pages; page 1 is removed while page 0's books
        // are still on their way.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final TextView title = featuredPage(host, 0).getView().findViewById(R.id.book_title);
        host.getSupportFragmentManager().beginTransaction().remove(featuredPage(host, 1)).commitNow();
        // Page 0 must still fill its title once the answer arrives.
        waitUntil(() -> title.length() > 0);
        assertEquals("Notes on River Stones", title.getText().toString());
    }

    /** A server that keeps timing out is asked again a few times, not for ever. */
    @Test
    public void featuredPageStopsAskingAServerThatKeepsTimingOut() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        // Replaces the app's API client with one whose interceptor counts each request and throws
        // a timeout, so no request reaches the server.
        CSA.getInstance().mApiClient = new Retrofit.Builder().baseUrl(server.baseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                .client(new OkHttpClient.Builder().addInterceptor(chain -> {
                    asked.incrementAndGet();
                    throw new SocketTimeoutException();
                }).build())
                .build().create(APIClient.class);
        // Adding one featured page starts its request against the failing client.
        featuredPage(Robolectric.buildActivity(FragmentActivity.class).setup().get(), 0);
        final long end = System.currentTimeMillis() + 2000;
        // Waits two seconds while idling the main looper, so any retries have time to run.
        waitUntil(() -> System.currentTimeMillis() > end);
        // the first ask and two more
        assertEquals(3, asked.get());
    }

    /** Adds the featured page of that index to the activity, as the home pager does. */
    private static FeaturedBooks featuredPage(FragmentActivity host, int index) {
        FeaturedBooks page = new FeaturedBooks();
        Bundle args = new Bundle();
        args.putInt("current_page", index);
        page.setArguments(args);
        // commitNow runs the transaction at once, so the page and its view exist when this
        // returns.
        host.getSupportFragmentManager().beginTransaction().add(page, "featured" + index).commitNow();
        return page;
    }

    @Test
    public void categoryImagesAreCachedOverWifiOnly() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The first screen runs on the default mobile connection: it loads three categories but
        // must not mark their images downloaded.
        ActivityController<HomeActivity> mobile = Robolectric.buildActivity(HomeActivity.class).setup();
        final HListView strip = mobile.get().findViewById(R.id.categories_hList);
        waitUntil(() -> strip.getAdapter().getCount() == 3);
        assertFalse(CSA.getInstance().mSessionManager.areCategoryImagesDownloaded());
        mobile.pause().stop().destroy();

        // Switches the active network to a connected Wi-Fi one before the second home screen
        // starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        ActivityController<HomeActivity> wifi = Robolectric.buildActivity(HomeActivity.class).setup();
        waitUntil(() -> CSA.getInstance().mSessionManager.areCategoryImagesDownloaded()
                && CSA.getInstance().mSessionManager.areFeaturedImagesDownloaded());
        wifi.pause().stop().destroy();
        // Started services are read one at a time until the category image download comes up,
        // passing over any other started service.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (download.getComponent() == null
                || !download.getComponent().getClassName().equals(DownloadCategoriesImagesService.class.getName())) {
            download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("category", download.getStringExtra("type"));
        // The request carries one URL per category, three here.
        assertEquals(3, download.getStringArrayListExtra("downloadUrls").size());
    }

    /** A second home screen (as the home icon opens) is closed: the first one's refresh still ends. */
    @Test
    public void refreshAfterASecondHomeScreenCloses() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final HListView strip = home.findViewById(R.id.categories_hList);
        waitUntil(() -> strip.getAdapter().getCount() == 3);
        // A second home screen is fully created and destroyed; the first one's refresh must still
        // finish.
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();

        final SwipeRefreshLayout swipe = home.findViewById(R.id.swipeContainer);
        // The refresh listener is read from SwipeRefreshLayout's mListener field by reflection and
        // called directly, as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Refreshing must be switched off once the refresh work ends.
        waitUntil(() -> !swipe.isRefreshing());
    }

    /** Opening the drawer turns its toggle to the open state. */
    @Test
    public void drawerToggleOpensWithTheDrawer() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idles the main looper so posted setup work is done before the drawer opens.
        shadowOf(Looper.getMainLooper()).idle();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(home.findViewById(R.id.relative_layout), false);
        Field toggle = HomeActivity.class.getDeclaredField("drawerToggle");
        toggle.setAccessible(true);
        // Progress 1 is the toggle's fully open state.
        assertEquals(1f, ((ActionBarDrawerToggle) toggle.get(home)).getDrawerArrowDrawable().getProgress(), 0f);
    }

    @Test
    public void categoryOpensItsBooks() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final HListView strip = home.findViewById(R.id.categories_hList);
        waitUntil(() -> strip.getAdapter().getCount() == 3);
        // Clicks position 2 of the three-category strip; the resulting books screen must list one
        // book.
        strip.performItemClick(null, 2, 0);
        Intent category = shadowOf(home).getNextStartedActivity();
        List<String> titles = bookTitles(Robolectric.buildActivity(BooksActivity.class, category).setup().get(), 1);
        assertEquals("[Notes on River Stones]", titles.toString());
    }

    @Test
    public void searchBoxSearchesTheCatalogue() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        EditText search = home.findViewById(R.id.search_box);
        search.setText("river");
        // The search action starts BooksActivity with the typed text as the search extra.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent searched = shadowOf(home).getNextStartedActivity();
        assertEquals("river", searched.getStringExtra("search"));
        assertEquals("[Notes on River Stones]",
                bookTitles(Robolectric.buildActivity(BooksActivity.class, searched).setup().get(), 1).toString());
    }

    @Test
    public void helpAboutCommunityContactAndShop() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Drawer positions: 4 starts a view intent, 5 shows the about text, 6 opens the community
        // page, and 7 starts a chooser wrapping an e-mail intent.
        home.onItemClick(null, null, 4, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
        home.onItemClick(null, null, 5, 0);
        waitUntil(() -> home.findViewById(R.id.text_about) != null);
        home.onItemClick(null, null, 6, 0);
        assertEquals("https://community.example/login.jspa?referer=%252Findex.jspa",
                shadowOf(home).getNextStartedActivity().getDataString());
        home.onItemClick(null, null, 7, 0);
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("training@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The logo opens the shop page.
        home.findViewById(R.id.logo).performClick();
        assertEquals("http://shop.example", shadowOf(home).getNextStartedActivity().getDataString());
    }

    /** Waits until the books screen lists `count` books and gives their titles. */
    static List<String> bookTitles(Activity books, final int count) throws Exception {
        final RecyclerView list = books.findViewById(R.id.available_books_list);
        // Waits for the adapter's count, since the list fills after the server answers; titles are
        // then read from the laid-out children.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.book_title)).getText().toString());
        }
        return titles;
    }

    private static void touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        // The file exists but is empty, so only its name and presence matter.
        assertFalse(file.length() > 0);
    }
}
