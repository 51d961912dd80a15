/*
 * Runs requests about markings and reading history off the handler's looper thread: handleMessage
 * maps msg.what 0 to 3 onto one of four Single wrappers, subscribes each on the RxJava io
 * scheduler and adds it to the shared CompositeDisposable, so its owner can dispose pending work.
 * Each wrapper calls the public method of the matching name with fields of the BridgeHandlerModel
 * carried in msg.obj. Those methods write through the DatabaseHelper singleton and
 * BooksOperations, keyed by the signed-in user id from the CSA session manager, and stamp rows
 * with UTC times. Removals call updateMarkingForDeletion with a removed flag of true instead of
 * deleting rows.
 */
package ca.dalviro.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.model.BridgeHandlerModel;
import ca.dalviro.android.model.HighlightDictionary;
import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.UserHistoryActivityDictionary;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class BridgeCallHandler extends Handler {
    /**
     * Supplied by the owner; while it is null every message is ignored.
     */
    private CompositeDisposable compositeDisposable;

    public BridgeCallHandler(Looper looper, CompositeDisposable compositeDisposable) {
        super(looper);
        this.compositeDisposable = compositeDisposable;
    }


    @Override
    public void handleMessage(Message msg) {
        // msg.obj must be a BridgeHandlerModel or null; another type throws ClassCastException on
        // the looper thread. A null model makes each case do nothing, and a what outside 0 to 3 is
        // ignored.
        BridgeHandlerModel data = (BridgeHandlerModel) msg.obj;
        switch (msg.what) {

            case 0: // add highlight or underline
                if (compositeDisposable != null) {
                    if (data != null) {
                        // The result value is discarded; a failure, such as a parse error on the
                        // JSON, is only logged through Timber.
                        compositeDisposable.add(addHighlightOrUnderlineSingle(data)
                                .subscribeOn(Schedulers.io())
                                .subscribeWith(new DisposableSingleObserver<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean value) {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Timber.e(e!=null && e.getMessage()!=null? e.getMessage():"failed to get message");
                                    }
                                }));
                    }
                }
                break;
            case 1: // add history activity

                if (compositeDisposable != null) {
                    if (data != null) {
                        compositeDisposable.add(addHistoryActivitySingle(data)
                                .subscribeOn(Schedulers.io())
                                .subscribeWith(new DisposableSingleObserver<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean value) {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Timber.e(e!=null && e.getMessage()!=null? e.getMessage():"failed to get message");
                                    }
                                }));
                    }
                }
                break;

            case 2: // delete all
                if (compositeDisposable != null) {
                    if (data != null) {
                        compositeDisposable.add(deleteAllSingle(data)
                                .subscribeOn(Schedulers.io())
                                .subscribeWith(new DisposableSingleObserver<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean value) {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Timber.e(e!=null && e.getMessage()!=null? e.getMessage():"failed to get message");
                                    }
                                }));
                    }
                }
                break;

            case 3: // delete bookmark
                if (compositeDisposable != null) {
                    if (data != null) {
                        compositeDisposable.add(deleteBookmarkSingle(data)
                                .subscribeOn(Schedulers.io())
                                .subscribeWith(new DisposableSingleObserver<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean value) {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Timber.e(e!=null && e.getMessage()!=null? e.getMessage():"failed to get message");
                                    }
                                }));
                    }
                }
                break;

        }
    }

    private Single<Boolean> deleteBookmarkSingle(BridgeHandlerModel data) {
        // fromCallable defers the work until subscription, so it runs on the io thread picked in
        // handleMessage, and an exception thrown inside reaches onError.
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                deleteBookmark(data.getData(), data.getBookId());
                return true;
            }
        });
    }

    private Single<Boolean> deleteAllSingle(BridgeHandlerModel data) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // For this request the model's data field carries the chapter id, not JSON.
                deleteAll(data.getData(), data.getBookId());
                return true;
            }
        });
    }

    private Single<Boolean> addHistoryActivitySingle(BridgeHandlerModel data) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                addHistoryActivity(data.getData(), data.getBookId());
                return true;
            }
        });
    }

    private Single<Boolean> addHighlightOrUnderlineSingle(BridgeHandlerModel data) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // data is a JSON array of marking objects; chapterId limits which stored markings
                // can be flagged removed.
                addHighlightOrUnderline(data.getData(), data.getBookId(), data.getAllMarkings(), data.getChapterId(), data.isOldVersion());
                return true;
            }
        });
    }


    /**
     * Saves each incoming marking, then flags stored type 2 or 3 markings of the chapter whose
     * guid was not sent. A null data string does nothing at all, not even the removal pass.
     */
    public void addHighlightOrUnderline(String data,
                                        int bookId,
                                        List<Markings> allMarkings,
                                        String chapterId,
                                        boolean oldVersion) {
        ArrayList<String> guidArray = new ArrayList<>();
        // Drops the fragment: ch3.xhtml#p2 becomes ch3.xhtml, the form used for the lookup and the
        // saves.
        if (chapterId.contains("#")) {
            chapterId = chapterId.substring(0, chapterId.indexOf("#"));
        }
        // Read before the update below, so the guid comparison sees the set as it was before this
        // update.
        List<Markings> chapterMarkings = DatabaseHelper.getInstance(CSA.getInstance())
                .getMarkingsByChapterId(bookId, CSA.getInstance().mSessionManager.getUserId(), chapterId);
        // SS pads milliseconds to at least two digits, so 7 ms prints as .07 and 123 ms as .123;
        // one timestamp is shared by every entry in this call.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedDate = formatter.format(new Date());

        if (data != null) {
            // Data that is not a JSON array throws here, before any write, and the call ends in
            // onError.
            JsonArray codesArray = new JsonParser().parse(data).getAsJsonArray();
            if (codesArray.size() > 0) {
                // Existing highlights and underlines are updated in place; those missing from the
                // incoming set are flagged as removed below, so the removal reaches sync.
                for (int i = 0; i < codesArray.size(); i++) {
                    final HighlightDictionary highlights = new HighlightDictionary();
                    final JsonObject highlightObj = codesArray.get(i).getAsJsonObject();
                    highlights.setTimestamp(formattedDate);
                    highlights.setBookID(bookId);
                    // An absent key gives a null element and throws, so these keys are required;
                    // section and the subsections must be present but may be JSON null. A throw
                    // partway leaves earlier entries saved and skips the removal pass.
                    highlights.setChapterId(highlightObj.get("chapterId").getAsString());
                    highlights.setChapter(highlightObj.get("chapter").getAsString());
                    highlights.setIndexEnd(highlightObj.get("CharIndexEnd").getAsInt());
                    highlights.setIndexStart(highlightObj.get("CharIndexStart").getAsInt());
                    highlights.setSection(highlightObj.get("section").isJsonNull() ? "" : highlightObj.get("section").getAsString());
                    highlights.setSelectionInnerHtml(highlightObj.get("selectionInnerHtml").getAsString());
                    highlights.setSelectionOuterHtml(highlightObj.get("selectionOuterHtml").getAsString());
                    highlights.setSubSection1(highlightObj.get("subSection1").isJsonNull() ? "" : highlightObj.get("subSection1").getAsString());
                    highlights.setSubSection2(highlightObj.get("subSection2").isJsonNull() ? "" : highlightObj.get("subSection2").getAsString());
                    highlights.setType(highlightObj.get("type").getAsInt());
                    highlights.setTextLength(highlightObj.get("textLength").getAsInt());
                    highlights.setSelectionParentOuterHtml(highlightObj.get("selectionParentOuterHtml").getAsString());
                    if (highlightObj.has("groupId")) {
                        highlights.setGroupId(highlightObj.get("groupId").isJsonNull() ? null : highlightObj.get("groupId").getAsString());
                    }

                    if (highlightObj.has("syncGuid")) {
                        if (!highlightObj.get("syncGuid").isJsonNull()) {
                            highlights.setSyncGuid(highlightObj.get("syncGuid").getAsString());
                        }
                    }

                    highlights.setColor("");
                    highlights.setNote("");
                    highlights.setOldVersion(oldVersion);
                    // A missing, null or empty syncGuid is replaced by a generated one, so every
                    // entry is saved with a guid.
                    if (!highlightObj.has("syncGuid") || highlightObj.get("syncGuid").isJsonNull() || highlightObj.get("syncGuid").getAsString().equals(""))
                        highlights.setSyncGuid(BooksOperations.generateSyncGuid());

                    // Saved under the fragment-free chapterId passed in, while the entry keeps its
                    // own chapterId field from the JSON.
                    BooksOperations.createOrUpdateMarking(highlights, bookId, chapterId);

                    //put all guids to an array list
                    if (highlightObj.has("syncGuid")) {
                        if (!highlightObj.get("syncGuid").isJsonNull()) {
                            guidArray.add(highlightObj.get("syncGuid").getAsString());
                        }
                    }
                }
            }
            //compare guid array to existing
            for (Markings marking : chapterMarkings) {
                if (!guidArray.contains(marking.getSyncGuid())) {
                    if (marking.getType() == 2 || marking.getType() == 3) {
                        marking.setSyncIsRemoved("true");
                        Log.d("marking for deletion", marking.getSyncGuid());
                        DatabaseHelper.getInstance(CSA.getInstance()).updateMarkingForDeletion(CSA.getInstance().mSessionManager.getUserId(), bookId, marking.getSyncGuid(), formattedDate, marking.getSyncIsRemoved());
                    }
                }
            }

        }
    }


    /**
     * Expects an object holding an "addUserHistoryActivityContent" array. Every entry gets a fresh
     * guid. The timestamp has no fractional seconds and is UTC,
     * like marking timestamps.
     */
    public void addHistoryActivity(String data, int bookId) {
        if (data != null) {
            JsonObject historyData = new JsonParser().parse(data).getAsJsonObject();
            // An absent key or a non-array value throws; entries before a failing one are already
            // stored.
            JsonArray codesArray = historyData.get("addUserHistoryActivityContent").getAsJsonArray();
            for (int i = 0; i < codesArray.size(); i++) {
                JsonObject entry = codesArray.get(i).getAsJsonObject();
                UserHistoryActivityDictionary historyActivity = new UserHistoryActivityDictionary();
                historyActivity.setSyncGuid(BooksOperations.generateSyncGuid());
                historyActivity.setBookID(bookId);
                historyActivity.setAccountId(CSA.getInstance().mSessionManager.getUserId());
                historyActivity.setChapter(entry.get("chapter").getAsString());
                historyActivity.setChapterId(entry.get("chapterId").getAsString());
                // chapter, chapterId, actionType and contentToUpdate are required in each entry;
                // an absent one throws.
                historyActivity.setActionType(entry.get("actionType").getAsInt());
                historyActivity.setContentToUpdate(entry.get("contentToUpdate").getAsString());
                historyActivity.setSyncIsRemoved("false");
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                String formattedDate = formatter.format(new Date());
                historyActivity.setTimestamp(formattedDate);
                historyActivity.setProductVersion("");
                // Both last-activity dates are rewritten for every entry before its history row is
                // saved, so with several entries the last entry's time remains.
                DatabaseHelper.getInstance(CSA.getInstance()).updateBooksLastHistoryActivityDate(bookId, CSA.getInstance().mSessionManager.getUserId(), formattedDate);
                DatabaseHelper.getInstance(CSA.getInstance()).updateAccountBooksHistoryActivityDate(bookId, CSA.getInstance().mSessionManager.getUserId(), formattedDate);
                BooksOperations.createOrUpdateEpubHistory(historyActivity);
            }
        }

    }

    /**
     * chapterId receives the message data; a fragment after "#" is dropped, as markings are
     * stored without it. Markings of type 2 or 3 are flagged removed with a UTC timestamp rather
     * than deleted.
     */
    public void deleteAll(String chapterId, int bookId) {
        if (chapterId.contains("#")) {
            chapterId = chapterId.substring(0, chapterId.indexOf("#"));
        }
        List<Markings> listMarkings = DatabaseHelper.getInstance(CSA.getInstance()
                .getApplicationContext()).getMarkingsByChapterId(bookId, CSA.getInstance().mSessionManager.getUserId(), chapterId);
        // The timestamp is taken again for each marking, so markings flagged in one call can
        // differ by milliseconds.
        for (Markings marking : listMarkings) {
            if (marking.getType() == 2 || marking.getType() == 3) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                String formattedDate = formatter.format(new Date());
                DatabaseHelper.getInstance(CSA.getInstance().getApplicationContext())
                        .updateMarkingForDeletion(CSA.getInstance().mSessionManager.getUserId(), bookId, marking.getSyncGuid(),
                                formattedDate, "true");
            }
        }
    }


    /**
     * Flags the marking with this guid for the book and signed-in user as removed, without
     * checking its type.
     */
    public void deleteBookmark(String syncGuid, int bookId) {
        // Lowers the priority of whichever thread runs this; through the Single that is a reused
        // io worker, which keeps the lowered priority for later tasks.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedDate = formatter.format(new Date());
        DatabaseHelper.getInstance(CSA.getInstance().getApplicationContext()).updateMarkingForDeletion(CSA.getInstance().mSessionManager.getUserId(), bookId, syncGuid, formattedDate, "true");

    }

}
