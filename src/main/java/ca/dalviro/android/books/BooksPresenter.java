/*
 * Opens a book for the reader screen through one RxJava chain. openBook runs its lookups on an io
 * thread in a fixed order: content info and account together, then the file list under the book's
 * OPF folder, the table-of-contents HTML, spine and manifest, chapter sections, latest reading
 * history, and finally the file to open. Along the way it fills the shared PrepareBookModel and
 * writes the account, the book, the file list and, last, the whole model to the session manager as
 * JSON. On success it starts the reader activity on the main thread; on failure it clears the
 * saved book and model and reports to the view. Every call on the view is guarded, since
 * registerView and unregisterView can set or clear it at any time.
 */
package ca.dalviro.android.books;

import android.util.Log;

import ca.dalviro.android.CSA;
import ca.dalviro.android.async.UpdateTimeAsync;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.BookManifestContent;
import ca.dalviro.android.model.BookSpineContent;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.EPubActivityHistories;
import ca.dalviro.android.model.FileName;
import ca.dalviro.android.model.FileNamesWraper;
import ca.dalviro.android.model.PrepareBookModel;
import ca.dalviro.android.utils.BookViewOperations;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class BooksPresenter implements BookContract.Presenter {

    /**
     * Null while no view is registered; a chain that finishes then still writes the session but
     * shows nothing.
     */
    private BookContract.View view;
    /**
     * Holds each open-book subscription so onDestroyed can dispose it; clear leaves the container
     * usable for later openBook calls.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    BooksPresenter() {

    }

    private boolean isViewAttached() {
        return view != null;
    }

    @Override
    public void registerView(BookContract.View view) {
        this.view = view;
    }

    @Override
    public void unregisterView() {
        this.view = null;
    }

    /**
     * Stops any chain still running together with its remaining session writes, which
     * unregisterView alone does not do.
     */
    @Override
    public void onDestroyed() {
        compositeDisposable.clear();
    }

    @Override
    public void openBook(final Books book, final PrepareBookModel bookModel, final boolean readOldVersion) {
        if (isViewAttached()) {
            view.showProgressDialog(true);
        }
        final Gson gson = new Gson();
        // zip waits for both sources; the combiner saves the account to the session and passes on
        // only the content-info map.
        Disposable disposable = Single.zip(
                getOpenBookContentInfo(book.getBooksId()),
                getAccount(),
                new BiFunction<HashMap<String, String>, Accounts, HashMap<String, String>>() {
                    @Override
                    public HashMap<String, String> apply(HashMap<String, String> map, Accounts accounts) throws Exception {
                        CSA.getInstance().mSessionManager.setAccount(gson.toJson(accounts));
                        return map;
                    }
                }
        )
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<HashMap<String, String>, Single<List<FileNamesWraper>>>() {
                    @Override
                    public Single<List<FileNamesWraper>> apply(HashMap<String, String> map) throws Exception {
                        // The table-of-content entries are set on the book before it is
                        // serialized, so the session copy includes them.
                        book.setTableOfContentEpub3(map.get("tableOfContentEpub30File"));
                        book.setTableOfContentHtml(map.get("tableOfContentHtml"));
                        CSA.getInstance().mSessionManager.setOpenBook(gson.toJson(book));
                        String opfPathStr = map.get("opfPath");
                        // Content info without an opfPath falls back to the "OEBPS/" folder, and
                        // that same value is stored on bookModel.
                        if (opfPathStr == null) {
                            opfPathStr = "OEBPS/";
                        }
                        bookModel.setOpfPath(opfPathStr);

                        return getFileNamesWrapper(opfPathStr, book.getTitle());
                    }
                })
                .flatMap(new Function<List<FileNamesWraper>, Single<String>>() {
                    @Override
                    public Single<String> apply(List<FileNamesWraper> fileNamesWraperList) throws Exception {
                        // The file list is only saved to the session; the next step does not use
                        // it.
                        CSA.getInstance().mSessionManager.setFileNamesWrapper(gson.toJson(fileNamesWraperList));
                        return getTOCHtmlString(book);
                    }
                })
                .flatMap(new Function<String, Single<HashMap<String, String>>>() {
                    @Override
                    public Single<HashMap<String, String>> apply(String tocHtmlString) throws Exception {
                        bookModel.setTOCHtmlString(tocHtmlString);
                        return getSpineManifest(book.getProductId());
                    }
                })
                .flatMap(new Function<HashMap<String, String>, Single<HashMap<String, ArrayList<String>>>>() {
                    @Override
                    public Single<HashMap<String, ArrayList<String>>> apply(HashMap<String, String> spineAndManifestContent) throws Exception {
                        return getSections(spineAndManifestContent);
                    }
                })
                .flatMap(new Function<HashMap<String, ArrayList<String>>, Single<EPubActivityHistories>>() {
                    @Override
                    public Single<EPubActivityHistories> apply(HashMap<String, ArrayList<String>> sectionsMap) throws Exception {
                        // Sections have to be stored on bookModel here, because the next step and
                        // onSuccess read orderedChapters back from it.
                        bookModel.setSections(sectionsMap);

                        return getLatestActivityHistory(book, sectionsMap);
                    }
                })
                .flatMap(new Function<EPubActivityHistories, Single<FileName>>() {
                    @Override
                    public Single<FileName> apply(EPubActivityHistories ePubActivityHistories) throws Exception {
                        bookModel.setLatestActivityHistory(ePubActivityHistories);
                        // The history's chapter id decides which file getFileName returns.
                        bookModel.setCurrentChapterId(ePubActivityHistories.getChapterId());

                        ArrayList<String> orderedChapters = bookModel.getSections().get("orderedChapters");

                        return getFileName(orderedChapters, book, ePubActivityHistories.getChapterId());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<FileName>() {
                    @Override
                    public void onSuccess(FileName fileName) {
                        // Runs on the main thread and sets the renew-after-expired value for this
                        // user and book to 0 before the model is saved.
                        DatabaseHelper.getInstance(CSA.getInstance()).updateRenewAfterExpired(CSA.getInstance().mSessionManager.getUserId(), book.getBooksId(), 0);

                        // The active chapter is the opened file's position in orderedChapters, or
                        // 0 when it is not listed: for [a.xhtml, b.xhtml] and file b.xhtml,
                        // chapterId is 1.
                        int chapterId = 0;
                        ArrayList<String> orderedChapters = bookModel.getSections().get("orderedChapters");
                        if (orderedChapters.contains(fileName.getXhtmlFileName())) {
                            chapterId = orderedChapters.indexOf(fileName.getXhtmlFileName());
                        }
                        bookModel.setFileName(fileName);
                        bookModel.setActiveChapterId(chapterId);
                        // Saved only after the file name and active chapter are set, so the
                        // session copy is complete before the activity starts.
                        CSA.getInstance().mSessionManager.setBookModel(gson.toJson(bookModel));

                        UpdateTimeAsync updateTimeAsync = new UpdateTimeAsync();
                        updateTimeAsync.execute(book.getBooksId());

                        if (isViewAttached()) {
                            view.startActivity(readOldVersion);
                            view.showProgressDialog(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Qualified with BooksPresenter.this because this observer's own onError
                        // shadows the presenter method.
                        BooksPresenter.this.onError(e);
                    }
                });

        compositeDisposable.add(disposable);
    }

    /**
     * Falls back to "failed" when the throwable or its message is null; Crashlytics, the view and
     * Timber all receive the same text.
     */
    private void onError(Throwable throwable) {
        String error = "failed";
        if (throwable != null && throwable.getMessage() != null) {
            error = throwable.getMessage();
        }

        Crashlytics.log(Log.ERROR, "Open Book", error);

        if (isViewAttached()) {
            view.showProgressDialog(false);
            view.onFailure(error);
        }

        // Runs whether or not a view is attached; the account and file list saved earlier in the
        // chain are not cleared here.
        CSA.getInstance().mSessionManager.deleteOpenBookAndBookModel();
        Timber.e(error);
    }

    /**
     * Like the other fromCallable wrappers, nothing runs until the chain subscribes, and a thrown
     * exception or a null result becomes an error that reaches onError.
     */
    private Single<HashMap<String, String>> getSpineManifest(final Integer productId) {
        return Single.fromCallable(new Callable<HashMap<String, String>>() {
            @Override
            public HashMap<String, String> call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance()).getSpineAndManifestContent(productId);
            }
        });
    }

    private Single<ArrayList<BookSpineContent>> getSpineContentElements(final String spineContent) {
        return Single.fromCallable(new Callable<ArrayList<BookSpineContent>>() {
            @Override
            public ArrayList<BookSpineContent> call() throws Exception {
                return BookViewOperations.parsedSpineContent(spineContent);
            }
        });
    }

    private Single<ArrayList<BookManifestContent>> getManifestContentElements(final String manifestContent) {
        return Single.fromCallable(new Callable<ArrayList<BookManifestContent>>() {
            @Override
            public ArrayList<BookManifestContent> call() throws Exception {
                return BookViewOperations.parsedManifestElements(manifestContent);
            }
        });
    }

    /**
     * Both parsers run one after the other on the thread that subscribes, here the io thread of
     * openBook, and the results are combined into the map that openBook reads orderedChapters
     * from.
     */
    private Single<HashMap<String, ArrayList<String>>> getSections(HashMap<String, String> spineAndManifestContent) {
        return Single.zip(
                getSpineContentElements(spineAndManifestContent.get("spineContent")),
                getManifestContentElements(spineAndManifestContent.get("manifestContent")),
                new BiFunction<ArrayList<BookSpineContent>, ArrayList<BookManifestContent>, HashMap<String, ArrayList<String>>>() {
                    @Override
                    public HashMap<String, ArrayList<String>> apply(ArrayList<BookSpineContent> bookSpineContents, ArrayList<BookManifestContent> bookManifestContents) throws Exception {
                        return BookViewOperations.getSections(bookSpineContents, bookManifestContents);
                    }
                }
        );
    }

    private Single<EPubActivityHistories> getLatestActivityHistory(final Books book, final HashMap<String, ArrayList<String>> sections) {
        return Single.fromCallable(new Callable<EPubActivityHistories>() {
            @Override
            public EPubActivityHistories call() throws Exception {
                return BookViewOperations.latestEpubHistory(book, sections);
            }
        });
    }

    private Single<FileName> getFileName(final ArrayList<String> orderedChapters, final Books book, final String chapterID) {
        return Single.fromCallable(new Callable<FileName>() {
            @Override
            public FileName call() throws Exception {
                return BookViewOperations.getFileName(orderedChapters, book, chapterID);
            }
        });
    }

    private Single<HashMap<String, String>> getOpenBookContentInfo(final Integer bookId) {
        return Single.fromCallable(new Callable<HashMap<String, String>>() {
            @Override
            public HashMap<String, String> call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance()).getBookContentInfo(bookId);
            }
        });
    }

    private Single<String> getTOCHtmlString(final Books book) {
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return BookViewOperations.getTOCHtmlString(book);
            }
        });
    }

    private Single<Accounts> getAccount() {
        return Single.fromCallable(new Callable<Accounts>() {
            @Override
            public Accounts call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance()).fetchAccountById(CSA.getInstance().mSessionManager.getUserId());
            }
        });
    }

    /**
     * Walks root depth first and adds every regular file to the same list, with a path of
     * directory path + "/" + name. listFiles returns null when root is not a readable directory,
     * and the list then comes back unchanged, so a missing folder gives an empty list rather than
     * an error. The order inside a folder is whatever listFiles returns, which it does not fix.
     */
    private List<FileNamesWraper> getFilesInBook(File root, List<FileNamesWraper> fileNamesList) {
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String fileName = file.getName();
                    String filePath = root.getAbsolutePath() + "/" + fileName;
                    fileNamesList.add(new FileNamesWraper(fileName, filePath));
                } else if (file.isDirectory()) {
                    getFilesInBook(file, fileNamesList);
                }
            }
        }
        return fileNamesList;
    }

    private Single<List<FileNamesWraper>> getFileNamesWrapper(final String opfPathStr, final String bookTitle) {
        return Single.fromCallable(new Callable<List<FileNamesWraper>>() {
            @Override
            public List<FileNamesWraper> call() throws Exception {
                // A title that contains a double quote loses its first and last character before
                // spaces become underscores, so "\"My Book\"" gives My_Book.
                String title = bookTitle;
                if (title.contains("\"")) {
                    title = title.substring(1, title.length() - 1);
                    title = title.replace(" ", "_");
                } else {
                    title = title.replace(" ", "_");
                }
                // The path is the external files dir + "/" + title + "/" + opfPath, such as
                // .../My_Book/OEBPS/ with the default OPF path, and it is also saved to the
                // session.
                String bookFolderPath = CSA.getInstance().getExternalFilesDir(null) + "/" + title + "/" + opfPathStr;
                CSA.getInstance().mSessionManager.setBookFolderPath(bookFolderPath);
                File bookCompleteFolderPath = new File(bookFolderPath);

                return getFilesInBook(bookCompleteFolderPath, new ArrayList<FileNamesWraper>());
            }
        });
    }

}
