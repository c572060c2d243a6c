// Stand-in for the Meishe video engine track (com.meicam.sdk.NvsVideoTrack): clips held in order; a clip's length is read
// from the file's metadata.
package com.meicam.sdk;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NvsVideoTrack {
    private final List<NvsVideoClip> clips = new ArrayList<>();

    public int getClipCount() {
        return clips.size();
    }

    public NvsVideoClip getClipByIndex(int index) {
        return index >= 0 && index < clips.size() ? clips.get(index) : null;
    }

    public NvsVideoClip appendClip(String filePath) {
        if (filePath == null || !new File(filePath).isFile()) {
            return null;
        }
        long durationMs = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (value != null) {
                durationMs = Long.parseLong(value);
            }
        } catch (RuntimeException e) {
            // An unreadable file is still appended with zero length, where the real track rejects
            // files it cannot decode.
            durationMs = 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        NvsVideoClip clip = new NvsVideoClip(filePath, durationMs * 1000);
        clips.add(clip);
        return clip;
    }

    public boolean removeAllClips() {
        clips.clear();
        return true;
    }

    long getDuration() {
        long total = 0;
        for (NvsVideoClip clip : clips) {
            total += clip.duration;
        }
        return total;
    }
}
