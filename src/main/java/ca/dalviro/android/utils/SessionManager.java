/*
 * Wraps one private SharedPreferences file with typed getters and setters. Every write goes
 * through apply, so the value is visible to readers at once and is written to disk in the
 * background. Getters fall back to fixed defaults for missing keys: false for flags, 0 for ids, ""
 * for text and "en-US" for the language. Because Context returns the same SharedPreferences object
 * for the same name, any number of SessionManager instances share one state.
 */
package ca.dalviro.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's session and app state kept in SharedPreferences: login (user id, access token,
 * account ids), language, the open book and its reading data (JSON strings), list filters and
 * orders, search state and one-time download flags. Text values default to "".
 */
public class SessionManager {

    /**
     * Name of the preferences file on the device; changing it leaves every stored session value
     * behind.
     */
    private static final String PREF_NAME = "CSASession";

    /**
     * These strings are the stored key names. Renaming one makes the values already saved on
     * installed devices unreachable.
     */
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_ACCOUNT_ID = "accountId";
    private static final String KEY_ACCOUNT_APPLICATION_ID = "accountApplicationId";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_OPEN_BOOK = "openBook";
    private static final String KEY_BOOK_MODEL = "bookModel";
    private static final String KEY_FILE_NAMES_WRAPPER = "fileNamesWrapper";
    private static final String KEY_BOOK_FOLDER_PATH = "bookFolderPath";
    private static final String KEY_FILTER_MY_BOOKS = "filterSelectionMyBooks";
    private static final String KEY_ORDER_MY_BOOKS = "orderSelectionMyBooks";
    private static final String KEY_ORDER_AVAILABLE_BOOKS = "orderSelectionAvailableBooks";
    private static final String KEY_DOWNLOADING_BOOK_ID = "downloadingBookId";
    private static final String KEY_DOWNLOADING_PRODUCT_ID = "downloadingProductId";
    private static final String KEY_DOWNLOADING_BOOK_TITLE = "downloadingBookTitle";
    private static final String KEY_SEARCHED_OBJECT = "searchedObject";
    private static final String KEY_SEARCH_QUERY = "searchQuery";
    private static final String KEY_SEARCHED_TOC = "searchedTOC";
    private static final String KEY_SEARCH_CHAPTER_SPINNER = "searchChapterSpinner";
    private static final String KEY_CATEGORIES_FRENCH_SAVED = "categoriesFrenchSaved";
    private static final String KEY_CATEGORY_IMAGES_DOWNLOADED = "categoryImagesDownloaded";
    private static final String KEY_FEATURED_IMAGES_DOWNLOADED = "featuredImagesDownloaded";

    private static final String DEFAULT_LANGUAGE = "en-US";

    private final SharedPreferences preferences;

