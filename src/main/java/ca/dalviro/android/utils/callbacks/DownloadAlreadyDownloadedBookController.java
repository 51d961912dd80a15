/*
 * Chains three steps on an io thread: a blocking REST call for the book's content and user data, a
 * map that writes that data to the local database and sets the book's availability, and a flatMap
 * into the download-confirmation call. An exception in any step skips the remaining steps and goes
 * to onError. Every outcome is reported as a ProgressEvent posted on the default EventBus from the
 * main thread; nothing is returned to the caller.
 */
package ca.dalviro.android.utils.callbacks;

import ca.dalviro.android.CSA;
import ca.dalviro.android.R;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.ConfirmDownloadResponse;
import ca.dalviro.android.model.ProgressEvent;
import ca.dalviro.android.rest.RestClient;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Adds to the user's books a book whose files and content are already on the device: only the
 * user's data for the book (history and markings) is fetched and stored, the book is marked
 * downloaded for the user and the download is confirmed with the server. Ends with a
 * ProgressEvent, as DownloadBookManager does.
 */
public class DownloadAlreadyDownloadedBookController {

    public void downloadBookContentAndUserData(final Integer accountApplicationId, final Integer productId, final Books book) {
        // fromCallable defers the request until subscription, and subscribeOn below makes it run
        // on the io scheduler.
        Single.fromCallable(new Callable<JsonObject>() {
            @Override
            public JsonObject call() throws Exception {
                // Z with a UTC time zone gives a +0000 suffix, and Locale.US keeps ASCII digits
                // whatever the device locale is. A new formatter is made on every call, so none is
                // shared between threads.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // execute() blocks, which is allowed because this runs on an io thread. body() is
                // null for a response that was not successful.
                JsonObject response = RestClient.getInstance().service
                        .downloadBookContentAndUserData(accountApplicationId, productId, sdf.format(new Date()), true, "Android")
                        .execute().body();
                if (response == null) {
                    // Throwing sends the chain to onError, which posts this message as the
                    // ProgressEvent text.
                    throw new IllegalStateException("Response body is invalid");
                }
                JsonObject errors = response.getAsJsonObject("Errors");
                // A non-zero error count turns the server's MessagesString into the exception
                // message, which onError then posts.
                if (errors.get("ErrorsNumber").getAsInt() != 0) {
                    throw new IllegalStateException(errors.get("MessagesString").getAsString());
                }
                return response.getAsJsonObject("Result");
            }
        }).map(new Function<JsonObject, Boolean>() {
            @Override
            public Boolean apply(JsonObject result) throws Exception {
                // User data is saved before availability is set, so if saving throws, the book is
                // not marked as downloaded.
                saveUserData(result);
                BooksOperations.setBookAvailability(book, result.getAsJsonObject("Book").get("datePurchased").getAsString());
                return true;
            }
        }).flatMap(new Function<Boolean, Single<ConfirmDownloadResponse>>() {
            @Override
            public Single<ConfirmDownloadResponse> apply(Boolean saved) throws Exception {
                // The Boolean is ignored; the flatMap only makes the confirmation call wait until
                // saving has finished.
                return RestClient.getInstance().service.confirmDownloadSuccess(productId, true);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<ConfirmDownloadResponse>() {
                    @Override
                    public void onSuccess(ConfirmDownloadResponse confirmDownloadResponse) {
                        // The confirmation can arrive but still report errors. In that case the
                        // server's message is posted and My Books is not opened.
                        if (confirmDownloadResponse.getErrors().getErrorsNumber() == 0) {
                            EventBus.getDefault().post(new ProgressEvent(CSA.getInstance().getResources().getString(R.string.book_downloaded)));
                            BooksOperations.openMyBooks();
                        } else {
                            EventBus.getDefault().post(new ProgressEvent(confirmDownloadResponse.getErrors().getMessagesString()));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                        // Falls back to connection_lost for exceptions that carry no message.
                        String message = e.getMessage() != null ? e.getMessage() : CSA.getInstance().getString(R.string.connection_lost);
                        EventBus.getDefault().post(new ProgressEvent(message));
                    }
                });
    }

    /**
     * Stores the user's reading history and markings for the book from the content response.
     */
    private void saveUserData(JsonObject result) {
        DatabaseHelper db = DatabaseHelper.getInstance(CSA.getInstance());

        // If the array is absent, getAsJsonArray returns null and size() throws, which fails the
        // whole chain.
        JsonArray histories = result.getAsJsonArray("EPubHistoryActivities");
        for (int i = 0; i < histories.size(); i++) {
            JsonObject history = histories.get(i).getAsJsonObject();
            // id, AccountId, bookID and actionType are read directly and must be present. Text
            // fields go through getString and become "" when absent or null.
            db.saveEPubActivityHistories(history.get("id").getAsInt(),
                    getString(history, "syncGuid"),
                    getString(history, "groupId"),
                    history.get("AccountId").getAsInt(),
                    history.get("bookID").getAsInt(),
                    getString(history, "chapter"),
                    getString(history, "chapterId"),
                    history.get("actionType").getAsInt(),
                    getString(history, "Timestamp"),
                    getString(history, "SyncIsRemoved"));
        }

        JsonArray markings = result.getAsJsonArray("Markings");
        for (int i = 0; i < markings.size(); i++) {
            JsonObject marking = markings.get(i).getAsJsonObject();
            // bookID, CharIndexStart and type fall back to -1 and textLength falls back to 0. The
            // literal 0 in the seventeenth argument is the same for every marking.
            db.saveBookMarkings(marking.get("id").getAsInt(),
                    getString(marking, "syncGuid"),
                    getString(marking, "groupId"),
                    marking.get("AccountId").getAsInt(),
                    getInt(marking, "bookID", -1),
                    getString(marking, "chapter"),
                    getString(marking, "chapterId"),
                    getInt(marking, "CharIndexStart", -1),
                    getInt(marking, "type", -1),
                    getInt(marking, "textLength", 0),
                    getString(marking, "selectionOuterHtml"),
                    getString(marking, "selectionInnerHtml"),
                    getString(marking, "Timestamp"),
                    getString(marking, "SyncIsRemoved"),
                    getString(marking, "selectionParentOuterHtml"),
                    getString(marking, "content"),
                    0,
                    getString(marking, "color"),
                    getString(marking, "note"),
                    getString(marking, "section"),
                    getString(marking, "subsection1"),
                    getString(marking, "subsection2"),
                    getString(marking, "ignoreParentChildRelationship"));
        }
    }

    private static String getString(JsonObject object, String key) {
        // Returns "" for a key that is absent or JSON null. getAsString also returns a number as
        // text, so 5 becomes "5".
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    private static int getInt(JsonObject object, String key, int fallback) {
        // Returns fallback for a key that is absent or JSON null. For example, "type": null with
        // fallback -1 gives -1.
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : fallback;
    }
}
