/*
 * Robolectric tests that check each picture editor end to end. writePicture paints a PNG into the
 * app cache, open starts an editor with that path in the "picture_path" extra, and click and drag
 * drive it, idling the main looper after each step. result then polls until the screen finishes
 * and decodes the file named by its "temp_picture_path" extra. The last two tests cover the hub
 * screen, which chains editors and saves into the database, and the picker grid fed from
 * MediaStore rows. Native graphics mode makes Bitmap reads and writes produce real pixels, which
 * the exact colour assertions depend on.
 */
package screen.recorder.modules.edit.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.Manifest;
import android.provider.MediaStore;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import screen.recorder.R;
import screen.recorder.dao.database.DaoUtil;
import screen.recorder.dao.entity.Picture;
import screen.recorder.modules.edit.picture.operation.addtext.AddStickerActivity;
import screen.recorder.modules.edit.picture.operation.addtext.AddTextActivity;
import screen.recorder.modules.edit.picture.operation.cut.CropActivity;
import screen.recorder.modules.edit.picture.operation.filter.FilterActivity;
import screen.recorder.modules.edit.picture.operation.graffiti.GraffitiActivity;
import screen.recorder.modules.edit.picture.operation.graffiti.MosaicActivity;
import screen.recorder.modules.edit.picture.operation.photoframe.PhotoFrameActivity;
import screen.recorder.modules.edit.picture.operation.revolve.RevolveActivity;
import screen.recorder.modules.edit.picture.picker.PickerManager;
import screen.recorder.modules.edit.picture.picker.bean.ImageItem;
import screen.recorder.modules.edit.picture.picker.ui.ImageEditActivity;

