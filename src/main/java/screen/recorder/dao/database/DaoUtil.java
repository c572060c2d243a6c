/*
 * Maps Video and Picture objects to and from rows of the matching tables through the shared
 * DaoDatabase. The list readers return rows whose is_delete is 0, newest _id first. While
 * iterating they delete any row whose path is empty or whose file no longer exists, so reading
 * also prunes the tables. Inserts dispatch on the object's runtime type, and update and delete
 * report whether at least one row changed.
 */
package screen.recorder.dao.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.dao.entity.Picture;
import screen.recorder.dao.entity.Video;
import screen.recorder.modules.player.TimeFormatter;

/**
 * DB数据获取工具类
 */

public class DaoUtil {

    /**
     * 判断Video表是否为空
     *
     * @return true Video表空
     */
    public static boolean isVideoTableEmpty(Context context) {
        // Starts as true, so a failed or null query also reports the table as empty. limit 1 keeps
        // the check to a single row.
        boolean result = true;
        Cursor cursor = null;
        try {
            cursor = DaoDatabase.getInstance(context).rawQuery("select * from Video where is_delete = 0 limit 1", null);
            if (cursor != null && cursor.getCount() > 0) {
                result = false;
            }
        } catch (Exception e) {
            Log.d("DaoUtil", "DaoUtil isEmptyVideoData() error: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    /**
     * Objects that are neither Video nor Picture are ignored and yield false.
     */
    public static boolean insert(Context context, Object object) {
        boolean result = false;
        if (object instanceof Video) {
            result = insertVideo(context, (Video) object);
        } else if (object instanceof Picture) {
            result = insertPicture(context, (Picture) object);
        }
        return result;
    }

    public static boolean update(Context context, String table, ContentValues values, String whereClause, String[] whereArgs) {
        // DaoDatabase returns 0 when the update throws, so both a failure and no matching row give
        // false.
        return DaoDatabase.getInstance(context).update(table, values, whereClause, whereArgs) > 0;
    }

    public static boolean delete(Context context, String table, String whereClause, String[] whereArgs) {
        // As with update, a thrown error and a where clause matching no row both give false.
        return DaoDatabase.getInstance(context).delete(table, whereClause, whereArgs) > 0;
    }


    private static boolean insertPicture(Context context, Picture picture) {
        ContentValues cv = new ContentValues();
        // Picture.id is stored in picture_id, but cursorToPicture reads id back from _id, so a
        // listed Picture carries the row key.
        cv.put("picture_id", picture.id);
        cv.put("url", picture.path);
        cv.put("display_name", picture.displayName);
        cv.put("size", picture.size);
        cv.put("mime_type", picture.mimeType);
        cv.put("description", picture.description);
        cv.put("date_added", picture.dateAdded);
        cv.put("date_modified", picture.dateModified);
        cv.put("is_delete", picture.isDelete);
        cv.put("favorite", picture.favorite);
        cv.put("field_1", picture.field1);
        cv.put("field_2", picture.field2);
        cv.put("field_3", picture.field3);
        // Stays -1 if insert throws, and DaoDatabase also maps its own failures to -1.
        long insertRow = -1;
        try {
            insertRow = DaoDatabase.getInstance(context).insert("Picture", null, cv);
            Log.d("DaoUtil", insertRow != -1 ? "insert picture success"
                    : "insert picture failed");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DaoUtil", "insert picture failed");
        }
        return insertRow != -1;
    }

    private static boolean insertVideo(Context context, Video video) {
        ContentValues cv = new ContentValues();
        // Video.id is stored in video_id and read back from the same column, unlike Picture; the
        // path goes to url.
        cv.put("video_id", video.id);
        cv.put("url", video.path);
        cv.put("display_name", video.name);
        cv.put("mime_type", video.mimeType);
        cv.put("description", video.description);
        cv.put("size", video.size);
        cv.put("duration", video.duration);
        cv.put("date_added", video.dateAdded);
        cv.put("date_modified", video.dateModified);
        cv.put("is_delete", video.isDelete);
        cv.put("favorite", video.favorite);
        cv.put("field_1", video.field1);
        cv.put("field_2", video.field2);
        cv.put("field_3", video.field3);
        long insertRow = -1;
        try {
            insertRow = DaoDatabase.getInstance(context).insert("Video", null, cv);
            Log.d("DaoUtil", insertRow != -1 ? "insert video success"
                    : "insert video failed");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DaoUtil", "insert video failed");
        }
        return insertRow != -1;
    }

    /**
     * Counts as invalid when null, when the path is empty, when no file exists there, or when the
     * check throws; only an existing file makes it valid.
     */
    private static boolean isPictureInvalid(Picture image) {
        if (image == null) {
            return true;
        }
        try {
            if (!TextUtils.isEmpty(image.path)) {
                return !(new File(image.path).exists());
            }
        } catch (Exception e) {

        }
        return true;
    }

    private static boolean isVideoInvalid(Video video) {
        if (video == null) {
            return true;
        }
        try {
            if (!TextUtils.isEmpty(video.path)) {
                return !(new File(video.path).exists());
            }
        } catch (Exception e) {

        }
        return true;
    }

    public static List<Video> getVideoList(Context context) {
        List<Video> videos = new ArrayList<>();
        DaoDatabase daoDatabase = DaoDatabase.getInstance(context);
        Cursor cursor = null;
        try {
            String[] whereArgs = new String[]{"0"};
            cursor = daoDatabase.query("Video", null, "is_delete=?", whereArgs, "_id DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                Video bean;
                while (!cursor.isAfterLast()) {
                    bean = cursorToVideo(cursor);
                    // Deleting by video_id removes every row sharing that id, not only this one.
                    // The path is then passed to TimeFormatter.onVideoRemoved.
                    if (isVideoInvalid(bean)) {
                        daoDatabase.delete("Video", "video_id=?"
                                , new String[]{String.valueOf(bean.id)});
                        TimeFormatter.onVideoRemoved(context, bean.path);
                    } else {
                        videos.add(bean);
                    }
                    cursor.moveToNext();
                }
            }
            // If an exception occurs partway through, the catch leads to the final return, which
            // hands back the videos collected so far.
            return videos;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return videos;
    }


    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so the cursor
     * must include every Video column, as the null projection in getVideoList does.
     */
    public static Video cursorToVideo(Cursor cursor) {
        Video video = new Video();
        video.id = cursor.getLong(cursor.getColumnIndexOrThrow("video_id"));
        video.path = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        video.name = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
        video.mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
        video.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        video.size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
        video.duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
        video.dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow("date_added"));
        video.dateModified = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
        video.isDelete = cursor.getInt(cursor.getColumnIndexOrThrow("is_delete"));
        video.favorite = cursor.getInt(cursor.getColumnIndexOrThrow("favorite"));
        video.field1 = cursor.getString(cursor.getColumnIndexOrThrow("field_1"));
        video.field2 = cursor.getString(cursor.getColumnIndexOrThrow("field_2"));
        video.field3 = cursor.getString(cursor.getColumnIndexOrThrow("field_3"));
        return video;
    }


    public static List<Picture> getPictureList(Context context) {
        List<Picture> images = new ArrayList<>();
        DaoDatabase daoDatabase = DaoDatabase.getInstance(context);
        Cursor cursor = null;
        try {
            String[] whereArgs = new String[]{"0"};
            cursor = daoDatabase.query("Picture", null, "is_delete=?", whereArgs, "_id DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                Picture bean;
                while (!cursor.isAfterLast()) {
                    bean = cursorToPicture(cursor);
                    // Deletes by _id, which cursorToPicture put into id, so only this row is
                    // removed. Unlike videos, no TimeFormatter call is made here.
                    if (isPictureInvalid(bean)) {
                        daoDatabase.delete("Picture", "_id=?"
                                , new String[]{String.valueOf(bean.id)});
                    } else {
                        images.add(bean);
                    }
                    cursor.moveToNext();
                }
            }
            return images;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return images;
    }

    /**
     * Like cursorToVideo, this needs every Picture column in the cursor. id comes from the row key
     * _id, not from picture_id.
     */
    public static Picture cursorToPicture(Cursor cursor) {
        Picture bean = new Picture();
        bean.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        bean.path = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        bean.displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
        bean.size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
        bean.mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
        bean.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        bean.dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow("date_added"));
        bean.dateModified = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
        bean.isDelete = cursor.getInt(cursor.getColumnIndexOrThrow("is_delete"));
        bean.favorite = cursor.getInt(cursor.getColumnIndexOrThrow("favorite"));
        bean.field1 = cursor.getString(cursor.getColumnIndexOrThrow("field_1"));
        bean.field2 = cursor.getString(cursor.getColumnIndexOrThrow("field_2"));
        bean.field3 = cursor.getString(cursor.getColumnIndexOrThrow("field_3"));
        return bean;
    }
}
