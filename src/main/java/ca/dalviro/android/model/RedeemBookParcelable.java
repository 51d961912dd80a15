/*
 * Wraps the redeem dialog's book values in an Android Parcelable with no setters. The public
 * constructor sets all six fields, writeToParcel flattens them, and CREATOR rebuilds an instance
 * through the Parcel constructor. The read order there must match the write order exactly, or
 * values land in the wrong fields.
 */
package ca.dalviro.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The book a code is redeemed (or renewed) for, handed to the redeem dialog in its arguments.
 */
public class RedeemBookParcelable implements Parcelable {
    private String title;
    private long fileSize;
    private int accountCodeId;
    private int bookId;
    private boolean expired;
    private int productId;

    public RedeemBookParcelable(String title, long fileSize, int accountCodeId, int bookId, boolean expired, int productId) {
        this.title = title;
        this.fileSize = fileSize;
        this.accountCodeId = accountCodeId;
        this.bookId = bookId;
        this.expired = expired;
        this.productId = productId;
    }

    /**
     * Reads in the order writeToParcel writes: title, fileSize, accountCodeId, bookId, expired,
     * productId.
     */
    protected RedeemBookParcelable(Parcel in) {
        title = in.readString();
        fileSize = in.readLong();
        accountCodeId = in.readInt();
        bookId = in.readInt();
        // Any nonzero byte reads as true, matching the 1 or 0 written for expired.
        expired = in.readByte() != 0;
        productId = in.readInt();
    }

    /**
     * Android requires this static CREATOR field to recreate the object from a Parcel.
     */
    public static final Creator<RedeemBookParcelable> CREATOR = new Creator<RedeemBookParcelable>() {
        @Override
        public RedeemBookParcelable createFromParcel(Parcel in) {
            return new RedeemBookParcelable(in);
        }

        @Override
        public RedeemBookParcelable[] newArray(int size) {
            return new RedeemBookParcelable[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeLong(fileSize);
        dest.writeInt(accountCodeId);
        dest.writeInt(bookId);
        dest.writeByte((byte) (expired ? 1 : 0));
        dest.writeInt(productId);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getAccountCodeId() {
        return accountCodeId;
    }

    public int getBookId() {
        return bookId;
    }

    public boolean isExpired() {
        return expired;
    }

    public int getProductId() {
        return productId;
    }
}
