/*
 * Starts HomeActivity and waits until the category strip has items and the featured pager shows a
 * page with a non-empty title. It then prints the server URL, the action bar title, each featured
 * book's title and description, each category name and the visible tabs.
 */
package ca.dalviro.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import ca.dalviro.android.model.Category;
import it.sephiroth.android.library.widget.HListView;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app (HomeActivity under Robolectric) against the stand-in server and prints what the
 * home screen shows. Not a test of the suite (its name is outside surefire's patterns): run it with
 * {@code mvn -o -q test -Dtest=ShowHome}.
 */
public class ShowHome extends AppTest {

    @Test
    public void show() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final HListView strip = home.findViewById(R.id.categories_hList);
        final ViewPager pager = home.findViewById(R.id.vpFeatured);
        // Both lists fill asynchronously, so the condition is polled rather than asserted right
        // after setup.
        waitUntil(() -> strip.getAdapter().getCount() > 0 && pager.findViewById(R.id.book_title) != null
                && ((TextView) pager.findViewById(R.id.book_title)).length() > 0);

        System.out.println("Server: " + server.baseUrl());
        System.out.println("Title: " + ((TextView) home.getSupportActionBar().getCustomView()
                .findViewById(R.id.home_actionbar_title)).getText());
        System.out.println("Featured books: " + pager.getAdapter().getCount());
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Each featured page is selected without animation and the main looper is drained so
            // that its fragment can build a view. A page whose fragment still has no view is
            // skipped.
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            View page = ((android.support.v4.app.Fragment) pager.getAdapter()
                    .instantiateItem(pager, i)).getView();
            if (page != null) {
                System.out.println("  " + ((TextView) page.findViewById(R.id.book_title)).getText()
                        + " - " + ((TextView) page.findViewById(R.id.book_description)).getText());
            }
        }
        ListAdapter categories = strip.getAdapter();
        System.out.println("Categories: " + categories.getCount());
        for (int i = 0; i < categories.getCount(); i++) {
            System.out.println("  " + ((Category) categories.getItem(i)).getName());
        }
        System.out.println("Tabs: "
                + tab(home, R.id.available_books_btn) + tab(home, R.id.my_books_btn));
    }

    /**
     * A visible tab prints as its text in brackets followed by a space, and a hidden tab prints as
     * nothing, so the printed line lists only the tabs shown.
     */
    private static String tab(HomeActivity home, int id) {
        TextView tab = home.findViewById(id);
        return tab.getVisibility() == View.VISIBLE ? "[" + tab.getText() + "] " : "";
    }
}
