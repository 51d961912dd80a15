package ca.dalviro.android.model;

/**
 * Event asking to open a book, or its old version.
 */
public class OpenBookEvent {
    private Books books;
    private boolean oldVersion;

    public OpenBookEvent(Books books, boolean oldVersion) {
        this.books = books;
        this.oldVersion = oldVersion;
    }

    public Books getBooks() {
        return books;
    }

    public boolean isOldVersion() {
        return oldVersion;
    }

    public void setOldVersion(boolean oldVersion) {
        this.oldVersion = oldVersion;
    }
}
