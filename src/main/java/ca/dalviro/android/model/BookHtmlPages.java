/*
 * Holds one page's identity (page id, owning book id), its file names and path relative to the OPF
 * file, and several string versions of its markup. The class neither derives one content field
 * from another nor keeps them in step; whoever fills it must set each version, and any left unset
 * stays null.
 */
package ca.dalviro.android.model;

/**
 * One XHTML page of a downloaded book (row of BookHtmlPages), with its full content.
 */
public class BookHtmlPages {
    private int bookHtmlPageId;
    /**
     * Links the page to its book; nothing here checks that the id matches an existing book, and 0
     * is the unset value.
     */
    private int bookId;
    private String fileName;
    private String fullFileName;
    private String content;
    /**
     * bodyContent, bodyContentForTiny and bodyContentWithout are independent strings; setting
     * content does not update any of them.
     */
    private String bodyContent;
    private String bodyContentForTiny;
    private String bodyContentWithout;
    private String htmlPageTitle;
    /**
     * Stored as given, with no normalising of separators or leading slashes.
     */
    private String relativePathFromOpfFile;

    public int getBookHtmlPageId() {
        return bookHtmlPageId;
    }

    public void setBookHtmlPageId(int bookHtmlPageId) {
        this.bookHtmlPageId = bookHtmlPageId;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFullFileName(String fullFileName) {
        this.fullFileName = fullFileName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getBodyContent() {
        return bodyContent;
    }

    public void setBodyContent(String bodyContent) {
        this.bodyContent = bodyContent;
    }

    public String getBodyContentForTiny() {
        return bodyContentForTiny;
    }

    public void setBodyContentForTiny(String bodyContentForTiny) {
        this.bodyContentForTiny = bodyContentForTiny;
    }

    public String getBodyContentWithout() {
        return bodyContentWithout;
    }

    public void setBodyContentWithout(String bodyContentWithout) {
        this.bodyContentWithout = bodyContentWithout;
    }

    public void setHtmlPageTitle(String htmlPageTitle) {
        this.htmlPageTitle = htmlPageTitle;
    }

    public String getRelativePathFromOpfFile() {
        return relativePathFromOpfFile;
    }

    public void setRelativePathFromOpfFile(String relativePathFromOpfFile) {
        this.relativePathFromOpfFile = relativePathFromOpfFile;
    }
}
