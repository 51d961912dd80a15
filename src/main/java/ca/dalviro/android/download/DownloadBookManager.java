/*
 * Downloads one book in two parallel parts: the .epub file, which is streamed to the app's
 * external files folder, and a JSON payload of page content plus the user's history and markings.
 * One shared manager holds the state for each download. startDownloadingBook resets that state and
 * starts both parts on a two-thread pool, and atomic flags let whichever part finishes second
 * start the unpacking. Unpacking is an RxJava chain that extracts the archive, writes the JSON
 * into the database and stores the table of contents. It then either confirms the download with
 * the server or, for a new version, removes the older book from the account. Progress, results and
 * errors reach the screens through EventBus posts and a system notification.
 */
package ca.dalviro.android.download;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import ca.dalviro.android.BooksActivity;
import ca.dalviro.android.CSA;
import ca.dalviro.android.R;
import ca.dalviro.android.adapter.BooksAdapter;
import ca.dalviro.android.async.ContentChaptersAsync;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.ConfirmDownloadResponse;
import ca.dalviro.android.model.Download;
import ca.dalviro.android.model.ErrorsObject;
import ca.dalviro.android.model.ProgressEvent;
import ca.dalviro.android.model.TreeItem;
import ca.dalviro.android.rest.RestClient;
import ca.dalviro.android.utils.HtmlParser;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Lazily created singleton. destroyInstance drops the static reference, so the next getInstance
 * call builds a fresh manager with its own disposables, while code that still holds the old object
 * keeps using it.
 */
public class DownloadBookManager {

    /**
     * Chooses which variant of the two download calls is used, leaving out the extra "Android"
     * argument when true. After unpacking, it also decides whether the old version is removed from
     * the account instead of confirming the download with the server.
     */
    private boolean downloadNewVersion;
    private Books selectedBookForDownload;
    /**
     * True while the file loop may keep reading, and startDownloadingBook refuses to start while
     * it is set. It is cleared by cancelDownload, by every failure path of the content request, by
     * finishProgressDownload (on success too) and by destroyInstance.
     */
    private AtomicBoolean downloadShouldContinue = new AtomicBoolean(false);
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set by the file part and by the content part when each is done, for the hand-off in
     * downloadBookContentAndUserData and downloadFile. Both are replaced with fresh objects on
     * every start, so each run begins with both false.
     */
    private AtomicBoolean isZipDownloadFinished;
    private AtomicBoolean isContentDownloadFinished;
    /**
     * Set by the content part on any failure. The file part reads it after its loop and reports a
     * server error instead of going on to unpack.
     */
    private AtomicBoolean hasDownloadContentFailed;
    /**
     * Set only by cancelDownload, which posts its own result, so the file part then ends without a
     * further message.
     */
    private AtomicBoolean isCancelled;
    /**
     * Set when the server answered with an error list. The file part then finishes with an empty
     * message, because the content part has already posted the server's text.
     */
    private AtomicBoolean hasErrorResponse;
    /**
     * The shared Download object whose fields carry the book id, sizes, percent and finished
     * state. The object itself is posted on EventBus as the progress event.
     */
    private Download download;
    /**
     * Whole megabytes of the file, truncated. The read loop writes it and sendProgress shows it.
     */
    private int totalFileSize;
    /**
     * Holds the unpacking chain and the cleanup deletions. destroyInstance clears it, which
     * disposes whatever is still running in it.
     */
    private CompositeDisposable compositeDisposable;
    private static DownloadBookManager instance = null;

    private DownloadBookManager() {
        download = Download.getInstance();
        compositeDisposable = new CompositeDisposable();
    }

    /**
     * Double-checked creation. The outer check skips the lock once the manager exists, and the
     * inner check stops two threads that both saw null from building two managers.
     */
    public static DownloadBookManager getInstance() {
        if (instance == null) {
            synchronized(DownloadBookManager.class) {
                if(instance==null){
                    instance = new DownloadBookManager();
                }
            }
        }
        return instance;
    }

    /**
     * Starts a download unless one is already running, as seen by either flag. The Download fields
     * are reset and posted only after initDownload returns, on the calling thread, while the two
     * tasks may already be running.
     */
    public void startDownloadingBook(final Books book, boolean downloadNewVersion) {

        // Don't download another file if already busy with a download
        if (BooksAdapter.isBookDownloading.get() || downloadShouldContinue.get())
            return;

        DownloadBookSyncManager.getInstance().clearResult();
        isZipDownloadFinished = new AtomicBoolean(false);
        isContentDownloadFinished = new AtomicBoolean(false);
        hasDownloadContentFailed = new AtomicBoolean(false);
        isCancelled = new AtomicBoolean(false);
        hasErrorResponse = new AtomicBoolean(false);
        selectedBookForDownload = book;
        this.downloadNewVersion = downloadNewVersion;

        // Set before the tasks are submitted, so a second startDownloadingBook call made meanwhile
        // is turned away at once.
        downloadShouldContinue.set(true);
        BooksAdapter.isBookDownloading.set(true);
        buildNotification();
        initDownload(book);

        // A finished value of 0 marks the run as in progress. finishProgressDownload later writes
        // 1 for success or 2 for failure.
        download.setFinished(0);
        download.setBookId(book.getProductId());
        download.setProgress(0);
        notifyListenersOnProgress();
    }

