/*
 * Transfer object mapped by Gson: each @SerializedName ties a field to a capitalised JSON key, so
 * renaming a Java field leaves the wire format unchanged, but editing an annotation string changes
 * it. Getters and setters only pass values through.
 */
package ca.dalviro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * An account code of the user as the server sends it (sync "AccountCodes", redeem result): the book it opens and its validity dates.
 */
public class AccountCode {
    /**
     * Boxed Integer rather than int, so a key missing from the JSON leaves the field null; a
     * caller unboxing it into an int must check for null first.
     */
    @SerializedName("Id")
    private Integer id;
    @SerializedName("BookId")
    private Integer bookId;
    @SerializedName("StartDate")
    private String startDate;
    @SerializedName("EndDate")
    private String endDate;
    @SerializedName("NumberOfDownloads")
    private Integer numberOfDownloads;
    @SerializedName("Date")
    private String date;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getBookId() {
        return bookId;
    }

    public void setBookId(Integer bookId) {
        this.bookId = bookId;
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

    public Integer getNumberOfDownloads() {
        return numberOfDownloads;
    }

    public void setNumberOfDownloads(Integer numberOfDownloads) {
        this.numberOfDownloads = numberOfDownloads;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
