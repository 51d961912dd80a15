/*
 * Gathers search results into one object that its own methods only fill: all five fields have
 * setters, and none has a getter.
 */
package ca.dalviro.android.model;

import java.util.ArrayList;

/**
 * The search results sent to the search results page; field names are its JSON keys.
 */
public class SearchDictionary {
    /**
     * popupArray and bookHtmlPages share the element type LinearSearchItems but are separate lists
     * stored by reference.
     */
    private ArrayList<LinearSearchItems> popupArray;
    private ArrayList<SearchNoteDictionary> notes;
    private ArrayList<LinearSearchItems> bookHtmlPages;
    private boolean includeNotes;
    private int currentLanguage;

    public void setPopupArray(ArrayList<LinearSearchItems> popupArray) {
        this.popupArray = popupArray;
    }

    public void setNotes(ArrayList<SearchNoteDictionary> notes) {
        this.notes = notes;
    }

    public void setBookHtmlPages(ArrayList<LinearSearchItems> bookHtmlPages) {
        this.bookHtmlPages = bookHtmlPages;
    }

    public void setIncludeNotes(boolean includeNotes) {
        this.includeNotes = includeNotes;
    }

    public void setCurrentLanguage(int currentLanguage) {
        this.currentLanguage = currentLanguage;
    }
}
