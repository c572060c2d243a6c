/*
 * Holds the fields of one recorded video, flattens them into a Parcel and back in a fixed order,
 * and defines when two videos are the same. Identity needs both id and path, so two rows for one
 * file with different ids are not equal. hashCode picks its branch from path alone. Equal videos
 * always share a path, so they always hash alike, and videos can be used in sets and as map keys.
 */
package screen.recorder.dao.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One recorded video: a row of the Video table, also carried in intents (extra "video").
 * Two videos are equal when they point at the same file.
 */
public class Video implements Parcelable {

    public long id;
    /** File path (column url). */
    public String path;
    /** Shown name (column display_name). */
    public String name;
    public String mimeType;
    public String description;
    public long size;
    /** Length in ms. */
    public int duration;
    public long dateAdded;
    public long dateModified;
    public int isDelete;
    public int favorite;
    public String field1;
    public String field2;
    public String field3;
    /** Orientation code for the player; empty means the default. */
    public String type = "";
    public String mediaType;
    public int status;
    public int flag;
    /** "ad" for the ad row of the list. */
    public String itemType = "";
    public String category;

    public Video() {
    }

    /**
     * The read order must match writeToParcel field for field. Note that type (the orientation
     * code) comes after field3 here, unlike its place among the declared fields.
     */
    protected Video(Parcel in) {
        id = in.readLong();
        path = in.readString();
        name = in.readString();
        mimeType = in.readString();
        description = in.readString();
        size = in.readLong();
        // Duration travels as an int of milliseconds, so the largest length it can carry is
        // 2,147,483,647 ms, about 596 hours.
        duration = in.readInt();
        dateAdded = in.readLong();
        dateModified = in.readLong();
        isDelete = in.readInt();
        favorite = in.readInt();
        field1 = in.readString();
        field2 = in.readString();
        field3 = in.readString();
        type = in.readString();
        mediaType = in.readString();
        status = in.readInt();
        flag = in.readInt();
        itemType = in.readString();
        category = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This is the wire format the Parcel constructor reads. itemType and category are the last
        // two values, so a reader must consume all the others first.
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(mimeType);
        dest.writeString(description);
        dest.writeLong(size);
        dest.writeInt(duration);
        dest.writeLong(dateAdded);
        dest.writeLong(dateModified);
        dest.writeInt(isDelete);
        dest.writeInt(favorite);
        dest.writeString(field1);
        dest.writeString(field2);
        dest.writeString(field3);
        dest.writeString(type);
        dest.writeString(mediaType);
        dest.writeInt(status);
        dest.writeInt(flag);
        dest.writeString(itemType);
        dest.writeString(category);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework calls this when an intent extra "video" is unparcelled. newArray returns an
     * array of nulls.
     */
    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Video)) return false;
        Video other = (Video) o;
        // Both id and path must match. TextUtils.equals treats two null paths as equal, so two
        // unsaved videos with id 0 and no path compare equal.
        return id == other.id && TextUtils.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        // Hashes the path when there is one. Otherwise it folds the 64-bit id into 32 bits by
        // xoring its high and low halves; id 5 with a null path hashes to 5.
        return path != null ? path.hashCode() : (int) (id ^ (id >>> 32));
    }
}
