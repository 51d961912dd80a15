/*
 * Holds the inputs of one bridge call as plain mutable fields with no logic; each value starts at
 * its Java default (null, 0 or false) until its setter runs, so a handler must cope with any field
 * left unset.
 */
package ca.dalviro.android.model;

import java.util.List;

/**
 * What a page-to-Java bridge call needs to be handled: the data sent by the page and the open chapter.
 */
public class BridgeHandlerModel {
    private String data;
    /**
     * The setter stores the caller's list reference as is, so later changes to that list are
     * visible here too.
     */
    private List<Markings> allMarkings;
    private int bookId;
    /**
     * Kept apart from chapterId; setting one never changes the other.
     */
    private String currentChapterId;
    private String chapterId;
    private boolean oldVersion;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public List<Markings> getAllMarkings() {
        return allMarkings;
    }

    public void setAllMarkings(List<Markings> allMarkings) {
        this.allMarkings = allMarkings;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getCurrentChapterId() {
        return currentChapterId;
    }

    public void setCurrentChapterId(String currentChapterId) {
        this.currentChapterId = currentChapterId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public boolean isOldVersion() {
        return oldVersion;
    }

    public void setOldVersion(boolean oldVersion) {
        this.oldVersion = oldVersion;
    }
}
