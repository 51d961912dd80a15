/*
 * Turns a list of search hits in book pages, and optionally the user's notes, into one JSON search
 * dictionary that is handed to a callback on the main thread. loadSearchResults wraps
 * prepareSearchResults in a Single that runs on an io thread and adds its subscription to the
 * shared CompositeDisposable. For each hit, prepareSearchResults cuts a snippet around it and
 * marks the term with a linked span. Snippets go into one of two lists depending on whether the
 * page's file name is among the view model's non-linear links. The page lists and resultStrings
 * are fields that grow across calls under the object lock until forceStopSearching clears them,
 * while notes are rebuilt on every call.
 */
package ca.dalviro.android.search;

import android.text.Html;

import ca.dalviro.android.CSA;
import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.LinearSearchItems;
import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.SearchDictionary;
import ca.dalviro.android.model.SearchNoteDictionary;
import ca.dalviro.android.model.SearchResult;
import ca.dalviro.android.model.SearchViewModel;
import ca.dalviro.android.model.TreeItem;
import ca.dalviro.android.utils.HtmlParser;

import com.google.gson.Gson;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class ContentSearchProvider implements ContentSearchManager {

    /**
     * Supplied by the caller. Every search subscription is added to it, so clearing it disposes a
     * pending search and its callback is not invoked.
     */
    private CompositeDisposable compositeDisposable;


    /**
     * Snippets from pages whose file name is among the non-linear links, with at most one per
     * chapter name. Serialized as the popup array.
     */
    private ArrayList<LinearSearchItems> linearArray = new ArrayList<>();
    /**
     * Snippets from all other pages, titled from the table of contents. Serialized as the book
     * HTML pages list.
     */
    private ArrayList<LinearSearchItems> nonlinearArray = new ArrayList<>();
    private ArrayList<SearchNoteDictionary> notes = new ArrayList<>();
    /**
     * Every snippet produced so far. A snippet already present is skipped, so identical text from
     * repeated hits or repeated calls is added only once.
     */
    private ArrayList<String> resultStrings = new ArrayList<>();


    public ContentSearchProvider(CompositeDisposable compositeDisposable) {
        this.compositeDisposable = compositeDisposable;
    }


    @Override
    public void loadSearchResults(final SearchResultsCallback callback, final String searchWord, final boolean notesSelected,
                                  final List<SearchResult> allSearchResults, final SearchViewModel searchViewModel, final List<Markings> fetchedMarkings) {

        // subscribeOn moves the callable, and with it the lock-holding work, onto an io thread.
        // observeOn delivers the JSON on the Android main thread.
        compositeDisposable.add(
                prepareSearchResultsSingle(searchWord, notesSelected, allSearchResults, searchViewModel, fetchedMarkings)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<String>() {
                            @Override
                            public void onSuccess(String searchResults) {
                                callback.onSearchResultsFinished(searchResults);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure the callback is not invoked. Only the message, or a
                                // fixed text when there is none, is logged.
                                Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                            }
                        }));
    }

    /**
     * Force stop search by clearing the compositedisposable and array lists. It waits for a
     * running prepareSearchResults, which holds the same lock, so the lists are not cleared
     * under it.
     */
    @Override
    public synchronized void forceStopSearching() {
        Timber.d("forceStopSearching");
        if (compositeDisposable != null) {
            compositeDisposable.clear();
            linearArray.clear();
            nonlinearArray.clear();
            notes.clear();
            resultStrings.clear();
        }
    }

    private Single<String> prepareSearchResultsSingle(final String searchWord,
                                                      final boolean notesSelected, final List<SearchResult> allSearchResults, final SearchViewModel searchViewModel, final List<Markings> fetchedMarkings) {
        // fromCallable defers the work until subscription. Any exception thrown by
        // prepareSearchResults arrives in onError.
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return prepareSearchResults(searchWord, notesSelected, allSearchResults, searchViewModel, fetchedMarkings);
            }
        });
    }

    /**
     * Holds the object lock, so it never interleaves with forceStopSearching or with another
     * search on this instance. Each SearchResult supplies a page and a character offset into its
     * markup-free body content. The whole accumulated state is serialized each time.
     */
    private synchronized String prepareSearchResults(final String searchWord,
                                        final boolean includedNotes, final List<SearchResult> allResults, final SearchViewModel searchViewModel, final List<Markings> markings) {
        if (allResults.size() > 0) {
            for (int i = 0; i < allResults.size(); i++) {
                BookHtmlPages book = allResults.get(i).getBhp();
                try {
                    int textStart = 0;
                    int textLength = 0;
                    int hitIndex = allResults.get(i).getIndex();
                    // Pages in the non-linear links go to linearArray below, and all other pages
                    // go to nonlinearArray.
                    boolean hasLinkOutsideTOC = searchViewModel.getNonLinearLinks().contains(book.getFileName());
                    // The window starts 50 characters before the hit, clamped at 0. textLength is
                    // searchWord.length() + 100, cut short so the window stays
                    // inside the content. For a hit at 200 with a 5-character term in 230
                    // characters, start is 150 and the length is 80 rather than 105, so the
                    // substring is (150, 230).
                    textStart = hitIndex - 50 < 0 ? 0 : hitIndex - 50;
                    textLength = (textStart + searchWord.length() + 100) > (book.getBodyContentWithout().length()) ? book.getBodyContentWithout().length() - textStart : searchWord.length() + 100;
                    String title = "";
                    // If a hit index lies beyond the content, the start or length comes out out of
                    // range and substring throws IndexOutOfBoundsException. The catch below then
                    // skips only that hit.
                    String surroundings = book.getBodyContentWithout().substring(textStart, textStart + textLength);


                    // The window is empty when textStart equals the content length, so such a hit
                    // adds nothing.
                    if (surroundings.length() > 0) {

                        // hitIndex - textStart is the hit's offset inside the window. It is 50
                        // unless the start was clamped.
                        String text = surroundingTextWithSpan(surroundings, searchWord, book.getFileName(), hitIndex - textStart);
                        if (!resultStrings.contains(text)) {
                            resultStrings.add(text);

                            if (hasLinkOutsideTOC) {
                                String chapterName = "";
                                // chapterName stays empty when the page has no h1 to h6, so all
                                // such pages share the empty chapter name.
                                if (getFirstHeading(book.getBodyContent()) != null) {
                                    chapterName = Html.fromHtml(getFirstHeading(book.getBodyContent())).toString();
                                }
                                LinearSearchItems linearItems = new LinearSearchItems(String.valueOf(book.getBookHtmlPageId()), text, chapterName);
                                // Only the first snippet for a chapter name is kept. Later hits in
                                // the same chapter are left out of linearArray even with different
                                // text, though they remain in resultStrings.
                                boolean foundChapter = false;
                                for (LinearSearchItems items : linearArray) {
                                    if (items.getChapterName().equals(chapterName)) {
                                        foundChapter = true;
                                        break;
                                    }
                                }
                                if (!foundChapter) {
                                    linearArray.add(linearItems);
                                }
                            } else {
                                // Take the title from the table of contents, falling back to the page's first heading
                                for (TreeItem treeItem : searchViewModel.getTocArray()) {
                                    if (treeItem.getHrefValue().equals(book.getFileName())) {
                                        title = treeItem.getTitle();
                                        break;
                                    }
                                }

                                // An empty string from the table of contents also counts as
                                // missing and falls back to the first heading.
                                if (title.length() == 0) {
                                    title = getFirstHeading(book.getBodyContent()) != null ? Html.fromHtml(getFirstHeading(book.getBodyContent())).toString() : "";
                                }

                                // Each distinct snippet is added, so one page can appear many
                                // times with different text.
                                nonlinearArray.add(new LinearSearchItems(String.valueOf(book.getBookHtmlPageId()), text, title));
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    // The exception is swallowed, so the loop goes on with the next hit.
                    e.fillInStackTrace();
                }

            }
        }

        // Unlike the page lists, notes hold only this call's matches.
        this.notes.clear();
        // Notes are searched only when requested and when markings exist. Otherwise the notes list
        // stays empty.
        if (includedNotes && markings != null && markings.size() > 0) {
            for (Markings m : markings) {
                String note = m.getNote();

                // Applies the same 50-before and term-plus-100 window to the note text. No catch
                // surrounds this loop, so an exception here ends the whole search in onError.
                for (int hitIndex : ContentSearchOperations.findIndexes(searchWord, note)) {

                    int startNote, snippetLength;
                    startNote = hitIndex - 50 < 0 ? 0 : hitIndex - 50;
                    snippetLength = (startNote + searchWord.length() + 100) > (note.length()) ? note.length() - startNote : searchWord.length() + 100;
                    // The note's sync guid is stored alongside the snippet so the note can be
                    // identified.
                    String noteIndicator = m.getSyncGuid();
                    SearchNoteDictionary searchNoteDictionary = new SearchNoteDictionary();
                    String noteSurroundings = note.substring(startNote, startNote + snippetLength);

                    String noteText = ContentSearchOperations.surroundingTextWithSpanNotes(noteSurroundings, searchWord,
                            m.getChapterId(), (hitIndex - startNote), m.getSyncGuid());
                    searchNoteDictionary.setStringText(noteText);
                    searchNoteDictionary.setSyncGuid(noteIndicator);
                    searchNoteDictionary.setChapterName(m.getChapter());
                    this.notes.add(searchNoteDictionary);
                }
            }
        }

        // The dictionary holds the field lists themselves, and Gson serializes them below while
        // the lock is still held.
        SearchDictionary dict = new SearchDictionary();
        dict.setPopupArray(linearArray);
        dict.setNotes(this.notes);
        dict.setBookHtmlPages(nonlinearArray);
        dict.setIncludeNotes(includedNotes);
        Timber.d("GlobalSearchActivity linearArray size %s ,notes size %s , nonLinearArray size %s", linearArray.size(), notes.size(), nonlinearArray.size());
        // Gives 1 for any session language other than en-US and 0 for en-US.
        dict.setCurrentLanguage(!CSA.getInstance().mSessionManager.getLanguage().equals("en-US") ? 1 : 0);
        return (new Gson()).toJson(dict);
    }

    /**
     * Wraps the searchWord.length() characters at textStart in a search-indicator span that links to
     * fileName. It requires textStart + searchWord.length() to be within stringToSpan; otherwise
     * substring throws IndexOutOfBoundsException, which the caller catches.
     */
    private String surroundingTextWithSpan(String stringToSpan, String searchWord, String fileName, int textStart) {
        // For example, a window of abcdefgh, a term of length 3 and textStart 2 give ab, then the
        // span around cde, then fgh.
        return stringToSpan.substring(0, textStart) +
                "<span class='searchindicator'><a href='" + fileName + "'>" + stringToSpan.substring(textStart, textStart + searchWord.length()) + "</a></span>" +
                stringToSpan.substring(textStart + searchWord.length(), stringToSpan.length());
    }

    /**
     * Tries h1 through h6 in order and returns the first value of the first level found, or null
     * if there is none. Each checked level is parsed twice.
     */
    private String getFirstHeading(String bookContent) {
        HtmlParser parser = new HtmlParser();
        if (parser.getTagValue("h1", bookContent).size() > 0) {
            return parser.getTagValue("h1", bookContent).get(0);
        } else if (parser.getTagValue("h2", bookContent).size() > 0) {
            return parser.getTagValue("h2", bookContent).get(0);
        } else if (parser.getTagValue("h3", bookContent).size() > 0) {
            return parser.getTagValue("h3", bookContent).get(0);
        } else if (parser.getTagValue("h4", bookContent).size() > 0) {
            return parser.getTagValue("h4", bookContent).get(0);
        } else if (parser.getTagValue("h5", bookContent).size() > 0) {
            return parser.getTagValue("h5", bookContent).get(0);
        } else if (parser.getTagValue("h6", bookContent).size() > 0) {
            return parser.getTagValue("h6", bookContent).get(0);
        }
        return null;
    }

}
