/*
 * Runs one two-way sync for the signed-in user. It loads the account row and derives a cutoff date
 * from the stored last-sync text. It then collects the markings and ePub history entries newer
 * than that cutoff, plus an account snapshot, and posts them together as one SyncDictionary to the
 * REST service. The reply is written into the local database (books, reader settings, incoming
 * history entries, markings and account codes), after which the account's sync time is updated.
 * Everything is a deferred RxJava chain, so no database or network work starts until a caller
 * subscribes to sync(), and it runs on whatever scheduler that subscriber picks.
 */
package ca.dalviro.android.utils.service;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.AccountCode;
import ca.dalviro.android.model.AccountSyncModel;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.EPubActivityHistories;
import ca.dalviro.android.model.EPubSyncPosition;
import ca.dalviro.android.model.MarkingSyncPosition;
import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.SyncDictionary;
import ca.dalviro.android.model.SyncEPub;
import ca.dalviro.android.model.SyncMarking;
import ca.dalviro.android.rest.RestClient;
import ca.dalviro.android.utils.AdapterUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.functions.Function3;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import timber.log.Timber;

/**
 * Holds no state of its own; every step reads the current user and application id from the session
 * manager at the time it runs.
 */
public class SyncProvider {

    /**
     * Reads the account row for the session's current user id; the lookup is deferred until the
     * Single is subscribed.
     */
    private Single<Accounts> getAccount() {
        return Single.fromCallable(new Callable<Accounts>() {
            @Override
            public Accounts call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance()).fetchAccountById(CSA.getInstance().mSessionManager.getUserId());
            }
        });
    }

    /**
     * Wraps the conversion of already-filtered markings into upload positions, so it runs inside
     * the chain and any exception it throws becomes an error of the sync.
     */
    private Single<List<MarkingSyncPosition>> getMarkingSyncPosition(final List<Markings> markingsNotSynced) {
        return Single.fromCallable(new Callable<List<MarkingSyncPosition>>() {
            @Override
            public List<MarkingSyncPosition> call() throws Exception {
                return SyncHelperMethods.convertCoreDataObjectToDictionary(markingsNotSynced);
            }
        });
    }

    /**
     * Loads every marking of the current user, keeps those whose timestamp is strictly later than
     * the cutoff, and converts the survivors for upload.
     */
    private Single<List<MarkingSyncPosition>> getAllMarkings(final Date accountLastSync) {
        return Single.fromCallable(new Callable<List<Markings>>() {
            @Override
            public List<Markings> call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance()).getMarkingsForUser(CSA.getInstance().mSessionManager.getUserId());
            }
        }).map(new Function<List<Markings>, List<Markings>>() {
            @Override
            public List<Markings> apply(List<Markings> markingses) throws Exception {
                List<Markings> finalMarkings = new ArrayList<>();
                for (Markings m : markingses) {
                    // Marking timestamps are parsed in the device's default time zone with no
                    // conversion and compared as instants. For a cutoff of 12:00:00, a marking at
                    // 12:00:00 is left out and one at 12:00:01 is sent. A null or non-matching
                    // timestamp makes parse throw and fails the whole sync.
                    SimpleDateFormat markingInputFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    if (markingInputFormatter.parse(m.getTimeStamp()).after(accountLastSync)) {
                        finalMarkings.add(m);
                    }
                }
                return finalMarkings;
            }
        }).flatMap(new Function<List<Markings>, Single<List<MarkingSyncPosition>>>() {
            @Override
            public Single<List<MarkingSyncPosition>> apply(List<Markings> markingsNotSynced) throws Exception {
                return getMarkingSyncPosition(markingsNotSynced);
            }
        });
    }

    /**
     * Same wrapping as for markings, applied to the history entries that passed the cutoff filter.
     */
    private Single<List<EPubSyncPosition>> getAllEPubHistoryActivitiesString(final List<EPubActivityHistories> historyNotSynced) {
        return Single.fromCallable(new Callable<List<EPubSyncPosition>>() {
            @Override
            public List<EPubSyncPosition> call() throws Exception {
                return SyncHelperMethods.convertCoreDataObjectToDictionaryEPub(historyNotSynced);
            }
        });
    }

    /**
     * Same strictly-after filter as the markings, on the entry's local timestamp turned to UTC like
     * the stored last sync. Entries that pass have their timestamp rewritten to UTC before being
     * converted for upload.
     */
    private Single<List<EPubSyncPosition>> getAllEPubHistoryActivities(final Date accountLastSync) {
        return Single.fromCallable(new Callable<List<EPubActivityHistories>>() {
            @Override
            public List<EPubActivityHistories> call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance()).getEPubActivityHistoriesForUser(CSA.getInstance().mSessionManager.getUserId());
            }
        }).map(new Function<List<EPubActivityHistories>, List<EPubActivityHistories>>() {
            @Override
            public List<EPubActivityHistories> apply(List<EPubActivityHistories> ePubActivityHistories) throws Exception {
                List<EPubActivityHistories> finalDictionary = new ArrayList<>();
                for (EPubActivityHistories epaHistories : ePubActivityHistories) {

                    SimpleDateFormat epubInputFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    // The helper turns the local timestamp into a UTC string, which is then parsed
                    // in the default zone to give the instant compared with the cutoff.
                    Date utcDate = epubInputFormatter.parse(SyncHelperMethods.convertFromLocalToUtc(epaHistories.getTimestamp()));
                    epubInputFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    Date correctDate = epubInputFormatter.parse(epubInputFormatter.format(utcDate));

                    // Calendar.compareTo orders by instant, so only entries strictly later than
                    // the cutoff pass; an entry exactly at the cutoff is not resent.
                    Calendar lastSyncCalendar = Calendar.getInstance();
                    lastSyncCalendar.setTime(accountLastSync);
                    Calendar entryCalendar = Calendar.getInstance();
                    entryCalendar.setTime(correctDate);
                    if (entryCalendar.compareTo(lastSyncCalendar) > 0) {

                        // This rewrite changes the entity in place and only for entries being sent.
                        epaHistories.setTimestamp(SyncHelperMethods.convertFromLocalToUtc(epaHistories.getTimestamp()));
                        finalDictionary.add(epaHistories);
                    }
                }
                return finalDictionary;
            }
        }).flatMap(new Function<List<EPubActivityHistories>, Single<List<EPubSyncPosition>>>() {
            @Override
            public Single<List<EPubSyncPosition>> apply(List<EPubActivityHistories> epubActivityHistories) throws Exception {
                return getAllEPubHistoryActivitiesString(epubActivityHistories);
            }
        });
    }

    /**
     * Builds the account part of the upload through the helper, deferred like the other two
     * sources so it can join the zip below.
     */
    private Single<AccountSyncModel> getAccountDictionary() {
        return Single.fromCallable(new Callable<AccountSyncModel>() {
            @Override
            public AccountSyncModel call() throws Exception {
                return SyncHelperMethods.fetchAccount(CSA.getInstance());
            }
        });
    }

    /**
     * Posts the assembled dictionary; the request, its threading and its error mapping come from
     * the shared RestClient service.
     */
    private Single<JsonObject> syncApp(SyncDictionary syncDictionary) {
        return RestClient.getInstance().service.syncApp(syncDictionary);
    }

    /**
     * Public entry point: looks up the account, runs one full sync for it and emits a single true
     * on success. It emits an error if any step throws, including a server reply that reports
     * errors. Each subscription runs a fresh sync.
     */
    public Observable<Boolean> sync() {
        return getAccount().flatMap(new Function<Accounts, Single<Boolean>>() {
            @Override
            public Single<Boolean> apply(Accounts accounts) throws Exception {
                return prepareSyncForAccount(accounts);
            }
        }).toObservable();
    }

    /**
     * Builds, sends and applies one sync for the given account; the same account object is handed
     * to updateSyncTime at the end.
     */
    private Single<Boolean> prepareSyncForAccount(final Accounts account) {
        return Single.just(account).map(new Function<Accounts, Date>() {
            @Override
            public Date apply(Accounts accounts) throws Exception {
                SimpleDateFormat accountInputFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                Date parseDate;
                // A stored last-sync string is parsed in the device's default zone, the same way
                // marking timestamps are. A null or empty string means no sync has been recorded
                // yet.
                if (accounts.getLastSync() != null && !accounts.getLastSync().equals("")) {
                    parseDate = accountInputFormatter.parse(accounts.getLastSync());
                } else {
                    // Local wall-clock time, read back as if it were UTC
                    String localNow = accountInputFormatter.format(new Date());

                    // Example on a device at UTC-5 at 10:00 local time: localNow is 10:00:00,
                    // which is read as 10:00 UTC, i.e. 05:00 local. The first cutoff therefore
                    // lies five hours before now, and local items from those five hours are
                    // included.
                    accountInputFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    parseDate = accountInputFormatter.parse(localNow);
                }
                return parseDate;
            }
        }).flatMap(new Function<Date, SingleSource<SyncDictionary>>() {
            @Override
            public SingleSource<SyncDictionary> apply(final Date lastSyncDate) throws Exception {
                // Single.zip waits for all three sources and combines them; if any of them fails,
                // the zip fails and nothing is sent.
                return Single.zip(getAllMarkings(lastSyncDate), getAllEPubHistoryActivities(lastSyncDate), getAccountDictionary(), new Function3<List<MarkingSyncPosition>, List<EPubSyncPosition>, AccountSyncModel, SyncDictionary>() {
                    @Override
                    public SyncDictionary apply(List<MarkingSyncPosition> markingSyncPositions, List<EPubSyncPosition> ePubSyncPositions, AccountSyncModel accountSyncModel) throws Exception {
                        SyncDictionary sd = new SyncDictionary();
                        SimpleDateFormat accountInputFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

                        // The previous sync time is formatted in the default zone, so in the
                        // stored case it goes back as the same text it was parsed from.
                        String previousSyncTime = accountInputFormatter.format(lastSyncDate);
                        sd.setAccountApplicationId(CSA.getInstance().mSessionManager.getAccountApplicationId());
                        sd.setMarkings(markingSyncPositions);
                        sd.setEPubHistoryActivities(ePubSyncPositions);
                        sd.setLastSyncTimestamp(previousSyncTime);
                        sd.setAccount(accountSyncModel);

                        // The current sync time, by contrast, is formatted in UTC, so the two
                        // timestamps in one request use different zones unless the device itself
                        // is on UTC.
                        accountInputFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String currentSyncTime = accountInputFormatter.format(new Date());
                        Timber.d(currentSyncTime);
                        sd.setCurrentSyncTimestamp(currentSyncTime);
                        return sd;
                    }
                });
            }
        }).flatMap(new Function<SyncDictionary, Single<JsonObject>>() {
            @Override
            public Single<JsonObject> apply(SyncDictionary syncDictionary) throws Exception {
                return syncApp(syncDictionary);
            }
        }).map(new Function<JsonObject, Boolean>() {
            @Override
            public Boolean apply(JsonObject jsonObject) throws Exception {
                // A null reply skips every local write, including updateSyncTime, but still emits
                // true.
                if (jsonObject != null) {
                    JsonObject errorDict = jsonObject.getAsJsonObject("Errors");
                    // Any positive error count fails the stream before anything from the reply is
                    // stored. The cutoff then stays where it was, and the same local changes are
                    // picked up again next time.
                    int errorsNumber = errorDict.get("ErrorsNumber").getAsInt();
                    if (errorsNumber > 0) {
                        throw new IllegalStateException("user not logged in, check error response message");
                    }
                    JsonObject responseDict = jsonObject.get("Result").getAsJsonObject();
                    // Result must contain both of these arrays, unlike Books and AccountCodes
                    // below, which are skipped when absent or null.
                    JsonArray ePubHistoryActivities = responseDict.get("EPubHistoryActivities").getAsJsonArray();
                    JsonArray markingsArray = responseDict.get("Markings").getAsJsonArray();

                    if (responseDict.has("Books") && !responseDict.get("Books").isJsonNull()) {
                        JsonArray previouslyDownloadedBooks = responseDict.get("Books").getAsJsonArray();
                        if (!previouslyDownloadedBooks.isJsonNull() && previouslyDownloadedBooks.size() > 0) {
                            for (int i = 0; i < previouslyDownloadedBooks.size(); i++) {
                                JsonObject bookObject = previouslyDownloadedBooks.get(i).getAsJsonObject();
                                Books book = new Books();

                                // Most book fields are read unguarded, and a missing or null one
                                // throws, failing the sync with any earlier books already added.
                                // The guarded fields below fall back to "" when null.
                                book.setTitle(bookObject.get("title").getAsString());
                                book.setDescriptionBook(bookObject.get("description").getAsString());
                                book.setBookIdentifier(bookObject.get("bookIdentifier").getAsString());
                                book.setCover(bookObject.get("cover").getAsString());
                                book.setLocked(bookObject.get("locked").getAsBoolean());
                                book.setNew_(bookObject.get("new").getAsString());
                                book.setFeatured(bookObject.get("featured").getAsString());
                                book.setProductId(bookObject.get("ProductId").getAsInt());
                                // Nullable ids are left unset on the Books object when the reply
                                // has null for them.
                                if (!bookObject.get("booksBookID").isJsonNull()) {
                                    book.setBooksId(bookObject.get("booksBookID").getAsInt());
                                }
                                if (!bookObject.get("account_code_id").isJsonNull()) {
                                    book.setAccountCodeId(bookObject.get("account_code_id").getAsInt());
                                }
                                book.setVersion(bookObject.get("version").getAsString());
                                book.setBookVersion(bookObject.get("bookVersion").getAsString());
                                book.setPublisher(bookObject.get("publisher").getAsString());
                                book.setAuthor(bookObject.get("author").getAsString());
                                book.setTableOfContentHtml(bookObject.get("tableOfContentHTML").isJsonNull() ? "" : bookObject.get("tableOfContentHTML").getAsString());
                                book.setTableOfContentEpub3(bookObject.get("tableOfContentEpub30File").isJsonNull() ? "" : bookObject.get("tableOfContentEpub30File").getAsString());
                                book.setContentOpfPath(bookObject.get("contentOpfPath").isJsonNull() ? "" : bookObject.get("contentOpfPath").getAsString());
                                book.setSpineContent(bookObject.get("spineContent").isJsonNull() ? "" : bookObject.get("spineContent").getAsString());
                                book.setManifestElementContent(bookObject.get("manifestElementContent").isJsonNull() ? "" : bookObject.get("manifestElementContent").getAsString());
                                book.setInMyBooks(bookObject.get("isInMyBooks").getAsBoolean());
                                book.setDatePurchased(bookObject.get("datePurchased").getAsString());
                                book.setLastHistoryActivityDate(bookObject.get("lastHistoryActivityDate").isJsonNull() ? "" : bookObject.get("lastHistoryActivityDate").getAsString());
                                // fileSize is optional: when the key is absent the size is left
                                // unset, and when it is null it becomes 0.
                                if (bookObject.get("fileSize") != null)
                                    book.setFileSize(bookObject.get("fileSize").isJsonNull() ? 0 : bookObject.get("fileSize").getAsLong());
                                book.setParent(bookObject.get("parent").isJsonNull() ? "" : bookObject.get("parent").getAsString());

                                // Each book is handed to the helper as soon as it is built, before
                                // settings, history and markings are applied.
                                SyncHelperMethods.addInitialBook(book, CSA.getInstance());
                            }
                        }
                    }

                    boolean isAccountObjectAvailable = false;
                    JsonObject accountObject = null;
                    // Account must be present in Result but may be null; null leaves the stored
                    // reader settings untouched.
                    if (!responseDict.get("Account").isJsonNull()) {
                        isAccountObjectAvailable = true;
                        accountObject = responseDict.get("Account").getAsJsonObject();
                    }

                    if (isAccountObjectAvailable) {
                        // Each null setting gets a fixed default: font color "#000000", font size
                        // 12, background "#ffffff" and page view 2.
                        DatabaseHelper.getInstance(CSA.getInstance()).updateUserSettingsAfterSync(CSA.getInstance().mSessionManager.getUserId(),
                                accountObject.get("FontColor").isJsonNull() ? "#000000" : accountObject.get("FontColor").getAsString(),
                                accountObject.get("FontSize").isJsonNull() ? 12 : accountObject.get("FontSize").getAsInt(),
                                accountObject.get("BackgroundColor").isJsonNull() ? "#ffffff" : accountObject.get("BackgroundColor").getAsString(),
                                accountObject.get("PageView").isJsonNull() ? 2 : accountObject.get("PageView").getAsInt());
                    }

                    if (ePubHistoryActivities.size() > 0) {
                        for (int n = 0; n < ePubHistoryActivities.size(); n++) {
                            JsonObject epubObj = ePubHistoryActivities.get(n).getAsJsonObject();
                            SyncEPub syncIncomingEPub = new SyncEPub();

                            // AccountId and bookID identify both the history entry and the
                            // account-book pair whose last activity date is checked below.
                            Integer accountId = epubObj.get("AccountId").getAsInt();
                            Integer bookId = epubObj.get("bookID").getAsInt();

                            syncIncomingEPub.setSyncGuid(epubObj.get("syncGuid").getAsString());
                            syncIncomingEPub.setAccountId(accountId);
                            syncIncomingEPub.setBookID(bookId);
                            // chapter is optional and stored as "" when null; chapterId is
                            // optional too, but when present it must not be null.
                            if (epubObj.has("chapter"))
                                syncIncomingEPub.setChapter(epubObj.get("chapter").isJsonNull() ? "" : epubObj.get("chapter").getAsString());
                            if (epubObj.has("chapterId"))
                                syncIncomingEPub.setChapterId(epubObj.get("chapterId").getAsString());
                            syncIncomingEPub.setActionType(epubObj.get("actionType").getAsInt());

                            String timeStr = null;
                            // The single & evaluates both sides. An empty Timestamp leaves timeStr
                            // null, and that null is passed to the date check and stored on the
                            // entry. A non-empty time is converted from UTC back to local time,
                            // the reverse of the upload path.
                            if (epubObj.get("Timestamp").getAsString() != null & !Objects.equals(epubObj.get("Timestamp").getAsString(), "")) {
                                timeStr = SyncHelperMethods.convertFromUtcToLocal(epubObj.get("Timestamp").getAsString());
                            }

                            // The helper compares this book's stored history date for the account
                            // with the incoming time; only when it returns true is the incoming
                            // time written as the new activity date.
                            if (AdapterUtils.isLastHistoryDateOfAccountBookBeforeDate(DatabaseHelper.getInstance(CSA.getInstance()).getBookActivityHistory(bookId, accountId), timeStr)) {
                                DatabaseHelper.getInstance(CSA.getInstance()).updateAccountBooksHistoryActivityDate(bookId, accountId, timeStr);
                            }

                            syncIncomingEPub.setTimestamp(timeStr);
                            syncIncomingEPub.setSyncIsRemoved("" + epubObj.get("SyncIsRemoved").getAsString());
                            // Entries are written one at a time, so a failure partway through
                            // leaves the earlier entries stored.
                            SyncHelperMethods.createOrUpdateEpubHistory(syncIncomingEPub, CSA.getInstance());

                        }
                    }
                    // Unlike history entries, marking timestamps are stored exactly as received.
                    // CharIndexEnd and textLength default to -1. "note", "color" and
                    // "selectionParentOuterHtml" may be absent or null and then store "".
                    if (markingsArray.size() > 0) {
                        for (int m = 0; m < markingsArray.size(); m++) {
                            JsonObject markingObj = markingsArray.get(m).getAsJsonObject();

                            SyncMarking syncIncomingMarking = new SyncMarking();

                            syncIncomingMarking.setAccountId(markingObj.get("AccountId").getAsInt());
                            syncIncomingMarking.setSyncGuid(markingObj.get("syncGuid").getAsString());
                            // groupId becomes "" when null; version, bookID, chapterId,
                            // CharIndexStart, type, selectionInnerHtml, Timestamp and
                            // SyncIsRemoved are read unguarded.
                            syncIncomingMarking.setGroupId(markingObj.get("groupId").isJsonNull() ? "" : markingObj.get("groupId").getAsString());
                            syncIncomingMarking.setVersion(markingObj.get("version").getAsString());
                            syncIncomingMarking.setBookID(markingObj.get("bookID").getAsInt());
                            syncIncomingMarking.setChapter(markingObj.has("chapter") && !markingObj.get("chapter").isJsonNull() ? markingObj.get("chapter").getAsString() : "");
                            syncIncomingMarking.setChapterId(markingObj.get("chapterId").getAsString());
                            syncIncomingMarking.setIndexStart(markingObj.get("CharIndexStart").getAsInt());
                            syncIncomingMarking.setIndexEnd(markingObj.get("CharIndexEnd").isJsonNull() ? -1 : markingObj.get("CharIndexEnd").getAsInt());
                            syncIncomingMarking.setType(markingObj.get("type").getAsInt());
                            syncIncomingMarking.setTextLength(markingObj.has("textLength") && !markingObj.get("textLength").isJsonNull() ? markingObj.get("textLength").getAsInt() : -1);
                            syncIncomingMarking.setSelectionOuterHtml(markingObj.has("selectionOuterHtml") && !markingObj.get("selectionOuterHtml").isJsonNull() ? markingObj.get("selectionOuterHtml").getAsString() : "");
                            syncIncomingMarking.setSelectionInnerHtml(markingObj.get("selectionInnerHtml").getAsString());
                            syncIncomingMarking.setTimestamp(markingObj.get("Timestamp").getAsString());
                            syncIncomingMarking.setSyncIsRemoved("" + markingObj.get("SyncIsRemoved").getAsString());
                            syncIncomingMarking.setNote(markingObj.has("note") && !markingObj.get("note").isJsonNull() ? markingObj.get("note").getAsString() : "");
                            syncIncomingMarking.setColor(markingObj.has("color") && !markingObj.get("color").isJsonNull() ? markingObj.get("color").getAsString() : "");
                            syncIncomingMarking.setSelectionParentOuterHtml(markingObj.has("selectionParentOuterHtml") && !markingObj.get("selectionParentOuterHtml").isJsonNull() ? markingObj.get("selectionParentOuterHtml").getAsString() : "");
                            // content is handled differently from the fields above: when absent it
                            // stays unset, and only a present null becomes "".
                            if (markingObj.has("content"))
                                syncIncomingMarking.setContent(markingObj.get("content").isJsonNull() ? "" : markingObj.get("content").getAsString());

                            SyncHelperMethods.createOrUpdateMarking(syncIncomingMarking, CSA.getInstance());

                        }
                    }
                    // AccountCodes is optional. When it holds entries, Gson maps the array
                    // straight onto AccountCode objects, which are applied for the current user
                    // and application id.
                    if (responseDict.has("AccountCodes") && !responseDict.get("AccountCodes").isJsonNull()) {
                        JsonArray accountCodes = responseDict.get("AccountCodes").getAsJsonArray();
                        if (!accountCodes.isJsonNull() && accountCodes.size() > 0) {
                            Gson gsonObj = new Gson();
                            SyncHelperMethods.updateAccountBooks(Arrays.asList(gsonObj.fromJson(accountCodes, AccountCode[].class)), CSA.getInstance().mSessionManager.getUserId(), CSA.getInstance().mSessionManager.getAccountApplicationId());
                        }

                    }
                    // Reached only after every write above has finished without throwing, so the
                    // stored sync time advances only once the full reply has been applied.
                    SyncHelperMethods.updateSyncTime(account, CSA.getInstance());
                }
                return true;
            }
        });
    }
}
