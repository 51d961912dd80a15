package ca.dalviro.android.search;

import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.SearchResult;
import ca.dalviro.android.model.SearchViewModel;
import ca.dalviro.android.model.TreeItem;

import java.util.ArrayList;

/**
 * Collects the hits of a search within one table-of-contents entry and the pages it links to.
 */
public interface PrepareSearchResultsManager {

    /**
     * Receives every hit found.
     */
    interface AllSearchResultsCallback {
        void onAllSearchObjectsLoaded(ArrayList<SearchResult> allSearchResults);
    }

    void loadAllResults(AllSearchResultsCallback callback, BookHtmlPages fetchedBookHtmlPages, String searchWord,
                        SearchViewModel searchViewModel, ArrayList<TreeItem> treeItems, int selectedItem);
}
