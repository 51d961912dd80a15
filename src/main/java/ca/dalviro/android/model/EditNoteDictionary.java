/*
 * Mirrors a stored marking in the shape the editor page expects, under its own key names:
 * startIndex and endIndex for the character range, bookID and accountID with a capital ID, and
 * markingsId for the marking's key. Setters fill it before it is sent, and getters read it when it
 * comes back from the page. Only fields with getters can be read back through the class;
 * accountID, startIndex, endIndex, contentToUpdate, hColor and bookName cannot.
 */
package ca.dalviro.android.model;

/**
 * An existing note given to the note editor page and sent back by it (noteUpdate); field names are its JSON keys.
 */
public class EditNoteDictionary {
    private int accountID;
    /**
     * An int key, 0 until set, kept apart from syncGuid; neither is derived from the other.
     */
    private int markingsId;
    /**
     * startIndex and endIndex can only be written here. These names differ from charIndexStart and
     * charIndexEnd on EPubActivityHistories and from indexStart and indexEnd on
     * HighlightDictionary, so copying a range between them is done field by field.
     */
    private int startIndex;
    private int endIndex;
    /**
     * Stored on its own, not computed from startIndex and endIndex.
     */
    private int textLength;
    /**
     * A separate string from content; setting one never changes the other.
     */
    private String contentToUpdate;
    private int actionType;
    private int bookID;
    private String selectionParentOuterHtml;
    private int type;
    private String section;
    private String version;
    private String content;
    private String selectionOuterHtml;
    private String selectionInnerHtml;
    private String chapterId;
    /**
     * color and hColor are two independent strings; only color can be read back.
     */
    private String color;
    private String hColor;
    private String subSection1;
    private String subSection2;
    private String syncGuid;
    /**
     * A string, not a boolean, matching syncIsRemoved on the other holders.
     */
    private String syncIsRemoved;
    private String note;
    /**
     * Setter only; the book's name goes out with the note but cannot be read back through this
     * class.
     */
    private String bookName;

    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }

    public int getMarkingsId() {
        return markingsId;
    }

    public void setMarkingsId(int markingsId) {
        this.markingsId = markingsId;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getTextLength() {
        return textLength;
    }

    public void setTextLength(int textLength) {
        this.textLength = textLength;
    }

    public void setContentToUpdate(String contentToUpdate) {
        this.contentToUpdate = contentToUpdate;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getBookID() {
        return bookID;
    }

    public void setBookID(int bookID) {
        this.bookID = bookID;
    }

    public String getSelectionParentOuterHtml() {
        return selectionParentOuterHtml;
    }

    public void setSelectionParentOuterHtml(String selectionParentOuterHtml) {
        this.selectionParentOuterHtml = selectionParentOuterHtml;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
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

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Named sethColor, keeping the field's lower-case h after set.
     */
    public void sethColor(String hColor) {
        this.hColor = hColor;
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

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }
}
