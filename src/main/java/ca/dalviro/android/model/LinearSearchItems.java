package ca.dalviro.android.model;

/**
 * A search hit in a page of the book, for the search results page.
 */
public class LinearSearchItems {
    private String bookHtmlPageId;
    private String text;
    private String chapterName;

    public LinearSearchItems(String bookHtmlPageId, String text, String chapterName) {
        this.bookHtmlPageId = bookHtmlPageId;
        this.text = text;
        this.chapterName = chapterName;
    }

    public String getBookHtmlPageId() {
        return bookHtmlPageId;
    }

    public void setBookHtmlPageId(String bookHtmlPageId) {
        this.bookHtmlPageId = bookHtmlPageId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }
}
