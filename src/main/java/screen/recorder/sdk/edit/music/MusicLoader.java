/*
 * Builds MusicInfo lists from two sources. loadMusic reads the files in the app's external music
 * folder through MediaMetadataRetriever and passes the result to its listener on the calling
 * thread. scanLocalMusic queries MediaStore's external audio table. Both convert durations from
 * milliseconds to microseconds, and both give an empty list rather than null when their source is
 * missing.
 */
package screen.recorder.sdk.edit.music;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.sdk.utils.dataInfo.MusicInfo;

/** Finds music: the app's own music folder (type 1) and the device's music through MediaStore. */
public class MusicLoader {
    public interface OnLoadListener {
        void onLoaded(List<MusicInfo> musics);
    }

    private final Context context;

    public MusicLoader(Context context) {
        // Keeps only the application context, so a loader does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /** Type 1 lists the audio files in the app's music folder; the listener is called before this returns. */
    public void loadMusic(int type, OnLoadListener listener) {
        List<MusicInfo> musics = new ArrayList<>();
        // Any type other than 1 leaves dir null, so the listener gets an empty list;
        // getExternalFilesDir also returns null when external storage is unavailable, and
        // listFiles returns null on failure.
        File dir = type == 1 ? context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) : null;
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Files that cannot be read as media are skipped.
                MusicInfo music = readFile(file);
                if (music != null) {
                    musics.add(music);
                }
            }
        }
        if (listener != null) {
            listener.onLoaded(musics);
        }
    }

    /** The device's music from MediaStore, by title: entries with a length whose file exists. */
    public List<MusicInfo> scanLocalMusic(Context context) {
        List<MusicInfo> musics = new ArrayList<>();
        String[] columns = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                    MediaStore.Audio.Media.DURATION + ">?", new String[]{"0"}, MediaStore.Audio.Media.TITLE);
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Skips rows whose path is missing or no longer points to a regular file.
                if (path == null || !new File(path).isFile()) {
                    continue;
                }
                MusicInfo music = new MusicInfo();
                music.setFilePath(path);
                music.setTitle(cursor.getString(1));
                music.setArtist(cursor.getString(2));
                // MediaStore durations are in milliseconds, but times here are in microseconds, so
                // 180,000 ms becomes 180,000,000 µs.
                music.setDuration(cursor.getLong(3) * 1000);
                musics.add(music);
            }
        } catch (RuntimeException e) {
            // no readable music store
        } finally {
            // Closed in finally so the cursor is released even when iteration throws; any rows
            // read before a failure are still returned.
            if (cursor != null) {
                cursor.close();
            }
        }
        return musics;
    }

    private static MusicInfo readFile(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A file without a duration is not treated as audio.
            if (duration == null) {
                return null;
            }
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            MusicInfo music = new MusicInfo();
            music.setFilePath(file.getAbsolutePath());
            // Falls back to the file name when the file has no title tag.
            music.setTitle(title != null ? title : file.getName());
            music.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            // A malformed duration makes parseLong throw NumberFormatException, a
            // RuntimeException, which the catch turns into null.
            music.setDuration(Long.parseLong(duration) * 1000);
            return music;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Release runs on every path, and its own failure is ignored so it cannot replace
                // the return value.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
