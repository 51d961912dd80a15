package ca.dalviro.android.search;

import ca.dalviro.android.model.SearchResult;

import java.util.ArrayList;

/**
 * Finds the positions of a search word in the book's pages.
 */
public interface FindIndexesManager {

    /**
     * Receives every hit found.
     */
    interface AllIndexesCallback {
        void onAllIndexesLoaded(ArrayList<SearchResult> allSearchResults);
    }
}
