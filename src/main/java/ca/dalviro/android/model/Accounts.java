/*
 * Mutable record of one account combining identity (id, names, email), reader settings (page view,
 * font size, colours), three panel widths, the last sync time and credentials. No method derives
 * one field from another or validates input; each setter just overwrites its field, and int fields
 * read 0 and String fields null until set.
 */
package ca.dalviro.android.model;

/**
 * The signed-in user's account row: identity, reading settings and panel widths (kept as JSON in the session).
 */
public class Accounts {
    private int accountId;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * pageView and fontSize are stored as ints with no range check.
     */
    private int pageView;
    private int fontSize;
    /**
     * Colour values are unvalidated strings.
     */
    private String backgroundColor;
    private String fontColor;
    /**
     * The three width fields are ints with no unit or bound enforced here; 0 means either never
     * set or a stored zero.
     */
    private int referenceMapWidth;
    private int tableOfContentWidth;
    private int searchResultWidth;
    /**
     * lastSync is kept as a raw string, so comparing or ordering sync times needs parsing outside
     * this class.
     */
    private String lastSync;
    private String passwordHash;
    /**
     * A plain string with no expiry or format check; the setter stores null as readily as a value.
     */
    private String accessToken;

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

    public int getReferenceMapWidth() {
        return referenceMapWidth;
    }

    public void setReferenceMapWidth(int referenceMapWidth) {
        this.referenceMapWidth = referenceMapWidth;
    }

    public int getTableOfContentWidth() {
        return tableOfContentWidth;
    }

    public void setTableOfContentWidth(int tableOfContentWidth) {
        this.tableOfContentWidth = tableOfContentWidth;
    }

    public int getSearchResultWidth() {
        return searchResultWidth;
    }

    public void setSearchResultWidth(int searchResultWidth) {
        this.searchResultWidth = searchResultWidth;
    }

    public String getLastSync() {
        return lastSync;
    }

    public void setLastSync(String lastSync) {
        this.lastSync = lastSync;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
