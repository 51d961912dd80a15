/*
 * Holds one reading-history entry as plain fields, each with a getter and a setter that store and
 * return it unchanged. Besides the fields that SyncEPub also has, it adds contentToUpdate and
 * productVersion.
 */
package ca.dalviro.android.model;

/**
 * A reading-history entry sent by the reader page (addUserHistoryActivity).
 */
public class UserHistoryActivityDictionary {
    /**
     * syncGuid is stored as set; nothing here makes one or checks that it is unique.
     */
    private String syncGuid;
    /**
     * bookID, accountId and actionType are primitive ints, so one never set reads as 0 rather than
     * null.
     */
    private int bookID;
    private int accountId;
    private String chapter;
    private String chapterId;
    private int actionType;
    /**
     * contentToUpdate, syncIsRemoved, timestamp and productVersion are Strings kept as given; none
     * is parsed or checked here, and an unset one is null.
     */
    private String contentToUpdate;
    private String syncIsRemoved;
    private String timestamp;
    private String productVersion;

    public String getSyncGuid() {
        return syncGuid;
    }

    public void setSyncGuid(String syncGuid) {
        this.syncGuid = syncGuid;
    }

    public int getBookID() {
        return bookID;
    }

    public void setBookID(int bookID) {
        this.bookID = bookID;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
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

    public String getContentToUpdate() {
        return contentToUpdate;
    }

    public void setContentToUpdate(String contentToUpdate) {
        this.contentToUpdate = contentToUpdate;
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

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }
}
