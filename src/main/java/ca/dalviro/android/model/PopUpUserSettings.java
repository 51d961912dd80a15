package ca.dalviro.android.model;

/**
 * The reading settings given to the popup reader page; field names are its JSON keys.
 */
public class PopUpUserSettings {
    private String BackgroundColor;
    private String FontColor;
    private int FontSize;

    public String getBackgroundColor() {
        return BackgroundColor;
    }

    public void setBackgroundColor(String BackgroundColor) {
        this.BackgroundColor = BackgroundColor;
    }

    public String getFontColor() {
        return FontColor;
    }

    public void setFontColor(String FontColor) {
        this.FontColor = FontColor;
    }

    public int getFontSize() {
        return FontSize;
    }

    public void setFontSize(int FontSize) {
        this.FontSize = FontSize;
    }
}
