package ca.dalviro.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import ca.dalviro.android.adapter.BooksAdapter;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.Category;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The books screen: My Books, Available books, codes and opening a book, against the stand-in. */
public class BooksScreenTest extends AppTest {

    private BooksActivity start(Intent intent) {
        intent.setClass(CSA.getInstance(), BooksActivity.class);
        return Robolectric.buildActivity(BooksActivity.class, intent).setup().get();
    }

    /** Titles (with versions) the list shows, once it has some. */
    private static List<String> shown(final BooksActivity activity, final int listId) throws Exception {
        waitUntil(() -> list(activity, listId) != null && !list(activity, listId).isEmpty());
        List<String> titles = new ArrayList<>();
        for (Books b : list(activity, listId)) {
            titles.add((b.getTitle() + " " + b.getVersion()).replace("\"", ""));
        }
        return titles;
    }

    private static List<Books> list(BooksActivity activity, int listId) {
        RecyclerView view = activity.findViewById(listId);
        return view == null || view.getAdapter() == null ? null : ((BooksAdapter) view.getAdapter()).getList();
    }

    @Test
    public void availableBooksSortedSearchedAndByCategory() throws Exception {
        BooksActivity activity = start(new Intent().putExtra("open_fragment", "available"));
        assertEquals("[Notes on River Stones 1, The Lighthouse Keeper 2]", shown(activity, R.id.available_books_list).toString());
        activity.findViewById(R.id.order_by_latest).performClick();
        waitUntil(() -> list(activity, R.id.available_books_list).get(0).getTitle().contains("Lighthouse"));
        activity.findViewById(R.id.order_by_oldest).performClick();
        waitUntil(() -> list(activity, R.id.available_books_list).get(0).getTitle().contains("River"));
        activity.finish();

        BooksActivity search = start(new Intent().putExtra("open_fragment", "available").putExtra("search", "stones"));
        assertEquals("[Notes on River Stones 1]", shown(search, R.id.available_books_list).toString());
        search.finish();

        Category guides = new Category();
        guides.setId(1);
        guides.setName("Stories");
        BooksActivity category = start(new Intent().putExtra("selected_category", true).putExtra("category", guides));
        assertEquals("[The Lighthouse Keeper 2]", shown(category, R.id.available_books_list).toString());
    }
}