    public SessionManager(Context context) {
        // MODE_PRIVATE restricts the file to this app.
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    // login

    public void createLoginSession(int userId, String accessToken) {
        // One editor applies the flag, user id and token together, so no reader sees only part of
        // a new login. Account ids are stored separately through setAccountId and
        // setAccountApplicationId.
        preferences.edit()
                .putBoolean(KEY_IS_LOGGED_IN, true)
                .putInt(KEY_USER_ID, userId)
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .apply();
    }

    public boolean isLoggedIn() {
        // false until createLoginSession has run, and again after logoutUser or
        // deleteLoginSession.
        return preferences.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    /**
     * Ends the session: the login, the account and the open book are cleared. Language, one-time
     * download flags and the other settings stay.
     */
    public void logoutUser() {
        // The flag is set to false here rather than removed, but isLoggedIn reads false either
        // way.
        preferences.edit()
                .putBoolean(KEY_IS_LOGGED_IN, false)
                .remove(KEY_USER_ID)
                .remove(KEY_ACCESS_TOKEN)
                .remove(KEY_ACCOUNT_ID)
                .remove(KEY_ACCOUNT_APPLICATION_ID)
                .remove(KEY_ACCOUNT)
                .remove(KEY_OPEN_BOOK)
                .remove(KEY_BOOK_MODEL)
                .remove(KEY_FILE_NAMES_WRAPPER)
                .remove(KEY_BOOK_FOLDER_PATH)
                .apply();
    }

    /**
     * Removes the login values themselves (logged-in flag, user id, token, account ids).
     */
    public void deleteLoginSession() {
        // Unlike logoutUser, this leaves the account JSON, the open book and its file data in
        // place.
        preferences.edit()
                .remove(KEY_IS_LOGGED_IN)
                .remove(KEY_USER_ID)
                .remove(KEY_ACCESS_TOKEN)
                .remove(KEY_ACCOUNT_ID)
                .remove(KEY_ACCOUNT_APPLICATION_ID)
                .apply();
    }

    public int getUserId() {
        // 0 when no user id is stored.
        return preferences.getInt(KEY_USER_ID, 0);
    }

    public String getAccessToken() {
        // "" once the token has been removed or before any login.
        return preferences.getString(KEY_ACCESS_TOKEN, "");
    }

    public void setAccountId(int accountId) {
        preferences.edit().putInt(KEY_ACCOUNT_ID, accountId).apply();
    }

    public int getAccountId() {
        return preferences.getInt(KEY_ACCOUNT_ID, 0);
    }

    public void setAccountApplicationId(int accountApplicationId) {
        preferences.edit().putInt(KEY_ACCOUNT_APPLICATION_ID, accountApplicationId).apply();
    }

    public Integer getAccountApplicationId() {
        // The int is boxed into the Integer; with a default of 0 the result is never null.
        return preferences.getInt(KEY_ACCOUNT_APPLICATION_ID, 0);
    }

    // language

    /**
     * "en-US" (the default) or "fr".
     */
    public String getLanguage() {
        // HelpScreen and LanguageUtils compare this with "fr" only, so any other stored value
        // counts as English.
        return preferences.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE);
    }

    public void setLanguage(String language) {
        // Stored exactly as given; nothing checks it against "fr" or "en-US".
        preferences.edit().putString(KEY_LANGUAGE, language).apply();
    }

    // open book (JSON strings)

    public String getAccount() {
        // The JSON strings in this section are stored and returned as given, and callers parse
        // them. "" means nothing is stored.
        return preferences.getString(KEY_ACCOUNT, "");
    }

    public void setAccount(String accountJson) {
        preferences.edit().putString(KEY_ACCOUNT, accountJson).apply();
    }

    public String getOpenBook() {
        return preferences.getString(KEY_OPEN_BOOK, "");
    }

    public void setOpenBook(String bookJson) {
        preferences.edit().putString(KEY_OPEN_BOOK, bookJson).apply();
    }

    public String getBookModel() {
        return preferences.getString(KEY_BOOK_MODEL, "");
    }

    public void setBookModel(String bookModelJson) {
        preferences.edit().putString(KEY_BOOK_MODEL, bookModelJson).apply();
    }

    public void deleteOpenBookAndBookModel() {
        // Removing both keys in one apply keeps the book and its model in step. The file names and
        // folder path stay.
        preferences.edit().remove(KEY_OPEN_BOOK).remove(KEY_BOOK_MODEL).apply();
    }

    public String getFileNamesWrapper() {
        return preferences.getString(KEY_FILE_NAMES_WRAPPER, "");
    }

    public void setFileNamesWrapper(String fileNamesJson) {
        preferences.edit().putString(KEY_FILE_NAMES_WRAPPER, fileNamesJson).apply();
    }

    public String getBookFolderPath() {
        return preferences.getString(KEY_BOOK_FOLDER_PATH, "");
    }

    public void setBookFolderPath(String bookFolderPath) {
        preferences.edit().putString(KEY_BOOK_FOLDER_PATH, bookFolderPath).apply();
    }

    // book lists

    public void filterSelectionMyBooks(String filter) {
        // Writes the key that getFilterSelection reads.
        preferences.edit().putString(KEY_FILTER_MY_BOOKS, filter).apply();
    }

    public String getFilterSelection() {
        return preferences.getString(KEY_FILTER_MY_BOOKS, "");
    }

    /**
     * Writes the key that getOrderMySelection reads.
     */
    public void orderSelectionMyBooks(String order) {
        preferences.edit().putString(KEY_ORDER_MY_BOOKS, order).apply();
    }

    public String getOrderMySelection() {
        return preferences.getString(KEY_ORDER_MY_BOOKS, "");
    }

    public void orderSelectionAvailableBooks(String order) {
        preferences.edit().putString(KEY_ORDER_AVAILABLE_BOOKS, order).apply();
    }

    public void setBookIsDownloading(int booksId, int productId, String title) {
        // Book id, product id and title are applied in one edit, so they always change together.
        preferences.edit()
                .putInt(KEY_DOWNLOADING_BOOK_ID, booksId)
                .putInt(KEY_DOWNLOADING_PRODUCT_ID, productId)
                .putString(KEY_DOWNLOADING_BOOK_TITLE, title)
                .apply();
    }

    // search

    public void setSearchedObject(String searchedObject) {
        preferences.edit().putString(KEY_SEARCHED_OBJECT, searchedObject).apply();
    }

    public void setSearchQuery(String searchQuery) {
        preferences.edit().putString(KEY_SEARCH_QUERY, searchQuery).apply();
    }

    public void setSearchedTOC(String searchedTOC) {
        preferences.edit().putString(KEY_SEARCHED_TOC, searchedTOC).apply();
    }

    /**
     * Stored as the spinner's item position.
     */
    public void setSearchChapterSpinner(int selectedItem) {
        preferences.edit().putInt(KEY_SEARCH_CHAPTER_SPINNER, selectedItem).apply();
    }

    // one-time flags

    public boolean areCategoriesFrenchSaved() {
        // false until CategoryFrenchSaved(true) has been called; logoutUser does not clear it.
        return preferences.getBoolean(KEY_CATEGORIES_FRENCH_SAVED, false);
    }

    /**
     * Setter for the flag read by areCategoriesFrenchSaved; the two image flags below follow the
     * same pattern.
     */
    public void CategoryFrenchSaved(boolean saved) {
        preferences.edit().putBoolean(KEY_CATEGORIES_FRENCH_SAVED, saved).apply();
    }

    public boolean areCategoryImagesDownloaded() {
        return preferences.getBoolean(KEY_CATEGORY_IMAGES_DOWNLOADED, false);
    }

    public void CategoryImagesDownloaded(boolean downloaded) {
        preferences.edit().putBoolean(KEY_CATEGORY_IMAGES_DOWNLOADED, downloaded).apply();
    }

    public boolean areFeaturedImagesDownloaded() {
        return preferences.getBoolean(KEY_FEATURED_IMAGES_DOWNLOADED, false);
    }

    public void FeaturedImagesDownloaded(boolean downloaded) {
        preferences.edit().putBoolean(KEY_FEATURED_IMAGES_DOWNLOADED, downloaded).apply();
    }
}
