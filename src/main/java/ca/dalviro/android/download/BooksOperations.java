package ca.dalviro.android.download;

import android.content.Context;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.AccountBooks;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.HighlightDictionary;
import ca.dalviro.android.model.UserHistoryActivityDictionary;
import ca.dalviro.android.utils.BookViewOperations;
import ca.dalviro.android.utils.callbacks.ShowMyBooksListener;
import ca.dalviro.android.utils.service.SyncHelperMethods;

import io.reactivex.Completable;
import io.reactivex.functions.Action;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.greenrobot.eventbus.EventBus;

/**
 * Book operations on the device: the book's folder and .epub file under the external files
 * directory, its download state in the database, versions, and the user's markings and history.
 */
public class BooksOperations {

    /**
     * The name of the book's folder and .epub file: the title with spaces turned into underscores,
     * as DatabaseHelper reads it.
     */
    public static String titleModification(String title) {
        return title.replace(" ", "_");
    }

    /**
     * Extracts every entry of the book file into destinationPath (which ends with a separator),
     * keeping the entry paths.
     */
    public static void unzipBook(ZipFile zipFile, String destinationPath) throws IOException {
        File destination = new File(destinationPath);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                InputStream input = zipFile.getInputStream(entry);
                OutputStream output = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                    }
                } finally {
                    output.close();
                    input.close();
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * Deletes a file, or a folder with everything in it. True when nothing is left.
     */
    public static boolean deleteBookFromStorage(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteBookFromStorage(child);
                }
            }
        }
        return fileOrDirectory.delete() || !fileOrDirectory.exists();
    }

    /**
     * Deletes the downloaded book file fileName + ".epub".
     */
    public static void deleteZipFile(String fileName, Context context) {
        File zip = new File(context.getExternalFilesDir(null) + File.separator + fileName + ".epub");
        if (zip.exists()) {
            zip.delete();
        }
    }

    /**
     * Removes the book's folder and file from the device and marks it not downloaded, on the
     * device and in the user's account books.
     */
    public static Completable deleteBook(final String title, final Integer accountId) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                String bookName = titleModification(title);
                deleteBookFromStorage(new File(CSA.getInstance().getExternalFilesDir(null) + File.separator + bookName));
                deleteZipFile(bookName, CSA.getInstance());

                Books book = DatabaseHelper.getInstance(CSA.getInstance()).getBookByTitle(title);
                DatabaseHelper.getInstance(CSA.getInstance()).updateDownloadTagonDevice(0, book.getBooksId());
                DatabaseHelper.getInstance(CSA.getInstance()).updateDownloadTag(accountId, book.getBooksId(), 0);
            }
        });
    }

    /**
     * Marks a book whose content has been written as downloaded, on the device and in the user's
     * account books, and records its purchase date (given in UTC) when none is stored yet.
     */
    public static void setBookAvailability(Books book, String datePurchased) {
        int userId = CSA.getInstance().mSessionManager.getUserId();
        DatabaseHelper.getInstance(CSA.getInstance()).updateDownloadTagonDevice(1, book.getBooksId());
        DatabaseHelper.getInstance(CSA.getInstance()).updateDownloadTag(userId, book.getBooksId(), 1);
        if (datePurchased != null && !datePurchased.equals("")) {
            DatabaseHelper.getInstance(CSA.getInstance()).updateAccountBooksDatePurchased(book.getBooksId(), userId,
                    SyncHelperMethods.convertFromUtcToLocal(datePurchased));
        }
    }

    /**
     * Tells the books screen to show My Books.
     */
    public static void openMyBooks() {
        EventBus.getDefault().post(new ShowMyBooksListener());
    }

    /**
     * The book's table of contents HTML; "" when it has none.
     */
    public static String getTOCHtmlString(Books book) {
        String toc = BookViewOperations.getTOCHtmlString(book);
        return toc != null ? toc : "";
    }

    /**
     * True when the book is a new version of a book in the given account books, that is when its
     * parent is one of them.
     */
    public static boolean isNewVersion(Books book, List<AccountBooks> accountBooks) {
        Integer parent = parentId(book);
        if (parent == null || accountBooks == null) {
            return false;
        }
        for (AccountBooks accountBook : accountBooks) {
            if (parent.intValue() == accountBook.getBook()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids of the user's books that have a newer version in the user's account: the old version is
     * reached through the new one, so it is not listed.
     */
    public static List<Integer> getHiddenBooks() {
        int userId = CSA.getInstance().mSessionManager.getUserId();
        List<AccountBooks> accountBooks = DatabaseHelper.getInstance(CSA.getInstance()).getActiveAccountBooks(userId);
        Set<Integer> bookIds = new HashSet<>();
        for (AccountBooks accountBook : accountBooks) {
            bookIds.add(accountBook.getBook());
        }
        List<Integer> hiddenBooks = new ArrayList<>();
        for (AccountBooks accountBook : accountBooks) {
            if (!DatabaseHelper.getInstance(CSA.getInstance()).checkIfBookExists(accountBook.getBook())) {
                continue;
            }
            Integer parent = parentId(DatabaseHelper.getInstance(CSA.getInstance()).bookById(accountBook.getBook()));
            if (parent != null && bookIds.contains(parent) && !hiddenBooks.contains(parent)) {
                hiddenBooks.add(parent);
            }
        }
        return hiddenBooks;
    }

    /**
     * The book's parent (previous version) id, or null when it has none.
     */
    private static Integer parentId(Books book) {
        String parent = book.getParent();
        if (parent == null) {
            return null;
        }
        try {
            int id = Integer.parseInt(parent.trim());
            return id > 0 && id != book.getBooksId() ? id : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A new unique sync id for a marking or history entry.
     */
    public static String generateSyncGuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Updates the user's highlight or underline with the same sync id in this chapter, or adds
     * it. Markings made while reading an old version of the book keep that in
     * ignoreParentChildRelationship.
     */
    public static void createOrUpdateMarking(HighlightDictionary highlight, int bookId, String chapterId) {
        DatabaseHelper db = DatabaseHelper.getInstance(CSA.getInstance());
        int userId = CSA.getInstance().mSessionManager.getUserId();
        String ignoreParentChildRelationship = String.valueOf(highlight.isOldVersion());

        if (db.checkIfMarkingExists(bookId, userId, chapterId, highlight.getSyncGuid(), "false")) {
            db.updateMarking(bookId, userId, highlight.getIndexEnd(), highlight.getIndexStart(), highlight.getType(),
                    highlight.getSection(), highlight.getChapter(), highlight.getSelectionOuterHtml(), chapterId,
                    highlight.getSubSection1(), highlight.getSelectionInnerHtml(), highlight.getSubSection2(),
                    highlight.getSyncGuid(), highlight.getTimestamp(), highlight.getContent(), highlight.getTextLength(),
                    highlight.getSelectionParentOuterHtml(), "false", highlight.getGroupId(), ignoreParentChildRelationship);
        } else {
            db.addMarking(bookId, userId, highlight.getIndexEnd(), highlight.getIndexStart(), highlight.getType(),
                    highlight.getSection(), highlight.getChapter(), highlight.getSelectionOuterHtml(), chapterId,
                    highlight.getSubSection1(), highlight.getSelectionInnerHtml(), highlight.getSubSection2(),
                    highlight.getSyncGuid(), highlight.getTimestamp(), "false", highlight.getContent(), 0,
                    highlight.getTextLength(), highlight.getSelectionParentOuterHtml(), highlight.getGroupId(),
                    ignoreParentChildRelationship);
        }
    }

    /**
     * Updates the reading history entry with the same book, account and sync id, or adds it.
     */
    public static void createOrUpdateEpubHistory(UserHistoryActivityDictionary history) {
        DatabaseHelper db = DatabaseHelper.getInstance(CSA.getInstance());

        if (db.checkIfEpubHistoryActivityExists(history.getBookID(), history.getAccountId(), history.getSyncGuid())) {
            db.updateEpubActivityHistory(history.getBookID(), history.getAccountId(), history.getSyncGuid(),
                    history.getChapter(), history.getChapterId(), "", history.getActionType(), history.getTimestamp(),
                    history.getProductVersion(), history.getContentToUpdate());
        } else {
            db.addEpubHistory(null, history.getBookID(), history.getAccountId(), history.getSyncGuid(),
                    history.getChapter(), history.getChapterId(), "", history.getActionType(), history.getTimestamp(),
                    history.getProductVersion(), history.getContentToUpdate(), history.getSyncIsRemoved());
        }
    }
}
