/*
 * Carries the eight string fields of a push message across a Parcel, with public KEY_ constants
 * for the matching data keys. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so adding or reordering a field needs the same change in both places.
 * Null fields survive the round trip as null.
 */
package screen.recorder.common.firebase.push;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push message payload: the data keys the launch intent carries, passed on to MainActivity
 * as the "push_data" extra.
 */
public class PushData implements Parcelable {
    /**
     * Data key names, one per field below.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_IMAGE = "image";
    public static final String KEY_URL = "url";
    public static final String KEY_ACTION = "action";
    public static final String KEY_TYPE = "type";
    public static final String KEY_EXTRA = "extra";

    public String id;
    public String title;
    public String content;
    public String image;
    public String url;
    public String action;
    public String type;
    public String extra;

    public PushData() {
    }

    /**
     * Protected so subclasses can reuse the read order; CREATOR is the only caller here.
     */
    protected PushData(Parcel in) {
        id = in.readString();
        title = in.readString();
        content = in.readString();
        image = in.readString();
        url = in.readString();
        action = in.readString();
        type = in.readString();
        extra = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(image);
        dest.writeString(url);
        dest.writeString(action);
        dest.writeString(type);
        dest.writeString(extra);
    }

    @Override
    public int describeContents() {
        // Nothing inside is a file descriptor, so no content flags are set.
        return 0;
    }

    public static final Creator<PushData> CREATOR = new Creator<PushData>() {
        @Override
        public PushData createFromParcel(Parcel in) {
            return new PushData(in);
        }

        @Override
        public PushData[] newArray(int size) {
            return new PushData[size];
        }
    };
}
