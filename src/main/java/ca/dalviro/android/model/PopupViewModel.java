package ca.dalviro.android.model;

/**
 * What the popup reader shows: a file, the searched word and the reading settings.
 */
public class PopupViewModel {
    private String fileName;
    private String searchWord;
    private PopUpUserSettings settings;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSearchWord() {
        return searchWord;
    }

    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
    }

    public PopUpUserSettings getSettings() {
        return settings;
    }

    public void setSettings(PopUpUserSettings settings) {
        this.settings = settings;
    }
}
