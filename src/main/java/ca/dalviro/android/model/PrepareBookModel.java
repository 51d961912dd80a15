/*
 * Groups the results of preparing a book so they can be passed on together. Each setter stores its
 * value as given, and each getter returns that same reference, so the sections map and its lists
 * are shared with callers, not copied.
 */
package ca.dalviro.android.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A book prepared for the reader: OPF path, table of contents, sections, last position and first page.
 */
public class PrepareBookModel {
    private String opfPath;
    private String TOCHtmlString;
    /**
     * Maps a String key to a list of Strings. It is null until set, and any change made through
     * getSections alters the map held here.
     */
    private HashMap<String, ArrayList<String>> sections;
    private EPubActivityHistories latestActivityHistory;
    private String currentChapterId;
    private FileName fileName;
    /**
     * An int, while currentChapterId is a String. The two are set separately, nothing keeps them
     * in step, and this one defaults to 0.
     */
    private int activeChapterId;

    public String getOpfPath() {
        return opfPath;
    }

    public void setOpfPath(String opfPath) {
        this.opfPath = opfPath;
    }

    public String getTOCHtmlString() {
        return TOCHtmlString;
    }

    public void setTOCHtmlString(String TOCHtmlString) {
        this.TOCHtmlString = TOCHtmlString;
    }

    public HashMap<String, ArrayList<String>> getSections() {
        return sections;
    }

    public void setSections(HashMap<String, ArrayList<String>> sections) {
        this.sections = sections;
    }

    public EPubActivityHistories getLatestActivityHistory() {
        return latestActivityHistory;
    }

    public void setLatestActivityHistory(EPubActivityHistories latestActivityHistory) {
        this.latestActivityHistory = latestActivityHistory;
    }

    public String getCurrentChapterId() {
        return currentChapterId;
    }

    public void setCurrentChapterId(String currentChapterId) {
        this.currentChapterId = currentChapterId;
    }

    public FileName getFileName() {
        return fileName;
    }

    public void setFileName(FileName fileName) {
        this.fileName = fileName;
    }

    public int getActiveChapterId() {
        return activeChapterId;
    }

    public void setActiveChapterId(int activeChapterId) {
        this.activeChapterId = activeChapterId;
    }
}
