/*
 * Holds a store version's code, name and release notes, and carries them across a Parcel as an
 * intent extra. The Parcel constructor reads the int first and then the two strings, mirroring
 * writeToParcel, so both must change together.
 */
package screen.recorder.common.firebase.upgrade;

import android.os.Parcel;
import android.os.Parcelable;

/** The store version read from remote config key json_app_version_in_store. */
public class NewVersionInfo implements Parcelable {
    private int versionCode;
    private String versionName;
    private String whatsNew;

    public NewVersionInfo() {
    }

    protected NewVersionInfo(Parcel in) {
        versionCode = in.readInt();
        versionName = in.readString();
        whatsNew = in.readString();
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getWhatsNew() {
        return whatsNew;
    }

    public void setWhatsNew(String whatsNew) {
        this.whatsNew = whatsNew;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(whatsNew);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NewVersionInfo> CREATOR = new Creator<NewVersionInfo>() {
        @Override
        public NewVersionInfo createFromParcel(Parcel in) {
            // Called when the extra is read back, as with getParcelableExtra("upgrade_info") in
            // the upgrade prompt.
            return new NewVersionInfo(in);
        }

        @Override
        public NewVersionInfo[] newArray(int size) {
            return new NewVersionInfo[size];
        }
    };
}
