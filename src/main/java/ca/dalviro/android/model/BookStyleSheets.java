/*
 * Plain holder whose setters overwrite fields without checks. The original and modified content
 * are separate strings and this class does not choose between them, so a caller that prefers the
 * modified version must test getModifiedContent itself and fall back to getOriginalContent.
 */
package ca.dalviro.android.model;

/**
 * A style sheet of a downloaded book (row of BookStyleSheets); the modified content wins when present.
 */
public class BookStyleSheets {
    private int bookStyleSheetID;
    /**
     * Ties the sheet to its book and reads 0 until set.
     */
    private int bookId;
    private String title;
    private String filepath;
    private String originalContent;
    private String modifiedContent;

    public void setBookStyleSheetID(int bookStyleSheetID) {
        this.bookStyleSheetID = bookStyleSheetID;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getOriginalContent() {
        return originalContent;
    }

    public void setOriginalContent(String originalContent) {
        this.originalContent = originalContent;
    }

    public String getModifiedContent() {
        return modifiedContent;
    }

    public void setModifiedContent(String modifiedContent) {
        this.modifiedContent = modifiedContent;
    }
}
