/*
 * Holds the options for one graffiti editing session and makes them Parcelable, so they can travel
 * in an Intent or Bundle. writeToParcel and CREATOR handle the same ten fields in the same order;
 * booleans are stored as 1 or 0 ints.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

import android.os.Parcel;
import android.os.Parcelable;

public class GraffitiParams implements Parcelable {

	public String picturePath;
	public String fileName;
	public boolean useCache ;
	public String savePath;
	public boolean antiAlias = true;
	public long durationMillis = 800;
	public float scaleFactor = 2.5f;
	public boolean showAmplifier = false;
	/**
	 * -1 means no size was chosen; GraffitiActivity falls back to the view's own size when this is
	 * not positive.
	 */
	public float paintSize = -1;
	public boolean keepOriginal;

	public GraffitiParams() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(picturePath);
		dest.writeString(fileName);
		dest.writeInt(useCache ? 1 : 0);
		dest.writeString(savePath);
		dest.writeInt(antiAlias ? 1 : 0);
		dest.writeInt(keepOriginal ? 1 : 0);
		dest.writeLong(durationMillis);
		dest.writeFloat(scaleFactor);
		dest.writeInt(showAmplifier ? 1 : 0);
		dest.writeFloat(paintSize);
	}

	public static final Parcelable.Creator<GraffitiParams> CREATOR = new Creator<GraffitiParams>() {
		@Override
		public GraffitiParams createFromParcel(Parcel in) {
			// Starts from the defaults set by the field initializers, then overwrites every field
			// from the parcel.
			GraffitiParams params = new GraffitiParams();
			params.picturePath = in.readString();
			params.fileName = in.readString();
			// Any stored value other than 1 reads as false.
			params.useCache = in.readInt() == 1;
			params.savePath = in.readString();
			params.antiAlias = in.readInt() == 1;
			params.keepOriginal = in.readInt() == 1;
			params.durationMillis = in.readLong();
			params.scaleFactor = in.readFloat();
			params.showAmplifier = in.readInt() == 1;
			params.paintSize = in.readFloat();
			return params;
		}

		@Override
		public GraffitiParams[] newArray(int size) {
			return new GraffitiParams[size];
		}
	};
}
