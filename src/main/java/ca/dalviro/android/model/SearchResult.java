package ca.dalviro.android.model;

/**
 * A search hit: the page and the index of the hit in it.
 */
public class SearchResult {
    private BookHtmlPages bhp;
    private int index;

    public BookHtmlPages getBhp() {
        return bhp;
    }

    public void setBhp(BookHtmlPages bhp) {
        this.bhp = bhp;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
