/*
 * Static helpers that move sync data between the local database and network models, reaching
 * DatabaseHelper through the CSA application instance and the session's user id. Server markings
 * and EPub history events are written as an update when a row with the same keys exists, or as an
 * insert otherwise. Local markings and history rows are copied field by field into sync position
 * objects for upload. Book and account-book helpers reconcile server purchases and account codes
 * with local rows, converting server timestamps from UTC to the device's time zone with the
 * second-precision pattern yyyy-MM-dd'T'HH:mm:ss.
 */
package ca.dalviro.android.utils.service;

import android.content.Context;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.AccountBooks;
import ca.dalviro.android.model.AccountCode;
import ca.dalviro.android.model.AccountSyncModel;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.EPubActivityHistories;
import ca.dalviro.android.model.EPubSyncPosition;
import ca.dalviro.android.model.MarkingSyncPosition;
import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.SyncEPub;
import ca.dalviro.android.model.SyncMarking;
import ca.dalviro.android.utils.AdapterUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import javax.annotation.Nullable;

public class SyncHelperMethods {

    /**
     * Create a marking record, or update it if it exists.
     *
     * @param syncMarking syncMarking object obtained from syncing
     * @param context     Context object
     */

    static void createOrUpdateMarking(SyncMarking syncMarking, Context context) {

        // Existence is checked by book id, the session user's id, chapter id, sync guid and the
        // literal "false", while the written row takes the marking's own account id. A match
        // updates that row, without passing the group id; anything else inserts a new row.
        if (DatabaseHelper.getInstance(CSA.getInstance()).
                checkIfMarkingExists(syncMarking.getBookID(),
                        CSA.getInstance().mSessionManager.getUserId(),
                        syncMarking.getChapterId(), syncMarking.getSyncGuid(), "false")) {

            DatabaseHelper.getInstance(CSA.getInstance()).
                    updateMarkingsAfterSync(syncMarking.getBookID()
                            , syncMarking.getAccountId(),
                            syncMarking.getIndexEnd(),
                            syncMarking.getIndexStart(),
                            syncMarking.getType(), syncMarking.getChapter(), syncMarking.getSelectionOuterHtml(),
                            syncMarking.getChapterId(),
                            syncMarking.getSelectionInnerHtml(),
                            syncMarking.getSyncGuid(),
                            syncMarking.getTimestamp(), syncMarking.getTextLength(),
                            syncMarking.getSelectionParentOuterHtml(), syncMarking.getSyncIsRemoved(),
                            syncMarking.getColor(),syncMarking.getNote(),syncMarking.getContent());
        } else {
            DatabaseHelper.getInstance(CSA.getInstance()).addMarkingAfterSync(syncMarking.getBookID()
                    , syncMarking.getAccountId(),
                    syncMarking.getIndexEnd(),
                    syncMarking.getIndexStart(), syncMarking.getType()
                    , syncMarking.getGroupId(), syncMarking.getChapter(),
                    syncMarking.getSelectionOuterHtml(), syncMarking.getChapterId(),
                    syncMarking.getSelectionInnerHtml(),
                    syncMarking.getSyncGuid(),
                    syncMarking.getTimestamp(), syncMarking.getSyncIsRemoved(),
                    syncMarking.getTextLength(), syncMarking.getSelectionParentOuterHtml(),
                    syncMarking.getColor(),syncMarking.getNote(),syncMarking.getContent());

        }


    }

