/*
 * Defines the ScreenDB SQLite schema at version 1: a Video table and a Picture table with matching
 * media columns, an autoincrement _id, integer is_delete and favorite flags, and three spare text
 * fields. getInstance gives DaoDatabase one shared helper.
 */
package screen.recorder.dao.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DaoHelper extends SQLiteOpenHelper {

    private static final String TAG = "DaoHelper";

    private static volatile DaoHelper instance;

    public DaoHelper(Context context) {
        // SQLiteOpenHelper compares version 1 with the version stored in the file to choose
        // between onCreate and onUpgrade.
        super(context, "ScreenDB", null, 1);
    }

    protected static DaoHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DaoHelper.class) {
                if (instance == null) {
                    instance = new DaoHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "DaoHelper onCreate()");
        String videoSql = "CREATE TABLE Video (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "video_id TEXT," +
                "url TEXT," +
                "display_name TEXT," +
                "mime_type TEXT," +
                "description TEXT," +
                "size INTEGER," +
                "duration INTEGER," +
                "date_added INTEGER," +
                "date_modified INTEGER," +
                "is_delete INTEGER," +
                "favorite INTEGER," +
                "field_1 TEXT," +
                "field_2 TEXT," +
                "field_3 TEXT" +
                " );";
        db.execSQL(videoSql);
        String pictureSql = "CREATE TABLE Picture (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "picture_id TEXT," +
                "url TEXT," +
                "display_name TEXT," +
                "size INTEGER," +
                "mime_type TEXT," +
                "description TEXT," +
                "date_added INTEGER," +
                "date_modified INTEGER," +
                "is_delete INTEGER," +
                "favorite INTEGER," +
                "field_1 TEXT," +
                "field_2 TEXT," +
                "field_3 TEXT" +
                " );";
        db.execSQL(pictureSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() oldVersion = " + oldVersion + "  newVersion = " + newVersion);
    }
}
