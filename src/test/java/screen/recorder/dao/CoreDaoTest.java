/*
 * Inserts, lists, updates and deletes Video and Picture rows through DaoUtil, each row pointing at
 * a real file in the cache directory, because listing drops any row whose file no longer exists
 * and removes it from the table. Each table test first empties its table through the shared
 * DaoDatabase instance. The last test writes an Intent carrying both entities to a Parcel and
 * reads it back, comparing the fields.
 */
package screen.recorder.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import screen.recorder.dao.database.DaoDatabase;
import screen.recorder.dao.database.DaoUtil;
import screen.recorder.dao.entity.Picture;
import screen.recorder.dao.entity.Video;

/** The ScreenDB tables through DaoUtil, and Video/Picture through an Intent. */
@RunWith(RobolectricTestRunner.class)
public class CoreDaoTest {

    /**
     * Application context whose cache directory holds the test files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Creates an empty file, because a row survives listing only while its file exists; an
     * existing file is reused as it is.
     */
    private File file(String name) throws Exception {
        File f = new File(context.getCacheDir(), name);
        f.createNewFile();
        return f;
    }

    /**
     * Fixed size and duration give the assertions known values, such as the 60000 duration.
     */
    private static Video video(long id, File f) {
        Video v = new Video();
        v.id = id;
        v.path = f.getPath();
        v.name = f.getName();
        v.size = 1234;
        v.duration = 60000;
        return v;
    }

    private static Picture picture(long id, File f) {
        Picture p = new Picture();
        p.id = id;
        p.path = f.getPath();
        p.displayName = f.getName();
        return p;
    }

    @Test
    public void videosAreInsertedListedNewestFirstAndDeleted() throws Exception {
        // the database object outlives one test's application: start from an empty table
        DaoDatabase.getInstance(context).delete("Video", null, null);
        assertTrue(DaoUtil.isVideoTableEmpty(context));
        File a = file("a.mp4");
        File b = file("b.mp4");
        // Both inserts succeed; an object that is neither entity is refused with false.
        assertTrue(DaoUtil.insert(context, video(11, a)));
        assertTrue(DaoUtil.insert(context, video(12, b)));
        assertFalse(DaoUtil.insert(context, "not a media row"));
        assertFalse(DaoUtil.isVideoTableEmpty(context));

        List<Video> list = DaoUtil.getVideoList(context);
        assertEquals(2, list.size());
        // The row inserted last, id 12, comes first; itemType reads back as an empty string, not
        // null.
        assertEquals(12, list.get(0).id);
        assertEquals(b.getPath(), list.get(0).path);
        assertEquals("b.mp4", list.get(0).name);
        assertEquals(60000, list.get(0).duration);
        assertEquals("", list.get(0).itemType);

        // Deletes by the video_id column, with the id passed as the string "12".
        assertTrue(DaoUtil.delete(context, "Video", "video_id =? ", new String[]{"12"}));
        assertEquals(1, DaoUtil.getVideoList(context).size());

        // a row whose file is gone drops out and is removed from the table
        a.delete();
        assertTrue(DaoUtil.getVideoList(context).isEmpty());
        assertTrue(DaoUtil.isVideoTableEmpty(context));
    }

    @Test
    public void picturesAreRenamedAndOnlyTheStaleRowIsRemoved() throws Exception {
        DaoDatabase.getInstance(context).delete("Picture", null, null);
        File kept = file("kept.png");
        File gone = file("gone.png");
        // screenshots are stored without a picture_id of their own, so both rows hold 0
        assertTrue(DaoUtil.insert(context, picture(0, kept)));
        assertTrue(DaoUtil.insert(context, picture(0, gone)));

        ContentValues cv = new ContentValues();
        cv.put("display_name", "renamed");
        // Updates by the url column, which holds the path; display_name is the column behind
        // displayName.
        assertTrue(DaoUtil.update(context, "Picture", cv, "url=?", new String[]{kept.getPath()}));

        gone.delete();
        // With both ids 0, only the url column tells the rows apart; the listing keeps the renamed
        // row and drops the one whose file is gone.
        List<Picture> list = DaoUtil.getPictureList(context);
        assertEquals(1, list.size());
        assertEquals("renamed", list.get(0).displayName);
        assertEquals(kept.getPath(), list.get(0).path);
        // A raw query shows the stale row is gone from the table, not just skipped by the listing.
        Cursor c = DaoDatabase.getInstance(context).rawQuery("select url from Picture", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(kept.getPath(), c.getString(0));
        c.close();
    }

    @Test
    public void videoAndPictureSurviveAnIntent() throws Exception {
        Video v = video(3, file("v.mp4"));
        v.type = "1";
        Picture p = picture(4, file("p.png"));
        p.status = 2;
        Intent intent = new Intent().putExtra("video", v).putExtra("picture", p);

        // Writing to a Parcel and reading back mimics the Intent crossing a process boundary.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without the application class loader the Video and Picture extras could not be rebuilt
        // when unparcelled.
        copy.setExtrasClassLoader(Video.class.getClassLoader());

        Video v2 = copy.getParcelableExtra("video");
        Picture p2 = copy.getParcelableExtra("picture");
        assertEquals(v, v2);
        assertEquals("1", v2.type);
        assertEquals(60000, v2.duration);
        assertEquals(v.name, v2.name);
        assertEquals(p.path, p2.path);
        assertEquals(2, p2.status);
        // A type never set on the picture comes back as an empty string.
        assertEquals("", p2.type);
    }
}
