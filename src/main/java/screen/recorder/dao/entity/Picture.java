/*
 * Holds the fields of one screenshot and flattens them into a Parcel and back so a picture can
 * travel between screens. writeToParcel and the Parcel constructor together fix the wire format:
 * the same fields, in the same order, with the same read and write types. CREATOR is the hook the
 * framework uses to rebuild a picture on the receiving side.
 */
package screen.recorder.dao.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One screenshot: a row of the Picture table, also carried in intents (extra "picture").
 */
public class Picture implements Parcelable {

    public long id;
    /** File path (column url). */
    public String path;
    public String displayName;
    public long size;
    public String mimeType;
    public String description;
    public long dateAdded;
    public long dateModified;
    public int isDelete;
    public int favorite;
    public String field1;
    public String field2;
    public String field3;
    /** 0 normal, 1 selectable, 2 selected. */
    public int status;
    /** "ad" for an ad cell. */
    public String type = "";

    public Picture() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Add, remove or reorder a field
     * in one and not the other, and every later field is read from the wrong position.
     */
    protected Picture(Parcel in) {
        id = in.readLong();
        path = in.readString();
        displayName = in.readString();
        size = in.readLong();
        mimeType = in.readString();
        description = in.readString();
        dateAdded = in.readLong();
        dateModified = in.readLong();
        isDelete = in.readInt();
        favorite = in.readInt();
        field1 = in.readString();
        field2 = in.readString();
        field3 = in.readString();
        status = in.readInt();
        type = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the format the Parcel constructor reads back. status and type go
        // last, so they can be dropped from both ends together.
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeString(displayName);
        dest.writeLong(size);
        dest.writeString(mimeType);
        dest.writeString(description);
        dest.writeLong(dateAdded);
        dest.writeLong(dateModified);
        dest.writeInt(isDelete);
        dest.writeInt(favorite);
        dest.writeString(field1);
        dest.writeString(field2);
        dest.writeString(field3);
        dest.writeInt(status);
        dest.writeString(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework calls this to unparcel a picture, for example when an intent extra is read
     * back. newArray only allocates; its slots stay null.
     */
    public static final Creator<Picture> CREATOR = new Creator<Picture>() {
        @Override
        public Picture createFromParcel(Parcel in) {
            return new Picture(in);
        }

        @Override
        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };
}
