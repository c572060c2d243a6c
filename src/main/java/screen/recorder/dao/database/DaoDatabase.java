/*
 * Holds one process-wide writable SQLite connection opened through DaoHelper and exposes thin
 * update, delete, insert and query wrappers over it. Each wrapper catches any exception, prints it
 * and returns a neutral value instead: 0 rows, -1 for insert, or a null cursor for queries.
 */
package screen.recorder.dao.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DaoDatabase {
    private Context context;

    private SQLiteOpenHelper openHelper;

    private SQLiteDatabase database;

    private static volatile DaoDatabase instance;

    private DaoDatabase(Context context) {
        this.context = context;
        openHelper = DaoHelper.getInstance(this.context);
        // The connection is opened once here and reused. On first use, getWritableDatabase may
        // create the schema through DaoHelper.onCreate.
        database = openHelper.getWritableDatabase();
    }

    /**
     * Double-checked locking on the volatile field builds at most one instance. The application
     * context is kept so the singleton does not hold on to an activity.
     */
    public static DaoDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (DaoDatabase.class) {
                if (instance == null) {
                    instance = new DaoDatabase(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return database.update(table, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return database.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return database.insert(table, nullColumnHack, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Callers own the returned cursor and must close it. A null return means the query threw.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return database.rawQuery(sql, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String sortOrder) {
        try {
            // Passes no group-by or having clause; selectionArgs bind to the ? placeholders in
            // selection.
            return database.query(table, columns, selection, selectionArgs, null, null, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
