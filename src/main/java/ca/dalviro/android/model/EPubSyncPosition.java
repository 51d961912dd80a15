/*
 * Keeps a subset of a reading-history entry's fields: the ids, chapter, action type, versions and
 * sync values, with no text, offsets, note or HTML. It is filled one setter at a time. accountID
 * has a setter but no getter, and its spelling differs from accountId on EPubActivityHistories, so
 * copying between the two needs each field mapped by name.
 */
package ca.dalviro.android.model;

/**
 * A reading-history entry as sent to the server by the sync.
 */
public class EPubSyncPosition {
    private int accountID;
    private int actionType;
    /**
     * Defaults to 0 until set.
     */
    private int bookId;
    private String chapter;
    private String chapterId;
    private String ePubActivityHistoryId;
    private String productVersion;
    private String syncGuid;
    /**
     * Held as a string, like syncIsRemoved on the history entry, so it can be copied across
     * without conversion.
     */
    private String syncIsRemoved;
    /**
     * A string, passed on in whatever format the caller gives.
     */
    private String timestamp;

    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getePubActivityHistoryId() {
        return ePubActivityHistoryId;
    }

    public void setePubActivityHistoryId(String ePubActivityHistoryId) {
        this.ePubActivityHistoryId = ePubActivityHistoryId;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getSyncGuid() {
        return syncGuid;
    }

    public void setSyncGuid(String syncGuid) {
        this.syncGuid = syncGuid;
    }

    public String getSyncIsRemoved() {
        return syncIsRemoved;
    }

    public void setSyncIsRemoved(String syncIsRemoved) {
        this.syncIsRemoved = syncIsRemoved;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
