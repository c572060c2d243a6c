/*
 * Process-wide helper that reads the first row a content resolver returns for a media store uri.
 * It copies that row's id, file path, display name, MIME type, size, duration and dates into a
 * Video. A missing row, a null cursor or any failure while reading gives null, and an opened
 * cursor is closed in every case.
 */
package screen.recorder.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import screen.recorder.dao.entity.Video;

/**
 * Reads one video's details from the media store.
 */
public final class VideoQuery {

    private static volatile VideoQuery instance;

    private final Context context;

    private VideoQuery(Context context) {
        // Keeps the application context when there is one so the singleton does not pin an
        // activity; otherwise it keeps the context it was given.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static VideoQuery getInstance(Context context) {
        if (instance == null) {
            synchronized (VideoQuery.class) {
                if (instance == null) {
                    instance = new VideoQuery(context);
                }
            }
        }
        return instance;
    }

    /** The video at the media store uri, or null when it is not found. */
    public Video queryVideo(Uri uri) {
        if (uri == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // A null projection asks for every column, so the column lookups below work against
            // whatever the provider returns.
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            Video video = new Video();
            // getColumnIndexOrThrow throws when a required column is absent, and the catch below
            // turns that into a null result instead of a partly filled Video.
            video.id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
            video.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
            video.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
            video.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
            video.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
            // Duration is the only optional column here: when it is absent the video gets 0
            // instead of failing the whole query.
            int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
            video.duration = durationIndex >= 0 ? cursor.getInt(durationIndex) : 0;
            // The media store keeps seconds.
            video.dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)) * 1000L;
            // This value is in seconds like DATE_ADDED, so a stored 100 becomes 100000
            // milliseconds.
            video.dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)) * 1000L;
            return video;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
