/*
 * Holds one marking of the sync as plain fields, each with a getter and a setter that store and
 * return the value unchanged. Nothing here ties fields together: indexStart, indexEnd and
 * textLength are not checked against each other or against the selection HTML, and chapter and
 * chapterId are kept apart. Any rule between them lies with the code that fills or reads a
 * marking.
 */
package ca.dalviro.android.model;

/**
 * A marking received from the server by the sync.
 */
public class SyncMarking {
    /**
     * Primitive int, like bookID, the two indexes, type and textLength below, so a field never set
     * reads as 0, and that 0 cannot be told apart from one that was set.
     */
    private int accountId;
    /**
     * syncGuid, groupId and version are Strings stored as given; nothing here makes or checks
     * them.
     */
    private String syncGuid;
    private String groupId;
    private String version;
    private int bookID;
    private String chapter;
    private String chapterId;
    private int indexStart;
    private int indexEnd;
    private int type;
    private int textLength;
    /**
     * The three selection fields keep HTML text as given, with no escaping or trimming.
     */
    private String selectionOuterHtml;
    private String selectionInnerHtml;
    private String selectionParentOuterHtml;
    /**
     * timestamp and syncIsRemoved are plain Strings, so neither is parsed or checked when set.
     */
    private String timestamp;
    private String syncIsRemoved;
    /**
     * note, color and content are Strings too, so an unset one is null, unlike the int fields.
     */
    private String note;
    private String color;
    private String content;

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getSyncGuid() {
        return syncGuid;
    }

    public void setSyncGuid(String syncGuid) {
        this.syncGuid = syncGuid;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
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

    public int getIndexStart() {
        return indexStart;
    }

    public void setIndexStart(int indexStart) {
        this.indexStart = indexStart;
    }

    public int getIndexEnd() {
        return indexEnd;
    }

    public void setIndexEnd(int indexEnd) {
        this.indexEnd = indexEnd;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTextLength() {
        return textLength;
    }

    public void setTextLength(int textLength) {
        this.textLength = textLength;
    }

    public String getSelectionOuterHtml() {
        return selectionOuterHtml;
    }

    public void setSelectionOuterHtml(String selectionOuterHtml) {
        this.selectionOuterHtml = selectionOuterHtml;
    }

    public String getSelectionInnerHtml() {
        return selectionInnerHtml;
    }

    public void setSelectionInnerHtml(String selectionInnerHtml) {
        this.selectionInnerHtml = selectionInnerHtml;
    }

    public String getSelectionParentOuterHtml() {
        return selectionParentOuterHtml;
    }

    public void setSelectionParentOuterHtml(String selectionParentOuterHtml) {
        this.selectionParentOuterHtml = selectionParentOuterHtml;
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

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
