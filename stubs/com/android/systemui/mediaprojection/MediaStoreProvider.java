// Stand-in for the device's media store (authority "media"): it holds the files the media scanner
// stand-in enters and answers each one's uri from the file itself (path, name, mime type, size,
// dates, and the duration where the file gives one).
package com.android.systemui.mediaprojection;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private static final List<File> files = new ArrayList<>();

    /** Enters the file and returns its uri under the media collection its type belongs to. */
    static Uri add(File file) {
        long id;
        synchronized (files) {
            files.add(file);
            id = files.size();
        }
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider());
        String type = mimeType(file);
        Uri collection = type.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : type.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external");
        return ContentUris.withAppendedId(collection, id);
    }

    static String mimeType(File file) {
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    static long duration(File file) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(file.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    static File file(Uri uri) {
        long id = ContentUris.parseId(uri);
        synchronized (files) {
            return id >= 1 && id <= files.size() ? files.get((int) id - 1) : null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED});
        File file = file(uri);
        if (file != null && file.exists()) {
            long seconds = file.lastModified() / 1000;
            cursor.addRow(new Object[]{ContentUris.parseId(uri), file.getPath(), file.getName(), mimeType(file),
                    file.length(), duration(file), seconds, seconds});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = file(uri);
        return file != null ? mimeType(file) : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
