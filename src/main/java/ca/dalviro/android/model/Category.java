/*
 * Moves a category between screens through Android's Parcel: writeToParcel flattens the fields,
 * and CREATOR rebuilds them through the Parcel constructor. A Parcel stores values without names,
 * so both sides must handle the same fields in the same order: id first, then name, image, image2,
 * color and imagePathOffline. A field added to one side and not the other shifts every later read.
 */
package ca.dalviro.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A book category of the store (id, name, images and colour), with the path of its image saved
 * for offline use. Parcelable so the home screen can hand the chosen category to the books list.
 */
public class Category implements Parcelable {
    private int id;
    private String name;
    private String image;
    private String image2;
    private String color;
    private String imagePathOffline;

    public Category() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; a string written as null comes back as
     * null.
     */
    protected Category(Parcel in) {
        id = in.readInt();
        name = in.readString();
        image = in.readString();
        image2 = in.readString();
        color = in.readString();
        imagePathOffline = in.readString();
    }

    /**
     * The platform looks up this public static CREATOR field by name to rebuild single categories
     * and arrays of them.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(image2);
        dest.writeString(color);
        dest.writeString(imagePathOffline);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImage2(String image2) {
        this.image2 = image2;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getImagePathOffline() {
        return imagePathOffline;
    }

    public void setImagePathOffline(String imagePathOffline) {
        this.imagePathOffline = imagePathOffline;
    }
}
