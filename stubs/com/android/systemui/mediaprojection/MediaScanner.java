// Stand-in for the device's media scanner: Robolectric's records the paths and never calls back.
// Each scanned file is entered in the media store stand-in (MediaStoreProvider), and the callback
// gets its content uri, as the system scanner does.
package com.android.systemui.mediaprojection;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class MediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            android.net.Uri uri = MediaStoreProvider.add(new File(path));
            if (callback != null) callback.onScanCompleted(path, uri);
        }
    }
}
