/*
 * Holds one marking row as plain mutable state: the default constructor creates it, one setter per
 * column fills it, and getters read it back. No method checks or derives anything, so every value
 * stays what the last setter stored. Unset fields keep Java defaults, 0 for the int columns and
 * null for the String ones. NoteDictionary and Position carry similar values under different names
 * and types, so values moved between these classes have to be mapped field by field.
 */
package ca.dalviro.android.model;

/**
 * A highlight, underline, note or bookmark (row of Markings); also sent to the reader pages.
 */
public class Markings {
    /**
     * An int, so an unset id reads as 0 rather than null, and this field alone cannot tell an
     * unassigned id from a stored 0.
     */
    private int markingsId;
    private String syncGuid;
    private String groupId;
    private int accountId;
    private int bookId;
    private String productVersion;
    private String chapter;
    private String chapterId;
    /**
     * Start and end are stored independently, and neither is tied to textLength. Nothing here
     * keeps start at or below end, so any ordering between them is up to the code that fills them.
     */
    private int charIndexStart;
    private int charIndexEnd;
    private String color;
    private String content;
    private String note;
    private String section;
    /**
     * The three HTML strings are kept side by side and none is derived from another, so each stays
     * null until its own setter runs.
     */
    private String sectionInnerHtml;
    private String sectionOuterHtml;
    private String sectionParentOuterHtml;
    private String subsection1;
    private String subsection2;
    /**
     * Held as text here, while Position keeps a flag of the same name as a boolean, so copying it
     * across needs a conversion. Unset, it is null.
     */
    private String syncIsRemoved;
    private int textLength;
    /**
     * A String, while Position keeps its timestamp as a Date, so moving the value between them
     * needs parsing or formatting.
     */
    private String timeStamp;
    private int type;
    /**
     * An int rather than a boolean, so any int value is accepted; unset, it reads as 0.
     */
    private int isMarkedForDeletion;
    private String ignoreParentChildRelationship;
    /**
     * Write-only in this class: there is no getter, so no method here returns what setShortText
     * stores.
     */
    private String shortText;

    public int getMarkingsId() {
        return markingsId;
    }

    public void setMarkingsId(int markingsId) {
        this.markingsId = markingsId;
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

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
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

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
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

    public String getSectionParentOuterHtml() {
        return sectionParentOuterHtml;
    }

    public void setSectionParentOuterHtml(String sectionParentOuterHtml) {
        this.sectionParentOuterHtml = sectionParentOuterHtml;
    }

    public String getSubsection1() {
        return subsection1;
    }

    public void setSubsection1(String subsection1) {
        this.subsection1 = subsection1;
    }

    public String getSubsection2() {
        return subsection2;
    }

    public void setSubsection2(String subsection2) {
        this.subsection2 = subsection2;
    }

    public String getSyncIsRemoved() {
        return syncIsRemoved;
    }

    public void setSyncIsRemoved(String syncIsRemoved) {
        this.syncIsRemoved = syncIsRemoved;
    }

    public int getTextLength() {
        return textLength;
    }

    public void setTextLength(int textLength) {
        this.textLength = textLength;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIsMarkedForDeletion() {
        return isMarkedForDeletion;
    }

    public void setIsMarkedForDeletion(int isMarkedForDeletion) {
        this.isMarkedForDeletion = isMarkedForDeletion;
    }

    public String getIgnoreParentChildRelationship() {
        return ignoreParentChildRelationship;
    }

    public void setIgnoreParentChildRelationship(String ignoreParentChildRelationship) {
        this.ignoreParentChildRelationship = ignoreParentChildRelationship;
    }

    public void setShortText(String shortText) {
        this.shortText = shortText;
    }
}
