/*
 * Packs what the reader page needs to render a book into one mutable object: chapter lists, book
 * and product ids, markup and style text, user and position data, and display settings. Each
 * setter stores what it is given without checks or copies, so lists, maps and the position object
 * are shared with the caller. Unset ints read as 0, hasScripts as false, and object fields as
 * null.
 */
package ca.dalviro.android.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the reader page gets to show a book (initCSAObject).
 */
public class ShowBookWithHtmlPage {
    /**
     * orderedChapters, nonLinearLinks and orderedChaptersAll are separate lists that are set
     * independently, and nothing here links their contents.
     */
    private ArrayList<String> orderedChapters;
    private ArrayList<String> nonLinearLinks;
    private ArrayList<String> orderedChaptersAll;
    private int bookId;
    /**
     * An Integer, unlike the int bookId, so it may be null; unboxing a null from getProductId into
     * an int throws NullPointerException.
     */
    private Integer productId;
    private String contentOpfFile;
    /**
     * htmlContent, tableOfContent and cssContent hold text exactly as given, and this class
     * neither builds nor checks it.
     */
    private String htmlContent;
    private String tableOfContent;
    private String userUrl;
    private String title;
    private String cssContent;
    private String backgroundColor;
    private String fontColor;
    /**
     * A plain int with no bounds check against any chapter list; it defaults to 0.
     */
    private int activeChapterIndex;
    /**
     * A map from String to String, stored by reference, so changes made through getUserName alter
     * the map held here.
     */
    private HashMap<String, String> userName;
    /**
     * A shared reference that is null until set, so callers of getPositionData must handle null.
     */
    private EPubActivityHistories positionData;
    /**
     * A boolean here, while PopupWindowModel keeps hasScripts as a String. Its getter is
     * isHasScripts, following the JavaBean naming for booleans.
     */
    private boolean hasScripts;
    private int pageView;
    private int fontSize;
    /**
     * The three widths are plain ints, 0 when unset, and no unit or range is enforced here.
     */
    private int referenceMapWidth;
    private int tableOfContentWidth;
    private int searchResultWidth;

    public ArrayList<String> getOrderedChapters() {
        return orderedChapters;
    }

    public void setOrderedChapters(ArrayList<String> orderedChapters) {
        this.orderedChapters = orderedChapters;
    }

    public ArrayList<String> getNonLinearLinks() {
        return nonLinearLinks;
    }

    public void setNonLinearLinks(ArrayList<String> nonLinearLinks) {
        this.nonLinearLinks = nonLinearLinks;
    }

    public ArrayList<String> getOrderedChaptersAll() {
        return orderedChaptersAll;
    }

    public void setOrderedChaptersAll(ArrayList<String> orderedChaptersAll) {
        this.orderedChaptersAll = orderedChaptersAll;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public String getContentOpfFile() {
        return contentOpfFile;
    }

    public void setContentOpfFile(String contentOpfFile) {
        this.contentOpfFile = contentOpfFile;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public String getTableOfContent() {
        return tableOfContent;
    }

    public void setTableOfContent(String tableOfContent) {
        this.tableOfContent = tableOfContent;
    }

    public String getUserUrl() {
        return userUrl;
    }

    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCssContent() {
        return cssContent;
    }

    public void setCssContent(String cssContent) {
        this.cssContent = cssContent;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public int getActiveChapterIndex() {
        return activeChapterIndex;
    }

    public void setActiveChapterIndex(int activeChapterIndex) {
        this.activeChapterIndex = activeChapterIndex;
    }

    public HashMap<String, String> getUserName() {
        return userName;
    }

    public void setUserName(HashMap<String, String> userName) {
        this.userName = userName;
    }

    public EPubActivityHistories getPositionData() {
        return positionData;
    }

    public void setPositionData(EPubActivityHistories positionData) {
        this.positionData = positionData;
    }

    public boolean isHasScripts() {
        return hasScripts;
    }

    public void setHasScripts(boolean hasScripts) {
        this.hasScripts = hasScripts;
    }

    public int getPageView() {
        return pageView;
    }

    public void setPageView(int pageView) {
        this.pageView = pageView;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getReferenceMapWidth() {
        return referenceMapWidth;
    }

    public void setReferenceMapWidth(int referenceMapWidth) {
        this.referenceMapWidth = referenceMapWidth;
    }

    public int getTableOfContentWidth() {
        return tableOfContentWidth;
    }

    public void setTableOfContentWidth(int tableOfContentWidth) {
        this.tableOfContentWidth = tableOfContentWidth;
    }

    public int getSearchResultWidth() {
        return searchResultWidth;
    }

    public void setSearchResultWidth(int searchResultWidth) {
        this.searchResultWidth = searchResultWidth;
    }
}
