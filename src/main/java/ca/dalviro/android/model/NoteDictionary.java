/*
 * Carries one note between native code and the note editor page as a flat set of values, with no
 * checks and no derived fields. A caller fills it through setters and reads it back through
 * getters. Unset ints read as 0 and unset Strings as null.
 */
package ca.dalviro.android.model;

/**
 * A new note given to the note editor page and sent back by it (noteSave); field names are its JSON keys.
 */
public class NoteDictionary {
    private int bookId;
    private String chapter;
    private String chapterId;
    /**
     * Capitalised, unlike the other fields. Because field names are the JSON keys, renaming it to
     * camel case would change the key that is sent and read.
     */
    private int CharIndexEnd;
    /**
     * The same rule as CharIndexEnd applies: the capital letter is part of the key. Start and end
     * are set independently, and nothing here keeps start at or below end.
     */
    private int CharIndexStart;
    private String color;
    private String content;
    private String note;
    private String section;
    /**
     * Keyed selectionInnerHtml and selectionOuterHtml, whereas Markings names its HTML fields with
     * section, so a value copied between the two classes has to be moved by hand.
     */
    private String selectionInnerHtml;
    private String selectionOuterHtml;
    /**
     * subSection uses a capital S, unlike subsection1 in Markings, so the names differ by case.
     */
    private String subSection1;
    private String subSection2;
    private int type;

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
        return CharIndexEnd;
    }

    public void setCharIndexEnd(int CharIndexEnd) {
        this.CharIndexEnd = CharIndexEnd;
    }

    public int getCharIndexStart() {
        return CharIndexStart;
    }

    public void setCharIndexStart(int CharIndexStart) {
        this.CharIndexStart = CharIndexStart;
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
}
