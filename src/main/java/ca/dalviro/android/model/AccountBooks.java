package ca.dalviro.android.model;

/**
 * A row of AccountBooks: a book in a user's library, with the access dates of its account code.
 */
public class AccountBooks {
    private int book;
    private int account;
    private int isDownloaded;
    private String lastHistoryActivityDate;
    private String dateAddedToMyBooks;
    private int accountCodeId;
    private String startDate;
    private String endDate;
    private int expiredSeen;
    private int numberOfDownloads;

    public int getBook() {
        return book;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public int getAccount() {
        return account;
    }

    public void setAccount(int account) {
        this.account = account;
    }

    public int getIsDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(int isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public String getLastHistoryActivityDate() {
        return lastHistoryActivityDate;
    }

    public void setLastHistoryActivityDate(String lastHistoryActivityDate) {
        this.lastHistoryActivityDate = lastHistoryActivityDate;
    }

    public void setDateAddedToMyBooks(String dateAddedToMyBooks) {
        this.dateAddedToMyBooks = dateAddedToMyBooks;
    }

    public int getAccountCodeId() {
        return accountCodeId;
    }

    public void setAccountCodeId(int accountCodeId) {
        this.accountCodeId = accountCodeId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public int getExpiredSeen() {
        return expiredSeen;
    }

    public void setExpiredSeen(int expiredSeen) {
        this.expiredSeen = expiredSeen;
    }

    public int getNumberOfDownloads() {
        return numberOfDownloads;
    }

    public void setNumberOfDownloads(int numberOfDownloads) {
        this.numberOfDownloads = numberOfDownloads;
    }
}
