/*
 * A mutable record with one getter and one setter per field and no validation, so each value is
 * kept exactly as set. It carries three identifiers: the int id, the string ePubActivityHistoryId
 * and syncGuid. Nothing here keeps them in step, so the code that fills an entry must set them
 * consistently. Times and the removal flag are strings rather than dates or booleans, so their
 * format is decided by whoever writes them.
 */
package ca.dalviro.android.model;

/**
 * A reading-history entry (row of EPubActivityHistories); also sent to the reader pages.
 */
public class EPubActivityHistories {
    /**
     * Defaults to 0 until setId runs.
     */
    private int id;
    private String syncGuid;
    private String groupId;
    /**
     * Spelled accountId with a lower-case d here, while EPubSyncPosition and EditNoteDictionary
     * spell it accountID.
     */
    private int accountId;
    private int bookId;
    /**
     * version and productVersion are two separate strings; setting one leaves the other unchanged.
     */
    private String version;
    private String content;
    private String chapter;
    private String chapterId;
    private String section;
    private String subSection1;
    private String subSection2;
    /**
     * charIndexStart and charIndexEnd are set separately and never compared here, so nothing stops
     * a start placed after its end.
     */
    private int charIndexStart;
    private int charIndexEnd;
    /**
     * note and color, like the other text fields, stay null when never set.
     */
    private String note;
    private String color;
    private int type;
    /**
     * Stored on its own, not computed from the character indexes, so it must be set alongside
     * them.
     */
    private int textLength;
    /**
     * Holds three HTML snapshots as plain strings: the section's inner and outer HTML here and,
     * further down, its parent's outer HTML.
     */
    private String sectionInnerHtml;
    private String sectionOuterHtml;
    private String timestamp;
    /**
     * Held as text, not a boolean; its values are whatever the caller sets.
     */
    private String syncIsRemoved;
    private String sectionParentOuterHtml;
    private String ePubActivityHistoryId;
    private String productVersion;
    /**
     * An int code kept apart from type; the two are set independently.
     */
    private int actionType;
    /**
     * contentToUpdate and time have setters but no getters in this class.
     */
    private String contentToUpdate;
    private String time;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getSubSection1() {
        return subSection1;
    }

    public void setSubSection1(String subSection1) {
        this.subSection1 = subSection1;
    }

    public String getSubSection2() {
        return subSection2;
    }

    public void setSubSection2(String subSection2) {
        this.subSection2 = subSection2;
    }

    public int getCharIndexStart() {
        return charIndexStart;
    }

    public void setCharIndexStart(int charIndexStart) {
        this.charIndexStart = charIndexStart;
    }

    public int getCharIndexEnd() {
        return charIndexEnd;
    }

    public void setCharIndexEnd(int charIndexEnd) {
        this.charIndexEnd = charIndexEnd;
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

    public String getSectionInnerHtml() {
        return sectionInnerHtml;
    }

    public void setSectionInnerHtml(String sectionInnerHtml) {
        this.sectionInnerHtml = sectionInnerHtml;
    }

    public String getSectionOuterHtml() {
        return sectionOuterHtml;
    }

    public void setSectionOuterHtml(String sectionOuterHtml) {
        this.sectionOuterHtml = sectionOuterHtml;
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

    public String getSectionParentOuterHtml() {
        return sectionParentOuterHtml;
    }

    public void setSectionParentOuterHtml(String sectionParentOuterHtml) {
        this.sectionParentOuterHtml = sectionParentOuterHtml;
    }

    /**
     * The accessor keeps the lower-case e of the field name, so it is getePubActivityHistoryId,
     * not getEPubActivityHistoryId.
     */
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

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setContentToUpdate(String contentToUpdate) {
        this.contentToUpdate = contentToUpdate;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
