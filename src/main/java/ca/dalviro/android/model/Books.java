/*
 * Holds one book's catalogue, ownership, download and expiry data as plain mutable fields with
 * getters and setters, and lets a Books instance travel between Android components as a
 * Parcelable. writeToParcel pushes all 42 fields through the inherited write helper in one fixed
 * sequence. The parcel constructor, reached through CREATOR, pulls them back in that same sequence
 * with readString or readParcelable and casts each object to its field's type. The setters store
 * values unchanged, so whatever a setter was given is exactly what gets written.
 */
package ca.dalviro.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import ca.dalviro.android.utils.ParcelableUtils;

/**
 * The write, readString and readParcelable calls below are not declared in this class; they are
 * inherited from ParcelableUtils.
 */
public class Books extends ParcelableUtils implements Parcelable {
    private int booksId;
    private String title;
    private String descriptionBook;
    private String author;
    private String bookData;
    private String contentOpfPath;
    private String cover;
    private String datePurchased;
    /**
     * Kept as an int rather than a boolean; it is written as an Integer and unboxed on read, like
     * isDownloaded, downloadedOnDevice, expiredSeen, status and downloadCount.
     */
    private int isComplete;
    private String lastHistoryActivityDate = "";
    private String manifestElementContent;
    private String parent;
    /**
     * Wrapper type, so it is null until setProductId is called, and getProductId can return null
     * to callers that unbox it. The setter takes an int, so it can never put null back.
     */
    private Integer productId;
    private String publisher;
    private String spineContent;
    private String tableOfContentEpub3;
    private String tableOfContentHtml;
    private String version;
    private String bookVersion;
    private long fileSize;
    private String categoryID;
    private String filePathOfflineMode;
    private boolean isOldVersion;
    private boolean locked;
    private boolean isInMyBooks;
    private String new_;
    private String featured;
    private String bookIdentifier;
    /**
     * This field and isRenewButtonRequired start out null, so their getters can hand null to
     * callers that unbox the result.
     */
    private Integer accountCodeId;
    private Boolean isRenewButtonRequired;
    private String daysRemaining;
    /**
     * Starts as false rather than null, unlike isRenewButtonRequired, so getBelow30Days returns a
     * value even if the setter was never called.
     */
    private Boolean isBelow30Days = false;
    private int expiredSeen = 0;
    private String dateExpired;
    private int status = 0;
    private int isDownloaded;
    private int downloadedOnDevice;
    private String dateAddedToMyBooks;
    private int downloadCount = 0;
    private boolean hasNewVersion;

    private String date;
    private boolean hasStartDateInTheFuture = false;

    /**
     * Leaves every field at its declared default. Because there is no constructor that takes
     * values, the setters are the only way to fill an instance outside of unparcelling.
     */
    public Books() {
    }

    public boolean isOldVersion() {
        return isOldVersion;
    }

