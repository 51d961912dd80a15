/*
 * Robolectric checks of the home screen and the app's other screens. One test builds HomeActivity
 * and waits for its category strip and featured-book pager to fill. The other builds four more
 * activities, each with an empty intent, and checks that a view from each layout is present.
 */
package ca.dalviro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.TextView;
import ca.dalviro.android.model.Category;
import it.sephiroth.android.library.widget.HListView;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The app starts at its home screen against the stand-in server; every other screen opens. */
public class HomeScreenTest extends AppTest {

    @Test
    public void homeShowsServerCategoriesAndFeaturedBooks() throws Exception {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final HListView strip = home.findViewById(R.id.categories_hList);
        final ViewPager pager = home.findViewById(R.id.vpFeatured);
        // Both lists load asynchronously, so the test first waits for three categories, at least
        // one featured page and a non-empty title. Checking earlier could find an empty adapter or
        // a blank title.
        waitUntil(() -> strip.getAdapter().getCount() == 3 && pager.getAdapter().getCount() > 0
                && pager.findViewById(R.id.book_title) != null
                && ((TextView) pager.findViewById(R.id.book_title)).length() > 0);

        ListAdapter categories = strip.getAdapter();
        assertEquals("Stories", ((Category) categories.getItem(0)).getName());
        assertEquals("Guides", ((Category) categories.getItem(2)).getName());
        assertEquals("Notes on River Stones", ((TextView) pager.findViewById(R.id.book_title)).getText().toString());
    }

    @Test
    public void everyOtherScreenOpensWithItsLayout() {
        assertOpens(BooksActivity.class, R.id.layout_tabs);
        assertOpens(TinyMCEActivity.class, R.id.toolbar);
        assertOpens(GlobalSearchActivity.class, R.id.search_box);
        assertOpens(ReferenceMapActivity.class, R.id.table_of_content);
    }

    private static void assertOpens(Class<? extends Activity> screen, int viewId) {
        Activity activity = Robolectric.buildActivity(screen, new Intent()).setup().get();
        // The screen's simple name is the assertion message, so a failure names the activity whose
        // view was missing.
        assertNotNull(screen.getSimpleName(), activity.findViewById(viewId));
    }
}
