package ca.dalviro.android.search;

import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.SearchResult;
import ca.dalviro.android.model.SearchViewModel;

import java.util.List;

/**
 * Turns search hits into the data the search results page shows.
 */
public interface ContentSearchManager {

    /**
     * Receives the results page data, a SearchDictionary serialized with Gson.
     */
    interface SearchResultsCallback {
        void onSearchResultsFinished(String stringDictionary);
    }

    void loadSearchResults(SearchResultsCallback callback, String searchWord, boolean notesSelected,
                           List<SearchResult> allSearchResults, SearchViewModel searchViewModel, List<Markings> fetchedMarkings);

    void forceStopSearching();
}
