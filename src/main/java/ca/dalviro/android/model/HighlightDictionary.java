/*
 * Filled through setters before being passed on whole. Every field is independent and nothing is
 * computed, so the caller must keep indexStart, indexEnd and textLength consistent, since no
 * setter checks or derives one from another. Unset strings stay null, ints 0 and oldVersion false.
 * hColor can be set but has no getter here.
 */
package ca.dalviro.android.model;

/**
 * A highlight, underline, bookmark or note as sent to the reader pages; field names are its JSON keys.
 */
public class HighlightDictionary {
    /**
     * The time as a string in the caller's format; nothing here parses it.
     */
    private String timestamp;
    /**
     * Spelled bookID with a capital ID, as on EditNoteDictionary, while EPubActivityHistories and
     * MarkingSyncPosition use bookId.
     */
    private int bookID;
    private String chapterId;
    private String chapter;
    /**
     * indexEnd and indexStart are set separately and never compared, so their order is up to the
     * caller.
     */
    private int indexEnd;
    private int indexStart;
    private String section;
    /**
     * Inner, outer and parent outer HTML of the selection, each a plain string stored as given.
     */
    private String selectionInnerHtml;
    private String selectionOuterHtml;
    private String selectionParentOuterHtml;
    private String subSection1;
    private String subSection2;
    /**
     * An int code with no range check here.
     */
    private int type;
    private int textLength;
    private String content;
    private String color;
    /**
     * A second colour string alongside color; the two are set independently.
     */
    private String hColor;
    private String note;
    /**
     * syncGuid and groupId are separate identifiers, both set by the caller with no link between
     * them.
     */
    private String syncGuid;
    private String groupId;
    /**
     * False until setOldVersion(true) is called.
     */
    private boolean oldVersion;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getBookID() {
        return bookID;
    }

    public void setBookID(int bookID) {
        this.bookID = bookID;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public int getIndexEnd() {
        return indexEnd;
    }

    public void setIndexEnd(int indexEnd) {
        this.indexEnd = indexEnd;
    }

    public int getIndexStart() {
        return indexStart;
    }

    public void setIndexStart(int indexStart) {
        this.indexStart = indexStart;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getSelectionInnerHtml() {
        return selectionInnerHtml;
    }

    public void setSelectionInnerHtml(String selectionInnerHtml) {
        this.selectionInnerHtml = selectionInnerHtml;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Named sethColor after the field's lower-case h; there is no matching getter.
     */
    public void sethColor(String hColor) {
        this.hColor = hColor;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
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

    public boolean isOldVersion() {
        return oldVersion;
    }

    public void setOldVersion(boolean oldVersion) {
        this.oldVersion = oldVersion;
    }
}
