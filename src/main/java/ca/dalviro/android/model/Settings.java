/*
 * Holds one account's reading settings as plain values with no checks. Unset ints read as 0 and
 * unset colors as null.
 */
package ca.dalviro.android.model;

/**
 * The user's reading settings (from the Accounts row).
 */
public class Settings {
    private int accountId;
    /**
     * Colors are kept as text in whatever form the caller supplies, and this class does not parse
     * them.
     */
    private String backgroundColor;
    private String fontColor;
    private int fontSize;
    /**
     * pageView and lockScreen are int codes rather than booleans, so any int is accepted and 0 is
     * the default.
     */
    private int pageView;
    private int lockScreen;

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getPageView() {
        return pageView;
    }

    public void setPageView(int pageView) {
        this.pageView = pageView;
    }

    public int getLockScreen() {
        return lockScreen;
    }

    public void setLockScreen(int lockScreen) {
        this.lockScreen = lockScreen;
    }
}
