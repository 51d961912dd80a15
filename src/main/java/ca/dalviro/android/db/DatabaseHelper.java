/*
 * Wraps one SQLite database file that ships as an app asset and holds accounts, purchased books,
 * the links between accounts and books, parsed EPUB pages and style sheets, table-of-contents
 * entries, reader markings and notes, reading-activity history and offline catalogue data. Callers
 * get the shared object from getInstance and call create, which copies the asset into the
 * databases folder when the file is missing. They then call open, which sets the db field that
 * every query and update method uses. Each read runs a raw query, walks the cursor and maps
 * columns onto model objects; in most single-object reads, when several rows match, the last row's
 * values win. Page reads combine database rows with HTML files read from the app's external files
 * folder, found through the book's title and OPF path. Writes use ContentValues with insert,
 * update or insertWithOnConflict in replace mode.
 */
package ca.dalviro.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ca.dalviro.android.CSA;
import ca.dalviro.android.model.AccountBooks;
import ca.dalviro.android.model.AccountSyncModel;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.BookStyleSheets;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.Category;
import ca.dalviro.android.model.EPubActivityHistories;
import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.Settings;
import ca.dalviro.android.model.TreeItem;
import ca.dalviro.android.utils.AdapterUtils;
import ca.dalviro.android.utils.StringUtils;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Table Name
    private static String TABLE_MARKINGS = "Markings";
    /**
     * BookHtmlPages rows are keyed by bookId and bookHtmlPageId. The search methods match their
     * bodyContentWithout column, while the page body itself is read from disk by getBookContent.
     */
    private static String TABLE_BOOK_HTML_PAGES = "BookHtmlPages";
    /**
     * Style sheet rows keep both originalContent and modifiedContent for each sheet;
     * saveBookStyleSheets writes them and getAllStyleSheetsForBook reads them back.
     */
    private static String TABLE_BOOK_STYLE_SHEETS = "BookStyleSheets";
    /**
     * Accounts holds, for each account, the reader settings, sync time, access token and password
     * hash; the methods below read and write it by accountId.
     */
    private static String TABLE_ACCOUNTS = "Accounts";
    /**
     * Some methods here match Books by booksId and others by productId, so a book row can only be
     * reached by all of them when both ids are filled in.
     */
    private static String TABLE_BOOKS = "Books";
    /**
     * Activity history rows are matched by bookId, accountId and syncGuid for updates and deletes,
     * and by actionType when they are listed for a book.
     */
    private static String TABLE_EPUB_ACTIVITY_HISTORIES = "EPubActivityHistories";
    /**
     * Per-book updates select AccountBooks rows by book and account together. The two date and
     * expiry updates select by accountCodeId and account, and the list methods by account alone.
     */
    private static String TABLE_ACCOUNT_BOOKS = "AccountBooks";
    /**
     * Table-of-contents entries, one row per entry, each with a title, a depth and an href for a
     * bookId.
     */
    private static String TABLE_BOOK_TOC = "BookTOC";
    /**
     * Page content is stored in one or more rows per bookId and htmlPageId, and getContent joins
     * them back into one string.
     */
    private static String TABLE_BOOK_CONTENT = "BookContent";
    private static String TABLE_EPUB_POPUP_SETTINGS = "EPubPopupSettings";

    /**
     * The offline catalogue tables are filled by the save...ForOfflineMode methods and read back
     * without any filter by the matching getters.
     */
    private static String TABLE_FEATURED_OFFLINE = "FeaturedBooksOffline";
    private static String TABLE_CATEGORIES_OFFLINE = "CategoriesOffline";
    /**
     * French category names have their own table and are stored in the name_french column, not
     * beside the default names.
     */
    private static String TABLE_CATEGORIES_OFFLINE_FRENCH = "CategoriesOfflineFrench";

    // The Android's default system path of your application database.
    private static String DB_PATH = "";
    /**
     * Passed to SQLiteOpenHelper. When this is higher than the version stored in the file,
     * onUpgrade copies the asset over the database again.
     */
    private static int DB_VERSION = 5;
    /**
     * Serves both as the asset file name and as the database file name, so the asset must carry
     * exactly this name.
     */
    private static String DB_NAME = "CSA_database.db";
    /**
     * Connection opened by open(). It is null until then and after a failed open, and every query
     * and update method here dereferences it.
     */
    private SQLiteDatabase db;
    /**
     * Used for asset access and for database paths; getInstance passes the application context
     * here.
     */
    private final Context context;

    /**
     * Instance shared by the whole process, created lazily by getInstance.
     */
    private static DatabaseHelper instance = null;

    /**
     * Write-ahead logging is disabled on every opened connection.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // Connections opened through the helper come here, such as the one getReadableDatabase
        // creates inside create. open() bypasses the helper and disables the mode itself.
        db.disableWriteAheadLogging();
    }

    /**
     * Returns the shared instance, creating it from the application context on first use
     *
     * @param context Context whose application context backs the database
     */
    public static DatabaseHelper getInstance(Context context) {
        // The first check avoids taking the lock once the instance exists. The second check inside
        // the lock stops two threads that both saw null from each creating a helper.
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    // The application context is used, so the shared helper keeps no reference to
                    // a shorter-lived context passed in by a caller.
                    instance = new DatabaseHelper(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * DB_PATH is static but assigned on every construction, so the most recently constructed
     * helper decides the path that copyDataBase and open use.
     */
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Example: a dataDir D gives DB_PATH D/databases/, and the full file path used by open and
        // copyDataBase then appends DB_NAME to that.
        DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        this.context = context;
    }

    /**
     * Creates the database if it does not exist so it can be opened with the `open` method
     *
     * @throws IOException
     * @throws SQLException
     */
    public void create() throws IOException, SQLException {
        // checkDataBase tests the path from context.getDatabasePath, while the copy writes to
        // DB_PATH + DB_NAME. Both must name the same file, or the check and the copy disagree
        // about whether the database exists.
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            //By calling this method and empty database will be created into the default system path
            //  of your application so we are gonna be able to overwrite that database with our database.
            this.getReadableDatabase();
            // Closing releases the helper's connection to the freshly created empty file before
            // copyDataBase overwrites it with the asset.
            this.close();
            try {
                // Must complete before open(). Opening a missing file fails inside open, which
                // then returns false and leaves db null.
                copyDataBase();
            } catch (IOException e) {
                // The empty or partial file is removed, so the next start copies the asset again.
                context.getDatabasePath(DB_NAME).delete();
                throw e;
            }
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     */
    private boolean checkDataBase() {
        // Only existence is checked, so a file that is present counts as ready whatever its size
        // or content.
        return context.getDatabasePath(DB_NAME).exists();
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.
     */
    private void copyDataBase() throws IOException {
        //Open your local db as the input stream
        InputStream myInput = context.getAssets().open(DB_NAME);
        // Logs the input stream object's toString, not the bytes of the asset.
        Log.d("INPUT", myInput.toString());
        // Path to the just created empty db
        String outFileName = DB_PATH + DB_NAME;
        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);
        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at the end of the stream, which ends the loop. Example: a 2500-byte
        // asset is written as chunks of 1024, 1024 and 452 bytes.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        // The output is flushed and closed before the method returns, so the file on disk is
        // complete when open() reads it.
        myOutput.close();
        myInput.close();
    }

    /**
     * Open the database, so we can query it
     *
     * @throws SQLException
     */
    public boolean open() throws SQLException {
        // Opens the file directly with SQLiteDatabase.openDatabase, not through the helper, so
        // this connection is separate from any returned by getReadableDatabase or
        // getWritableDatabase.
        try {
            String mPath = DB_PATH + DB_NAME;
            db = SQLiteDatabase.openDatabase(mPath, null,
                    SQLiteDatabase.OPEN_READWRITE);
            // The helper's onOpen hook does not run for a connection opened this way, so
            // write-ahead logging is disabled here as well.
            db.disableWriteAheadLogging();
            return true;
        } catch (SQLException mSQLException) {
            // The failure is reported through the false return, not as the declared exception. db
            // stays null, so callers must check the result before using any query method.
            db = null;
            return false;
        }
    }

    /**
     * Closes the connection from open() first, then the helper's own connection. The db field
     * still refers to the closed connection afterwards, so open() must be called again before more
     * queries.
     */
    @Override
    public synchronized void close() {
        if (db != null) db.close();
        super.close();
    }

    /**
     * Left empty because the tables come from the copied asset, not from SQL run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Runs when the helper opens a file whose stored version is below DB_VERSION. copyDataBase
     * then writes the asset over the file, so the rows in the old file are replaced. A failed copy
     * is only printed to the stack trace output.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /* when the version number increases the database is copied again from the assets */
        if (newVersion > oldVersion) {
            try {
                copyDataBase();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads one account's reader settings from Accounts. With no matching row, a fresh Settings
     * with its own defaults is returned; with several rows, the last row's values are kept.
     */
    public Settings getSetting(int accountId) {
        Settings setting = new Settings();

        // The int id is embedded inside double quotes. SQLite reads a double-quoted token that
        // names no column as a string literal, and the rest of this class uses the same pattern.
        String selectQuery = "SELECT  * FROM " + TABLE_ACCOUNTS + " WHERE accountId=\"" + accountId + "\"";

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    setting.setAccountId(c.getInt(c.getColumnIndex("accountId")));
                    setting.setBackgroundColor(c.getString(c.getColumnIndex("backgroundColor")));
                    setting.setFontColor(c.getString(c.getColumnIndex("fontColor")));
                    setting.setFontSize(c.getInt(c.getColumnIndex("fontSize")));
                    setting.setPageView(c.getInt(c.getColumnIndex("pageView")));
                    setting.setLockScreen(c.getInt(c.getColumnIndex("lockScreen")));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return setting;
    }

    /**
     * Inserts a Books row from purchase data. The result of insert is not returned, so the caller
     * cannot tell whether a row was written; checkIfBookExists reads the table to find out.
     */
    public void addBookToMyBooks(int booksId, int productId, String title, String author, String cover,
                                 String version, String publisher, String description, String parent, String book_version,
                                 long fileSize, String datePurchased, int downloaded) {

        ContentValues values = new ContentValues();
        values.put("booksId", booksId);
        values.put("productId", productId);
        values.put("title", title);
        values.put("author", author);
        values.put("cover", cover);
        values.put("version", version);
        values.put("publisher", publisher);
        // The description goes into descriptionBook, the column that bookById and the list readers
        // map back through setDescriptionBook.
        values.put("descriptionBook", description);
        values.put("parent", parent);
        values.put("version", version);
        values.put("bookVersion", book_version);
        values.put("fileSize", fileSize);
        values.put("datePurchased", datePurchased);
        values.put("downloaded", downloaded);

        db.insert(TABLE_BOOKS, null, values);
    }

    /**
     * Inserts the account row built from the initial server content, including the access token,
     * password hash and lastSync. Later edits go through updateUserSettings, updatePasswordHash
     * and updateSyncTime, which all match on accountId.
     */
    public void saveUserFromInitialContent(int accountId, String email, String firstName, String lastName,
                                           int fontSize, String fontColor, String backgroundColor, int pageView,
                                           String accessToken, String lastSync, int accountApplicationId,
                                           String passwordHash, int lockCreen) {

        ContentValues values = new ContentValues();
        values.put("accountId", accountId);
        values.put("email", email);
        values.put("firstName", firstName);
        values.put("lastName", lastName);
        values.put("fontSize", fontSize);
        values.put("fontColor", fontColor);
        values.put("backgroundColor", backgroundColor);
        values.put("pageView", pageView);
        values.put("accessToken", accessToken);
        values.put("lastSync", lastSync);
        values.put("accountApplicationId", accountApplicationId);
        values.put("passwordHash", passwordHash);
        // The lockCreen argument fills the lockScreen column that getSetting reads back.
        values.put("lockScreen", lockCreen);

        db.insert(TABLE_ACCOUNTS, null, values);
    }

    /**
     * Creates the link between an account and a book, together with its activation code id and
     * validity dates.
     */
    public void addToAccountBooks(String dateAddedToMyBooks, int applicationId, int book, int account,
                                  int isDownloaded, Integer activationCodeId, String lastHistoryActivityDate,
                                  String startDate, String endDate) {
        ContentValues values = new ContentValues();
        // When the date is null the key is left out, so the column gets its schema default.
        // updateAccountBooksDatePurchased can fill it later because it only writes over null or
        // empty values.
        if (dateAddedToMyBooks != null)
            values.put("dateAddedToMyBooks", dateAddedToMyBooks);

        values.put("accountApplicationId", applicationId);
        values.put("book", book);
        values.put("account", account);
        values.put("isDownloaded", isDownloaded);
        // applicationId goes to accountApplicationId and activationCodeId to accountCodeId, the
        // column that the two date and expiry updates select on. Because it is an Integer, a null
        // stores SQL NULL.
        values.put("accountCodeId", activationCodeId);
        values.put("lastHistoryActivityDate", lastHistoryActivityDate);
        values.put("startDate", startDate);
        values.put("endDate", endDate);

        // Both flags start at 0 for a new link. updateAccontBookWithExpiredSeen later sets
        // expiredSeen to 1, and updateRenewAfterExpired sets renewedAfterExpire.
        values.put("expiredSeen", 0);
        values.put("renewedAfterExpire", 0);

        db.insert(TABLE_ACCOUNT_BOOKS, null, values);
    }

    /**
     * Overwrites downloadCount for every row of this book and account with the total the caller
     * passes. To count one more download, a caller would pass getDownloadCountForBook for the same
     * pair plus one.
     */
    public void updateDownloadCountForBook(int account, int book, int count) {

        ContentValues values = new ContentValues();
        values.put("downloadCount", count);

        db.update(TABLE_ACCOUNT_BOOKS, values, "book=\"" + book + "\" AND " +
                "account=\"" + account + "\"", null);
    }

    /**
     * Writes 0 to isDownloaded whatever the current value is; updateDownloadTag writes a chosen
     * value to the same column.
     */
    public void updateIsDownloadedForBook(int account, int book) {
        ContentValues values = new ContentValues();
        values.put("isDownloaded", 0);

        db.update(TABLE_ACCOUNT_BOOKS, values, "book=\"" + book + "\" AND " +
                "account=\"" + account + "\"", null);
    }

    /**
     * Returns 0 when the account has no row for the book, the same value as a row whose count is
     * 0, so the result does not tell the two apart. With several rows, the last one read wins.
     */
    public int getDownloadCountForBook(int account, int book) {

        int count = 0;
        String selectQuery = "SELECT  * FROM " + TABLE_ACCOUNT_BOOKS + " WHERE book=\"" + book + "\" AND " +
                "account=\"" + account + "\"";

        try (Cursor cursor = db.rawQuery(selectQuery, null)) {
            if (cursor.moveToFirst()) {
                do {
                    count = cursor.getInt(cursor.getColumnIndex("downloadCount"));
                } while (cursor.moveToNext());
            }
        }
        return count;
    }

    /**
     * Matches on book and account, so every AccountBooks row for that pair gets the new flag.
     */
    public void updateDownloadTag(int account, int book, int isDownloaded) {
        ContentValues values = new ContentValues();
        values.put("isDownloaded", isDownloaded);

        db.update(TABLE_ACCOUNT_BOOKS, values, "book=\"" + book + "\" AND " +
                "account=\"" + account + "\"", null);
    }

    public void updateRenewAfterExpired(int account, int book, int renewedAfterExpired) {
        ContentValues values = new ContentValues();
        values.put("renewedAfterExpire", renewedAfterExpired);

        db.update(TABLE_ACCOUNT_BOOKS, values, "book=\"" + book + "\" AND " +
                "account=\"" + account + "\"", null);
    }

    /**
     * Returns 0 both for a missing row and for a row that still holds the value addToAccountBooks
     * set. With several rows, the last one read wins.
     */
    public int getRenewAfterExpire(int account, int book) {
        int renewedAfterEpire = 0;
        String selectQuery = "SELECT  * FROM " + TABLE_ACCOUNT_BOOKS + " WHERE book=\"" + book + "\" AND " +
                "account=\"" + account + "\"";

        try (Cursor cursor = db.rawQuery(selectQuery, null)) {
            if (cursor.moveToFirst()) {
                do {
                    renewedAfterEpire = cursor.getInt(cursor.getColumnIndex("renewedAfterExpire"));
                } while (cursor.moveToNext());
            }
        }
        return renewedAfterEpire;
    }

    /**
     * Selects rows by activation code, not by book, so every book linked to that code for the
     * account gets the new dates. expiredSeen goes back to 0, so the expiry of the new period
     * counts as not yet seen.
     */
    public void updateAccontBookWithStartAndEndDate(int account, int accountCodeId, String startDate, String endDate) {
        ContentValues values = new ContentValues();
        values.put("startDate", startDate);
        values.put("endDate", endDate);
        values.put("expiredSeen", 0);

        db.update(TABLE_ACCOUNT_BOOKS, values, "accountCodeId=\"" + accountCodeId + "\" AND " +
                "account=\"" + account + "\"", null);
    }

    /**
     * Marks expiry as seen for every book of the account that shares the accountCodeId. The next
     * updateAccontBookWithStartAndEndDate for that code clears the flag again.
     */
    public void updateAccontBookWithExpiredSeen(int account, int accountCodeId) {
        ContentValues values = new ContentValues();
        values.put("expiredSeen", 1);

        db.update(TABLE_ACCOUNT_BOOKS, values, "accountCodeId=\"" + accountCodeId + "\" AND " +
                "account=\"" + account + "\"", null);
    }

    /**
     * Returns every AccountBooks row of the account; the query has no date or expiry filter. The
     * account field comes from the argument, not from the cursor.
     */
    public List<AccountBooks> getActiveAccountBooks(int account) {

        List<AccountBooks> arrayList = new ArrayList<AccountBooks>();

        String selectQuery = "SELECT  * FROM " + TABLE_ACCOUNT_BOOKS + " WHERE account=\"" + account + "\"";

        try (Cursor cursor = db.rawQuery(selectQuery, null)) {

            if (cursor.moveToFirst()) {
                do {
                    AccountBooks accountBooks = new AccountBooks();
                    accountBooks.setBook(cursor.getInt(cursor.getColumnIndex("book")));
                    accountBooks.setAccount(account);
                    accountBooks.setIsDownloaded(cursor.getInt(cursor.getColumnIndex("isDownloaded")));
                    accountBooks.setLastHistoryActivityDate(cursor.getString(cursor.getColumnIndex("lastHistoryActivityDate")));
                    accountBooks.setDateAddedToMyBooks(cursor.getString(cursor.getColumnIndex("dateAddedToMyBooks")));
                    accountBooks.setAccountCodeId(cursor.getInt(cursor.getColumnIndex("accountCodeId")));
                    accountBooks.setStartDate(cursor.getString(cursor.getColumnIndex("startDate")));
                    accountBooks.setEndDate(cursor.getString(cursor.getColumnIndex("endDate")));
                    accountBooks.setExpiredSeen(cursor.getInt(cursor.getColumnIndex("expiredSeen")));
                    accountBooks.setNumberOfDownloads(cursor.getInt(cursor.getColumnIndex("downloadCount")));

                    arrayList.add(accountBooks);

                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            // Any exception thrown while reading, such as a failing cursor access, is logged and
            // reported. The rows already mapped are then dropped, and an empty list is returned
            // instead.
            Timber.e(ex);
            try {
                // Two reporting calls go to Crashlytics. The inner catch keeps a failure of the
                // reporter itself from escaping, so the method still returns an empty list.
                Crashlytics.logException(ex);
                Crashlytics.getInstance().core.logException(ex);
            } catch (Exception e) {
                Timber.e(e);
            }

            return new ArrayList<>();
        }
        return arrayList;
    }

    /**
     * Sets the device download flag on Books, which is a different column from
     * AccountBooks.isDownloaded. checkIfIsDownloadedOnDevice reads this column and
     * checkIfIsDownloaded reads the other one.
     */
    public void updateDownloadTagonDevice(int downloaded, int booksId) {
        ContentValues values = new ContentValues();
        values.put("downloaded", downloaded);

        db.update(TABLE_BOOKS, values, "booksId=\"" + booksId + "\"", null);
    }

    /**
     * With no row for the id, the returned Books is new and unfilled, not null, so a miss is not
     * signalled by a null result. With several rows, the last one fills the object.
     */
    public Books bookById(int bookId) {
        Books books = new Books();

        String selectQuery = "SELECT  * FROM " + TABLE_BOOKS + " WHERE booksId=\"" + bookId + "\"";

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {

                    books.setBooksId(c.getInt(c.getColumnIndex("booksId")));
                    books.setProductId(c.getInt(c.getColumnIndex("productId")));
                    books.setTitle(c.getString(c.getColumnIndex("title")));
                    books.setAuthor(c.getString(c.getColumnIndex("author")));
                    books.setCover(c.getString(c.getColumnIndex("cover")));
                    books.setVersion(c.getString(c.getColumnIndex("version")));
                    books.setPublisher(c.getString(c.getColumnIndex("publisher")));
                    books.setDescriptionBook(c.getString(c.getColumnIndex("descriptionBook")));
                    books.setParent(c.getString(c.getColumnIndex("parent")));
                    books.setBookVersion(c.getString(c.getColumnIndex("bookVersion")));
                    books.setDatePurchased(c.getString(c.getColumnIndex("datePurchased")));
                    books.setFileSize(c.getInt(c.getColumnIndex("fileSize")));
                    books.setDownloadedOnDevice(c.getInt(c.getColumnIndex("downloaded")));
                    // Among the single-book readers, only this one copies lastHistoryActivityDate
                    // from the Books row; bookByParent leaves it unset.
                    books.setLastHistoryActivityDate(c.getString(c.getColumnIndex("lastHistoryActivityDate")));

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return books;
    }

    /**
     * Matches the parent column, written as text by addBookToMyBooks and updateBookInMyBooks,
     * against the int argument. If several books share the parent, the last row read fills the
     * result.
     */
    public Books bookByParent(int parent) {
        Books books = new Books();

        String selectQuery = "SELECT  * FROM " + TABLE_BOOKS + " WHERE parent=\"" + parent + "\"";

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {

                    books.setBooksId(c.getInt(c.getColumnIndex("booksId")));
                    books.setProductId(c.getInt(c.getColumnIndex("productId")));
                    books.setTitle(c.getString(c.getColumnIndex("title")));
                    books.setAuthor(c.getString(c.getColumnIndex("author")));
                    books.setCover(c.getString(c.getColumnIndex("cover")));
                    books.setVersion(c.getString(c.getColumnIndex("version")));
                    books.setPublisher(c.getString(c.getColumnIndex("publisher")));
                    books.setDescriptionBook(c.getString(c.getColumnIndex("descriptionBook")));
                    books.setParent(c.getString(c.getColumnIndex("parent")));
                    books.setBookVersion(c.getString(c.getColumnIndex("bookVersion")));
                    books.setDatePurchased(c.getString(c.getColumnIndex("datePurchased")));
                    books.setFileSize(c.getInt(c.getColumnIndex("fileSize")));
                    books.setDownloadedOnDevice(c.getInt(c.getColumnIndex("downloaded")));

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return books;
    }

    /**
     * The title is bound as a parameter, so quotes in it need no escaping, and the match must be
     * exact. Only booksId and productId are filled in. String.valueOf turns a null title into the
     * text null.
     */
    public Books getBookByTitle(String title) {
        Books books = new Books();

        String selectQuery = "SELECT  * FROM " + TABLE_BOOKS + " WHERE title=?";

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(title)});

        try {
            if (c.moveToFirst()) {
                do {

                    books.setBooksId(c.getInt(c.getColumnIndex("booksId")));
                    books.setProductId(c.getInt(c.getColumnIndex("productId")));

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return books;
    }

    /**
     * Stores page metadata and the text versions used for search. The readers take the page body
     * from the extracted file through getBookContent, and the content field from BookContent
     * through getContent.
     */
    public void saveBookHtmlPages(int bookHtmlPageId, int bookId, String fileName, String bodyContentForTiny,
                                  String bodyContentWithout, String htmlPageTitle, String bodyContent,
                                  String relativePathFromOpfFile) {

        ContentValues values = new ContentValues();
        values.put("bookHtmlPageId", bookHtmlPageId);
        values.put("bookId", bookId);
        values.put("fileName", fileName);
        values.put("bodyContentForTiny", bodyContentForTiny);
        values.put("bodyContentWithout", bodyContentWithout);
        values.put("htmlPageTitle", htmlPageTitle);
        values.put("bodyContent", "");
        values.put("relativePathFromOpfFile", relativePathFromOpfFile);

        db.insert(TABLE_BOOK_HTML_PAGES, null, values);
    }

    /**
     * Builds every page of a book. The OPF path and folder name are looked up once before the
     * loop; then each row costs one getContent query and one file read, so a book with many pages
     * costs that many queries and file reads.
     */
    public List<BookHtmlPages> getBookHtmlPagesForBook(int bookId) {
        List<BookHtmlPages> bookHtmlPagesList = new ArrayList<BookHtmlPages>();

        String bookOpfPath = getOpfPath(bookId);
        String underLineSeparateBookName = getBookNameWithUnderLine(bookId);

        String selectQuery = "SELECT  * FROM " + TABLE_BOOK_HTML_PAGES + " WHERE bookId=\"" + bookId + "\"";

        Cursor c = db.rawQuery(selectQuery, null);

        try {

            if (c.moveToFirst()) {
                do {
                    // getContent returns an empty string when BookContent has no rows for the
                    // page.
                    String content = getContent(bookId, c.getInt(c.getColumnIndex("bookHtmlPageId")));
                    BookHtmlPages bookHtmlPages = new BookHtmlPages();
                    bookHtmlPages.setBookHtmlPageId(c.getInt(c.getColumnIndex("bookHtmlPageId")));
                    bookHtmlPages.setBookId(bookId);
                    bookHtmlPages.setContent(content);
                    bookHtmlPages.setBodyContentForTiny(c.getString(c.getColumnIndex("bodyContentForTiny")));
                    bookHtmlPages.setBodyContentWithout(c.getString(c.getColumnIndex("bodyContentWithout")));
                    String fileName = c.getString(c.getColumnIndex("fileName"));
                    bookHtmlPages.setFileName(fileName);
                    bookHtmlPages.setHtmlPageTitle(c.getString(c.getColumnIndex("htmlPageTitle")));
                    bookHtmlPages.setRelativePathFromOpfFile(c.getString(c.getColumnIndex("relativePathFromOpfFile")));

                    // A missing file gives an empty body, because getBookContent logs the
                    // IOException and returns whatever it had read.
                    String bookContent = getBookContent(fileName, bookOpfPath, underLineSeparateBookName);
                    bookHtmlPages.setBodyContent(bookContent);
                    bookHtmlPagesList.add(bookHtmlPages);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return bookHtmlPagesList;
    }

    /**
     * Falls back to OEBPS/ when the book has no Books row or its contentOpfPath is null. Example:
     * a row with a null contentOpfPath makes page files resolve under the book folder's OEBPS/
     * subfolder.
     */
    private String getOpfPath(int bookId) {
        HashMap<String, String> map = getBookContentInfo(bookId);
        String bookOpfPath = map.get("opfPath");
        bookOpfPath = bookOpfPath == null ? "OEBPS/" : bookOpfPath;

        return bookOpfPath;
    }

    /**
     * Builds the path external-files-dir/bookTitle/opfPath/fileName and reads the file line by
     * line. Example: folder My_Book, opfPath OEBPS/ and file ch1.html give
     * .../My_Book/OEBPS/ch1.html.
     */
    private String getBookContent(String fileName, String opfPath, String bookTitle) {

        File htmlBookPage;
        // The external files folder comes from the CSA application object's
        // getExternalFilesDir(null), not from this helper's context.
        String bookPath = CSA.getInstance().getExternalFilesDir(null) + File.separator + bookTitle;
        String htmlFolder = File.separator + opfPath;
        String fullFilePath = bookPath + htmlFolder;

        htmlBookPage = new File(fullFilePath, fileName);

        //Read text from file
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(htmlBookPage));
            String line;

            while ((line = br.readLine()) != null) {
                // readLine drops line terminators and none are added back, so lines run together.
                // Example: a file with the lines <p>a and b</p> yields <p>ab</p>.
                text.append(line);
            }
            br.close();
        } catch (IOException e) {
            // For a missing or unreadable file the error is only logged, and the text read so far,
            // often empty, is returned.
            Timber.e(e);
        }

        return text.toString();
    }

    /**
     * Returns null when no page of the book has exactly this file name, unlike
     * fetchBookHtmlPagesByBookIdAndChapterName, which returns an empty object for a miss. If
     * several rows match, the last one fills the result.
     */
    public BookHtmlPages getCertainBookHtmlPage(int bookId, String fileName) {
        BookHtmlPages bookHtmlPages = null;
        // The OPF path and folder name are looked up before the page query runs, even when no page
        // turns out to match.
        String bookOpfPath = getOpfPath(bookId);
        String underLineSeparateBookName = getBookNameWithUnderLine(bookId);

        String selectQuery = "SELECT  * FROM " + TABLE_BOOK_HTML_PAGES + " WHERE bookId=\"" + bookId + "\" AND " +
                "fileName=?";

        try (Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(fileName)})) {
            if (c.moveToFirst()) {
                do {
                    String content = getContent(bookId, c.getInt(c.getColumnIndex("bookHtmlPageId")));
                    bookHtmlPages = new BookHtmlPages();
                    bookHtmlPages.setBookHtmlPageId(c.getInt(c.getColumnIndex("bookHtmlPageId")));
                    bookHtmlPages.setBookId(bookId);
                    bookHtmlPages.setContent(content);
                    bookHtmlPages.setBodyContentForTiny(c.getString(c.getColumnIndex("bodyContentForTiny")));
                    bookHtmlPages.setBodyContentWithout(c.getString(c.getColumnIndex("bodyContentWithout")));
                    String file_name = c.getString(c.getColumnIndex("fileName"));
                    bookHtmlPages.setFileName(file_name);
                    bookHtmlPages.setHtmlPageTitle(c.getString(c.getColumnIndex("htmlPageTitle")));
                    bookHtmlPages.setRelativePathFromOpfFile(c.getString(c.getColumnIndex("relativePathFromOpfFile")));
                    String bookContent = getBookContent(file_name, bookOpfPath, underLineSeparateBookName);
                    bookHtmlPages.setBodyContent(bookContent);
                } while (c.moveToNext());
            }
        }

        return bookHtmlPages;
    }

    /**
     * bookCssId is stored in bookStyleSheetID, and filePath in the lower-case filepath column that
     * getAllStyleSheetsForBook reads.
     */
    public void saveBookStyleSheets(int bookCssId, int bookId, String title, String filePath, String originalContent,
                                    String modifiedContent) {

        ContentValues values = new ContentValues();
        values.put("bookStyleSheetID", bookCssId);
        values.put("bookId", bookId);
        values.put("title", title);
        values.put("filepath", filePath);
        values.put("originalContent", originalContent);
        values.put("modifiedContent", modifiedContent);

        db.insert(TABLE_BOOK_STYLE_SHEETS, null, values);
    }

    /**
     * Replace-on-conflict insert: if the new row clashes with an existing one on a unique or
     * primary key, SQLite deletes the old row and writes this one. Repeating a save with the same
     * key therefore overwrites the row instead of duplicating it.
     */
    public void saveEPubActivityHistories(int id, String syncGuid, String groupId, int accountId, int bookId,
                                          String chapter, String chapterId, int actionType, String timeStamp,
                                          String syncIsRemoved) {

        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("syncGuid", syncGuid);
        values.put("groupId", groupId);
        values.put("accountId", accountId);
        values.put("bookId", bookId);
        values.put("chapter", chapter);
        values.put("chapterId", chapterId);
        values.put("actionType", actionType);
        values.put("timestamp", timeStamp);
        values.put("syncIsRemoved", syncIsRemoved);

        db.insertWithOnConflict(TABLE_EPUB_ACTIVITY_HISTORIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Fills reading data into a book that addBookToMyBooks has already inserted, matching on
     * productId. Every Books row with that productId gets the same values, and with no such row
     * nothing is written.
     */
    public void updateBookInMyBooks(int productId, String url, String bookIdentifier, String locked, String isNew,
                                    String featured, String isInMyBooks, String contentOpfPath, String manifestElementContent,
                                    String spineContent, String tableOfContentEpub3, String tableOfContentHtml,
                                    String lastHistoryActivityDate, String parent) {

        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("bookIdentifier", bookIdentifier);
        values.put("locked", locked);
        // isNew is written to a column literally named new.
        values.put("new", isNew);
        values.put("featured", featured);
        values.put("isInMyBooks", isInMyBooks);
        // The contentOpfPath written here is what getOpfPath, getBookOpfPath and
        // getBookContentInfo return later. The spine and manifest values feed spineContent,
        // manifestContent and getSpineAndManifestContent.
        values.put("contentOpfPath", contentOpfPath);
        values.put("manifestElementContent", manifestElementContent);
        values.put("spineContent", spineContent);
        values.put("tableOfContentEpub3", tableOfContentEpub3);
        values.put("tableOfContentHtml", tableOfContentHtml);
        values.put("lastHistoryActivityDate", lastHistoryActivityDate);
        values.put("parent", parent);
        db.update(TABLE_BOOKS, values, "productId=\"" + productId + "\"", null);

    }

    /**
     * Stores a marking received whole and replaces any row it clashes with. As in every marking
     * write here that stores them, the HTML fragments, content and note pass through
     * StringUtils.removeSingleQuote first, so readers get that processed text back.
     */
    public void saveBookMarkings(int markingId, String syncGuid, String groupId, int accountId, int bookId,
                                 String chapter, String chapterId, int charIndexStart, int type, int textLength,
                                 String selectionOuterHtml, String selectionInnerHtml, String timeStamp,
                                 String syncIsRemoved, String selectionParentOuterHtml, String content,
                                 int isMarkedForDeletion, String color, String note, String section,
                                 String subsection1, String subsection2, String ignoreParentChildRelationship) {

        ContentValues values = new ContentValues();
        // Unlike addMarking and addNote, this writes an explicit markingsId, so the row keeps the
        // id the caller gives.
        values.put("markingsId", markingId);
        values.put("syncGuid", syncGuid);
        values.put("groupId", groupId);
        values.put("accountId", accountId);
        values.put("bookId", bookId);
        values.put("chapter", chapter);
        values.put("chapterId", chapterId);
        values.put("charIndexStart", charIndexStart);
        values.put("type", type);
        values.put("textLength", textLength);
        values.put("selectionInnerHtml", StringUtils.removeSingleQuote(selectionInnerHtml));
        values.put("selectionOuterHtml", StringUtils.removeSingleQuote(selectionOuterHtml));
        // Written under the key timestamp while the other marking methods use timeStamp. SQLite
        // column names are case-insensitive, so both keys reach the same column.
        values.put("timestamp", timeStamp);
        values.put("syncIsRemoved", syncIsRemoved);
        values.put("selectionParentOuterHtml", StringUtils.removeSingleQuote(selectionParentOuterHtml));
        values.put("content", StringUtils.removeSingleQuote(content));
        values.put("isMarkedForDeletion", isMarkedForDeletion);
        values.put("color", color);
        values.put("note", StringUtils.removeSingleQuote(note));
        values.put("section", section);
        values.put("subsection1", subsection1);
        values.put("subsection2", subsection2);
        values.put("ignoreParentChildRelationship", ignoreParentChildRelationship);
        db.insertWithOnConflict(TABLE_MARKINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Looks up by productId. The keys are spineContent and manifestContent, the second taken from
     * the manifestElementContent column. With no row the map is empty, so get returns null for
     * both keys.
     */
    public HashMap<String, String> getSpineAndManifestContent(int productId) {
        HashMap<String, String> spineAndManifestContent = new HashMap<String, String>();
        String selectQuery = "SELECT * FROM " + TABLE_BOOKS + " WHERE productId=\"" + productId + "\"";

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    String spine = c.getString(c.getColumnIndex("spineContent"));
                    String manifestContent = c.getString(c.getColumnIndex("manifestElementContent"));

                    spineAndManifestContent.put("spineContent", spine);
                    spineAndManifestContent.put("manifestContent", manifestContent);

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return spineAndManifestContent;
    }

    /**
     * Returns an empty string when no Books row has the productId, and null when the row exists
     * but the column is null, so callers may see either for missing data.
     */
    public String spineContent(int productId) {
        String spineContent = "";
        String selectQuery = "SELECT  spineContent FROM " + TABLE_BOOKS + " WHERE " +
                "productId=\"" + productId + "\"";

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    spineContent = c.getString(c.getColumnIndex("spineContent"));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return spineContent;
    }

    /**
     * Follows the same rules as spineContent, reading the manifestElementContent column: an empty
     * string for no row, null for a null column.
     */
    public String manifestContent(int productId) {
        String manifestContent = "";
        String selectQuery = "SELECT  manifestElementContent FROM " + TABLE_BOOKS + " WHERE " +
                "productId=\"" + productId + "\"";

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    manifestContent = c.getString(c.getColumnIndex("manifestElementContent"));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return manifestContent;
    }

    /**
     * Keyed by productId. getOpfPath goes through booksId and supplies OEBPS/ when nothing is
     * stored; here, no row gives an empty string and there is no default.
     */
    public String getBookOpfPath(int productId) {
        String bookOpfPath = "";
        String selectQuery = "SELECT  contentOpfPath FROM " + TABLE_BOOKS + " WHERE " +
                "productId=\"" + productId + "\"";

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    bookOpfPath = c.getString(c.getColumnIndex("contentOpfPath"));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return bookOpfPath;
    }

    /**
     * The book id is matched against booksId. Map keys differ from the
     * columns: tableOfContentEpub3 is stored under "tableOfContentEpub30File" and contentOpfPath
     * under "opfPath". An empty map means no row.
     */
    public HashMap<String, String> getBookContentInfo(int bookId) {
        HashMap<String, String> bookInfo = new HashMap<String, String>();
        String selectQuery = "SELECT * FROM " + TABLE_BOOKS + " WHERE booksId=\"" + bookId + "\"";

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    String tableOfContentEpub3 = c.getString(c.getColumnIndex("tableOfContentEpub3"));
                    String tableOfContentHtml = c.getString(c.getColumnIndex("tableOfContentHtml"));
                    String opfPath = c.getString(c.getColumnIndex("contentOpfPath"));

                    bookInfo.put("tableOfContentEpub30File", tableOfContentEpub3);
                    bookInfo.put("tableOfContentHtml", tableOfContentHtml);
                    bookInfo.put("opfPath", opfPath);

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return bookInfo;
    }

    /**
     * Copies profile fields, display settings, panel widths and lastSync. accountId is set from
     * the argument only when a row is found, so a miss returns an unfilled Accounts.
     */
    public Accounts fetchAccountById(int accountId) {
        Accounts account = new Accounts();
        String selectQuery = "SELECT * FROM " + TABLE_ACCOUNTS + " WHERE accountId=\"" + accountId + "\"";

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {

                    account.setAccountId(accountId);
                    account.setFirstName(c.getString(c.getColumnIndex("firstName")));
                    account.setLastName(c.getString(c.getColumnIndex("lastName")));
                    account.setEmail(c.getString(c.getColumnIndex("email")));
                    account.setPageView(c.getInt(c.getColumnIndex("pageView")));
                    account.setFontSize(c.getInt(c.getColumnIndex("fontSize")));
                    account.setBackgroundColor(c.getString(c.getColumnIndex("backgroundColor")));
                    account.setFontColor(c.getString(c.getColumnIndex("fontColor")));
                    account.setReferenceMapWidth(c.getInt(c.getColumnIndex("referenceMapWidth")));
                    account.setTableOfContentWidth(c.getInt(c.getColumnIndex("tableOfContentWidth")));
                    account.setSearchResultWidth(c.getInt(c.getColumnIndex("searchResultWidth")));
                    account.setLastSync(c.getString(c.getColumnIndex("lastSync")));

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return account;
    }

    /**
     * Returns an empty list, not null, for a book with no sheets. No ORDER BY is given, so the
     * list follows whatever order the query returns.
     */
    public List<BookStyleSheets> getAllStyleSheetsForBook(int bookId) {
        List<BookStyleSheets> bookStyleSheets = new ArrayList<BookStyleSheets>();
        String selectQuery = "SELECT  * FROM " + TABLE_BOOK_STYLE_SHEETS + " WHERE bookId=\"" + bookId + "\"";

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {

                    BookStyleSheets styleSheets = new BookStyleSheets();
                    styleSheets.setBookStyleSheetID(c.getInt(c.getColumnIndex("bookStyleSheetID")));
                    styleSheets.setBookId(bookId);
                    styleSheets.setFilepath(c.getString(c.getColumnIndex("filepath")));
                    styleSheets.setModifiedContent(c.getString(c.getColumnIndex("modifiedContent")));
                    styleSheets.setOriginalContent(c.getString(c.getColumnIndex("originalContent")));
                    styleSheets.setTitle(c.getString(c.getColumnIndex("title")));
                    bookStyleSheets.add(styleSheets);

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return bookStyleSheets;
    }

    /**
     * Matches on booksId alone, so the Books row holds one date for all accounts.
     * updateAccountBooksHistoryActivityDate stores the date per account in AccountBooks instead.
     */
    @Deprecated
    public void updateBooksLastHistoryActivityDate(int bookId, int accountId, String date) {
        ContentValues values = new ContentValues();
        values.put("lastHistoryActivityDate", date);
        db.update(TABLE_BOOKS, values, "booksId=\"" + bookId + "\"", null);
    }

    /**
     * This per-account date is what getUnreadBooksForUser, getRecentlyReadBooks,
     * getRecentlyAddedBooks, getLastReadBook and getBookActivityHistory read.
     */
    public void updateAccountBooksHistoryActivityDate(int book, int account, String date) {
        ContentValues values = new ContentValues();
        values.put("lastHistoryActivityDate", date);
        db.update(TABLE_ACCOUNT_BOOKS, values, "book=\"" + book + "\" AND " +
                "account=\"" + account + "\"", null);
    }

    /**
     * Only fills an empty date; a row that already has a non-empty dateAddedToMyBooks is left
     * alone. Example: a row holding NULL gets the date, and a later call with a newer date keeps
     * the first one.
     */
    public void updateAccountBooksDatePurchased(int book, int account, String date) {
        if (checkIfDatePurchasedIsNullOrEmpty(book, account)) {
            ContentValues values = new ContentValues();
            values.put("dateAddedToMyBooks", date);
            db.update(TABLE_ACCOUNT_BOOKS, values, "book=\"" + book + "\" AND " +
                    "account=\"" + account + "\"", null);
        }
    }

    /**
     * Returns true when at least one row for the pair has a NULL or empty dateAddedToMyBooks. In
     * SQLite, == is the same equality operator as =.
     */
    private boolean checkIfDatePurchasedIsNullOrEmpty(int book, int account) {
        String selectQuery = "SELECT  * FROM " + TABLE_ACCOUNT_BOOKS + " WHERE book=\"" + book + "\" AND " +
                "account=\"" + account + "\" AND (dateAddedToMyBooks" +
                " IS NULL OR dateAddedToMyBooks == \"\")";

        try (Cursor c = db.rawQuery(selectQuery, null)) {
            if (c.getCount() > 0) {
                return true;
            }
            c.close();
        }

        return false;
    }

    /**
     * Two-level read. For each AccountBooks row of the account whose lastHistoryActivityDate is
     * null or empty, the matching Books row is loaded by booksId. The date and isDownloaded come
     * from the link and the rest from Books; a link with no Books row adds nothing.
     */
    public List<Books> getUnreadBooksForUser(int account) {
        List<Books> list = new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + TABLE_ACCOUNT_BOOKS + " WHERE account=\"" + account + "\"";

        try (Cursor c = db.rawQuery(selectQuery, null)) {

            if (c.moveToFirst()) {
                do {
                    int bookId = c.getInt(c.getColumnIndex("book"));
                    int isDownloaded = c.getInt(c.getColumnIndex("isDownloaded"));
                    String date = c.getString(c.getColumnIndex("lastHistoryActivityDate"));
                    if (date == null || date.equals("")) {
                        // selectQuery is reused for the inner query. The outer cursor was already
                        // created from the first string, so reassigning it does not change the
                        // outer loop.
                        selectQuery = "SELECT  * FROM " + TABLE_BOOKS + " WHERE booksId=\"" + bookId + "\"";

                        try (Cursor bookCursor = db.rawQuery(selectQuery, null)) {

                            if (bookCursor.moveToFirst()) {
                                do {
                                    Books book = new Books();

                                    book.setBooksId(bookCursor.getInt(bookCursor.getColumnIndex("booksId")));
                                    book.setProductId(bookCursor.getInt(bookCursor.getColumnIndex("productId")));
                                    book.setTitle(bookCursor.getString(bookCursor.getColumnIndex("title")));
                                    book.setAuthor(bookCursor.getString(bookCursor.getColumnIndex("author")));
                                    book.setCover(bookCursor.getString(bookCursor.getColumnIndex("cover")));
                                    book.setVersion(bookCursor.getString(bookCursor.getColumnIndex("version")));
                                    book.setPublisher(bookCursor.getString(bookCursor.getColumnIndex("publisher")));
                                    book.setDescriptionBook(bookCursor.getString(bookCursor.getColumnIndex("descriptionBook")));
                                    book.setParent(bookCursor.getString(bookCursor.getColumnIndex("parent")));
                                    book.setBookVersion(bookCursor.getString(bookCursor.getColumnIndex("bookVersion")));
                                    book.setDatePurchased(bookCursor.getString(bookCursor.getColumnIndex("datePurchased")));
                                    book.setFileSize(bookCursor.getInt(bookCursor.getColumnIndex("fileSize")));
                                    book.setLastHistoryActivityDate(date);
                                    book.setIsDownloaded(isDownloaded);

                                    list.add(book);

                                } while (bookCursor.moveToNext());
                            }
                        }
                    }

                } while (c.moveToNext());
            }
        }
        return list;
    }

    /**
     * The outer query keeps links with a non-null date, sorted newest first by the stored value.
     * An empty date passes IS NOT NULL and reaches the check below unchanged. Each link for which
     * AdapterUtils.isBeforeSevenDays(date) is true is skipped before its Books row is read.
     */
    public List<Books> getRecentlyReadBooks(int account) {
        List<Books> list = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_ACCOUNT_BOOKS + " WHERE account=\"" + account + "\" AND " +
                "lastHistoryActivityDate IS NOT NULL ORDER BY " +
                "lastHistoryActivityDate DESC";

        try (Cursor c = db.rawQuery(selectQuery, null)) {

            if (c.moveToFirst()) {
                do {
                    int bookId = c.getInt(c.getColumnIndex("book"));
                    int isDownloaded = c.getInt(c.getColumnIndex("isDownloaded"));
                    String date = c.getString(c.getColumnIndex("lastHistoryActivityDate"));

                    // In a do-while loop, continue jumps to the while condition, so c.moveToNext
                    // still runs and the loop moves on to the next link.
                    if (!AdapterUtils.isBeforeSevenDays(date))
                        selectQuery = "SELECT  * FROM " + TABLE_BOOKS + " WHERE booksId=\"" + bookId + "\"";
                    else
                        continue;

                    try (Cursor bookCursor = db.rawQuery(selectQuery, null)) {

                        if (bookCursor.moveToFirst()) {
                            do {
                                Books book = new Books();

                                book.setBooksId(bookCursor.getInt(bookCursor.getColumnIndex("booksId")));
                                book.setProductId(bookCursor.getInt(bookCursor.getColumnIndex("productId")));
                                book.setTitle(bookCursor.getString(bookCursor.getColumnIndex("title")));
                                book.setAuthor(bookCursor.getString(bookCursor.getColumnIndex("author")));
                                book.setCover(bookCursor.getString(bookCursor.getColumnIndex("cover")));
                                book.setVersion(bookCursor.getString(bookCursor.getColumnIndex("version")));
                                book.setPublisher(bookCursor.getString(bookCursor.getColumnIndex("publisher")));
                                book.setDescriptionBook(bookCursor.getString(bookCursor.getColumnIndex("descriptionBook")));
                                book.setParent(bookCursor.getString(bookCursor.getColumnIndex("parent")));
                                book.setBookVersion(bookCursor.getString(bookCursor.getColumnIndex("bookVersion")));
                                book.setDatePurchased(bookCursor.getString(bookCursor.getColumnIndex("datePurchased")));
                                book.setFileSize(bookCursor.getInt(bookCursor.getColumnIndex("fileSize")));
                                book.setLastHistoryActivityDate(date);
                                book.setIsDownloaded(isDownloaded);

                                list.add(book);

                            } while (bookCursor.moveToNext());
                        }
                    }

                } while (c.moveToNext());
            }
        }
        return list;
    }

    /**
     * Each inner query selects a single booksId, so its ORDER BY only sorts the rows of that one
     * id, and the list follows the order of the AccountBooks rows. Books whose datePurchased is
     * null are left out.
     */
    public List<Books> getRecentlyAddedBooks(int account) {
        List<Books> list = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_ACCOUNT_BOOKS + " WHERE account=\"" + account + "\"";

        try (Cursor c = db.rawQuery(selectQuery, null)) {

            if (c.moveToFirst()) {
                do {
                    int bookId = c.getInt(c.getColumnIndex("book"));
                    int isDownloaded = c.getInt(c.getColumnIndex("isDownloaded"));
                    String date = c.getString(c.getColumnIndex("dateAddedToMyBooks"));
                    String readDate = c.getString(c.getColumnIndex("lastHistoryActivityDate"));

                    selectQuery = "SELECT  * FROM " + TABLE_BOOKS + " WHERE booksId=\"" + bookId +
                            "\" AND datePurchased IS NOT NULL ORDER BY datePurchased DESC";

                    try (Cursor bookCursor = db.rawQuery(selectQuery, null)) {
                        if (bookCursor.moveToFirst()) {
                            do {
                                Books book = new Books();

                                book.setBooksId(bookCursor.getInt(bookCursor.getColumnIndex("booksId")));
                                book.setProductId(bookCursor.getInt(bookCursor.getColumnIndex("productId")));
                                book.setTitle(bookCursor.getString(bookCursor.getColumnIndex("title")));
                                book.setAuthor(bookCursor.getString(bookCursor.getColumnIndex("author")));
                                book.setCover(bookCursor.getString(bookCursor.getColumnIndex("cover")));
                                book.setVersion(bookCursor.getString(bookCursor.getColumnIndex("version")));
                                book.setPublisher(bookCursor.getString(bookCursor.getColumnIndex("publisher")));
                                book.setDescriptionBook(bookCursor.getString(bookCursor.getColumnIndex("descriptionBook")));
                                book.setParent(bookCursor.getString(bookCursor.getColumnIndex("parent")));
                                book.setBookVersion(bookCursor.getString(bookCursor.getColumnIndex("bookVersion")));
                                // setDatePurchased receives the link's dateAddedToMyBooks, not the
                                // Books column, so the value is the date the book was added for
                                // this account.
                                book.setDatePurchased(date);
                                book.setFileSize(bookCursor.getInt(bookCursor.getColumnIndex("fileSize")));
                                book.setIsDownloaded(isDownloaded);
                                book.setLastHistoryActivityDate(readDate);

                                list.add(book);

                            } while (bookCursor.moveToNext());
                        }
                    }

                } while (c.moveToNext());
            }
        }
        return list;
    }

    /**
     * The query has no condition on syncIsRemoved, so rows flagged as removed are returned along
     * with the others. getMarkingsByType, by contrast, keeps only rows whose syncIsRemoved is
     * false.
     */
    public List<Markings> getMarkingsByChapterId(int bookId, int accountId, String chapterId) {
        List<Markings> allMarkings = new ArrayList<Markings>();
        // marking types 1, 2, 3, 4 and 10
        String selectQuery = "SELECT  * FROM " + TABLE_MARKINGS + " WHERE bookId=\"" + bookId + "\" AND " +
                "accountId=\"" + accountId + "\" AND " +
                "chapterId=? AND " +
                "type IN (1, 2, 3, 4, 10) ";

        // chapterId is bound as a parameter. String.valueOf turns a null argument into the text
        // null, which only matches that literal.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(chapterId)});

        try {
            if (c.moveToFirst()) {
                do {

                    Markings m = new Markings();

                    m.setMarkingsId(c.getInt(c.getColumnIndex("markingsId")));
                    m.setSyncGuid(c.getString(c.getColumnIndex("syncGuid")));
                    m.setGroupId(c.getString(c.getColumnIndex("groupId")));
                    m.setBookId(c.getInt(c.getColumnIndex("bookId")));
                    m.setAccountId(c.getInt(c.getColumnIndex("accountId")));
                    m.setChapter(c.getString(c.getColumnIndex("chapter")));
                    m.setChapterId(c.getString(c.getColumnIndex("chapterId")));
                    m.setCharIndexStart(c.getInt(c.getColumnIndex("charIndexStart")));
                    m.setCharIndexEnd(c.getInt(c.getColumnIndex("charIndexEnd")));
                    m.setColor(c.getString(c.getColumnIndex("color")));
                    m.setContent(c.getString(c.getColumnIndex("content")));
                    m.setNote(c.getString(c.getColumnIndex("note")));
                    m.setSection(c.getString(c.getColumnIndex("section")));
                    m.setSectionInnerHtml(c.getString(c.getColumnIndex("selectionInnerHtml")));
                    m.setSectionOuterHtml(c.getString(c.getColumnIndex("selectionOuterHtml")));
                    m.setSectionParentOuterHtml(c.getString(c.getColumnIndex("selectionParentOuterHtml")));
                    m.setSubsection1(c.getString(c.getColumnIndex("subsection1")));
                    m.setSubsection2(c.getString(c.getColumnIndex("subsection2")));
                    m.setSyncIsRemoved(c.getString(c.getColumnIndex("syncIsRemoved")));
                    m.setTextLength(c.getInt(c.getColumnIndex("textLength")));
                    m.setTimeStamp(c.getString(c.getColumnIndex("timeStamp")));
                    m.setType(c.getInt(c.getColumnIndex("type")));

                    allMarkings.add(m);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return allMarkings;
    }

    /**
     * All five values must match, including syncIsRemoved as text. A marking already flagged as
     * removed is therefore not found when false is passed, and the reverse.
     */
    public boolean checkIfMarkingExists(int bookId, int accountId, String chapterId, String syncGuid, String syncIsRemoved) {
        String selectQuery = "SELECT  * FROM " + TABLE_MARKINGS + " WHERE bookId=\"" + bookId + "\" AND " +
                "accountId=\"" + accountId + "\" AND " +
                "chapterId=? AND " +
                "syncGuid=? AND " +
                "syncIsRemoved=?";

        try (Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(chapterId), String.valueOf(syncGuid),
                String.valueOf(syncIsRemoved)})) {
            if (c.getCount() > 0) {
                return true;
            }
            c.close();
        }

        return false;
    }

    /**
     * Returns true when any history row has this syncGuid for the book and account, whatever its
     * syncIsRemoved value.
     */
    public boolean checkIfEpubHistoryActivityExists(int bookId, int accountId, String syncGuid) {
        String selectQuery = "SELECT  * FROM " + TABLE_EPUB_ACTIVITY_HISTORIES + " WHERE bookId=\"" + bookId + "\" AND " +
                "accountId=\"" + accountId + "\" AND " +
                "syncGuid=?";

        try (Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(syncGuid)})) {
            if (c.getCount() > 0) {
                return true;
            }
            c.close();
        }

        return false;
    }

    /**
     * Rewrites the marking chosen by account, book and syncGuid. color, note, isMarkedForDeletion
     * and markingsId are not among the values, so they keep their stored values.
     */
    public void updateMarking(int bookId, int accountId, int charIndexEnd, int charIndexStart, int type, String section, String chapter,
                              String selectionOuterHTML, String chapterId, String subsection1, String selectionInnerHTML, String subsection2,
                              String syncGuid, String timeStamp, String content, int textLength, String selectedParentOuterHTML,
                              String syncIsRemoved, String groupId, String ignoreParentChildRelationship) {
        ContentValues values = new ContentValues();
        values.put("charIndexEnd", charIndexEnd);
        values.put("charIndexStart", charIndexStart);
        values.put("type", type);
        values.put("section", section);
        values.put("chapter", chapter);
        values.put("selectionOuterHtml", StringUtils.removeSingleQuote(selectionOuterHTML));
        values.put("chapterId", chapterId);
        values.put("subsection1", subsection1);
        values.put("selectionInnerHtml", StringUtils.removeSingleQuote(selectionInnerHTML));
        values.put("subsection2", subsection2);
        values.put("timeStamp", timeStamp);
        values.put("content", StringUtils.removeSingleQuote(content));
        values.put("textLength", textLength);
        values.put("selectionParentOuterHtml", StringUtils.removeSingleQuote(selectedParentOuterHTML));
        values.put("bookId", bookId);
        values.put("accountId", accountId);
        values.put("syncIsRemoved", syncIsRemoved);
        values.put("groupId", groupId);
        values.put("ignoreParentChildRelationship", ignoreParentChildRelationship);

        db.update(TABLE_MARKINGS, values, "accountId=\"" + accountId + "\" AND " +
                "bookId=\"" + bookId + "\" AND " +
                "syncGuid=?", new String[]{syncGuid});
    }

    /**
     * Works like updateMarking but writes color and note. textLength, selectionParentOuterHtml,
     * syncIsRemoved and groupId are left as stored.
     */
    public void updateNote(int bookId, int accountId, int charIndexEnd, int charIndexStart, int type, String section, String chapter,
                           String selectionOuterHTML, String chapterId, String subsection1, String selectionInnerHTML, String subsection2,
                           String syncGuid, String timeStamp, String content, String color, String note, String ignoreParentChildRelationship) {
        ContentValues values = new ContentValues();
        values.put("charIndexEnd", charIndexEnd);
        values.put("charIndexStart", charIndexStart);
        values.put("type", type);
        values.put("section", section);
        values.put("chapter", chapter);
        values.put("selectionOuterHtml", StringUtils.removeSingleQuote(selectionOuterHTML));
        values.put("chapterId", chapterId);
        values.put("subsection1", subsection1);
        values.put("selectionInnerHtml", StringUtils.removeSingleQuote(selectionInnerHTML));
        values.put("subsection2", subsection2);
        values.put("timeStamp", timeStamp);
        values.put("content", StringUtils.removeSingleQuote(content));
        values.put("color", color);
        values.put("note", StringUtils.removeSingleQuote(note));
        values.put("ignoreParentChildRelationship", ignoreParentChildRelationship);

        db.update(TABLE_MARKINGS, values, "accountId=\"" + accountId + "\" AND " +
                "bookId=\"" + bookId + "\" AND " +
                "syncGuid=?", new String[]{syncGuid});
    }

    /**
     * Inserts with replace-on-conflict and supplies no markingsId. textLength,
     * selectionParentOuterHtml and groupId are not set, so they get their column defaults.
     */
    public void addNote(int bookId, int accountId, int charIndexEnd, int charIndexStart, int type, String section, String chapter,
                        String selectionOuterHTML, String chapterId, String subsection1, String selectionInnerHTML, String subsection2,
                        String syncGuid, String timeStamp, String syncIsRemoved, String content, int isMarkedForDeletion,
                        String color, String note, String ignoreParentChildRelationship) {
        ContentValues values = new ContentValues();
        values.put("charIndexEnd", charIndexEnd);
        values.put("charIndexStart", charIndexStart);
        values.put("type", type);
        values.put("section", section);
        values.put("chapter", chapter);
        values.put("selectionOuterHtml", StringUtils.removeSingleQuote(selectionOuterHTML));
        values.put("chapterId", chapterId);
        values.put("subsection1", subsection1);

        values.put("selectionInnerHtml", StringUtils.removeSingleQuote(selectionInnerHTML));
        values.put("subsection2", subsection2);
        values.put("timeStamp", timeStamp);
        values.put("syncGuid", syncGuid);
        values.put("bookId", bookId);
        values.put("accountId", accountId);
        values.put("syncIsRemoved", syncIsRemoved);
        values.put("content", StringUtils.removeSingleQuote(content));
        values.put("isMarkedForDeletion", isMarkedForDeletion);
        values.put("color", color);
        values.put("note", StringUtils.removeSingleQuote(note));
        values.put("ignoreParentChildRelationship", ignoreParentChildRelationship);
        db.insertWithOnConflict(TABLE_MARKINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Counterpart of addNote for markings: the same replace-on-conflict insert, but with
     * textLength, parent HTML and groupId, and without color or note.
     */
    public void addMarking(int bookId, int accountId, int charIndexEnd, int charIndexStart, int type, String section, String chapter,
                           String selectionOuterHTML, String chapterId, String subsection1, String selectionInnerHTML, String subsection2,
                           String syncGuid, String timeStamp, String syncIsRemoved, String content, int isMarkedForDeletion,
                           int textLength, String selectionParentOuterHTML, String groupId, String ignoreParentChildRelationship) {
        ContentValues values = new ContentValues();
        values.put("charIndexEnd", charIndexEnd);
        values.put("charIndexStart", charIndexStart);
        values.put("type", type);
        values.put("section", section);
        values.put("chapter", chapter);
        values.put("selectionOuterHtml", StringUtils.removeSingleQuote(selectionOuterHTML));
        values.put("chapterId", chapterId);
        values.put("subsection1", subsection1);
        values.put("selectionInnerHtml", StringUtils.removeSingleQuote(selectionInnerHTML));
        values.put("subsection2", subsection2);
        values.put("timeStamp", timeStamp);
        values.put("syncGuid", syncGuid);
        values.put("bookId", bookId);
        values.put("accountId", accountId);
        values.put("syncIsRemoved", syncIsRemoved);
        values.put("content", StringUtils.removeSingleQuote(content));
        values.put("isMarkedForDeletion", isMarkedForDeletion);
        values.put("textLength", textLength);
        values.put("selectionParentOuterHtml", StringUtils.removeSingleQuote(selectionParentOuterHTML));
        values.put("groupId", groupId);
        values.put("ignoreParentChildRelationship", ignoreParentChildRelationship);
        db.insertWithOnConflict(TABLE_MARKINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        values.clear();
    }

    /**
     * Matches on account, book and syncGuid. syncIsRemoved is not written, so a removed flag set
     * by a sync stays as it was.
     */
    public void updateEpubActivityHistory(int bookId, int accountId, String syncGuid, String chapter, String chapterId,
                                          String content, int actionType, String timeStamp, String currentProductVersion,
                                          String contentToUpdate) {
        ContentValues values = new ContentValues();
        values.put("chapter", chapter);
        values.put("chapterId", chapterId);
        values.put("content", content);
        values.put("actionType", actionType);
        values.put("timestamp", timeStamp);
        values.put("productVersion", currentProductVersion);
        values.put("contentToUpdate", contentToUpdate);

        db.update(TABLE_EPUB_ACTIVITY_HISTORIES, values, "accountId=\"" + accountId + "\" AND " +
                "bookId=\"" + bookId + "\" AND syncGuid=?", new String[]{syncGuid});
    }

    /**
     * Removes the rows outright, whereas the after-sync updates only change syncIsRemoved. All
     * three values are bound as parameters, and the ids are passed as text.
     */
    public void deleteEpubHistory(int bookId, int accountId, String syncGuid) {
        db.delete(TABLE_EPUB_ACTIVITY_HISTORIES, "bookId=? AND accountId=? AND syncGuid=?",
                new String[]{String.valueOf(bookId), String.valueOf(accountId), syncGuid});
    }

    /**
     * id is a String here and an int in saveEPubActivityHistories; both write the same id column.
     * The replace-on-conflict insert overwrites any row that clashes on a key.
     */
    public void addEpubHistory(String id, int bookId, int accountId, String syncGuid, String chapter, String chapterId,
                               String content, int actionType, String timeStamp, String currentProductVersion,
                               String contentToUpdate, String syncIsRemoved) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("bookId", bookId);
        values.put("accountId", accountId);
        values.put("syncGuid", syncGuid);
        values.put("chapter", chapter);
        values.put("chapterId", chapterId);
        values.put("content", content);
        values.put("actionType", actionType);
        values.put("timestamp", timeStamp);
        values.put("productVersion", currentProductVersion);
        values.put("contentToUpdate", contentToUpdate);
        values.put("syncIsRemoved", syncIsRemoved);

        db.insertWithOnConflict(TABLE_EPUB_ACTIVITY_HISTORIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Reads the history of one action type, newest first by the stored timestamp value. Example:
     * with 35 matching rows, the first 30 read are returned and the other 5 are deleted by id
     * during the same pass, so later calls see only those 30.
     */
    public List<EPubActivityHistories> getHistoryActivityForBook(int bookId, int accountId, int type) {
        List<EPubActivityHistories> historyActivityList = new ArrayList<EPubActivityHistories>();
        String selectQuery = "SELECT  * FROM " + TABLE_EPUB_ACTIVITY_HISTORIES + " WHERE bookId=\"" + bookId + "\" AND " +
                "accountId=\"" + accountId + "\" AND " +
                "actionType=\"" + type + "\" ORDER BY timestamp DESC";
        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    // keeps the 30 newest entries and deletes the older ones
                    if (historyActivityList.size() < 30) {
                        EPubActivityHistories history = new EPubActivityHistories();
                        history.setId(c.getInt(c.getColumnIndex("id")));
                        history.setBookId(c.getInt(c.getColumnIndex("bookId")));
                        history.setAccountId(c.getInt(c.getColumnIndex("accountId")));
                        history.setSyncGuid(c.getString(c.getColumnIndex("syncGuid")));
                        history.setChapter(c.getString(c.getColumnIndex("chapter")));
                        history.setChapterId(c.getString(c.getColumnIndex("chapterId")));
                        history.setActionType(c.getInt(c.getColumnIndex("actionType")));
                        history.setTimestamp(c.getString(c.getColumnIndex("timestamp")));
                        history.setProductVersion(c.getString(c.getColumnIndex("productVersion")));
                        history.setContentToUpdate(c.getString(c.getColumnIndex("contentToUpdate")));
                        history.setContent(c.getString(c.getColumnIndex("content")));
                        history.setCharIndexEnd(c.getInt(c.getColumnIndex("charIndexEnd")));
                        history.setColor(c.getString(c.getColumnIndex("color")));
                        historyActivityList.add(history);
                    } else {
                        // Rows past the 30th are read only for their id, which selects the row to
                        // delete together with the book and account.
                        int id = c.getInt(c.getColumnIndex("id"));
                        String where = "bookId=\"" + bookId + "\" AND " +
                                "accountId=\"" + accountId + "\" AND " +
                                "id=\"" + id + "\"";
                        db.delete(TABLE_EPUB_ACTIVITY_HISTORIES, where, null);
                    }

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return historyActivityList;
    }

    /**
     * Only rows whose syncIsRemoved is the text false are returned, so markings soft-deleted by
     * updateMarkingForDeletion with any other value drop out. Rows are ordered by chapterId.
     */
    public List<Markings> getMarkingsByType(int bookId, int accountId, int type) {
        List<Markings> allMarkings = new ArrayList<Markings>();
        String selectQuery = "SELECT  * FROM " + TABLE_MARKINGS + " WHERE " +
                "bookId=\"" + bookId + "\" AND " +
                "accountId=\"" + accountId + "\" AND " +
                "type=\"" + type + "\" AND " +
                "syncIsRemoved=\"false\" ORDER BY chapterId ASC";

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    Timber.d("MARKING %s", c.getString(c.getColumnIndex("selectionInnerHtml")));

                    Markings markings = new Markings();

                    markings.setMarkingsId(c.getInt(c.getColumnIndex("markingsId")));
                    markings.setBookId(c.getInt(c.getColumnIndex("bookId")));
                    markings.setAccountId(c.getInt(c.getColumnIndex("accountId")));
                    markings.setSyncGuid(c.getString(c.getColumnIndex("syncGuid")));
                    markings.setChapter(c.getString(c.getColumnIndex("chapter")));
                    markings.setChapterId(c.getString(c.getColumnIndex("chapterId")));
                    markings.setType(c.getInt(c.getColumnIndex("type")));
                    markings.setContent(c.getString(c.getColumnIndex("content")));
                    markings.setCharIndexEnd(c.getInt(c.getColumnIndex("charIndexEnd")));
                    markings.setCharIndexStart(c.getInt(c.getColumnIndex("charIndexStart")));
                    markings.setSection(c.getString(c.getColumnIndex("section")));
                    markings.setSectionOuterHtml(c.getString(c.getColumnIndex("selectionOuterHtml")));
                    markings.setSectionInnerHtml(c.getString(c.getColumnIndex("selectionInnerHtml")));
                    markings.setSubsection1(c.getString(c.getColumnIndex("subsection1")));
                    markings.setSubsection2(c.getString(c.getColumnIndex("subsection2")));
                    markings.setTimeStamp(c.getString(c.getColumnIndex("timeStamp")));
                    markings.setSyncIsRemoved(c.getString(c.getColumnIndex("syncIsRemoved")));
                    markings.setIsMarkedForDeletion(c.getInt(c.getColumnIndex("isMarkedForDeletion")));
                    markings.setGroupId(c.getString(c.getColumnIndex("groupId")));
                    markings.setColor(c.getString(c.getColumnIndex("color")));
                    markings.setNote(c.getString(c.getColumnIndex("note")));

                    allMarkings.add(markings);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return allMarkings;
    }

    /**
     * Returns an unfilled Markings when nothing matches. groupId, selectionParentOuterHtml and
     * ignoreParentChildRelationship are not mapped here.
     */
    public Markings getMarkingBySyncGuid(String syncGuid, int bookId, int accountId) {
        Markings markings = new Markings();
        String selectQuery = "SELECT  * FROM " + TABLE_MARKINGS + " WHERE " +
                "bookId=\"" + bookId + "\" AND " +
                "accountId=\"" + accountId + "\" AND " +
                "syncGuid=?";

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(syncGuid)});

        try {
            if (c.moveToFirst()) {
                do {

                    markings.setMarkingsId(c.getInt(c.getColumnIndex("markingsId")));
                    markings.setBookId(c.getInt(c.getColumnIndex("bookId")));
                    markings.setAccountId(c.getInt(c.getColumnIndex("accountId")));
                    markings.setSyncGuid(c.getString(c.getColumnIndex("syncGuid")));
                    markings.setChapter(c.getString(c.getColumnIndex("chapter")));
                    markings.setChapterId(c.getString(c.getColumnIndex("chapterId")));
                    markings.setType(c.getInt(c.getColumnIndex("type")));
                    markings.setContent(c.getString(c.getColumnIndex("content")));
                    markings.setCharIndexEnd(c.getInt(c.getColumnIndex("charIndexEnd")));
                    markings.setCharIndexStart(c.getInt(c.getColumnIndex("charIndexStart")));
                    markings.setSection(c.getString(c.getColumnIndex("section")));
                    markings.setSectionOuterHtml(c.getString(c.getColumnIndex("selectionOuterHtml")));
                    markings.setSectionInnerHtml(c.getString(c.getColumnIndex("selectionInnerHtml")));
                    markings.setSubsection1(c.getString(c.getColumnIndex("subsection1")));
                    markings.setSubsection2(c.getString(c.getColumnIndex("subsection2")));
                    markings.setTimeStamp(c.getString(c.getColumnIndex("timeStamp")));
                    markings.setSyncIsRemoved(c.getString(c.getColumnIndex("syncIsRemoved")));
                    markings.setIsMarkedForDeletion(c.getInt(c.getColumnIndex("isMarkedForDeletion")));
                    markings.setColor(c.getString(c.getColumnIndex("color")));
                    markings.setNote(c.getString(c.getColumnIndex("note")));
                    markings.setTextLength(c.getInt(c.getColumnIndex("textLength")));

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return markings;
    }

    /**
     * Soft delete: only timeStamp and syncIsRemoved change and the row stays. getMarkingsForUser
     * still returns it, while getMarkingsByType and getNotesForBook hide it unless the value is
     * false.
     */
    public void updateMarkingForDeletion(int accountId, int bookId, String syncGuid, String timeStamp, String syncIsRemoved) {
        ContentValues values = new ContentValues();
        values.put("timeStamp", timeStamp);
        values.put("syncIsRemoved", syncIsRemoved);

        db.update(TABLE_MARKINGS, values, "accountId=\"" + accountId + "\" AND " +
                "bookId=\"" + bookId + "\" AND " +
                "syncGuid=?", new String[]{syncGuid});
    }

    /**
     * Writes the five display settings that getSetting reads. updateUserSettingsAfterSync writes
     * four of them and leaves lockScreen unchanged.
     */
    public void updateUserSettings(int accountId, String fontColor, int fontSize, String backgroundColor,
                                   int pageView, int lockScreen) {

        ContentValues values = new ContentValues();
        values.put("fontColor", fontColor);
        values.put("fontSize", fontSize);
        values.put("backgroundColor", backgroundColor);
        values.put("pageView", pageView);
        values.put("lockScreen", lockScreen);

        db.update(TABLE_ACCOUNTS, values, "accountId=\"" + accountId + "\"", null);
    }

    public void updateUserSettingsAfterSync(int accountId, String fontColor, int fontSize, String backgroundColor,
                                            int pageView) {

        ContentValues values = new ContentValues();
        values.put("fontColor", fontColor);
        values.put("fontSize", fontSize);
        values.put("backgroundColor", backgroundColor);
        values.put("pageView", pageView);

        db.update(TABLE_ACCOUNTS, values, "accountId=\"" + accountId + "\"", null);
    }

    /**
     * Searches the stored text for pages whose bodyContentWithout contains searchWord. SQLite's
     * LIKE ignores case for ASCII letters by default, and % or _ inside the word act as wildcards.
     * Unlike getBookHtmlPagesForBook, the content field is not set here.
     */
    public List<BookHtmlPages> fetchBookHtmlPagesByBookId(int bookId, String searchWord) {
        List<BookHtmlPages> bookHtmlPages = new ArrayList<BookHtmlPages>();
        String bookOpfPath = getOpfPath(bookId);

        String underlineBookTitle = getBookNameWithUnderLine(bookId);

        String selectQuery = "SELECT  * FROM " + TABLE_BOOK_HTML_PAGES + " WHERE " +
                "bookId=\"" + bookId + "\" AND " +
                "bodyContentWithout LIKE ?";

        // The search text is wrapped in % so it matches anywhere in the column. A null
        // searchWord searches for the text null.
        Cursor c = db.rawQuery(selectQuery, new String[]{"%" + searchWord + "%"});

        try {
            if (c.moveToFirst()) {
                do {

                    BookHtmlPages page = new BookHtmlPages();
                    page.setBookHtmlPageId(c.getInt(c.getColumnIndex("bookHtmlPageId")));
                    page.setBookId(bookId);
                    page.setBodyContentForTiny(c.getString(c.getColumnIndex("bodyContentForTiny")));
                    page.setBodyContentWithout(c.getString(c.getColumnIndex("bodyContentWithout")));
                    String fileName = c.getString(c.getColumnIndex("fileName"));
                    page.setFileName(fileName);
                    page.setHtmlPageTitle(c.getString(c.getColumnIndex("htmlPageTitle")));
                    page.setRelativePathFromOpfFile(c.getString(c.getColumnIndex("relativePathFromOpfFile")));
                    String bookContent = getBookContent(fileName, bookOpfPath, underlineBookTitle);
                    page.setBodyContent(bookContent);

                    bookHtmlPages.add(page);

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return bookHtmlPages;

    }

    /**
     * Returns every history row for every account and book, with no filter and no ordering;
     * syncIsRemoved is not mapped.
     */
    public List<EPubActivityHistories> getAllHistoryActivitiesTest() {
        List<EPubActivityHistories> historyActivityList = new ArrayList<EPubActivityHistories>();
        String selectQuery = "SELECT  * FROM " + TABLE_EPUB_ACTIVITY_HISTORIES;
        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {

                    EPubActivityHistories history = new EPubActivityHistories();
                    history.setId(c.getInt(c.getColumnIndex("id")));
                    history.setBookId(c.getInt(c.getColumnIndex("bookId")));
                    history.setAccountId(c.getInt(c.getColumnIndex("accountId")));
                    history.setSyncGuid(c.getString(c.getColumnIndex("syncGuid")));
                    history.setChapter(c.getString(c.getColumnIndex("chapter")));
                    history.setChapterId(c.getString(c.getColumnIndex("chapterId")));
                    history.setActionType(c.getInt(c.getColumnIndex("actionType")));
                    history.setTimestamp(c.getString(c.getColumnIndex("timestamp")));
                    history.setProductVersion(c.getString(c.getColumnIndex("productVersion")));
                    history.setContentToUpdate(c.getString(c.getColumnIndex("contentToUpdate")));
                    history.setContent(c.getString(c.getColumnIndex("content")));
                    history.setCharIndexEnd(c.getInt(c.getColumnIndex("charIndexEnd")));
                    history.setColor(c.getString(c.getColumnIndex("color")));

                    historyActivityList.add(history);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return historyActivityList;

    }

    /**
     * Finds pages whose fileName contains chapterName and fills one object from the last match, or
     * returns an empty BookHtmlPages when none match, never null. Example: ch1 matches both
     * ch1.html and ch10.html, and whichever row comes last fills the result.
     */
    public BookHtmlPages fetchBookHtmlPagesByBookIdAndChapterName(int bookId, String searchWord, String chapterName) {
        BookHtmlPages page = new BookHtmlPages();

        String bookOpfPath = getOpfPath(bookId);
        String underlineBookTitle = getBookNameWithUnderLine(bookId);

        String selectQuery = "SELECT  * FROM " + TABLE_BOOK_HTML_PAGES + " WHERE " +
                "bookId=\"" + bookId + "\" AND " +
                "fileName LIKE ?";

        Cursor c = db.rawQuery(selectQuery, new String[]{"%" + chapterName + "%"});

        try {
            if (c.moveToFirst()) {
                do {
                    String content = getContent(bookId, c.getInt(c.getColumnIndex("bookHtmlPageId")));
                    page.setBookHtmlPageId(c.getInt(c.getColumnIndex("bookHtmlPageId")));
                    page.setBookId(bookId);
                    page.setContent(content);
                    page.setBodyContentForTiny(c.getString(c.getColumnIndex("bodyContentForTiny")));
                    page.setBodyContentWithout(c.getString(c.getColumnIndex("bodyContentWithout")));
                    String fileName = c.getString(c.getColumnIndex("fileName"));
                    page.setFileName(fileName);
                    page.setHtmlPageTitle(c.getString(c.getColumnIndex("htmlPageTitle")));
                    page.setRelativePathFromOpfFile(c.getString(c.getColumnIndex("relativePathFromOpfFile")));
                    String bookContent = getBookContent(fileName, bookOpfPath, underlineBookTitle);
                    page.setBodyContent(bookContent);

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return page;
    }

    /**
     * Uses the same query and mapping as fetchBookHtmlPagesByBookId: a substring LIKE match on
     * bodyContentWithout and no content field.
     */
    public List<BookHtmlPages> fetchBookHtmlPagesByBookIdAndChapters(int bookId, String searchWord) {
        List<BookHtmlPages> bookHtmlPages = new ArrayList<BookHtmlPages>();

        String bookOpfPath = getOpfPath(bookId);
        String underlineBookTitle = getBookNameWithUnderLine(bookId);

        String selectQuery = "SELECT  * FROM " + TABLE_BOOK_HTML_PAGES + " WHERE " +
                "bookId=\"" + bookId + "\" AND " +
                "bodyContentWithout LIKE ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{"%" + searchWord + "%"});

        try {
            if (c.moveToFirst()) {
                do {

                    BookHtmlPages page = new BookHtmlPages();
                    page.setBookHtmlPageId(c.getInt(c.getColumnIndex("bookHtmlPageId")));
                    page.setBookId(bookId);
                    page.setBodyContentForTiny(c.getString(c.getColumnIndex("bodyContentForTiny")));
                    page.setBodyContentWithout(c.getString(c.getColumnIndex("bodyContentWithout")));
                    String fileName = c.getString(c.getColumnIndex("fileName"));
                    page.setFileName(fileName);
                    page.setHtmlPageTitle(c.getString(c.getColumnIndex("htmlPageTitle")));
                    page.setRelativePathFromOpfFile(c.getString(c.getColumnIndex("relativePathFromOpfFile")));
                    String bookContent = getBookContent(fileName, bookOpfPath, underlineBookTitle);
                    page.setBodyContent(bookContent);
                    bookHtmlPages.add(page);

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return bookHtmlPages;

    }

    /**
     * The LIKE runs on the note column only, so text inside the marked passage does not match. A
     * row with a null note never matches, because NULL LIKE anything is not true.
     */
    public List<Markings> getNotesForBook(int bookId, int accountId, int type, String searchWord) {
        List<Markings> allMarkings = new ArrayList<Markings>();
        // marking type 4 holds the notes
        String selectQuery = "SELECT  * FROM " + TABLE_MARKINGS + " WHERE bookId=\"" + bookId + "\" AND " +
                "accountId=\"" + accountId + "\" AND " +
                "type IN (4) AND syncIsRemoved=\"false\" AND " +
                "note LIKE ?";

        Cursor c = db.rawQuery(selectQuery, new String[]{"%" + searchWord + "%"});

        try {
            if (c.moveToFirst()) {
                do {

                    Markings m = new Markings();

                    m.setMarkingsId(c.getInt(c.getColumnIndex("markingsId")));
                    m.setSyncGuid(c.getString(c.getColumnIndex("syncGuid")));
                    m.setGroupId(c.getString(c.getColumnIndex("groupId")));
                    m.setBookId(c.getInt(c.getColumnIndex("bookId")));
                    m.setAccountId(c.getInt(c.getColumnIndex("accountId")));
                    m.setChapter(c.getString(c.getColumnIndex("chapter")));
                    m.setChapterId(c.getString(c.getColumnIndex("chapterId")));
                    m.setCharIndexStart(c.getInt(c.getColumnIndex("charIndexStart")));
                    m.setCharIndexEnd(c.getInt(c.getColumnIndex("charIndexEnd")));
                    m.setColor(c.getString(c.getColumnIndex("color")));
                    m.setContent(c.getString(c.getColumnIndex("content")));
                    m.setNote(c.getString(c.getColumnIndex("note")));
                    m.setSection(c.getString(c.getColumnIndex("section")));
                    m.setSectionInnerHtml(c.getString(c.getColumnIndex("selectionInnerHtml")));
                    m.setSectionOuterHtml(c.getString(c.getColumnIndex("selectionOuterHtml")));
                    m.setSectionParentOuterHtml(c.getString(c.getColumnIndex("selectionParentOuterHtml")));
                    m.setSubsection1(c.getString(c.getColumnIndex("subsection1")));
                    m.setSubsection2(c.getString(c.getColumnIndex("subsection2")));
                    m.setSyncIsRemoved(c.getString(c.getColumnIndex("syncIsRemoved")));
                    m.setTextLength(c.getInt(c.getColumnIndex("textLength")));
                    m.setTimeStamp(c.getString(c.getColumnIndex("timeStamp")));
                    m.setType(c.getInt(c.getColumnIndex("type")));

                    allMarkings.add(m);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return allMarkings;
    }

    /**
     * Returns only account ids. The other columns are copied into an Accounts object that is
     * dropped once its id has been taken.
     */
    public List<Integer> getAllAccounts() {
        List<Integer> allAccounts = new ArrayList<Integer>();
        String selectQuery = "SELECT  * FROM " + TABLE_ACCOUNTS;

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    Accounts accounts = new Accounts();
                    accounts.setAccountId(c.getInt(c.getColumnIndex("accountId")));
                    accounts.setBackgroundColor(c.getString(c.getColumnIndex("backgroundColor")));
                    accounts.setFontColor(c.getString(c.getColumnIndex("fontColor")));
                    accounts.setFontSize(c.getInt(c.getColumnIndex("fontSize")));
                    accounts.setPageView(c.getInt(c.getColumnIndex("pageView")));

                    allAccounts.add(accounts.getAccountId());
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return allAccounts;
    }

    /**
     * Returns all of the account's markings across books and types, with no syncIsRemoved filter,
     * so soft-deleted rows are included. This is the only marking reader that maps
     * ignoreParentChildRelationship.
     */
    public List<Markings> getMarkingsForUser(int accountId) {
        List<Markings> allMarkings = new ArrayList<Markings>();
        String selectQuery = "SELECT  * FROM " + TABLE_MARKINGS + " WHERE accountId=\"" + accountId + "\"";

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {

                    Markings m = new Markings();

                    m.setMarkingsId(c.getInt(c.getColumnIndex("markingsId")));
                    m.setSyncGuid(c.getString(c.getColumnIndex("syncGuid")));
                    m.setGroupId(c.getString(c.getColumnIndex("groupId")));
                    m.setBookId(c.getInt(c.getColumnIndex("bookId")));
                    m.setAccountId(c.getInt(c.getColumnIndex("accountId")));
                    m.setChapter(c.getString(c.getColumnIndex("chapter")));
                    m.setChapterId(c.getString(c.getColumnIndex("chapterId")));
                    m.setCharIndexStart(c.getInt(c.getColumnIndex("charIndexStart")));
                    m.setCharIndexEnd(c.getInt(c.getColumnIndex("charIndexEnd")));
                    m.setColor(c.getString(c.getColumnIndex("color")));
                    m.setContent(c.getString(c.getColumnIndex("content")));
                    m.setNote(c.getString(c.getColumnIndex("note")));
                    m.setSection(c.getString(c.getColumnIndex("section")));
                    m.setSectionInnerHtml(c.getString(c.getColumnIndex("selectionInnerHtml")));
                    m.setSectionOuterHtml(c.getString(c.getColumnIndex("selectionOuterHtml")));
                    m.setSectionParentOuterHtml(c.getString(c.getColumnIndex("selectionParentOuterHtml")));
                    m.setSubsection1(c.getString(c.getColumnIndex("subsection1")));
                    m.setSubsection2(c.getString(c.getColumnIndex("subsection2")));
                    m.setSyncIsRemoved(c.getString(c.getColumnIndex("syncIsRemoved")));
                    m.setTextLength(c.getInt(c.getColumnIndex("textLength")));
                    m.setTimeStamp(c.getString(c.getColumnIndex("timeStamp")));
                    m.setType(c.getInt(c.getColumnIndex("type")));
                    m.setIgnoreParentChildRelationship(c.getString(c.getColumnIndex("ignoreParentChildRelationship")));

                    allMarkings.add(m);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return allMarkings;
    }

    /**
     * Reads all history rows of one account. Unlike getHistoryActivityForBook, it maps
     * syncIsRemoved and deletes nothing.
     */
    public List<EPubActivityHistories> getEPubActivityHistoriesForUser(int accountId) {
        List<EPubActivityHistories> allActivityHistories = new ArrayList<EPubActivityHistories>();
        String selectQuery = "SELECT  * FROM " + TABLE_EPUB_ACTIVITY_HISTORIES + " WHERE accountId=\"" + accountId + "\"";
        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {

                    EPubActivityHistories history = new EPubActivityHistories();

                    history.setId(c.getInt(c.getColumnIndex("id")));
                    history.setBookId(c.getInt(c.getColumnIndex("bookId")));
                    history.setAccountId(c.getInt(c.getColumnIndex("accountId")));
                    history.setSyncGuid(c.getString(c.getColumnIndex("syncGuid")));
                    history.setChapter(c.getString(c.getColumnIndex("chapter")));
                    history.setChapterId(c.getString(c.getColumnIndex("chapterId")));
                    history.setActionType(c.getInt(c.getColumnIndex("actionType")));
                    history.setTimestamp(c.getString(c.getColumnIndex("timestamp")));
                    history.setProductVersion(c.getString(c.getColumnIndex("productVersion")));
                    history.setContentToUpdate(c.getString(c.getColumnIndex("contentToUpdate")));
                    history.setContent(c.getString(c.getColumnIndex("content")));
                    history.setCharIndexEnd(c.getInt(c.getColumnIndex("charIndexEnd")));
                    history.setColor(c.getString(c.getColumnIndex("color")));
                    history.setSyncIsRemoved(c.getString(c.getColumnIndex("syncIsRemoved")));

                    allActivityHistories.add(history);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return allActivityHistories;
    }

    /**
     * Wraps the account's rows as AccountSyncModel objects, with lastSync placed in the timestamp
     * field. The list is empty when the account is unknown.
     */
    public List<AccountSyncModel> fetchAccount(int accountId) {
        List<AccountSyncModel> account = new ArrayList<AccountSyncModel>();
        String selectQuery = "SELECT * FROM " + TABLE_ACCOUNTS + " WHERE accountId=\"" + accountId + "\"";
        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {

                    AccountSyncModel userAccount = new AccountSyncModel();

                    userAccount.setAccountId(accountId);
                    userAccount.setFirstName(c.getString(c.getColumnIndex("firstName")));
                    userAccount.setLastName(c.getString(c.getColumnIndex("lastName")));
                    userAccount.setEmail(c.getString(c.getColumnIndex("email")));
                    userAccount.setPageView(c.getInt(c.getColumnIndex("pageView")));
                    userAccount.setFontSize(c.getInt(c.getColumnIndex("fontSize")));
                    userAccount.setBackgroundColor(c.getString(c.getColumnIndex("backgroundColor")));
                    userAccount.setFontColor(c.getString(c.getColumnIndex("fontColor")));
                    userAccount.setTimestamp(c.getString(c.getColumnIndex("lastSync")));

                    account.add(userAccount);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return account;
    }

    /**
     * Applies server values to the local marking chosen by account, book and syncGuid. section,
     * the subsections, groupId, isMarkedForDeletion and ignoreParentChildRelationship are not
     * among the values and keep their stored state.
     */
    public void updateMarkingsAfterSync(int bookId, int accountId, int charIndexEnd, int charIndexStart, int type, String chapter,
                                        String selectionOuterHTML, String chapterId, String selectionInnerHTML, String syncGuid,
                                        String timeStamp, int textLength, String selectedParentOuterHTML, String syncIsRemoved,
                                        String color, String note, String content) {
        ContentValues values = new ContentValues();
        values.put("accountId", accountId);
        values.put("charIndexEnd", charIndexEnd);
        values.put("charIndexStart", charIndexStart);
        values.put("type", type);
        values.put("chapter", chapter);
        values.put("selectionOuterHtml", StringUtils.removeSingleQuote(selectionOuterHTML));
        values.put("chapterId", chapterId);
        values.put("selectionInnerHtml", StringUtils.removeSingleQuote(selectionInnerHTML));
        values.put("timeStamp", timeStamp);
        values.put("textLength", textLength);
        values.put("selectionParentOuterHtml", StringUtils.removeSingleQuote(selectedParentOuterHTML));
        values.put("syncIsRemoved", syncIsRemoved);
        values.put("color", color);
        values.put("note", StringUtils.removeSingleQuote(note));
        values.put("content", StringUtils.removeSingleQuote(content));

        db.update(TABLE_MARKINGS, values, "accountId=\"" + accountId + "\" AND " +
                "bookId=\"" + bookId + "\" AND syncGuid" +
                "=?", new String[]{syncGuid});
    }


    /**
     * Inserts a marking that came from the server, with replace-on-conflict. section, the
     * subsections, isMarkedForDeletion and ignoreParentChildRelationship are not supplied.
     */
    public void addMarkingAfterSync(int bookId, int accountId, int charIndexEnd, int charIndexStart, int type, String groupId,
                                    String chapter, String selectionOuterHTML, String chapterId, String selectionInnerHTML,
                                    String syncGuid, String timeStamp, String syncIsRemoved, int textLength,
                                    String selectedParentOuterHTML, String color, String note, String content) {
        ContentValues values = new ContentValues();
        values.put("charIndexEnd", charIndexEnd);
        values.put("charIndexStart", charIndexStart);
        values.put("type", type);
        values.put("chapter", chapter);
        values.put("selectionOuterHtml", StringUtils.removeSingleQuote(selectionOuterHTML));
        values.put("chapterId", chapterId);
        values.put("selectionInnerHtml", StringUtils.removeSingleQuote(selectionInnerHTML));
        values.put("timeStamp", timeStamp);
        values.put("syncGuid", syncGuid);
        values.put("bookId", bookId);
        values.put("accountId", accountId);
        values.put("groupId", groupId);
        values.put("syncIsRemoved", syncIsRemoved);
        values.put("textLength", textLength);
        values.put("selectionParentOuterHtml", StringUtils.removeSingleQuote(selectedParentOuterHTML));
        values.put("color", color);
        values.put("note", StringUtils.removeSingleQuote(note));
        values.put("content", StringUtils.removeSingleQuote(content));
        db.insertWithOnConflict(TABLE_MARKINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Writes the server's syncIsRemoved, so a history entry removed elsewhere is flagged here.
     * content, productVersion and contentToUpdate are left as stored.
     */
    public void updateEpubActivityHistoryAfterSync(int bookId, int accountId, String syncGuid,
                                                   String chapter, String chapterId, int actionType, String timestamp,
                                                   String syncIsRemoved) {
        ContentValues values = new ContentValues();
        values.put("accountId", accountId);
        values.put("syncGuid", syncGuid);
        values.put("bookId", bookId);
        values.put("chapter", chapter);
        values.put("chapterId", chapterId);
        values.put("actionType", actionType);
        values.put("timestamp", timestamp);
        values.put("syncIsRemoved", syncIsRemoved);

        db.update(TABLE_EPUB_ACTIVITY_HISTORIES, values, "accountId=\"" + accountId + "\" AND " +
                "bookId=\"" + bookId + "\" AND syncGuid=?", new String[]{syncGuid});
    }

    /**
     * Inserts a history entry from the server with replace-on-conflict; no id, content or
     * productVersion is supplied.
     */
    public void addEpubHistoryAfterSync(int bookId, int accountId, String syncGuid,
                                        String chapter, String chapterId, int actionType, String timestamp,
                                        String syncIsRemoved) {
        ContentValues values = new ContentValues();
        values.put("bookId", bookId);
        values.put("accountId", accountId);
        values.put("syncGuid", syncGuid);
        values.put("chapter", chapter);
        values.put("chapterId", chapterId);
        values.put("actionType", actionType);
        values.put("timestamp", timestamp);
        values.put("syncIsRemoved", syncIsRemoved);

        db.insertWithOnConflict(TABLE_EPUB_ACTIVITY_HISTORIES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Keeps the stored password (checked by the offline log in) in step with the server's. */
    public void updatePasswordHash(int accountId, String passwordHash) {
        ContentValues values = new ContentValues();
        values.put("passwordHash", passwordHash);

        db.update(TABLE_ACCOUNTS, values, "accountId=?", new String[]{String.valueOf(accountId)});
    }

    /**
     * Sets lastSync, which fetchAccountById returns as lastSync and fetchAccount returns in the
     * timestamp field.
     */
    public void updateSyncTime(int accountId, String lastSync) {
        ContentValues values = new ContentValues();
        values.put("lastSync", lastSync);

        db.update(TABLE_ACCOUNTS, values, "accountId=\"" + accountId + "\"", null);
    }

    /**
     * Returns null, not 0, when no Books row has the id, so a miss can be told apart from a
     * productId of 0.
     */
    public Integer getProductIdForBookId(int bookId) {
        Integer productId = null;

        String selectQuery = "SELECT  * FROM " + TABLE_BOOKS + " WHERE booksId=\"" + bookId + "\"";

        try (Cursor cursor = db.rawQuery(selectQuery, null)) {
            if (cursor.moveToFirst()) {
                do {
                    productId = cursor.getInt(cursor.getColumnIndex("productId"));
                } while (cursor.moveToNext());
            }
        }

        return productId;
    }

    /**
     * Returns null both when no link exists and when the link has no activity date yet. With
     * several rows, the last one read wins.
     */
    public String getBookActivityHistory(int booksId, int user) {
        String history = null;

        String selectQuery = "SELECT  * FROM " + TABLE_ACCOUNT_BOOKS + " WHERE book" +
                "=\"" + booksId + "\" AND account=\"" + user + "\"";

        try (Cursor cursor = db.rawQuery(selectQuery, null)) {
            if (cursor.moveToFirst()) {
                do {
                    history = cursor.getString(cursor.getColumnIndex("lastHistoryActivityDate"));
                } while (cursor.moveToNext());
            }
        }

        return history;
    }

    /**
     * Returns -1 when there is no Books row for the id; otherwise returns the stored downloaded
     * flag from Books.
     */
    public int checkIfIsDownloadedOnDevice(int booksId) {
        int downloaded = -1;
        String selectQuery = "SELECT  * FROM " + TABLE_BOOKS + " WHERE booksId=\"" + booksId + "\"";

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    downloaded = c.getInt(c.getColumnIndex("downloaded"));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return downloaded;
    }

    /**
     * Turns the title into the folder name used on disk by replacing each space with an underscore
     * and keeping every other character. Example: My First Book becomes My_First_Book. With no row
     * the result is empty, so getBookContent looks directly under the external files folder.
     */
    private String getBookNameWithUnderLine(int bookId) {
        String title = "";
        String selectQuery = "SELECT  * FROM " + TABLE_BOOKS + " WHERE booksId=\"" + bookId + "\"";

        try (Cursor cursor = db.rawQuery(selectQuery, null)) {
            if (cursor.moveToFirst()) {
                do {
                    title = cursor.getString(cursor.getColumnIndex("title"));
                } while (cursor.moveToNext());
            }
        }

        return title.replace(" ", "_");
    }

    /**
     * Returns -1 when there is no link; otherwise returns AccountBooks.isDownloaded for this
     * account, which is separate from the device flag that checkIfIsDownloadedOnDevice returns.
     */
    public int checkIfIsDownloaded(int book, int account) {
        int isDownloaded = -1;
        String selectQuery = "SELECT  * FROM " + TABLE_ACCOUNT_BOOKS + " WHERE account=\"" + account + "\" AND " +
                "book=\"" + book + "\"";

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    isDownloaded = c.getInt(c.getColumnIndex("isDownloaded"));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return isDownloaded;
    }

    /**
     * Counts the matching rows without reading any columns, so one row or many both give true.
     */
    public boolean checkIfBookExists(int booksId) {
        String selectQuery = "SELECT  * FROM " + TABLE_BOOKS + " WHERE booksId=\"" + booksId + "\"";

        try (Cursor c = db.rawQuery(selectQuery, null)) {
            if (c.getCount() > 0) {
                return true;
            }
            c.close();
        }

        return false;
    }

    /**
     * Applies the same count check to AccountBooks for the book and account pair.
     */
    public boolean checkIfBookExistsInAccount(int book, int account) {
        String selectQuery = "SELECT  * FROM " + TABLE_ACCOUNT_BOOKS + " WHERE book=\"" + book + "\" AND " +
                "account=\"" + account + "\"";

        try (Cursor c = db.rawQuery(selectQuery, null)) {
            if (c.getCount() > 0) {
                return true;
            }
            c.close();
        }

        return false;
    }

    /**
     * LIMIT 1 picks the single link with the highest lastHistoryActivityDate value. If that value
     * is an empty string, continue ends the loop and null is returned without trying the next
     * link. Null is also returned when the account has no dated link or the Books row is missing.
     */
    public Books getLastReadBook(int account) {
        Books lastReadBook = null;

        String selectQuery = "SELECT  * FROM " + TABLE_ACCOUNT_BOOKS + " WHERE account=\"" + account + "\" AND " +
                "lastHistoryActivityDate IS NOT NULL ORDER BY " +
                "lastHistoryActivityDate DESC limit 1";

        try (Cursor cursor = db.rawQuery(selectQuery, null)) {
            if (cursor.moveToFirst()) {
                do {
                    int bookId = cursor.getInt(cursor.getColumnIndex("book"));
                    int isDownloaded = cursor.getInt(cursor.getColumnIndex("isDownloaded"));
                    String date = cursor.getString(cursor.getColumnIndex("lastHistoryActivityDate"));
                    // The query already excludes NULL, so this check only separates out the empty
                    // string. Objects.equals would also accept a null date without throwing.
                    if (!Objects.equals(date, "")) {
                        selectQuery = "SELECT  * FROM " + TABLE_BOOKS + " WHERE booksId=\"" + bookId + "\"";
                    } else
                        continue;

                    try (Cursor bookCursor = db.rawQuery(selectQuery, null)) {
                        if (bookCursor.moveToFirst()) {
                            do {
                                Books book = new Books();

                                book.setBooksId(bookCursor.getInt(bookCursor.getColumnIndex("booksId")));
                                book.setProductId(bookCursor.getInt(bookCursor.getColumnIndex("productId")));
                                book.setTitle(bookCursor.getString(bookCursor.getColumnIndex("title")));
                                book.setAuthor(bookCursor.getString(bookCursor.getColumnIndex("author")));
                                book.setCover(bookCursor.getString(bookCursor.getColumnIndex("cover")));
                                book.setVersion(bookCursor.getString(bookCursor.getColumnIndex("version")));
                                book.setPublisher(bookCursor.getString(bookCursor.getColumnIndex("publisher")));
                                book.setDescriptionBook(bookCursor.getString(bookCursor.getColumnIndex("descriptionBook")));
                                book.setParent(bookCursor.getString(bookCursor.getColumnIndex("parent")));
                                book.setBookVersion(bookCursor.getString(bookCursor.getColumnIndex("bookVersion")));
                                book.setDatePurchased(bookCursor.getString(bookCursor.getColumnIndex("datePurchased")));
                                book.setFileSize(bookCursor.getInt(bookCursor.getColumnIndex("fileSize")));
                                book.setIsDownloaded(isDownloaded);
                                book.setLastHistoryActivityDate(date);

                                lastReadBook = book;
                            } while (bookCursor.moveToNext());
                        }
                    }

                } while (cursor.moveToNext());
            }
        }

        return lastReadBook;
    }

    /**
     * Hard delete: the rows are removed, not flagged through syncIsRemoved as
     * updateMarkingForDeletion does, so getMarkingsForUser no longer returns them.
     */
    public void deleteAllHighlightsAndUnderlines(int bookId, String chapterId, int account) {
        // marking types 2 and 3
        String where = "bookId=\"" + bookId + "\" AND " +
                "accountId=\"" + account + "\" AND " +
                "chapterId=? AND " +
                "type IN (2, 3)";

        db.delete(TABLE_MARKINGS, where, new String[]{chapterId});
    }

    /**
     * Loads the email, password hash, id and access token of every stored account.
     */
    public List<Accounts> getAllAccountsForOffline() {
        List<Accounts> allAccounts = new ArrayList<Accounts>();
        String selectQuery = "SELECT  * FROM " + TABLE_ACCOUNTS;
        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    Accounts accounts = new Accounts();
                    accounts.setEmail(c.getString(c.getColumnIndex("email")));
                    accounts.setPasswordHash(c.getString(c.getColumnIndex("passwordHash")));
                    accounts.setAccountId(c.getInt(c.getColumnIndex("accountId")));
                    accounts.setAccessToken(c.getString(c.getColumnIndex("accessToken")));

                    allAccounts.add(accounts);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return allAccounts;
    }

    /**
     * Looks up an account by exact email and password hash, both bound as parameters. Only
     * accountId and accessToken are filled, and with no match the returned Accounts is unfilled,
     * not null.
     */
    public Accounts getUserId(String emailForRequest, String passwordHash) {
        Accounts accounts = new Accounts();
        String selectQuery = "SELECT  * FROM " + TABLE_ACCOUNTS + " WHERE email=? AND passwordHash=?";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(emailForRequest), String.valueOf(passwordHash)});

        try {
            if (c.moveToFirst()) {
                do {
                    accounts.setAccountId(c.getInt(c.getColumnIndex("accountId")));
                    accounts.setAccessToken(c.getString(c.getColumnIndex("accessToken")));

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return accounts;
    }

    /**
     * Plain insert with no check for duplicates, so saving the same title twice stores two rows
     * and getFeaturedBookOffline returns both.
     */
    public void saveFeaturedBooksForOfflineMode(String title, String description) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("description", description);
        db.insert(TABLE_FEATURED_OFFLINE, null, values);
    }

    /**
     * Each call adds one name row; nothing in this class clears the rows added earlier.
     */
    public void saveCategoriesForOfflineMode(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        db.insert(TABLE_CATEGORIES_OFFLINE, null, values);
    }

    /**
     * Each call adds one row to the French table, which getCategoriesOfflineFrench reads back.
     */
    public void saveCategoriesForOfflineModeFrench(String name_french) {
        ContentValues values = new ContentValues();
        values.put("name_french", name_french);
        db.insert(TABLE_CATEGORIES_OFFLINE_FRENCH, null, values);
    }

    /**
     * Only title and description are filled in; the description is mapped into descriptionBook.
     */
    public List<Books> getFeaturedBookOffline() {
        List<Books> featuredBooks = new ArrayList<Books>();
        String selectQuery = "SELECT  * FROM " + TABLE_FEATURED_OFFLINE;

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    Books books = new Books();
                    books.setTitle(c.getString(c.getColumnIndex("title")));
                    books.setDescriptionBook(c.getString(c.getColumnIndex("description")));

                    featuredBooks.add(books);

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return featuredBooks;
    }

    /**
     * Names from the name_french column are returned through the same setName that the default
     * category list uses.
     */
    public List<Category> getCategoriesOfflineFrench() {
        List<Category> categories = new ArrayList<Category>();
        String selectQuery = "SELECT  * FROM " + TABLE_CATEGORIES_OFFLINE_FRENCH;

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    Category category = new Category();
                    category.setName(c.getString(c.getColumnIndex("name_french")));

                    categories.add(category);

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return categories;
    }

    public List<Category> getCategoriesOffline() {
        List<Category> categories = new ArrayList<Category>();
        String selectQuery = "SELECT  * FROM " + TABLE_CATEGORIES_OFFLINE;

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    Category category = new Category();
                    category.setName(c.getString(c.getColumnIndex("name")));

                    categories.add(category);

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return categories;
    }

    /**
     * Adds one row per entry; depth is stored as given and getTOC reads it back unchanged.
     */
    public void addTOC(int bookId, String title, int depth, String href) {
        ContentValues values = new ContentValues();
        values.put("bookId", bookId);
        values.put("title", title);
        values.put("depth", depth);
        values.put("href", href);
        db.insert(TABLE_BOOK_TOC, null, values);
    }

    /**
     * Rebuilds one book's entries as TreeItem objects. No ORDER BY is given, so the list follows
     * whatever order the query returns, and the hierarchy exists only through each item's depth.
     */
    public ArrayList<TreeItem> getTOC(int bookId) {
        ArrayList<TreeItem> tocItems = new ArrayList<TreeItem>();
        String selectQuery = "SELECT  * FROM " + TABLE_BOOK_TOC + " WHERE bookId=\"" + bookId + "\"";

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    TreeItem tocItem = new TreeItem();
                    tocItem.setTitle(c.getString(c.getColumnIndex("title")));
                    tocItem.setDepth(c.getInt(c.getColumnIndex("depth")));
                    tocItem.setHrefValue(c.getString(c.getColumnIndex("href")));

                    tocItems.add(tocItem);

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return tocItems;
    }

    /**
     * Joins the content column of every BookContent row for the page, in cursor order. Example:
     * rows holding <div>Chapter and  One</div> give <div>Chapter One</div>. With no rows, the
     * result is an empty string.
     */
    public String getContent(int bookId, int bookHtmlPageId) {
        String content = "";
        String selectQuery = "SELECT  * FROM " + TABLE_BOOK_CONTENT + " WHERE bookId=\"" + bookId + "\" AND htmlPageId=\"" + bookHtmlPageId + "\"";

        Cursor c = db.rawQuery(selectQuery, null);

        try {
            if (c.moveToFirst()) {
                do {
                    content += c.getString(c.getColumnIndex("content"));

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return content;
    }

    /**
     * Each call adds one chunk, and getContent later joins all chunks for the pair, so saving the
     * same page twice doubles its content.
     */
    public void saveBookHtmlPageContent(int bookId, int bookHtmlPageId, String content) {
        ContentValues values = new ContentValues();
        values.put("bookId", bookId);
        values.put("content", content);
        values.put("htmlPageId", bookHtmlPageId);
        db.insert(TABLE_BOOK_CONTENT, null, values);
    }

    /**
     * Removes every AccountBooks row for the pair; the Books row and the page, style sheet and
     * table-of-contents rows stay as they are.
     */
    public void deleteOldVersionBookFromAccount(int bookId, int account) {
        String where = "book=\"" + bookId + "\" AND " +
                "account=\"" + account + "\"";

        db.delete(TABLE_ACCOUNT_BOOKS, where, null);
    }
}
