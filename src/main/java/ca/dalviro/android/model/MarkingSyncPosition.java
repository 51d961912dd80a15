/*
 * Filled through setters before being sent, keeping each value exactly as given with no conversion
 * or checks. Its names differ from the other marking holders: the range is charIndexStart and
 * charIndexEnd rather than indexStart or startIndex, and the sub-sections are spelled subsection1
 * and subsection2. Copying from HighlightDictionary or EditNoteDictionary therefore needs an
 * explicit field-by-field mapping. Unset strings stay null and ints 0.
 */
package ca.dalviro.android.model;

/**
 * A marking as sent to the server by the sync.
 */
public class MarkingSyncPosition {
    /**
     * accountId and bookId default to 0 until set.
     */
    private int accountId;
    private int bookId;
    private String chapter;
    private String chapterId;
    /**
     * Declared end before start; each has its own setter, and they are never compared.
     */
    private int charIndexEnd;
    private int charIndexStart;
    private String color;
    /**
     * groupId and syncGuid are separate strings with no link enforced here.
     */
    private String groupId;
    /**
     * An int flag set independently of the string syncIsRemoved; neither is derived from the
     * other, so a caller sets both.
     */
    private int isMarkedForDeletion;
    private String section;
    /**
     * Three HTML snapshots of the selection and its parent, stored as plain strings.
     */
    private String selectionInnerHtml;
    private String selectionOuterHtml;
    private String selectionParentOuterHtml;
    /**
     * Lower-case s in subsection1 and subsection2, so the accessors are getSubsection1 and
     * setSubsection1, not getSubSection1.
     */
    private String subsection1;
    private String subsection2;
    private String syncGuid;
    private String syncIsRemoved;
    /**
     * Stored as given, not computed from charIndexStart and charIndexEnd.
     */
    private int textLength;
    /**
     * A string in whatever format the caller passes.
     */
    private String timestamp;
    /**
     * An int code with no range check here.
     */
    private int type;
    private String note;
    private String content;
    /**
     * False by default; only a setter exists, so this class never reads it back.
     */
    private boolean ignoreParentChildRelationship;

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

    public int getCharIndexEnd() {
        return charIndexEnd;
    }

    public void setCharIndexEnd(int charIndexEnd) {
        this.charIndexEnd = charIndexEnd;
    }

    public int getCharIndexStart() {
        return charIndexStart;
    }

    public void setCharIndexStart(int charIndexStart) {
        this.charIndexStart = charIndexStart;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getIsMarkedForDeletion() {
        return isMarkedForDeletion;
    }

    public void setIsMarkedForDeletion(int isMarkedForDeletion) {
        this.isMarkedForDeletion = isMarkedForDeletion;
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

    public int getTextLength() {
        return textLength;
    }

    public void setTextLength(int textLength) {
        this.textLength = textLength;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setIgnoreParentChildRelationship(boolean ignoreParentChildRelationship) {
        this.ignoreParentChildRelationship = ignoreParentChildRelationship;
    }
}