/**
 * Each editor from a picture file written here to its saved temp_ result, through its own screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureEditTest {

    /**
     * Runs before every test, so each one starts with external storage reported as mounted.
     */
    @Before
    public void mountStorage() {
        // ImageSaver writes to the external storage folders
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * A colour for each coordinate. It paints inputs in writePicture and serves as a per-pixel
     * expectation in hasPixel, where a result of 0 means the pixel is not tested.
     */
    interface Pixels {
        int at(int x, int y);
    }

    /**
     * Fills an ARGB_8888 bitmap one pixel at a time from the callback, stores it in the cache
     * directory under the given name and returns the absolute path for the "picture_path" extra.
     */
    static String writePicture(String name, int w, int h, Pixels pixels) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bitmap.setPixel(x, y, pixels.at(x, y));
            }
        }
        // The same name always maps to the same file, so a second write with that name replaces
        // the first picture.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the exact colours written here come back unchanged for the pixel
        // assertions; the quality argument has no effect for PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    /**
     * A 200 by 100 picture of one colour, always written as plain.png.
     */
    static String plain(int color) throws Exception {
        return writePicture("plain.png", 200, 100, (x, y) -> color);
    }

    /**
     * setup() runs the activity through create, start and resume and makes it visible. The
     * following idle runs posted work, such as loading the picture, before the test starts
     * clicking.
     */
    static <T extends Activity> T open(Class<T> cls, String path) {
        T activity = Robolectric.buildActivity(cls, new Intent().putExtra("picture_path", path)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until the screen finishes (the save runs on a pool thread). */
    static Bitmap result(Activity activity) throws Exception {
        // Deadline of 10 seconds. Each pass runs posted main-thread work, such as the finish
        // posted after the background save, and then sleeps so the pool thread can progress. Once
        // the deadline passes the loop just stops and the checks below decide the outcome.
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The saved copy must be reported with RESULT_OK, carry a file name starting with temp_
        // and decode to a bitmap.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("temp_picture_path");
        assertTrue(new File(path).getName().startsWith("temp_"));
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        assertNotNull(bitmap);
        return bitmap;
    }

    /** Draws the screen as it may still be drawn while it closes. */
    static void draw(Activity activity) {
        // Renders the whole window into an offscreen bitmap of the same size, so any exception
        // thrown while drawing the finished screen fails the test.
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void click(Activity activity, int id) {
        // Runs the view's click listener, then drains the main looper so anything it posted has
        // run before the next step.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Simulates a finger moving in a straight line, in the view's own coordinates: one DOWN, ten
     * evenly spaced MOVEs and one UP, 1 ms apart. For example, x0 = 40 and x1 = 160 gives moves at
     * 52, 64 and so on up to 160.
     */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True when at least one pixel equals the colour that test returns for it, skipping pixels
     * where test returns 0. A callback that returns a pixel's own colour when it matches, and 0
     * otherwise, therefore asks whether any pixel matches.
     */
    static boolean hasPixel(Bitmap bitmap, Pixels test) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (test.at(x, y) != 0 && test.at(x, y) == bitmap.getPixel(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the three channels. Black (0) is dark, while Color.rgb(100, 150, 200) sums to 450 and
     * is not.
     */
    static boolean dark(int c) {
        return Color.red(c) + Color.green(c) + Color.blue(c) < 150;
    }

    @Test
    public void cropSavesTheWindowPartOfThePicture() throws Exception {
        // No handle is moved, so the default window is saved: 200 − 2×20 = 160 wide and 100 − 2×10
        // = 80 high, allowing 2 px for rounding.
        CropActivity activity = open(CropActivity.class, plain(Color.GREEN));
        click(activity, R.id.iv_ok);
        Bitmap cropped = result(activity);
        // the window starts 10% in from each side
        assertEquals(160, cropped.getWidth(), 2);
        assertEquals(80, cropped.getHeight(), 2);
        draw(activity);
    }

    @Test
    public void closingTheScreenDuringASaveTakesTheProgressAway() throws Exception {
        // The controller is kept so the test can drive the lifecycle itself afterwards.
        ActivityController<CropActivity> controller = Robolectric.buildActivity(CropActivity.class,
                new Intent().putExtra("picture_path", plain(Color.GREEN))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is not idled after the click, so the save has not finished and its progress
        // dialog is still on screen.
        controller.get().findViewById(R.id.iv_ok).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Pausing, stopping and destroying the screen while it is saving must dismiss the dialog.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
    }

    @Test
    public void rotateTurnsThePictureAndFlipMirrorsIt() throws Exception {
        // Left half (x < 100) red, right half blue.
        String path = writePicture("half.png", 200, 100, (x, y) -> x < 100 ? Color.RED : Color.BLUE);
        RevolveActivity activity = open(RevolveActivity.class, path);
        click(activity, R.id.iv_left_right_revolve);
        click(activity, R.id.iv_vertical_revolve);
        click(activity, R.id.iv_ok);
        Bitmap turned = result(activity);
        // A left-right mirror puts blue at x < 100. A clockwise turn maps (x, y) to (99 − y, x),
        // so the new row equals the old column: blue fills rows 0–99 and red fills rows 100–199 of
        // the 100 by 200 result.
        assertEquals(100, turned.getWidth());
        assertEquals(200, turned.getHeight());
        // mirrored then turned clockwise: the red half ends at the bottom
        assertEquals(Color.BLUE, turned.getPixel(50, 20));
        assertEquals(Color.RED, turned.getPixel(50, 180));
        draw(activity);
    }

    @Test
    public void filterChangesThePixels() throws Exception {
        // Input colour (100, 150, 200).
        FilterActivity activity = open(FilterActivity.class, plain(Color.rgb(100, 150, 200)));
        click(activity, R.id.scenery);
        click(activity, R.id.iv_ok);
        int pixel = result(activity).getPixel(100, 50);
        // contrast 1.3 around mid grey
        assertEquals(Color.rgb(92, 157, 222), pixel, 0x030303);
        draw(activity);
    }

    @Test
    public void doodleDrawsTheStrokeAndUndoTakesItBack() throws Exception {
        GraffitiActivity activity = open(GraffitiActivity.class, plain(Color.WHITE));
        // The drawing surface is the first child of the iv_picture container. Coordinates are in
        // view pixels, and the first stroke runs across the middle from 20% to 80% of the width.
        View board = ((ViewGroup) activity.findViewById(R.id.iv_picture)).getChildAt(0);
        drag(board, board.getWidth() * 0.2f, board.getHeight() / 2f, board.getWidth() * 0.8f, board.getHeight() / 2f);
        // a second stroke 40 view px (25 picture px) lower, taken back by undo
        drag(board, board.getWidth() * 0.2f, board.getHeight() / 2f + 40, board.getWidth() * 0.8f, board.getHeight() / 2f + 40);
        // Undo removes only the latest stroke, so the first line stays while the lower one
        // disappears.
        click(activity, R.id.iv_undo);
        click(activity, R.id.iv_ok);

        Bitmap drawn = result(activity);
        assertEquals(200, drawn.getWidth());
        // The picture's middle row is y = 50, and 20%–80% of its 200 px width spans x = 40 to 160,
        // so x = 60 and x = 100 lie on the stroke.
        assertTrue(dark(drawn.getPixel(100, 50)));
        assertTrue(dark(drawn.getPixel(60, 50)));
        // Row 75 is where the undone stroke was, 25 picture px below row 50, and row 10 was never
        // touched.
        assertEquals(Color.WHITE, drawn.getPixel(100, 75));
        assertEquals(Color.WHITE, drawn.getPixel(100, 10));
    }

    @Test
    public void mosaicPixelatesUnderTheStrokeOnly() throws Exception {
        // Red equals x and green equals y, so every pixel's colour records its own position. Both
        // fit in a byte, since x < 200 and y < 100.
        String path = writePicture("ramp.png", 200, 100, (x, y) -> Color.rgb(x, y, 0));
        MosaicActivity activity = open(MosaicActivity.class, path);
        View board = ((ViewGroup) activity.findViewById(R.id.iv_picture)).getChildAt(0);
        drag(board, board.getWidth() * 0.2f, board.getHeight() / 2f, board.getWidth() * 0.8f, board.getHeight() / 2f);
        click(activity, R.id.iv_ok);
        Bitmap result = result(activity);
        // (105, 55) is under the stroke and is expected to carry the colour of pixel (100, 50), so
        // the area is filled in blocks rather than pixel by pixel.
        assertEquals(Color.rgb(100, 50, 0), result.getPixel(105, 55));
        // (105, 5) lies well above the stroke and keeps its own colour.
        assertEquals(Color.rgb(105, 5, 0), result.getPixel(105, 5));
    }

    @Test
    public void addTextPutsTheTextOnThePicture() throws Exception {
        AddTextActivity activity = open(AddTextActivity.class, plain(Color.WHITE));
        click(activity, R.id.tv_add);
        // tv_add opens a dialog. Its et_edit field gets the text, and confirm adds it to the
        // picture.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.et_edit)).setText("Hi");
        dialog.findViewById(R.id.confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, R.id.iv_ok);
        Bitmap result = result(activity);
        // The callback returns the pixel itself when it is dark and 0 otherwise, so this passes
        // when any non-zero dark pixel exists on the white picture.
        assertTrue(hasPixel(result, (x, y) -> dark(result.getPixel(x, y)) ? result.getPixel(x, y) : 0));
    }

    @Test
    public void addStickerPutsTheStickerOnThePicture() throws Exception {
        AddStickerActivity activity = open(AddStickerActivity.class, plain(Color.WHITE));
        RecyclerView stickers = (RecyclerView) activity.findViewById(R.id.sticker_picker);
        // Tapping the first sticker cell adds that sticker to the picture.
        stickers.getChildAt(0).findViewById(R.id.pic_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, R.id.iv_ok);
        Bitmap result = result(activity);
        // Pixel (24, 24) of the decoded sticker_1 resource is expected at the centre of the
        // result. That point must lie inside the decoded resource, or getPixel throws.
        int sticker = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sticker_1).getPixel(24, 24);
        assertEquals(sticker, result.getPixel(result.getWidth() / 2, result.getHeight() / 2));
    }

    @Test
    public void photoFrameDrawsTheFrameAroundThePhoto() throws Exception {
        // A 100 by 100 all-blue photo.
        PhotoFrameActivity activity = open(PhotoFrameActivity.class, writePicture("square.png", 100, 100, (x, y) -> Color.BLUE));
        // Two frames are picked in turn. The later choice, frame one, is the one checked below.
        click(activity, R.id.photoRes_two);
        click(activity, R.id.photoRes_one);
        click(activity, R.id.iv_ok);
        Bitmap result = result(activity);
        // the square frame is scaled down to the square photo, so the framed picture keeps the photo's size
        assertEquals(100, result.getWidth());
        assertEquals(100, result.getHeight());
        int frame = BitmapFactory.decodeResource(activity.getResources(), R.drawable.photoframe_1).getPixel(0, 0);
        // The pixel one step in from the left edge on the middle row must match the frame
        // resource's corner, while the centre must still show the photo.
        assertEquals(frame, result.getPixel(1, result.getHeight() / 2));
        assertEquals(Color.BLUE, result.getPixel(result.getWidth() / 2, result.getHeight() / 2));
    }

    @Test
    public void okWithoutAnEditCancels() throws Exception {
        // iv_ok is pressed with no edit made.
        RevolveActivity activity = open(RevolveActivity.class, plain(Color.GREEN));
        click(activity, R.id.iv_ok);
        assertTrue(activity.isFinishing());
        // The screen closes but reports no edited picture.
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void hubStartsTheEditorsOnTheLatestResultAndSavesItAsANewPicture() throws Exception {
        String path = writePicture("shot.png", 200, 100, (x, y) -> Color.GREEN);
        // PickerManager is a process-wide singleton, so the selection is cleared before this
        // picture becomes the only selected item.
        PickerManager.getInstance().clearSelection();
        PickerManager.getInstance().addSelectedItem(0, new ImageItem(path, "shot.png", 0));
        // The hub is started with no extras and takes its picture from the picker selection.
        ImageEditActivity hub = Robolectric.buildActivity(ImageEditActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        click(hub, R.id.tool_rotate);
        // The rotate tool must start RevolveActivity for a result, passing the original picture's
        // path.
        Intent started = shadowOf(hub).getNextStartedActivityForResult().intent;
        assertEquals(RevolveActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(path, started.getStringExtra("picture_path"));
        // The editor is built from that exact intent, as the system would do.
        RevolveActivity editor = Robolectric.buildActivity(RevolveActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // One tap on iv_vertical_revolve. The final 100 by 200 size below shows that it turned the
        // picture.
        click(editor, R.id.iv_vertical_revolve);
        click(editor, R.id.iv_ok);
        result(editor);
        Intent edited = shadowOf(editor).getResultIntent();
        // Returns the editor's result to the hub as if the editor had closed normally.
        shadowOf(hub).receiveResult(started, Activity.RESULT_OK, edited);
        shadowOf(Looper.getMainLooper()).idle();

        click(hub, R.id.tool_crop);
        // The next editor must receive the edited temp_ file rather than the original, showing
        // that the hub keeps the latest result.
        assertEquals(edited.getStringExtra("temp_picture_path"),
                shadowOf(hub).getNextStartedActivityForResult().intent.getStringExtra("picture_path"));

        click(hub, R.id.btn_save);
        // Same 10-second wait as result(), but for the hub, which finishes once the picture is
        // saved.
        long end = System.currentTimeMillis() + 10000;
        while (!hub.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<Picture> pictures = DaoUtil.getPictureList(hub);
        // Saving adds exactly one Picture row, and its file keeps the rotated 100 by 200 size.
        assertEquals(1, pictures.size());
        Bitmap saved = BitmapFactory.decodeFile(pictures.get(0).path);
        assertEquals(100, saved.getWidth());
        assertEquals(200, saved.getHeight());
    }

    @Test
    public void pickerListsThePicturesAndATapPicksOne() throws Exception {
        // Permission to read the image store is granted before the hub lists pictures.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Two images named p.png in two different folders, so the picker's "all" view must list
        // both.
        for (String folder : new String[]{"Pictures/A/", "Pictures/B/"}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "p.png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        PickerManager.getInstance().clearSelection();

        ImageEditActivity hub = Robolectric.buildActivity(ImageEditActivity.class).setup().get();
        GridView grid = (GridView) hub.findViewById(R.id.gridview);
        long end = System.currentTimeMillis() + 10000;
        // The grid fills in after an asynchronous load, so the looper is pumped until two cells
        // exist or 10 seconds pass.
        while (grid.getChildCount() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // the first set holds every picture
        assertEquals(2, grid.getAdapter().getCount());
        // With no folder chosen, the folder button shows the all-images label.
        assertEquals(hub.getString(R.string.all_images), ((Button) hub.findViewById(R.id.btn_dir)).getText().toString());
        // Tapping the second cell's thumbnail must select that same item and then hide the picker.
        grid.getChildAt(1).findViewById(R.id.iv_thumb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(((ImageItem) grid.getAdapter().getItem(1)).path, PickerManager.getInstance().getSelectedImages().get(0).path);
        assertEquals(View.GONE, hub.findViewById(R.id.picker_container).getVisibility());
    }
}
