/*
 * Carries the open book and its link and contents lists to the search screen. Values are stored by
 * reference, and initCSADictionary has a setter but no getter.
 */
package ca.dalviro.android.model;

import java.util.ArrayList;

/**
 * What the search screen needs of the open book.
 */
public class SearchViewModel {
    private Books openBook;
    /**
     * Has the same type and name as the nonLinearLinks list in ShowBookWithHtmlPage, but this
     * class keeps its own reference.
     */
    private ArrayList<String> nonLinearLinks;
    private ArrayList<TreeItem> tocArray;
    private ShowBookWithHtmlPage initCSADictionary;

    public Books getOpenBook() {
        return openBook;
    }

    public void setOpenBook(Books openBook) {
        this.openBook = openBook;
    }

    public ArrayList<String> getNonLinearLinks() {
        return nonLinearLinks;
    }

    public void setNonLinearLinks(ArrayList<String> nonLinearLinks) {
        this.nonLinearLinks = nonLinearLinks;
    }

    public ArrayList<TreeItem> getTocArray() {
        return tocArray;
    }

    public void setTocArray(ArrayList<TreeItem> tocArray) {
        this.tocArray = tocArray;
    }

    public void setInitCSADictionary(ShowBookWithHtmlPage initCSADictionary) {
        this.initCSADictionary = initCSADictionary;
    }
}
