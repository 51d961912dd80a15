/*
 * Gathers every occurrence of a search term in the selected page, and in the non-linear pages that
 * page links to, as page-and-offset SearchResults. loadAllResults runs getAllSearchResults on an
 * io thread through a Single held in the shared CompositeDisposable, and passes the callback a
 * copy of the results on the main thread. The selected table-of-contents entry decides whether the
 * whole page or only its section is scanned for links. Each distinct linked file found among the
 * non-linear links is fetched from the database and searched in turn. Results keep accumulating in
 * one lock-guarded field until forceStopSearching clears it along with pending subscriptions.
 */
package ca.dalviro.android.search;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.SearchResult;
import ca.dalviro.android.model.SearchViewModel;
import ca.dalviro.android.model.TreeItem;
import ca.dalviro.android.utils.HtmlParser;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class PrepareSearchResultsProvider implements PrepareSearchResultsManager {

    /**
     * Supplied by the caller. Clearing it disposes pending searches, so their callbacks are not
     * invoked.
     */
    private CompositeDisposable compositeDisposable;

    /**
     * The list accumulates across calls and is emptied only by forceStopSearching. It is touched
     * only under this object's lock; the callback receives a copy of it.
     */
    private ArrayList<SearchResult> allSearchResults = new ArrayList<SearchResult>();

    public PrepareSearchResultsProvider(CompositeDisposable compositeDisposable) {
        this.compositeDisposable = compositeDisposable;
    }

    @Override
    public void loadAllResults(final AllSearchResultsCallback callback, final BookHtmlPages fetchedBookHtmlPages, final String searchWord, final SearchViewModel searchViewModel, final ArrayList<TreeItem> treeItems, final int selectedItem) {

        // The work runs on an io thread, and the result is delivered on the Android main thread.
        compositeDisposable.add(
                getAllSearchResultsSingle(fetchedBookHtmlPages, searchWord, searchViewModel, treeItems, selectedItem)

                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<ArrayList<SearchResult>>() {
                            @Override
                            public void onSuccess(ArrayList<SearchResult> allSearchResults) {
                                callback.onAllSearchObjectsLoaded(allSearchResults);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A failure invokes no callback. Only the message, or a fixed text
                                // when there is none, is logged.
                                Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                            }
                        }));
    }

    /**
     * Force stop search by clearing the composite disposable and array lists
     */
    public synchronized void forceStopSearching() {
        Timber.d("forceStopSearching");
        if (compositeDisposable != null) {
            compositeDisposable.clear();
            allSearchResults.clear();
        }
    }


    private Single<ArrayList<SearchResult>> getAllSearchResultsSingle(final BookHtmlPages fetchedBookHtmlPages, final String searchWord
    ,final SearchViewModel searchViewModel,final ArrayList<TreeItem> treeItems, final int selectedItem) {
        // fromCallable defers the search until subscription and routes its exceptions to onError.
        return Single.fromCallable(new Callable<ArrayList<SearchResult>>() {
            @Override
            public ArrayList<SearchResult> call() throws Exception {
                return getAllSearchResults(fetchedBookHtmlPages, searchWord, searchViewModel,treeItems, selectedItem);
            }
        });
    }

    /**
     * Appends rather than replaces, so calls for several pages build one combined list.
     */
    private synchronized ArrayList<SearchResult> getAllSearchResults(BookHtmlPages fetchedBookHtmlPages, String searchWord
    ,SearchViewModel searchViewModel,ArrayList<TreeItem> treeItems, int selectedItem) {

        for (int index : ContentSearchOperations.findIndexes(searchWord, fetchedBookHtmlPages.getBodyContentWithout())) {

            SearchResult sr = new SearchResult();
            sr.setBhp(fetchedBookHtmlPages);
            sr.setIndex(index);
            allSearchResults.add(sr);
        }
        // For a subchapter only its own section of the content is scanned for links, otherwise the whole content
        String sectionContent = "";
        // selectedItem is one-based into treeItems. A value of 0 makes get(-1) throw outside the
        // try, which ends in onError after the page's own hits have already been appended. Depth 0
        // marks a top-level entry.
        if (treeItems.get(selectedItem - 1).getDepth() != 0) {
            try {
                // A null or empty content leaves sectionContent empty, so no links are followed.
                if (fetchedBookHtmlPages.getContent() != null && !fetchedBookHtmlPages.getContent().equals("")) {
                    // The section runs from the selected title's first occurrence to the next
                    // entry's title. If the entry is last, if either title is missing, or if the
                    // next title comes first, get or substring throws and sectionContent stays
                    // empty.
                    TreeItem next = searchViewModel.getTocArray().get((searchViewModel.getTocArray().indexOf(treeItems.get(selectedItem - 1)) + 1));
                    String nextTitle = next.getTitle();
                    sectionContent = fetchedBookHtmlPages.getContent().substring(fetchedBookHtmlPages.getContent().indexOf(treeItems.get(selectedItem - 1).getTitle()), fetchedBookHtmlPages.getContent().indexOf(nextTitle));
                }
            } catch (IndexOutOfBoundsException ex) {
            }
        } else {
            sectionContent = fetchedBookHtmlPages.getContent();
        }

        HtmlParser parser = new HtmlParser();
        // A top-level entry scans the whole raw content.
        ArrayList<String> bodylinks = parser.allHrefValues(sectionContent, "a");
        ArrayList<String> removedDuplicateLinks = new ArrayList<String>();
        // Keeps only non-linear links, each once, in order of first appearance.
        for (String link : bodylinks) {
            if (searchViewModel.getNonLinearLinks().contains(link)) {
                if (!removedDuplicateLinks.contains(link)) {
                    removedDuplicateLinks.add(link);
                }
            }
        }
        if (removedDuplicateLinks.size() > 0) {
            for (String filename : removedDuplicateLinks) {
                // Looks up the page by book id, search term and file name. A null result skips
                // that file.
                BookHtmlPages bhp = DatabaseHelper.getInstance(CSA.getInstance())
                        .fetchBookHtmlPagesByBookIdAndChapterName(searchViewModel.getOpenBook().getBooksId(), searchWord, filename);
                if (bhp != null) {
                    for (int index : ContentSearchOperations.findIndexes(searchWord, bhp.getBodyContentWithout())) {

                        SearchResult sr = new SearchResult();
                        sr.setBhp(bhp);
                        sr.setIndex(index);
                        allSearchResults.add(sr);
                    }
                }
            }
        }
        // Returns a copy, so the callback's list is unaffected by later calls or by
        // forceStopSearching clearing the field.
        return new ArrayList<SearchResult>(allSearchResults);
    }

}
