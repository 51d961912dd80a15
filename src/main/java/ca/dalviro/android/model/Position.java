/*
 * Collects one marking in the shape the reader page expects. It is filled through setters and read
 * through getters, with no checks or derived values. Six fields have only setters, so once stored
 * no method of this class returns them. Unset ints read as 0, the boolean as false, and object
 * fields, including timestamp, as null.
 */
package ca.dalviro.android.model;

import java.util.Date;

/**
 * A marking as sent to the reader page for an existing note or bookmark; field names are its JSON keys.
 */
public class Position {
    private int markingsId;
    private String syncGuid;
    /**
     * Write-only, since only setAccountID exists. The capital ID is part of the JSON key, so it
     * differs from accountId in Markings.
     */
    private int accountID;
    /**
     * Keeps the capital ID spelling in both its key and its accessors, unlike bookId in the other
     * model classes.
     */
    private int bookID;
    /**
     * Write-only: bookName can be set but no method here returns it.
     */
    private String bookName;
    private String version;
    private String content;
    private String chapter;
    private String chapterId;
    private String section;
    private String subSection1;
    private String subSection2;
    private String note;
    private String color;
    /**
     * startIndex and endIndex are write-only and set independently, and nothing here keeps start
     * at or below end.
     */
    private int startIndex;
    private int endIndex;
    /**
     * type and actionType are two separate int codes. Each defaults to 0, and neither is checked
     * against a range.
     */
    private int type;
    private int actionType;
    private int textLength;
    private String selectionOuterHtml;
    private String selectionParentOuterHtml;
    private String selectionInnerHtml;
    /**
     * Has only a setter and is separate from content, so setting one does not change the other.
     */
    private String contentToUpdate;
    /**
     * A Date rather than the String used by Markings.timeStamp; how it appears in JSON depends on
     * the serializer's date handling.
     */
    private Date timestamp;
    /**
     * A boolean here but text in Markings. It defaults to false and has only a setter.
     */
    private boolean syncIsRemoved;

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

    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }

    public int getBookID() {
        return bookID;
    }

    public void setBookID(int bookID) {
        this.bookID = bookID;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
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

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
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

    public String getSelectionParentOuterHtml() {
        return selectionParentOuterHtml;
    }

    public void setSelectionParentOuterHtml(String selectionParentOuterHtml) {
        this.selectionParentOuterHtml = selectionParentOuterHtml;
    }

    public String getSelectionInnerHtml() {
        return selectionInnerHtml;
    }

    public void setSelectionInnerHtml(String selectionInnerHtml) {
        this.selectionInnerHtml = selectionInnerHtml;
    }

    public void setContentToUpdate(String contentToUpdate) {
        this.contentToUpdate = contentToUpdate;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setSyncIsRemoved(boolean syncIsRemoved) {
        this.syncIsRemoved = syncIsRemoved;
    }
}