    public void setOldVersion(boolean oldVersion) {
        isOldVersion = oldVersion;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean hasNewVersion() {
        return hasNewVersion;
    }

    public void setHasNewVersion(boolean hasNewVersion) {
        this.hasNewVersion = hasNewVersion;
    }

    public int getDownloadedOnDevice() {
        return downloadedOnDevice;
    }

    public void setDownloadedOnDevice(int downloadedOnDevice) {
        this.downloadedOnDevice = downloadedOnDevice;
    }

    public String getBookVersion() {
        return bookVersion;
    }

    public void setBookVersion(String bookVersion) {
        this.bookVersion = bookVersion;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Returns the same single CREATOR instance declared below, not a new one.
     */
    public static Creator<Books> getCREATOR() {
        return CREATOR;
    }

    public boolean isInMyBooks() {
        return isInMyBooks;
    }

    public void setInMyBooks(boolean inMyBooks) {
        isInMyBooks = inMyBooks;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    public int getBooksId() {
        return booksId;
    }

    public void setBooksId(int booksId) {
        this.booksId = booksId;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBookData() {
        return bookData;
    }

    public void setBookData(String bookData) {
        this.bookData = bookData;
    }

    public String getContentOpfPath() {
        return contentOpfPath;
    }

    public void setContentOpfPath(String contentOpfPath) {
        this.contentOpfPath = contentOpfPath;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getDatePurchased() {
        return datePurchased;
    }

    public void setDatePurchased(String datePurchased) {
        this.datePurchased = datePurchased;
    }

    public String getDescriptionBook() {
        return descriptionBook;
    }

    public void setDescriptionBook(String descriptionBook) {
        this.descriptionBook = descriptionBook;
    }

    public int getIsComplete() {
        return isComplete;
    }

    public void setIsComplete(int isComplete) {
        this.isComplete = isComplete;
    }

    public String getLastHistoryActivityDate() {
        return lastHistoryActivityDate;
    }

    public void setLastHistoryActivityDate(String lastHistoryActivityDate) {
        this.lastHistoryActivityDate = lastHistoryActivityDate;
    }

    public String getManifestElementContent() {
        return manifestElementContent;
    }

    public void setManifestElementContent(String manifestElementContent) {
        this.manifestElementContent = manifestElementContent;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public Integer getProductId() {
        return productId;
    }

    /**
     * Takes a primitive, which is autoboxed into the Integer field.
     */
    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getSpineContent() {
        return spineContent;
    }

    public void setSpineContent(String spineContent) {
        this.spineContent = spineContent;
    }

    public String getTableOfContentEpub3() {
        return tableOfContentEpub3;
    }

    public void setTableOfContentEpub3(String tableOfContentEpub3) {
        this.tableOfContentEpub3 = tableOfContentEpub3;
    }

    public String getTableOfContentHtml() {
        return tableOfContentHtml;
    }

    public void setTableOfContentHtml(String tableOfContentHtml) {
        this.tableOfContentHtml = tableOfContentHtml;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFilePathOfflineMode() {
        return filePathOfflineMode;
    }

    public void setFilePathOfflineMode(String filePathOfflineMode) {
        this.filePathOfflineMode = filePathOfflineMode;
    }

    public String getBookIdentifier() {
        return bookIdentifier;
    }

    public String getNew_() {
        return new_;
    }

    public void setNew_(String new_) {
        this.new_ = new_;
    }

    public String getFeatured() {
        return featured;
    }

    public void setFeatured(String featured) {
        this.featured = featured;
    }

    public void setBookIdentifier(String bookIdentifier) {
        this.bookIdentifier = bookIdentifier;
    }

    public int getIsDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(int isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public Integer getAccountCodeId() {
        return accountCodeId;
    }

    public void setAccountCodeId(Integer accountCodeId) {
        this.accountCodeId = accountCodeId;
    }

    /**
     * May return null, because isRenewButtonRequired has no default value.
     */
    public Boolean getRenewButtonRequired() {
        return isRenewButtonRequired;
    }

    public void setRenewButtonRequired(Boolean renewButtonRequired) {
        isRenewButtonRequired = renewButtonRequired;
    }

    public String getDaysRemaining() {
        return daysRemaining;
    }

    public void setDaysRemaining(String daysRemaining) {
        this.daysRemaining = daysRemaining;
    }

    public Boolean getBelow30Days() {
        return isBelow30Days;
    }

    public void setBelow30Days(Boolean below30Days) {
        isBelow30Days = below30Days;
    }

    public int getExpiredSeen() {
        return expiredSeen;
    }

    public void setExpiredSeen(int expiredSeen) {
        this.expiredSeen = expiredSeen;
    }

    public String getDateExpired() {
        return dateExpired;
    }

    public void setDateExpired(String dateExpired) {
        this.dateExpired = dateExpired;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
    }

    public boolean hasStartDateInTheFuture() {
        return hasStartDateInTheFuture;
    }

    public void setHasStartDateInTheFuture(boolean hasStartDateInTheFuture) {
        this.hasStartDateInTheFuture = hasStartDateInTheFuture;
    }

    /**
     * Fields are read back one after another (readFromParcel), so only their position decides which
     * field gets each value. A field added, removed or reordered here has to move to the same
     * position wherever a Books is written into the parcel.
     */
    protected Books(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android's Parcel code looks up a public static field named exactly CREATOR when rebuilding a
     * Books, so the name and modifiers must stay as they are. createFromParcel simply delegates to
     * the protected constructor.
     */
    public static final Creator<Books> CREATOR = new Creator<Books>() {

        @Override
        public Books createFromParcel(Parcel in) {
            return new Books(in);
        }

        @Override
        public Books[] newArray(int size) {
            // Returns an array of the requested length with every slot null; Parcel fills it when
            // unparcelling arrays of Books.
            return new Books[size];
        }
    };


    /**
     * The write order does not follow the declaration order. For example, title is declared first
     * but is the 17th value written, so readFromParcel must also read it 17th. Each write here
     * pairs by position with one read there, 42 on each side. The flags argument is ignored.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        write(dest, booksId);
        write(dest, author);
        write(dest, bookData);
        write(dest, contentOpfPath);
        write(dest, cover);
        write(dest, datePurchased);
        write(dest, descriptionBook);
        write(dest, isComplete);
        write(dest, lastHistoryActivityDate);
        write(dest, manifestElementContent);
        write(dest, parent);
        write(dest, productId);
        write(dest, publisher);
        write(dest, spineContent);
        write(dest, tableOfContentEpub3);
        write(dest, tableOfContentHtml);
        write(dest, title);
        write(dest, version);
        write(dest, bookVersion);
        // A long; readFromParcel reads this 20th slot back as a Long and unboxes it into fileSize.
        write(dest, fileSize);
        write(dest, categoryID);
        write(dest, locked);
        write(dest, isInMyBooks);
        write(dest, new_);
        write(dest, featured);
        write(dest, filePathOfflineMode);
        write(dest, bookIdentifier);
        write(dest, isDownloaded);
        write(dest, downloadedOnDevice);
        // This field has no getter or setter, so the parcel is the only path by which its value is
        // set or carried.
        write(dest, dateAddedToMyBooks);

        write(dest, hasNewVersion);

        // Written here but read with readParcelable and a String cast, not with readString like
        // the other strings; the two sides must stay consistent or the cast fails.
        write(dest, date);
        write(dest, isOldVersion);
        write(dest, accountCodeId);
        write(dest, isRenewButtonRequired);
        write(dest, daysRemaining);
        write(dest, isBelow30Days);
        write(dest, expiredSeen);
        write(dest, dateExpired);
        write(dest, status);
        write(dest, downloadCount);
        write(dest, hasStartDateInTheFuture);
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the flattened form holds no special objects, such as file
        // descriptors.
        return 0;
    }

    /**
     * Each read takes the next value in the parcel and casts it to the field's type, so a slot
     * holding a different type throws ClassCastException. When the target is a primitive (int,
     * long, boolean), the cast result is unboxed, so a null in that slot throws
     * NullPointerException.
     */
    private void readFromParcel(Parcel in) {

        // First slot; it matches the first write of booksId and is unboxed into an int.
        this.booksId = (Integer)readParcelable(in);
        this.author = readString(in);
        this.bookData = readString(in);
        this.contentOpfPath = readString(in);
        this.cover = readString(in);
        this.datePurchased = readString(in);
        this.descriptionBook = readString(in);
        this.isComplete = (Integer) readParcelable(in);
        this.lastHistoryActivityDate = readString(in);
        this.manifestElementContent = readString(in);
        this.parent = readString(in);
        // productId is a wrapper field, so unlike the primitive targets this read is not unboxed.
        this.productId = (Integer) readParcelable(in);
        this.publisher = readString(in);
        this.spineContent = readString(in);
        this.tableOfContentEpub3 = readString(in);
        this.tableOfContentHtml = readString(in);
        this.title = readString(in);
        this.version = readString(in);
        this.bookVersion = readString(in);
        // The 20th slot, matching write(dest, fileSize); the Long cast must match the long that
        // was written.
        this.fileSize = (Long) readParcelable(in);
        this.categoryID = readString(in);
        this.locked = (Boolean) readParcelable(in);
        this.isInMyBooks = (Boolean) readParcelable(in);
        this.new_ = readString(in);
        this.featured = readString(in);
        this.filePathOfflineMode = readString(in);
        this.bookIdentifier = readString(in);
        this.isDownloaded = (Integer) readParcelable(in);
        this.downloadedOnDevice = (Integer) readParcelable(in);
        this.dateAddedToMyBooks = readString(in);

        this.hasNewVersion = (Boolean) readParcelable(in);

        // The returned object must be a String, or the cast throws.
        this.date = (String) readParcelable(in);
        this.isOldVersion = (Boolean) readParcelable(in);
        // accountCodeId and isRenewButtonRequired are wrapper fields, so these reads are not
        // unboxed.
        this.accountCodeId =(Integer) readParcelable(in);
        this.isRenewButtonRequired = (Boolean) readParcelable(in);
        this.daysRemaining = readString(in);
        this.isBelow30Days = (Boolean) readParcelable(in);
        this.expiredSeen  = (Integer) readParcelable(in);
        this.dateExpired = readString(in);
        this.status  = (Integer) readParcelable(in);
        this.downloadCount = (Integer) readParcelable(in);
        // This is the final read. A value appended to writeToParcel needs a matching read after
        // this one, or it stays unread. A read added without a matching write would consume
        // whatever follows this object in the parcel.
        this.hasStartDateInTheFuture = (Boolean) readParcelable(in);
    }
}
