/*
 * Holds one reading-history entry of the sync as plain fields, each with a getter and a setter; no
 * setter checks or changes its value, so whatever fills it is stored as given.
 */
package ca.dalviro.android.model;

/**
 * A reading-history entry received from the server by the sync.
 */
public class SyncEPub {
    private String syncGuid;
    /**
     * The account, book and action fields are primitive ints, so any of them never set reads as 0,
     * not null.
     */
    private int accountId;
    private int bookID;
    private String chapter;
    private String chapterId;
    private int actionType;
    /**
     * The timestamp is a String, so no date format is applied to it here.
     */
    private String timestamp;
    /**
     * Kept as text, not a boolean, exactly as set.
     */
    private String syncIsRemoved;

    public String getSyncGuid() {
        return syncGuid;
    }

    public void setSyncGuid(String syncGuid) {
        this.syncGuid = syncGuid;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getBookID() {
        return bookID;
    }

    public void setBookID(int bookID) {
        this.bookID = bookID;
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

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getSyncIsRemoved() {
        return syncIsRemoved;
    }

    public void setSyncIsRemoved(String syncIsRemoved) {
        this.syncIsRemoved = syncIsRemoved;
    }
}
