/*
 * Assembled through setters and then turned into JSON as a whole, so every field counts, including
 * the many that have only a setter; a field never set stays null, or 0 for bookId and
 * currentLanguage. Flags such as hasScripts and hidetinyMceView and the position indexOnPage are
 * held as strings, so they go out as text rather than as booleans or numbers.
 */
package ca.dalviro.android.model;

import java.util.ArrayList;

/**
 * The chapter sent to the popup reader page (getChapterByIdFromDb4); field names are its JSON keys.
 */
public class ChapterDataForPopupView {
    private String newHtml;
    private String nameOfFile;
    private String newFileName;
    private String hasScripts;
    private String hidetinyMceView;
    private String cssContent;
    private String firstElementText;
    /**
     * searchWord and searchData are independent; only searchWord can be read back through a
     * getter.
     */
    private String searchWord;
    private String searchData;
    private String indexOnPage;
    /**
     * The setter keeps the caller's list itself, not a copy, so adding to that list afterwards
     * changes what is sent.
     */
    private ArrayList<String> styleNodes;
    /**
     * userUrl and userUrlForScripts are two separate values; setting one leaves the other as it
     * was.
     */
    private String userUrl;
    private String userUrlForScripts;
    private int bookId;
    /**
     * A nested settings object, so it appears as an object of its own inside the chapter's JSON
     * rather than as top-level keys.
     */
    private PopUpUserSettings userStyleSettings;
    private String activeTocLink;
    private String userName;
    /**
     * An int code with no check on its range here.
     */
    private int currentLanguage;

    public void setNewHtml(String newHtml) {
        this.newHtml = newHtml;
    }

    public void setNameOfFile(String nameOfFile) {
        this.nameOfFile = nameOfFile;
    }

    public String getNewFileName() {
        return newFileName;
    }

    public void setNewFileName(String newFileName) {
        this.newFileName = newFileName;
    }

    public String getHasScripts() {
        return hasScripts;
    }

    public void setHasScripts(String hasScripts) {
        this.hasScripts = hasScripts;
    }

    public void setHidetinyMceView(String hidetinyMceView) {
        this.hidetinyMceView = hidetinyMceView;
    }

    public String getCssContent() {
        return cssContent;
    }

    public void setCssContent(String cssContent) {
        this.cssContent = cssContent;
    }

    public void setFirstElementText(String firstElementText) {
        this.firstElementText = firstElementText;
    }

    public String getSearchWord() {
        return searchWord;
    }

    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
    }

    public void setSearchData(String searchData) {
        this.searchData = searchData;
    }

    public String getIndexOnPage() {
        return indexOnPage;
    }

    public void setIndexOnPage(String indexOnPage) {
        this.indexOnPage = indexOnPage;
    }

    public void setStyleNodes(ArrayList<String> styleNodes) {
        this.styleNodes = styleNodes;
    }

    public String getUserUrl() {
        return userUrl;
    }

    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }

    public void setUserUrlForScripts(String userUrlForScripts) {
        this.userUrlForScripts = userUrlForScripts;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public void setUserStyleSettings(PopUpUserSettings userStyleSettings) {
        this.userStyleSettings = userStyleSettings;
    }

    public String getActiveTocLink() {
        return activeTocLink;
    }

    public void setActiveTocLink(String activeTocLink) {
        this.activeTocLink = activeTocLink;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setCurrentLanguage(int currentLanguage) {
        this.currentLanguage = currentLanguage;
    }
}