    /**
     * Uses the same pattern for reading-history events: a row matching book id, the event's
     * account id and sync guid is updated in place, and otherwise a new row is inserted.
     */
    static void createOrUpdateEpubHistory(SyncEPub syncEPub, Context context) {


        if (DatabaseHelper.getInstance(CSA.getInstance()).
                checkIfEpubHistoryActivityExists(syncEPub.getBookID(), syncEPub.getAccountId(),
                        syncEPub.getSyncGuid())) {
            DatabaseHelper.getInstance(CSA.getInstance()).updateEpubActivityHistoryAfterSync(syncEPub.getBookID(),
                    syncEPub.getAccountId(), syncEPub.getSyncGuid(), syncEPub.getChapter(),
                    syncEPub.getChapterId(),
                    syncEPub.getActionType(),
                    syncEPub.getTimestamp(),
                    syncEPub.getSyncIsRemoved());
        } else {
            DatabaseHelper.getInstance(CSA.getInstance()).addEpubHistoryAfterSync(syncEPub.getBookID(),
                    syncEPub.getAccountId(), syncEPub.getSyncGuid(),
                    syncEPub.getChapter(), syncEPub.getChapterId(),
                    syncEPub.getActionType(),
                    syncEPub.getTimestamp(),
                    syncEPub.getSyncIsRemoved());
        }

    }

    /**
     * Convert list of core data objects to list of
     * objects that can be used for network communication
     *
     * @param epubs List<EPubActivityHistories> list of events to be converted
     * @return a list of EPubSyncPosition objects
     */

    static List<EPubSyncPosition> convertCoreDataObjectToDictionaryEPub(List<EPubActivityHistories> epubs) throws IllegalAccessException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<EPubSyncPosition> syncPositions = new ArrayList<>();
        // Produces one output per input in the same order, and an empty list gives an empty list.
        // The sync guid fills both the activity history id and the sync guid of each output.
        for (EPubActivityHistories epub : epubs) {
            EPubSyncPosition info=new EPubSyncPosition();
            info.setAccountID(epub.getAccountId());
            info.setActionType(epub.getActionType());
            info.setBookId((epub.getBookId()));
            info.setChapter((epub.getChapter()));
            info.setChapterId((epub.getChapterId()));
            info.setePubActivityHistoryId((epub.getSyncGuid()));
            info.setProductVersion((epub.getProductVersion()));
            info.setSyncGuid((epub.getSyncGuid()));
            info.setSyncIsRemoved((epub.getSyncIsRemoved()));
            info.setTimestamp(epub.getTimestamp());
            syncPositions.add(info);
        }

