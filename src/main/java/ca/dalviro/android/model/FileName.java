package ca.dalviro.android.model;

/**
 * The page a book opens on: its file name and its BookHtmlPages row.
 */
public class FileName {
    private String xhtmlFileName;
    private BookHtmlPages bookHtmlPage;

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
}
