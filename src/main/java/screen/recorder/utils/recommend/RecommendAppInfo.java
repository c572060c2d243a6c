/*
 * A parcelable holder for five strings describing one recommended app. writeToParcel and the
 * Parcel constructor handle the fields in the same order: package name, uri, title, detail, icon
 * url. The two must stay matched or values land in the wrong fields. CREATOR rebuilds instances
 * through that constructor.
 */
package screen.recorder.utils.recommend;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One recommended app from remote config: package, store/link uri, title, detail text, icon url.
 */
public class RecommendAppInfo implements Parcelable {

    public String packageName;
    public String uri;
    public String title;
    public String detail;
    public String iconUrl;

    public RecommendAppInfo() {
    }

    protected RecommendAppInfo(Parcel in) {
        packageName = in.readString();
        uri = in.readString();
        title = in.readString();
        detail = in.readString();
        iconUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(detail);
        dest.writeString(iconUrl);
    }

    @Override
    public int describeContents() {
        // Nothing special such as a file descriptor is written, so the content flags are 0.
        return 0;
    }

    public static final Creator<RecommendAppInfo> CREATOR = new Creator<RecommendAppInfo>() {
        @Override
        public RecommendAppInfo createFromParcel(Parcel in) {
            return new RecommendAppInfo(in);
        }

        @Override
        public RecommendAppInfo[] newArray(int size) {
            return new RecommendAppInfo[size];
        }
    };
}