        return syncPositions;
    }

    /**
     * Returns the session user's single stored account row. It returns null when the lookup gives
     * null, no rows or more than one row, so callers must handle null.
     */
    static AccountSyncModel fetchAccount(Context context) {
        List<AccountSyncModel> accounts = DatabaseHelper.getInstance(CSA.getInstance()).
                fetchAccount(CSA.getInstance().mSessionManager.getUserId());
        if (accounts != null) {
            if (accounts.size() > 1) {
                return null;
            }
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = dateFormat.format(new Date());

        AccountSyncModel account = null;
        if (accounts != null && accounts.size() > 0) {
            account = accounts.get(0);
            // A missing or empty timestamp is filled with the current UTC time, on the returned
            // object only; no database write happens here.
            if (account.getTimestamp() == null || Objects.equals(account.getTimestamp(), "")) {
                account.setTimestamp(timestamp);
            }
        }

        return account;
    }

    /**
     * Copies each local marking into a MarkingSyncPosition for upload, one per input in order. The
     * local section*Html fields feed the selection*Html fields of the output.
     */
    static List<MarkingSyncPosition> convertCoreDataObjectToDictionary(List<Markings> coredata)
            throws IllegalAccessException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        List<MarkingSyncPosition> syncPositions = new ArrayList<>();
        for (Markings data : coredata) {
            MarkingSyncPosition markingSyncPosition =new MarkingSyncPosition();
            markingSyncPosition.setAccountId(data.getAccountId());
            markingSyncPosition.setBookId((data.getBookId()));
            markingSyncPosition.setChapter((data.getChapter()));
            markingSyncPosition.setChapterId((data.getChapterId()));
            markingSyncPosition.setCharIndexEnd((data.getCharIndexEnd()));
            markingSyncPosition.setCharIndexStart((data.getCharIndexStart()));
            markingSyncPosition.setColor((data.getColor()));
            markingSyncPosition.setGroupId(data.getGroupId());
            markingSyncPosition.setIsMarkedForDeletion(data.getIsMarkedForDeletion());
            markingSyncPosition.setSection(data.getSection());
            markingSyncPosition.setSelectionInnerHtml(data.getSectionInnerHtml());
            markingSyncPosition.setSelectionOuterHtml(data.getSectionOuterHtml());
            markingSyncPosition.setSelectionParentOuterHtml(data.getSectionParentOuterHtml());
            markingSyncPosition.setSubsection1(data.getSubsection1());
            markingSyncPosition.setSubsection2(data.getSubsection2());
            markingSyncPosition.setSyncGuid(data.getSyncGuid());
            markingSyncPosition.setSyncIsRemoved(data.getSyncIsRemoved());
            markingSyncPosition.setTextLength((data.getTextLength()));
            markingSyncPosition.setTimestamp(data.getTimeStamp());
            markingSyncPosition.setType(data.getType());
            markingSyncPosition.setNote(data.getNote());
            markingSyncPosition.setContent(data.getContent());
            // The stored flag is text. Null becomes false, and Boolean.parseBoolean gives true
            // only for "true" in any letter case, so "TRUE" maps to true and "1" or "yes" map to
            // false.
            if (data.getIgnoreParentChildRelationship() == null) {
                markingSyncPosition.setIgnoreParentChildRelationship(false);
            } else {
                markingSyncPosition.setIgnoreParentChildRelationship(Boolean.parseBoolean(data.getIgnoreParentChildRelationship()));

            }

            syncPositions.add(markingSyncPosition);
        }

        return syncPositions;
    }


    /**
     * Stamps the account's sync time with the current UTC time at second precision, without
     * milliseconds.
     */
    static void updateSyncTime(Accounts account, Context context) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = dateFormat.format(new Date());
        DatabaseHelper.getInstance(CSA.getInstance()).updateSyncTime(account.getAccountId(), timestamp);
    }

    /**
     * Add an initial book to the local books and account books
     *
     * @param book    a book model object
     * @param context Context object
     */
    public static void addInitialBook(Books book, Context context) {
        // The session's user id is the account id used for every account-book lookup and write
        // below.
        int accountId = CSA.getInstance().mSessionManager.getUserId();

        String bookPurchasedDate;
        String bookLastHistoryActivityDate = null;
        // Both dates are converted before the branches: null or empty server values stay null, and
        // any other value is shifted from UTC to local time.
        if (book.getDatePurchased() == null || Objects.equals(book.getDatePurchased(), "")) {
            bookPurchasedDate = null;
        } else {
            bookPurchasedDate = convertFromUtcToLocal(book.getDatePurchased());
        }
        if (book.getLastHistoryActivityDate() == null || Objects.equals(book.getLastHistoryActivityDate(), "")) {
            bookLastHistoryActivityDate = null;
        } else {
            bookLastHistoryActivityDate = convertFromUtcToLocal(book.getLastHistoryActivityDate());
        }


        // There are four outcomes. A new book is inserted into the local books with 0 as its last
        // argument, then linked to the account or has its existing link updated. An existing book
        // only gets its link added or updated, so book metadata already stored is not overwritten
        // by this method.
        if (!DatabaseHelper.getInstance(CSA.getInstance()).checkIfBookExists(book.getBooksId())) {

            DatabaseHelper.getInstance(CSA.getInstance()).addBookToMyBooks(book.getBooksId(),
                    book.getProductId(),
                    book.getTitle(),
                    book.getAuthor(),
                    book.getCover(),
                    book.getVersion(),
                    book.getPublisher(),
                    book.getDescriptionBook(),
                    book.getParent(),
                    book.getBookVersion(),
                    book.getFileSize(), bookPurchasedDate, 0
            );

            if (!DatabaseHelper.getInstance(CSA.getInstance()).checkIfBookExistsInAccount(book.getBooksId(), accountId)) {
                // The two trailing nulls leave the start and end dates unset, matching the
                // argument order used in updateAccountBooks.
                DatabaseHelper.getInstance(CSA.getInstance()).addToAccountBooks(bookPurchasedDate,
                        CSA.getInstance().mSessionManager.getAccountApplicationId(),
                        book.getBooksId(),
                        accountId, 0, book.getAccountCodeId(), bookLastHistoryActivityDate, null, null);
            } else {
                updateAccountBook(book, accountId);
            }
        } else {
            if (!DatabaseHelper.getInstance(CSA.getInstance()).checkIfBookExistsInAccount(book.getBooksId(), accountId)) {
                DatabaseHelper.getInstance(CSA.getInstance()).addToAccountBooks(bookPurchasedDate,
                        CSA.getInstance().mSessionManager.getAccountApplicationId(),
                        book.getBooksId(),
                        accountId, 0, book.getAccountCodeId(), bookLastHistoryActivityDate, null, null);

            } else {
                updateAccountBook(book, accountId);
            }
        }
    }

    /**
     * Updates only the dates the server actually sent. Each non-empty value is converted again
     * from the raw UTC string and written on its own, so an empty purchase date leaves the stored
     * one untouched.
     */
    private static void updateAccountBook(Books book, int accountId) {
        if (book.getLastHistoryActivityDate() != null && !Objects.equals(book.getLastHistoryActivityDate(), "")) {
            String bookLastHistoryActivityDate = convertFromUtcToLocal(book.getLastHistoryActivityDate());
            DatabaseHelper.getInstance(CSA.getInstance()
            ).updateAccountBooksHistoryActivityDate(book.getBooksId(), accountId, bookLastHistoryActivityDate);

        }

        if (book.getDatePurchased() != null && !Objects.equals(book.getDatePurchased(), "")) {
            String bookPurchasedDate = convertFromUtcToLocal(book.getDatePurchased());
            DatabaseHelper.getInstance(CSA.getInstance()
            ).updateAccountBooksDatePurchased(book.getBooksId(), accountId, bookPurchasedDate);
        }
    }

    /**
     * Reconciles the server's account codes with the account's active local account books,
     * matching first by account code id and then by book id. A code already present gets its start
     * and end dates refreshed and its download count set. A new code either replaces an older
     * account book for the same book, carrying over that row's download flag and last history
     * date, or is added fresh.
     */
    public static void updateAccountBooks(List<AccountCode> accountCodes, Integer accountId, Integer accountApplicationId) {


        // The list is read once before the loop, so rows deleted or added during the loop are not
        // reflected in later lookups.
        List<AccountBooks> activeAccountBooks = DatabaseHelper.getInstance(CSA.getInstance()).getActiveAccountBooks(accountId);

        for (final AccountCode accountCode : accountCodes) {

            AccountBooks accountBook = getAccountBookForAccountId(activeAccountBooks, accountCode.getId());
            if (accountBook != null && accountBook.getAccountCodeId() == accountCode.getId()) {

                String endDate = accountCode.getEndDate();
                String startDate = accountCode.getStartDate();

                String localDbStartDate = accountBook.getStartDate();
                String localDbEndDate = accountBook.getEndDate();
                Integer downloadCountServer = accountCode.getNumberOfDownloads();

                // Check to see if start or end dates are null in local datbase or server database
                if(startDate != null && endDate != null && localDbStartDate !=null && localDbEndDate != null)
                {
                    //If both dates are same we dont need to make a database call
                    if(
                            !(AdapterUtils.areDatesSame(startDate ,localDbStartDate)
                            && AdapterUtils.areDatesSame(endDate, localDbEndDate))

                            ) {

                        //call the database to update it
                        DatabaseHelper.getInstance(CSA.getInstance()).updateAccontBookWithStartAndEndDate(accountId,accountBook.getAccountCodeId(),startDate,endDate);
                    }

                }else {
                    //update the database, either or both (start or end date) is null
                    DatabaseHelper.getInstance(CSA.getInstance()).updateAccontBookWithStartAndEndDate(accountId,accountBook.getAccountCodeId(),startDate,endDate);
                }

                // If a code already exists then only update the current information
                try {
                    // A null server download count is written as 0. A NullPointerException from
                    // this update is printed and the loop moves on to the next code.
                    DatabaseHelper.getInstance(CSA.getInstance()).updateDownloadCountForBook(CSA.getInstance().mSessionManager.getUserId(), accountCode.getBookId(),
                            downloadCountServer != null ? downloadCountServer : 0);
                }catch (NullPointerException e){e.printStackTrace();}
            } else {


                String startDate = accountCode.getStartDate();
                String endDate = accountCode.getEndDate();

                Integer accountCodeId = accountCode.getId();
                Integer bookId = accountCode.getBookId();
                Integer isDownloadedCount = 0;
                String lastHistoryDate = null;
                Integer downloadCountServer =  accountCode.getNumberOfDownloads();

                // No row has this code id, so an active row for the same book means an older code.
                // For example, a new code 7 for book 3 that replaces code 5 copies the old row's
                // download flag and last history date, deletes that row, and then inserts a row
                // for code 7.
                AccountBooks accountBookOld = getAccountBookForBookId(activeAccountBooks, accountCode.getBookId());
                if(accountBookOld != null && accountBookOld.getBook() == accountCode.getBookId())
                {
                    isDownloadedCount = accountBookOld.getIsDownloaded();
                    lastHistoryDate =  accountBookOld.getLastHistoryActivityDate();
                    DatabaseHelper.getInstance(CSA.getInstance()).deleteOldVersionBookFromAccount(accountBookOld.getBook(), accountId);

                }

                // When no older row exists, the new row starts with a download flag of 0 and no
                // history date.
                DatabaseHelper.getInstance(CSA.getInstance()).addToAccountBooks(accountCode.getDate(), accountApplicationId,
                        bookId, accountId, isDownloadedCount, accountCodeId,
                        lastHistoryDate
                        , startDate,endDate);
                DatabaseHelper.getInstance(CSA.getInstance()).updateDownloadCountForBook(CSA.getInstance().mSessionManager.getUserId(), accountCode.getBookId(),
                        downloadCountServer != null ? downloadCountServer : 0);



            }


        }


    }

    /**
     * Get book by its account code Id
     *
     * @param activeAccountBooks a list of currently active AccountBooks model objects
     * @param accountCodeId      account code Id to look for
     * @return AccountBooks object that has that accountCode Id
     */

    @Nullable
    private static AccountBooks getAccountBookForAccountId(List<AccountBooks> activeAccountBooks, Integer accountCodeId) {
        // Linear search that returns the first row whose account code id matches, or null for no
        // match or an empty list. The list must not be null.
        AccountBooks existingAccountBook = null;
        for (AccountBooks accountBooks : activeAccountBooks) {
            if (accountCodeId == accountBooks.getAccountCodeId()) {
                existingAccountBook = accountBooks;
                break;
            }
        }
        return existingAccountBook;
    }

    @Nullable
    public static AccountBooks getAccountBookForBookId(List<AccountBooks> activeAccountBooks, Integer bookId) {
        // Same search keyed on the book id; when several rows share a book, only the first is
        // returned.
        AccountBooks existingAccountBook = null;
        for (AccountBooks accountBooks : activeAccountBooks) {
            if (bookId == accountBooks.getBook()) {
                existingAccountBook = accountBooks;
                break;
            }
        }
        return existingAccountBook;
    }

    /**
     * Parses the text as UTC and reformats the same instant in the device's default zone with the
     * same pattern. For example, 23:30:00 UTC on a device at UTC+2 becomes 01:30:00 on the next
     * day. Any text after the seconds, such as milliseconds, is ignored by parse.
     */
    public static String convertFromUtcToLocal(String utcDateString) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = fmt.parse(utcDateString);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        fmt.setTimeZone(TimeZone.getDefault());
        return fmt.format(date);


    }

    /**
     * Inverse of convertFromUtcToLocal: the text is read in the default zone and written in UTC,
     * so at UTC+2 a local 01:30:00 becomes 23:30:00 of the previous day.
     */
    public static String convertFromLocalToUtc(String localDateString) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        fmt.setTimeZone(TimeZone.getDefault());
        Date date = null;
        try {
            date = fmt.parse(localDateString);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(date);


    }


}
