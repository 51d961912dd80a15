/*
 * Flat holder of account identity and display settings; every member is a pass-through getter or
 * setter with no validation or conversion. Compared with Accounts, it has a timestamp but no panel
 * widths, last-sync value, password hash or access token, so a copy from Accounts cannot carry
 * those.
 */
package ca.dalviro.android.model;

/**
 * The user's reading settings as sent to the server by the sync ("account").
 */
public class AccountSyncModel {
    private int accountId;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * pageView and fontSize are ints that read 0 when never set; no range is checked.
     */
    private int pageView;
    private int fontSize;
    /**
     * Colours are free strings whose format is not checked here.
     */
    private String backgroundColor;
    private String fontColor;
    /**
     * Kept as raw text; nothing here parses or compares it.
     */
    private String timestamp;

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getPageView() {
        return pageView;
    }

    public void setPageView(int pageView) {
        this.pageView = pageView;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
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

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