    /**
     * Runs the two parts at once on a pool of two threads: the first streams the .epub file, the
     * second asks for the content and user data. shutdown lets both submitted tasks finish but
     * accepts no more, so the threads end when the tasks do.
     */
    private void initDownload(final Books book) {

        ExecutorService tasksExecutorService = Executors.newFixedThreadPool(2);
        tasksExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseBody body;
                    // The call is synchronous on this worker thread. Retrofit gives a null body
                    // for a non-2xx reply, which downloadFile turns into the null_body failure.
                    if (!downloadNewVersion) {
                        body = RestClient.getInstance().service.downloadBook(book.getProductId(), "Android").execute().body();
                    } else {
                        body = RestClient.getInstance().service.downloadBook(book.getProductId()).execute().body();
                    }
                    downloadFile(body, book);

                } catch (OutOfMemoryError e) {
                    notifyListenersOnFailure();
                    finishProgressDownload(false, CSA.getInstance().getString(R.string.out_of_memory));
                } catch (IOException e) {
                    finishProgressDownload(false, CSA.getInstance().getString(R.string.connection_lost));
                }

            }
        });
        tasksExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // The id is unboxed into the int parameter, so a null id from the session throws
                // here. The request is enqueued, so this task returns at once and the reply
                // arrives later in a callback.
                Integer accountApplicationId = CSA.getInstance().mSessionManager.getAccountApplicationId();
                downloadBookContentAndUserData(accountApplicationId, book.getProductId(), book);
            }
        });

        tasksExecutorService.shutdown();
    }

    private void unzipAndWriteBookContent(final Books book, final JsonObject jsonObject) {

        // Unzip the book and write its content to the database, then build and store the table of contents
        compositeDisposable.add(Single.zip(unzip(BooksOperations.titleModification(book.getTitle())), writeContentToDb(jsonObject, book), new BiFunction<Boolean, String, String>() {
            @Override
            public String apply(@NonNull Boolean aBoolean, @NonNull String tocElement) throws Exception {
                // Only the TOC string is kept. unzip reports failure by an error, which stops
                // the chain before this runs.
                return tocElement;
            }
        }).flatMap(new Function<String, SingleSource<ArrayList<TreeItem>>>() {
            // A null TOC string, or one without an ol element, yields an empty list here, and the
            // chain still goes on.
            @Override
            public SingleSource<ArrayList<TreeItem>> apply(String tocElement) throws Exception {
                return getTreeItemList(tocElement, book);
            }
        })
        .flatMap(new Function<ArrayList<TreeItem>, SingleSource<Boolean>>() {
            // Writes one table-of-contents row per flattened item, and succeeds with true even for
            // an empty list.
            @Override
            public SingleSource<Boolean> apply(ArrayList<TreeItem> treeItems) throws Exception {
                return writeContentChapters(treeItems);
            }
        })
        .map(new Function<Boolean, Boolean>() {
            // For a new version, the older book is removed from the user's account, with its id
            // parsed from the book's parent string, and false is passed on to skip the server
            // confirmation. A parent that is not a whole number throws NumberFormatException,
            // which fails the chain and deletes the book. A first download passes true on.
            @Override
            public Boolean apply(Boolean aBoolean) throws Exception {
                if(downloadNewVersion){
                    DatabaseHelper.getInstance(CSA.getInstance()).deleteOldVersionBookFromAccount(Integer.parseInt(book.getParent()), CSA.getInstance().mSessionManager.getUserId());
                    return false;
                }
                return true;
            }
        })
        .subscribeOn(Schedulers.io())
        .flatMap(new Function<Boolean, SingleSource<ConfirmDownloadResponse>>() {
            // Only true leads to the confirmDownloadSuccess request. Otherwise a locally built
            // response takes the place of the server reply, so no network call is made.
            @Override
            public SingleSource<ConfirmDownloadResponse> apply(Boolean isNew) throws Exception {
                if(isNew){
                    return RestClient.getInstance().service.confirmDownloadSuccess(book.getProductId(), true);
                }
                return Single.just(new ConfirmDownloadResponse(new ErrorsObject(0, ""), 0, true));
            }
        })
        .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<ConfirmDownloadResponse>() {
                    // Runs on the main thread. An errors number of zero is the only outcome that
                    // keeps the book: it clears both busy flags, posts book_downloaded, opens the
                    // user's books and ends the run. Any server error deletes the book first and
                    // then posts the server's messages, whether or not the deletion succeeds.
                    @Override
                    public void onSuccess(@NonNull ConfirmDownloadResponse confirmDownloadResponse) {
                        if (confirmDownloadResponse != null) {
                            if (confirmDownloadResponse.getErrors().getErrorsNumber() == 0) {
                                BooksAdapter.isBookDownloading.set(false);
                                BooksActivity.isBookSettingUP.set(false);
                                EventBus.getDefault().post(new ProgressEvent(CSA.getInstance().getResources().getString(R.string.book_downloaded)));
                                BooksOperations.openMyBooks();
                                destroyInstance();
                            }
                            else {
                                final Integer accountId = CSA.getInstance().mSessionManager.getUserId();
                                compositeDisposable.add(BooksOperations.deleteBook(book.getTitle(), accountId).subscribeOn(Schedulers.io()).
                                        observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableCompletableObserver() {
                                            @Override
                                            public void onComplete() {
                                                BooksAdapter.isBookDownloading.set(false);
                                                BooksActivity.isBookSettingUP.set(false);
                                                EventBus.getDefault().post(new ProgressEvent(confirmDownloadResponse.getErrors().getMessagesString()));
                                                destroyInstance();
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                Timber.e(e);
                                                BooksAdapter.isBookDownloading.set(false);
                                                BooksActivity.isBookSettingUP.set(false);
                                                EventBus.getDefault().post(new ProgressEvent(confirmDownloadResponse.getErrors().getMessagesString()));
                                                destroyInstance();
                                            }
                                        }));
                            }

                        } else {
                            // A null reply ends the run with a fixed message, without deleting the
                            // book.
                            BooksAdapter.isBookDownloading.set(false);
                            BooksActivity.isBookSettingUP.set(false);
                            EventBus.getDefault().post(new ProgressEvent("Confirm Download Response body is invalid"));
                            destroyInstance();
                        }
                    }

                    // Any failure in the chain lands here, whether from unzipping, database
                    // writes, TOC building or the confirmation request. The book is deleted and
                    // the message is posted once the deletion ends. For an error whose message is
                    // "timeout", the posted text is "timeout Book is not downloaded, please try
                    // again later". If the deletion itself fails, the text is built from that
                    // error instead.
                    @Override
                    public void onError(Throwable e) {
                        final String errorMessage;

                        if(e != null && e.getMessage() != null){
                            errorMessage = e.getMessage().concat(" Book is not downloaded, please try again later");
                        }else {
                            errorMessage = "Book is not downloaded, please try again later";
                        }

                        Timber.e(e);
                        final Integer accountId = CSA.getInstance().mSessionManager.getUserId();
                        compositeDisposable.add(BooksOperations.deleteBook(book.getTitle(), accountId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableCompletableObserver() {
                            @Override
                            public void onComplete() {
                                BooksAdapter.isBookDownloading.set(false);
                                BooksActivity.isBookSettingUP.set(false);

                                EventBus.getDefault().post(new ProgressEvent(errorMessage));
                                destroyInstance();
                            }

                            @Override
                            public void onError(Throwable e) {
                                BooksAdapter.isBookDownloading.set(false);
                                BooksActivity.isBookSettingUP.set(false);
                                final String errorMessage;

                                if(e != null && e.getMessage() != null){
                                    errorMessage = e.getMessage().concat(" Book is not downloaded, please try again later");
                                }else {
                                    errorMessage = "Book is not downloaded, please try again later";
                                }

                                Timber.e(e);

                                EventBus.getDefault().post(new ProgressEvent(errorMessage));
                                destroyInstance();
                            }
                        }));
                    }
                }));
    }

    /**
     * Downloads the book content and the user's data for the book from the service.
     *
     * @param book book object that is being downloaded
     */
    private void downloadBookContentAndUserData(final int accountApplicationId, final int productId, final Books book) {

        // The Z pattern with the UTC zone always prints +0000 as the offset, so the timestamp has
        // the form yyyy-MM-dd HH:mm:ss+0000 in US digits.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String timestamp = sdf.format(new Date());

        Call<JsonObject> call;

        // Mirrors the choice in the file part: a first download passes "Android" as an extra
        // argument, and a new version leaves it out.
        if (!downloadNewVersion) {
            call = RestClient.getInstance().service.downloadBookContentAndUserData(accountApplicationId, productId, timestamp, true, "Android");
        } else {
            call = RestClient.getInstance().service.downloadBookContentAndUserData(accountApplicationId, productId, timestamp, true);
        }

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject responseObject = response.body();
                    if (responseObject != null) {

                        // The body must hold an Errors object with ErrorsNumber. Without them the
                        // lookup throws inside this callback.
                        JsonObject errors = responseObject.getAsJsonObject("Errors");
                        int errorsNumber = errors.get("ErrorsNumber").getAsInt();

                        if (errorsNumber == 0) {
                            JsonObject jsonObject = responseObject.getAsJsonObject("Result");
                            // Hands the result to the sync manager. If the file part finishes
                            // second, it reads the result from there through getResult.
                            DownloadBookSyncManager.getInstance().setDownloadContentFinished(jsonObject);
                            isContentDownloadFinished.set(true);
                            // Whichever of the two parallel tasks finishes second starts the
                            // unpacking. The content task marks itself finished, and if the file
                            // is already on disk it takes its own flag back in one step; the file
                            // task takes the same flag, so only one of them starts a run.
                            if (isZipDownloadFinished.get() && isContentDownloadFinished.compareAndSet(true, false)) {
                                unzipAndWriteBookContent(book, jsonObject);
                            }

                        } else {

                            String errorMessageString = errors.get("MessagesString").getAsString();
                            Timber.e(errorMessageString);

                            // Clearing downloadShouldContinue makes the file loop stop at its next
                            // chunk. hasErrorResponse tells that loop to finish with an empty
                            // message, since the server's text is posted here.
                            downloadShouldContinue.set(false);
                            hasDownloadContentFailed.set(true);
                            hasErrorResponse.set(true);
                            BooksAdapter.isBookDownloading.set(false);
                            BooksActivity.isBookSettingUP.set(false);

                            EventBus.getDefault().post(new ProgressEvent(errorMessageString));
                            Timber.d("ProgressEvent errorResponse");
                        }

                    } else {

                        // Stops the file part as above, with a fixed message, and also posts
                        // SetUpEvent(false). hasErrorResponse stays false, so the file part
                        // finishes with the server-error string.
                        downloadShouldContinue.set(false);
                        hasDownloadContentFailed.set(true);
                        BooksAdapter.isBookDownloading.set(false);
                        BooksActivity.isBookSettingUP.set(false);
                        EventBus.getDefault().post(new ProgressEvent("Response body is invalid"));
                        EventBus.getDefault().post(new SetUpEvent(false));
                    }
                } else {
                    // A non-2xx reply stops the file part the same way. No SetUpEvent is posted on
                    // this path.
                    downloadShouldContinue.set(false);
                    hasDownloadContentFailed.set(true);
                    BooksAdapter.isBookDownloading.set(false);
                    BooksActivity.isBookSettingUP.set(false);
                    EventBus.getDefault().post(new ProgressEvent("Request is unsuccessful"));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Reached on a network failure or a body that could not be converted. The flags
                // stop the file part, and the connection_lost text is posted.
                hasDownloadContentFailed.set(true);
                downloadShouldContinue.set(false);
                BooksAdapter.isBookDownloading.set(false);
                BooksActivity.isBookSettingUP.set(false);
                EventBus.getDefault().post(new ProgressEvent(CSA.getInstance().getString(R.string.connection_lost)));
            }
        });
    }

    /**
     * Writes downloaded book in directory.
     *
     * @param body response body holding the book file
     * @throws IOException if reading or writing the file fails
     */
    private void downloadFile(ResponseBody body, final Books book) throws IOException {

        // A null body ends the run as a failure before any file is opened.
        if (body == null) {
            finishProgressDownload(false, CSA.getInstance().getString(R.string.null_body));
            return;
        }

        long fileSize;
        int count;
        byte data[] = new byte[1024 * 4];
        long total = 0;
        OutputStream output;
        InputStream input;
        int progress;

        // contentLength is the Content-Length header value, or -1 when the server sends none. The
        // size and percent below divide by it, so they only make sense when it is positive.
        fileSize = body.contentLength();
        input = new BufferedInputStream(body.byteStream(), 8192);

        String fileName = BooksOperations.titleModification(book.getTitle());

        // Writes to <external files dir>/<modified title>.epub, the same path unzip later opens.
        // An existing file of that name is overwritten.
        output = new FileOutputStream(CSA.getInstance().getExternalFilesDir(null) + File.separator + fileName + ".epub");

        long startTime = System.currentTimeMillis();
        int timeCount = 1;

        // Reads up to 4 KB at a time from an 8 KB buffered stream until the body ends.
        while ((count = input.read(data)) != -1) {

            // Checked before writing, so the chunk read when a stop is seen is dropped and the
            // file is left partial.
            if (!downloadShouldContinue.get())
                break;

            total += count;

            // Calculate total file size in MB
            totalFileSize = (int) (fileSize / (Math.pow(1024.0, 2.0)));
            // Recomputed and stored on every chunk, though the header size does not change during
            // the loop.
            download.setTotalFileSize(totalFileSize);

            // Send a progress update every second
            if (System.currentTimeMillis() - startTime > 1000 * timeCount) {
                // Worked example: for a 10,485,760-byte file with 3,145,728 bytes read, the total
                // is 10 MB, the current size is 3 MB, and the percent is 3,145,728 * 100 /
                // 10,485,760 = 30.
                download.setCurrentFileSize((int) Math.round((total / (Math.pow(1024.0, 2.0)))));
                progress = (int) (total * 100 / fileSize);
                download.setProgress(progress);
                sendProgress();
                // The next update waits until 1000 * timeCount ms after the start. After a long
                // stall the threshold moves only one second per update, so several updates can
                // follow in quick succession.
                timeCount++;
            }
            output.write(data, 0, count);
        }

        // The streams are closed for both a finished and a stopped loop, before the outcome is
        // chosen.
        output.flush();
        output.close();
        input.close();

        // The loop was stopped. A cancel has already reported itself, an error reply gets an empty
        // message, and other content failures show the server-error text.
        if (!downloadShouldContinue.get()) {
            if (!isCancelled.get()) {
                if(hasErrorResponse.get()){
                    finishProgressDownload(false, "");
                } else {
                    finishProgressDownload(false, CSA.getInstance().getString(R.string.book_not_downloaded_server_error));
                }
            }
        } else {
            // The file is complete but the content part failed, so no unpacking is tried.
            if(hasDownloadContentFailed.get()){
                finishProgressDownload(false, CSA.getInstance().getString(R.string.book_not_downloaded_server_error));
                return;
            }
            // On success this also clears downloadShouldContinue, so from here on only
            // BooksAdapter.isBookDownloading holds off another start.
            finishProgressDownload(true, CSA.getInstance().getString(R.string.download_finished));
            isZipDownloadFinished.set(true);
            // This is the other side of the hand-off. The file is done and the content arrived
            // earlier: taking the content flag keeps the content task from a second start, the
            // zip flag is cleared, and the stored content result is used.
            if (isContentDownloadFinished.compareAndSet(true, false)) {
                isZipDownloadFinished.set(false);
                // Tells the screens that setup of the book begins. Unpacking then runs with the
                // stored content result.
                EventBus.getDefault().post(new SetUpEvent(true));
                Timber.d("SetUpEvent 1");
                JsonObject result = DownloadBookSyncManager.getInstance().getResult();
                // A missing stored result posts SetUpEvent(false) and ends the run without a
                // message.
                if (result != null) {
                    unzipAndWriteBookContent(book, result);
                } else {
                    notifyListenersOnFailure();
                }
            } else if(!hasDownloadContentFailed.get() && !isContentDownloadFinished.get() && !hasErrorResponse.get()){
                // The content has not arrived yet, so the setup screen is shown now and the
                // content callback starts the unpacking later.
                EventBus.getDefault().post(new SetUpEvent(true));
                Timber.d("SetUpEvent 2");
            }

        }
    }

    /**
     * Cancels the current download
     */
    public void cancelDownload() {
        // Must follow startDownloadingBook, since the cancel flag, the selected book and the
        // notification are all set up there. Clearing downloadShouldContinue stops the read loop,
        // which then finishes silently because isCancelled is set.
        isCancelled.set(true);
        downloadShouldContinue.set(false);

        String fileName = BooksOperations.titleModification(selectedBookForDownload.getTitle());

        // Deletes the downloaded .epub by the same modified title that the file part used.
        BooksOperations.deleteZipFile(fileName, CSA.getInstance());
        finishProgressDownload(false, CSA.getInstance().getString(R.string.canceled));
        // Ending the run also disposes any unpacking chain still in progress.
        destroyInstance();
    }

    /**
     * Sends progress update to notifcation
     */
    private void sendProgress() {

        notifyListenersOnProgress();

        // The bar runs from 0 to 100, fed with the percent from the read loop. For the example
        // above, the text reads the download_file_message string followed by 3/10 MB, since
        // File.separator is "/" on Android.
        notificationBuilder.setProgress(100, download.getProgress(), false);
        notificationBuilder.setContentText(CSA.getInstance().getString(R.string.download_file_message) + download.getCurrentFileSize() + File.separator + totalFileSize + " MB");
        // Every notice in this class uses id 0, so each update replaces the one before.
        notificationManager.notify(0, notificationBuilder.build());

    }

    /**
     * Finishes the download and sends the final progress update.
     */
    private void finishProgressDownload(boolean isSuccess, String message) {

        downloadShouldContinue.set(false);
        // 1 marks success and 2 marks failure; startDownloadingBook wrote 0 for in progress.
        download.setFinished(isSuccess ? 1 : 2);

        if (isSuccess)
            download.setBookId(selectedBookForDownload.getProductId());

        notifyListenersOnProgress();
        // The final text is posted and the notification is removed right after, so the system
        // notice disappears once the run ends.
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentText(message);
        notificationManager.notify(0, notificationBuilder.build());
        notificationManager.cancel(0);

        // Failures also clear both busy flags, post the message as an ErrorMessageEvent, and post
        // an empty ProgressEvent.
        if (!isSuccess) {
            BooksAdapter.isBookDownloading.set(false);
            BooksActivity.isBookSettingUP.set(false);
            EventBus.getDefault().post(new ErrorMessageEvent(message));
            EventBus.getDefault().post(new ProgressEvent(""));
        }
    }

    /**
     * Builds notification
     */
    private void buildNotification() {
        // Creates the builder used by sendProgress and finishProgressDownload, so it must run
        // before either of them.
        notificationManager = (NotificationManager) CSA.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(CSA.getInstance())
                .setSmallIcon(R.drawable.csa_main_logo)
                .setContentTitle(CSA.getInstance().getString(R.string.download))
                .setContentText(CSA.getInstance().getString(R.string.downloading_file)).setAutoCancel(true);
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Sends progress update to the listener
     */
    private void notifyListenersOnProgress() {
        // The same Download object is posted each time, so a subscriber sees its latest fields,
        // not a copy.
        EventBus.getDefault().post(download);   // post data
    }

    /**
     * Notifies listeners on result.
     */
    private void notifyListenersOnFailure() {
        // Ends the run without a message; it is used when unpacking cannot start.
        EventBus.getDefault().post(new SetUpEvent(false));
        destroyInstance();
    }

    /**
     * Package-visible step that ends a run. It clears BooksAdapter.isBookDownloading and
     * downloadShouldContinue but leaves BooksActivity.isBookSettingUP as it is. Clearing the
     * disposables cancels any pipeline still in the composite, and the composite stays usable.
     */
    void destroyInstance() {

        Timber.d("DownloadBookManager destroyInstance");

        BooksAdapter.isBookDownloading.set(false);
        downloadShouldContinue.set(false);

        // Drops the static reference only; this object is still used by any code that holds it.
        if (instance != null) {
            instance = null;
        }
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
    }

    /**
     * Extracts <external files dir>/<name>.epub into the folder <external files dir>/<name>/. The
     * work runs when the chain subscribes, on the io thread given by subscribeOn.
     */
    private Single<Boolean> unzip(final String bookName) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    ZipFile zipFile = new ZipFile(CSA.getInstance().getExternalFilesDir(null) + File.separator
                            + bookName + ".epub");
                    BooksOperations.unzipBook(zipFile,
                            CSA.getInstance().getExternalFilesDir(null) + File.separator + bookName + File.separator);
                    return true;
                } catch (Exception e) {
                    // On any failure the half-extracted folder is removed; the .epub file stays.
                    // The error fails the chain, which deletes the book.
                    BooksOperations.deleteBookFromStorage(new File(CSA.getInstance().getExternalFilesDir(null)
                            + File.separator + bookName));
                    throw e;
                }
            }
        });
    }

    /**
     * Runs on subscription inside Single.zip and returns the book's TOC HTML string, which feeds
     * getTreeItemList.
     */
    private Single<String> writeContentToDb(final JsonObject result, final Books selectedBook) {
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // BookHtmlPages, BookStyleSheets, Book, EPubHistoryActivities and Markings must
                // all be present. Fields read without a has() check must also be present (the ids,
                // ProductId, datePurchased, AccountId, bookID, actionType), or the chain fails and
                // the book is deleted. Optional fields fall back to "" or -1 (ModifiedContent to null,
                // so the original style sheet is used), and textLength falls back to 0.
                JsonArray bookHtmlPages = result.getAsJsonArray("BookHtmlPages");
                if (bookHtmlPages.size() > 0) {
                    for (int i = 0; i < bookHtmlPages.size(); i++) {

                        String content = bookHtmlPages.get(i).getAsJsonObject().has("Content") && !bookHtmlPages.get(i).getAsJsonObject().get("Content").isJsonNull() ?
                                bookHtmlPages.get(i).getAsJsonObject().get("Content").getAsString() : "";

                        // Page content over 200,000 characters is saved in slices, in order. For
                        // example, 450,000 characters give three calls with 200,000, 200,000 and
                        // 50,000 characters. Shorter content, even an empty string, is saved in
                        // one call.
                        if (content.length() > 200000) {
                            while (content.length() > 0) {
                                String contentPartToSave;
                                if (content.length() > 200000) {
                                    contentPartToSave = content.substring(0, 200000);
                                } else {
                                    contentPartToSave = content;
                                }
                                DatabaseHelper.getInstance(CSA.getInstance()).saveBookHtmlPageContent(bookHtmlPages.get(i).getAsJsonObject().get("BookId").getAsInt(), bookHtmlPages.get(i).getAsJsonObject().get("BookHtmlPageId").getAsInt(), contentPartToSave);

                                content = content.substring(contentPartToSave.length());
                            }
                        } else {

                            DatabaseHelper.getInstance(CSA.getInstance()).saveBookHtmlPageContent(bookHtmlPages.get(i).getAsJsonObject().get("BookId").getAsInt(), bookHtmlPages.get(i).getAsJsonObject().get("BookHtmlPageId").getAsInt(), content);
                        }
                        // The page's other fields are saved once, after its content.
                        DatabaseHelper.getInstance(CSA.getInstance()).saveBookHtmlPages(bookHtmlPages.get(i).getAsJsonObject().get("BookHtmlPageId").getAsInt(),
                                bookHtmlPages.get(i).getAsJsonObject().has("BookId") && !bookHtmlPages.get(i).getAsJsonObject().get("BookId").isJsonNull() ? bookHtmlPages.get(i).getAsJsonObject().get("BookId").getAsInt() : -1,
                                bookHtmlPages.get(i).getAsJsonObject().has("FileName") && !bookHtmlPages.get(i).getAsJsonObject().get("FileName").isJsonNull() ? bookHtmlPages.get(i).getAsJsonObject().get("FileName").getAsString() : "",
                                bookHtmlPages.get(i).getAsJsonObject().has("BodyContentForTinyMCE") && !bookHtmlPages.get(i).getAsJsonObject().get("BodyContentForTinyMCE").isJsonNull() ? bookHtmlPages.get(i).getAsJsonObject().get("BodyContentForTinyMCE").getAsString() : "",
                                bookHtmlPages.get(i).getAsJsonObject().has("BodyContentWithoutHtmlTags") && !bookHtmlPages.get(i).getAsJsonObject().get("BodyContentWithoutHtmlTags").isJsonNull() ? bookHtmlPages.get(i).getAsJsonObject().get("BodyContentWithoutHtmlTags").getAsString() : "",
                                bookHtmlPages.get(i).getAsJsonObject().has("HtmlPageTitle") && !bookHtmlPages.get(i).getAsJsonObject().get("HtmlPageTitle").isJsonNull() ? bookHtmlPages.get(i).getAsJsonObject().get("HtmlPageTitle").getAsString() : "",
                                bookHtmlPages.get(i).getAsJsonObject().has("BodyContent") && !bookHtmlPages.get(i).getAsJsonObject().get("BodyContent").isJsonNull() ? bookHtmlPages.get(i).getAsJsonObject().get("BodyContent").getAsString() : "",
                                bookHtmlPages.get(i).getAsJsonObject().has("RelativePathFromOpfFile") && !bookHtmlPages.get(i).getAsJsonObject().get("RelativePathFromOpfFile").isJsonNull() ? bookHtmlPages.get(i).getAsJsonObject().get("RelativePathFromOpfFile").getAsString() : "");
                    }
                }

                // Each style sheet is keyed by BookStyleSheetId, which must be present.
                JsonArray bookStyleSheets = result.getAsJsonArray("BookStyleSheets");
                if (bookStyleSheets.size() > 0) {
                    for (int i = 0; i < bookStyleSheets.size(); i++) {

                        DatabaseHelper.getInstance(CSA.getInstance()).saveBookStyleSheets(bookStyleSheets.get(i).getAsJsonObject().get("BookStyleSheetId").getAsInt(),
                                bookStyleSheets.get(i).getAsJsonObject().has("BookId") && !bookStyleSheets.get(i).getAsJsonObject().get("BookId").isJsonNull() ? bookStyleSheets.get(i).getAsJsonObject().get("BookId").getAsInt() : -1,
                                bookStyleSheets.get(i).getAsJsonObject().has("Title") && !bookStyleSheets.get(i).getAsJsonObject().get("Title").isJsonNull() ? bookStyleSheets.get(i).getAsJsonObject().get("Title").getAsString() : "",
                                bookStyleSheets.get(i).getAsJsonObject().has("FilePath") && !bookStyleSheets.get(i).getAsJsonObject().get("FilePath").isJsonNull() ? bookStyleSheets.get(i).getAsJsonObject().get("FilePath").getAsString() : "",
                                bookStyleSheets.get(i).getAsJsonObject().has("OriginalContent") && !bookStyleSheets.get(i).getAsJsonObject().get("OriginalContent").isJsonNull() ? bookStyleSheets.get(i).getAsJsonObject().get("OriginalContent").getAsString() : "",
                                bookStyleSheets.get(i).getAsJsonObject().has("ModifiedContent") && !bookStyleSheets.get(i).getAsJsonObject().get("ModifiedContent").isJsonNull() ? bookStyleSheets.get(i).getAsJsonObject().get("ModifiedContent").getAsString() : null);
                    }
                }

                // Updates the book's row from the Book object. The TOC fields written here are
                // read back at the end of this method.
                JsonObject bookObject = result.getAsJsonObject("Book");
                DatabaseHelper.getInstance(CSA.getInstance()).updateBookInMyBooks(
                        bookObject.get("ProductId").getAsInt(),
                        bookObject.has("url") && !bookObject.get("url").isJsonNull() ? bookObject.get("url").getAsString() : "",
                        bookObject.has("bookIdentifier") && !bookObject.get("bookIdentifier").isJsonNull() ? bookObject.get("bookIdentifier").getAsString() : "",
                        bookObject.has("locked") && !bookObject.get("locked").isJsonNull() ? bookObject.get("locked").getAsString() : "",
                        bookObject.has("new") && !bookObject.get("new").isJsonNull() ? bookObject.get("new").getAsString() : "",
                        bookObject.has("featured") && !bookObject.get("featured").isJsonNull() ? bookObject.get("featured").getAsString() : "",
                        bookObject.has("isInMyBooks") && !bookObject.get("isInMyBooks").isJsonNull() ? bookObject.get("isInMyBooks").getAsString() : "",
                        bookObject.has("contentOpfPath") && !bookObject.get("contentOpfPath").isJsonNull() ? bookObject.get("contentOpfPath").getAsString() : "",
                        bookObject.has("manifestElementContent") && !bookObject.get("manifestElementContent").isJsonNull() ? bookObject.get("manifestElementContent").getAsString() : "",
                        bookObject.has("spineContent") && !bookObject.get("spineContent").isJsonNull() ? bookObject.get("spineContent").getAsString() : "",
                        bookObject.has("tableOfContentEpub30File") && !bookObject.get("tableOfContentEpub30File").isJsonNull() ? bookObject.get("tableOfContentEpub30File").getAsString() : "",
                        bookObject.has("tableOfContentHTML") && !bookObject.get("tableOfContentHTML").isJsonNull() ? bookObject.get("tableOfContentHTML").getAsString() : "",
                        bookObject.has("lastHistoryActivityDate") && !bookObject.get("lastHistoryActivityDate").isJsonNull() ? bookObject.get("lastHistoryActivityDate").getAsString() : "",
                        bookObject.has("parent") && !bookObject.get("parent").isJsonNull() ? bookObject.get("parent").getAsString() : "");

                // datePurchased is required, and its value sets the selected book's availability.
                String dateAvailable = bookObject.get("datePurchased").getAsString();
                BooksOperations.setBookAvailability(selectedBook, dateAvailable);

                //User Related Data
                JsonArray bookHistoryActivityObjects = result.getAsJsonArray("EPubHistoryActivities");
                if (bookHistoryActivityObjects.size() > 0) {

                    for (int i = 0; i < bookHistoryActivityObjects.size(); i++) {

                        DatabaseHelper.getInstance(CSA.getInstance()).saveEPubActivityHistories(bookHistoryActivityObjects.get(i).getAsJsonObject().get("id").getAsInt(),
                                bookHistoryActivityObjects.get(i).getAsJsonObject().has("syncGuid") && !bookHistoryActivityObjects.get(i).getAsJsonObject().get("syncGuid").isJsonNull() ? bookHistoryActivityObjects.get(i).getAsJsonObject().get("syncGuid").getAsString() : "",
                                bookHistoryActivityObjects.get(i).getAsJsonObject().has("groupId") && !bookHistoryActivityObjects.get(i).getAsJsonObject().get("groupId").isJsonNull() ? bookHistoryActivityObjects.get(i).getAsJsonObject().get("groupId").getAsString() : "",
                                bookHistoryActivityObjects.get(i).getAsJsonObject().get("AccountId").getAsInt(),
                                bookHistoryActivityObjects.get(i).getAsJsonObject().get("bookID").getAsInt(),
                                bookHistoryActivityObjects.get(i).getAsJsonObject().has("chapter") && !bookHistoryActivityObjects.get(i).getAsJsonObject().get("chapter").isJsonNull() ? bookHistoryActivityObjects.get(i).getAsJsonObject().get("chapter").getAsString() : "",
                                bookHistoryActivityObjects.get(i).getAsJsonObject().has("chapterId") && !bookHistoryActivityObjects.get(i).getAsJsonObject().get("chapterId").isJsonNull() ? bookHistoryActivityObjects.get(i).getAsJsonObject().get("chapterId").getAsString() : "",
                                bookHistoryActivityObjects.get(i).getAsJsonObject().get("actionType").getAsInt(),
                                bookHistoryActivityObjects.get(i).getAsJsonObject().has("Timestamp") && !bookHistoryActivityObjects.get(i).getAsJsonObject().get("Timestamp").isJsonNull() ? bookHistoryActivityObjects.get(i).getAsJsonObject().get("Timestamp").getAsString() : "",
                                bookHistoryActivityObjects.get(i).getAsJsonObject().has("SyncIsRemoved") && !bookHistoryActivityObjects.get(i).getAsJsonObject().get("SyncIsRemoved").isJsonNull() ? bookHistoryActivityObjects.get(i).getAsJsonObject().get("SyncIsRemoved").getAsString() : "");
                    }
                }

                JsonArray bookMarkingObjects = result.getAsJsonArray("Markings");
                if (bookMarkingObjects.size() > 0) {

                    for (int i = 0; i < bookMarkingObjects.size(); i++) {
                        Timber.d("MARKINGS %s", bookMarkingObjects.get(i).toString());
                        String content = "";
                        // A missing or JSON-null content field gives "".
                        if (bookMarkingObjects.get(i).getAsJsonObject().has("content")) {
                            content = bookMarkingObjects.get(i).getAsJsonObject().get("content").isJsonNull() ? "":bookMarkingObjects.get(i).getAsJsonObject().get("content").getAsString();
                        }
                        if(!bookMarkingObjects.get(i).getAsJsonObject().isJsonNull()) {
                            DatabaseHelper.getInstance(CSA.getInstance()).saveBookMarkings(bookMarkingObjects.get(i).getAsJsonObject().get("id").getAsInt(),
                                    bookMarkingObjects.get(i).getAsJsonObject().has("syncGuid") && !bookMarkingObjects.get(i).getAsJsonObject().get("syncGuid").isJsonNull() ? bookMarkingObjects.get(i).getAsJsonObject().get("syncGuid").getAsString() : "",
                                    bookMarkingObjects.get(i).getAsJsonObject().has("groupId") && !bookMarkingObjects.get(i).getAsJsonObject().get("groupId").isJsonNull() ? bookMarkingObjects.get(i).getAsJsonObject().get("groupId").getAsString() : "",
                                    bookMarkingObjects.get(i).getAsJsonObject().get("AccountId").getAsInt(),
                                    bookMarkingObjects.get(i).getAsJsonObject().has("bookID") && !bookMarkingObjects.get(i).getAsJsonObject().get("bookID").isJsonNull() ? bookMarkingObjects.get(i).getAsJsonObject().get("bookID").getAsInt() : -1,
                                    bookMarkingObjects.get(i).getAsJsonObject().has("chapter") && !bookMarkingObjects.get(i).getAsJsonObject().get("chapter").isJsonNull() ? bookMarkingObjects.get(i).getAsJsonObject().get("chapter").getAsString() : "",
                                    bookMarkingObjects.get(i).getAsJsonObject().has("chapterId") && !bookMarkingObjects.get(i).getAsJsonObject().get("chapterId").isJsonNull() ? bookMarkingObjects.get(i).getAsJsonObject().get("chapterId").getAsString() : "",
                                    bookMarkingObjects.get(i).getAsJsonObject().has("CharIndexStart") && !bookMarkingObjects.get(i).getAsJsonObject().get("CharIndexStart").isJsonNull() ? bookMarkingObjects.get(i).getAsJsonObject().get("CharIndexStart").getAsInt() : -1,
                                    bookMarkingObjects.get(i).getAsJsonObject().has("type") && !bookMarkingObjects.get(i).getAsJsonObject().get("type").isJsonNull() ? bookMarkingObjects.get(i).getAsJsonObject().get("type").getAsInt() : -1,
                                    bookMarkingObjects.get(i).getAsJsonObject().has("textLength") && !bookMarkingObjects.get(i).getAsJsonObject().get("textLength").isJsonNull() ? bookMarkingObjects.get(i).getAsJsonObject().get("textLength").getAsInt() : 0,
                                    bookMarkingObjects.get(i).getAsJsonObject().has("selectionOuterHtml") && !bookMarkingObjects.get(i).getAsJsonObject().get("selectionOuterHtml").isJsonNull() ? bookMarkingObjects.get(i).getAsJsonObject().get("selectionOuterHtml").getAsString() : "",
                                    bookMarkingObjects.get(i).getAsJsonObject().has("selectionInnerHtml") && !bookMarkingObjects.get(i).getAsJsonObject().get("selectionInnerHtml").isJsonNull() ? bookMarkingObjects.get(i).getAsJsonObject().get("selectionInnerHtml").getAsString() : "",
                                    bookMarkingObjects.get(i).getAsJsonObject().has("Timestamp") && !bookMarkingObjects.get(i).getAsJsonObject().get("Timestamp").isJsonNull() ? bookMarkingObjects.get(i).getAsJsonObject().get("Timestamp").getAsString() : "",
                                    bookMarkingObjects.get(i).getAsJsonObject().has("SyncIsRemoved") && !bookMarkingObjects.get(i).getAsJsonObject().get("SyncIsRemoved").isJsonNull() ? bookMarkingObjects.get(i).getAsJsonObject().get("SyncIsRemoved").getAsString() : "",
                                    bookMarkingObjects.get(i).getAsJsonObject().has("selectionParentOuterHtml") && !bookMarkingObjects.get(i).getAsJsonObject().get("selectionParentOuterHtml").isJsonNull() ? bookMarkingObjects.get(i).getAsJsonObject().get("selectionParentOuterHtml").getAsString() : "",
                                    content,0, bookMarkingObjects.get(i).getAsJsonObject().has("color") && !bookMarkingObjects.get(i).getAsJsonObject().get("color").isJsonNull() ? bookMarkingObjects.get(i).getAsJsonObject().get("color").getAsString() : "",
                                    bookMarkingObjects.get(i).getAsJsonObject().has("note") && !bookMarkingObjects.get(i).getAsJsonObject().get("note").isJsonNull() ? bookMarkingObjects.get(i).getAsJsonObject().get("note").getAsString() : "",
                                    bookMarkingObjects.get(i).getAsJsonObject().has("section") && !bookMarkingObjects.get(i).getAsJsonObject().get("section").isJsonNull() ? bookMarkingObjects.get(i).getAsJsonObject().get("section").getAsString() : "",
                                    bookMarkingObjects.get(i).getAsJsonObject().has("subsection1") && !bookMarkingObjects.get(i).getAsJsonObject().get("subsection1").isJsonNull() ? bookMarkingObjects.get(i).getAsJsonObject().get("subsection1").getAsString() : "",
                                    bookMarkingObjects.get(i).getAsJsonObject().has("subsection2") && !bookMarkingObjects.get(i).getAsJsonObject().get("subsection2").isJsonNull()  ? bookMarkingObjects.get(i).getAsJsonObject().get("subsection2").getAsString() : "",
                                    bookMarkingObjects.get(i).getAsJsonObject().has("ignoreParentChildRelationship") && !bookMarkingObjects.get(i).getAsJsonObject().get("ignoreParentChildRelationship").isJsonNull() ? bookMarkingObjects.get(i).getAsJsonObject().get("ignoreParentChildRelationship").getAsString() : "");

                        }
                    }
                }

                // when data download finished
                HashMap<String, String> bookContentInfo = DatabaseHelper.getInstance(CSA.getInstance()).getBookContentInfo(selectedBook.getBooksId());
                // Reads back the TOC fields just stored by updateBookInMyBooks, using the selected
                // book's id, so this must stay after that call.
                selectedBook.setTableOfContentEpub3(bookContentInfo.get("tableOfContentEpub30File"));
                selectedBook.setTableOfContentHtml(bookContentInfo.get("tableOfContentHtml"));

                return BooksOperations.getTOCHtmlString(selectedBook);
            }
        });
    }

    /**
     * Parses only the first ol element of the TOC. A null string, or one with no ol element,
     * yields an empty list.
     */
    private Single<ArrayList<TreeItem>> getTreeItemList(final String tocElement, final Books book){
        return Single.fromCallable(new Callable<ArrayList<TreeItem>>() {
            @Override
            public ArrayList<TreeItem> call() throws Exception {
                HtmlParser htmlParser = new HtmlParser();
                if (tocElement != null) {
                    final ArrayList<String> tocValue = htmlParser.getTagValue("ol", tocElement);
                    if (tocValue.size() > 0) {
                        // The top-level items are hung under a synthetic root of depth -1 that is
                        // marked as having children, so flattenHierarchy receives all of them from
                        // a single root.
                        ArrayList<TreeItem> treeItems = ContentChaptersAsync.extractTree(tocValue.get(0), 0, book);

                        TreeItem rootElement = new TreeItem();
                        rootElement.setDepth(-1);
                        rootElement.setChildren(treeItems);
                        rootElement.setHasChild("1");

                        return ContentChaptersAsync.flattenHierarchy(rootElement, false);
                    }else {
                        return new ArrayList<>();
                    }
                }else {
                    return new ArrayList<>();
                }
            }
        });
    }

    /**
     * Stores one row per item with its book id, title, depth and href, in list order. It returns
     * true unless a database call throws.
     */
    private Single<Boolean> writeContentChapters(final ArrayList<TreeItem> tocList){
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (int i = 0; i < tocList.size(); i++) {
                    DatabaseHelper.getInstance(CSA.getInstance()).addTOC(tocList.get(i).getBookId(), tocList.get(i).getTitle(), tocList.get(i).getDepth(), tocList.get(i).getHrefValue());
                }
                return true;
            }
        });
    }

}
