// Stand-in for the device's media store (authority "media"): it holds the files the media scanner
// stand-in enters and answers each one's uri, and the video, image and audio collections, from the
// files themselves (path, name, title, artist, mime type, size, dates, and the duration where the
// file gives one).
package com.android.systemui.mediaprojection;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private final List<File> files = new ArrayList<>();

    /**
     * Enters the file and returns its uri under the media collection its type belongs to. The store
     * is the registered provider, which Robolectric drops after each test.
     */
    static Uri add(File file) {
        ContentProvider registered = ShadowContentResolver.getProvider(MediaStore.Files.getContentUri("external"));
        MediaStoreProvider store = registered instanceof MediaStoreProvider ? (MediaStoreProvider) registered : new MediaStoreProvider();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        long id;
        synchronized (store.files) {
            store.files.add(file);
            id = store.files.size();
        }
        String type = mimeType(file);
        Uri collection = type.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : type.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : type.startsWith("audio/") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external");
        return ContentUris.withAppendedId(collection, id);
    }

    static String mimeType(File file) {
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    /** The file's title, artist and duration tags, each null where the file gives none. */
    static String[] tags(File file) {
        String[] tags = new String[3];
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(file.getPath());
            tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception e) {
            // an unreadable file has no tags
        }
        return tags;
    }

    File file(Uri uri) {
        long id = ContentUris.parseId(uri);
        synchronized (files) {
            return id >= 1 && id <= files.size() ? files.get((int) id - 1) : null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Answers a file's uri, or a collection (video, images, audio, or all files) with the entered
     * files of that type, through a table built for the query so that projection, selection and
     * order work as on a device.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String collection = uri.getPathSegments().get(1);
        String type = collection.equals("images") ? "image/" : collection.equals("file") ? "" : collection + "/";
        String last = uri.getLastPathSegment();
        long only = last.matches("\\d+") ? Long.parseLong(last) : 0;
        SQLiteDatabase table = SQLiteDatabase.create(null);
        table.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, artist TEXT,"
                + " mime_type TEXT, _size INTEGER, duration INTEGER, date_added INTEGER, date_modified INTEGER)");
        synchronized (files) {
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                String mimeType = mimeType(file);
                if (!file.exists() || !mimeType.startsWith(type) || (only > 0 && only != i + 1)) continue;
                String[] tags = tags(file);
                ContentValues row = new ContentValues();
                row.put(MediaStore.MediaColumns._ID, i + 1);
                row.put(MediaStore.MediaColumns.DATA, file.getPath());
                row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                row.put(MediaStore.MediaColumns.TITLE, tags[0] != null ? tags[0] : file.getName().replaceFirst("\\.[^.]*$", ""));
                row.put(MediaStore.Audio.Media.ARTIST, tags[1]);
                row.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                row.put(MediaStore.MediaColumns.SIZE, file.length());
                row.put(MediaStore.MediaColumns.DURATION, tags[2] != null ? Long.parseLong(tags[2]) : 0);
                row.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
                row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
                table.insert("media", null, row);
            }
        }
        return table.query("media", projection, selection, args, null, null, order);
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
