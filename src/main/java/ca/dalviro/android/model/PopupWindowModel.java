/*
 * Bundles what the popup reader needs into one mutable object: book references, file paths, search
 * text, display settings and a type code. Setters store what they are given without copying. The
 * Books, BookHtmlPages and PopUpUserSettings objects it holds are therefore the same instances the
 * caller passed, and later changes to them show through the getters. Nothing is validated, and
 * unset fields read as null, or 0 for type.
 */
package ca.dalviro.android.model;

/**
 * What the reader passes to the popup reader (kept in CSA while it is open).
 */
public class PopupWindowModel {
    /**
     * Stored as a String, not a number, and this class does no parsing of it.
     */
    private String indexOnPage;
    /**
     * searchWord and search are two separate fields with no link between them here, so setting one
     * leaves the other unchanged.
     */
    private String searchWord;
    private String search;
    private String path;
    private String pathForAnimations;
    private Books openedBook;
    private String xhtmlFileName;
    private BookHtmlPages bookHtmlPage;
    private String openedBookPath;
    private PopUpUserSettings userSettings;
    private String activeTocLink;
    /**
     * Text here, while ShowBookWithHtmlPage keeps a boolean of the same name, so moving the value
     * between them needs a conversion.
     */
    private String hasScripts;
    private int type;

    public String getIndexOnPage() {
        return indexOnPage;
    }

    public void setIndexOnPage(String indexOnPage) {
        this.indexOnPage = indexOnPage;
    }

    public String getSearchWord() {
        return searchWord;
    }

    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPathForAnimations() {
        return pathForAnimations;
    }

    public void setPathForAnimations(String pathForAnimations) {
        this.pathForAnimations = pathForAnimations;
    }

    public Books getOpenedBook() {
        return openedBook;
    }

    public void setOpenedBook(Books openedBook) {
        this.openedBook = openedBook;
    }

    public String getXhtmlFileName() {
        return xhtmlFileName;
    }

    public void setXhtmlFileName(String xhtmlFileName) {
        this.xhtmlFileName = xhtmlFileName;
    }

    public BookHtmlPages getBookHtmlPage() {
        return bookHtmlPage;
    }

    public void setBookHtmlPage(BookHtmlPages bookHtmlPage) {
        this.bookHtmlPage = bookHtmlPage;
    }

    public String getOpenedBookPath() {
        return openedBookPath;
    }

    public void setOpenedBookPath(String openedBookPath) {
        this.openedBookPath = openedBookPath;
    }

    public PopUpUserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(PopUpUserSettings userSettings) {
        this.userSettings = userSettings;
    }

    public String getActiveTocLink() {
        return activeTocLink;
    }

    public void setActiveTocLink(String activeTocLink) {
        this.activeTocLink = activeTocLink;
    }

    public String getHasScripts() {
        return hasScripts;
    }

    public void setHasScripts(String hasScripts) {
        this.hasScripts = hasScripts;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
