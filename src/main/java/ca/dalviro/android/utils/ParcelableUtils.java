package ca.dalviro.android.utils;

import android.os.Parcel;

/**
 * Base of the Parcelable models: writes each value with its type tag, so it can be read back as
 * the same boxed type (or null) in the same order.
 */
public class ParcelableUtils {

    /**
     * Writes a String, a boxed primitive or null (Parcel.writeValue).
     */
    protected void write(Parcel dest, Object value) {
        dest.writeValue(value);
    }

    /**
     * Reads back the next value written by write, as the type it was written with.
     */
    protected Object readParcelable(Parcel in) {
        return in.readValue(getClass().getClassLoader());
    }

    /**
     * Reads back the next value written by write as a String.
     */
    protected String readString(Parcel in) {
        return (String) readParcelable(in);
    }
}
