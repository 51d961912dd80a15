/*
 * Holds one matching note. stringText can be set but no method returns it, while syncGuid and
 * chapterName also have getters.
 */
package ca.dalviro.android.model;

/**
 * A note that matches a search, for the search results page.
 */
public class SearchNoteDictionary {
    private String stringText;
    private String syncGuid;
    private String chapterName;

    public void setStringText(String stringText) {
        this.stringText = stringText;
    }

    public String getSyncGuid() {
        return syncGuid;
    }

    public void setSyncGuid(String syncGuid) {
        this.syncGuid = syncGuid;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }
}
