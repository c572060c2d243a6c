/*
 * Checks the geometry and pixel rules of the picture editors under Robolectric's native graphics
 * mode, where bitmaps hold real pixels. Crop tests set the four Edge enum coordinates through
 * window(), drag a Handle against the 400x300 IMAGE rectangle and read the edges back; those
 * coordinates are shared static state, so each crop test sets its own window first. Other tests
 * cover image fitting, rotation and flipping, frame scaling, sticker and text items, graffiti hit
 * testing, and an eraser stroke whose result arrives through GraffitiCallback after the looper
 * runs.
 */
package screen.recorder.modules.edit.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import screen.recorder.modules.edit.picture.operation.BitmapUtils;
import screen.recorder.modules.edit.picture.operation.addtext.StickerItem;
import screen.recorder.modules.edit.picture.operation.addtext.TextItem;
import screen.recorder.modules.edit.picture.operation.cut.CropHandleHelper;
import screen.recorder.modules.edit.picture.operation.cut.CropImageView;
import screen.recorder.modules.edit.picture.operation.cut.Edge;
import screen.recorder.modules.edit.picture.operation.cut.Handle;
import screen.recorder.modules.edit.picture.operation.cut.ImageFitCalculator;
import screen.recorder.modules.edit.picture.operation.graffiti.GraffitiCallback;
import screen.recorder.modules.edit.picture.operation.graffiti.GraffitiSelectableItem;
import screen.recorder.modules.edit.picture.operation.graffiti.GraffitiView;
import screen.recorder.modules.edit.picture.operation.revolve.BitmapRevolver;

import static org.robolectric.Shadows.shadowOf;

/**
 * The geometry and pixel rules the editors rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureEditRulesTest {
    /**
     * Image bounds the crop handles are clamped and snapped to.
     */
    private static final Rect IMAGE = new Rect(0, 0, 400, 300);

    /**
     * Sets the shared crop window; assertWindow reads it back with a 0.01 px tolerance.
     */
    private static void window(float left, float top, float right, float bottom) {
        Edge.LEFT.setCoordinate(left);
        Edge.TOP.setCoordinate(top);
        Edge.RIGHT.setCoordinate(right);
        Edge.BOTTOM.setCoordinate(bottom);
    }

    private static void assertWindow(float left, float top, float right, float bottom) {
        assertEquals(left, Edge.LEFT.getCoordinate(), 0.01f);
        assertEquals(top, Edge.TOP.getCoordinate(), 0.01f);
        assertEquals(right, Edge.RIGHT.getCoordinate(), 0.01f);
        assertEquals(bottom, Edge.BOTTOM.getCoordinate(), 0.01f);
    }

    @Test
    public void cropHandlesMoveTheirEdgesSnapToTheImageAndKeepAMinimumSize() {
        window(40, 30, 360, 270);
        // Dragging the top-left handle to (100, 80) moves only the left and top edges.
        Handle.TOP_LEFT.updateCropWindow(100, 80, IMAGE, 3);
        assertWindow(100, 80, 360, 270);
        // Left -20 is clamped to the image's 0; top 2 lies within the last argument (3) of the
        // image top and snaps to 0.
        Handle.TOP_LEFT.updateCropWindow(-20, 2, IMAGE, 3);
        assertWindow(0, 0, 360, 270);
        // Dragging the right edge to x = 5 would leave a 5 px width, so it stops at
        // MIN_CROP_LENGTH_PX from the left edge at 0.
        Handle.RIGHT.updateCropWindow(5, 150, IMAGE, 3);
        assertWindow(0, 0, Edge.MIN_CROP_LENGTH_PX, 270);
        // the whole window follows the centre and stops at the image side, keeping its size
        window(100, 100, 200, 200);
        // The centre at x = 390 would put the right edge at 440, so the 100 px window stops with
        // right 400 and left 300; y = 150 is already the centre, so top and bottom stay.
        Handle.CENTER.updateCropWindow(390, 150, IMAGE, 3);
        assertWindow(300, 100, 400, 200);
    }

    @Test
    public void fixedRatioCornerKeepsTheRatio() {
        window(0, 0, 200, 100);
        // With a 2:1 ratio, dragging the corner to (300, 120) still leaves width / height at 2.
        Handle.BOTTOM_RIGHT.updateCropWindow(300, 120, 2f, IMAGE, 3);
        assertEquals(2f, Edge.getWidth() / Edge.getHeight(), 0.01f);
    }

    @Test
    public void touchFindsCornersBeforeCentreAndSidesOfASmallWindow() {
        window(100, 100, 300, 250);
        // Radius 24: (110, 90) is near the top-left corner. (200, 110) lies 10 px inside the top
        // edge of this 200x150 window yet counts as CENTER, and (10, 10) touches nothing.
        assertEquals(Handle.TOP_LEFT, CropHandleHelper.findTouchedHandle(110, 90, 100, 100, 300, 250, 24));
        assertEquals(Handle.CENTER, CropHandleHelper.findTouchedHandle(200, 110, 100, 100, 300, 250, 24));
        assertNull(CropHandleHelper.findTouchedHandle(10, 10, 100, 100, 300, 250, 24));
        window(100, 100, 180, 180);
        // In an 80x80 window, a point 10 px inside the left edge does pick the LEFT side.
        assertEquals(Handle.LEFT, CropHandleHelper.findTouchedHandle(110, 140, 100, 100, 180, 180, 24));
    }

    @Test
    public void fitScalesDownOnlyAndCentres() {
        // 2000x1000 in a 1000x1000 box scales by 0.5 to 1000x500, centred with top (1000 - 500) /
        // 2 = 250.
        assertEquals(new Rect(0, 250, 1000, 750), ImageFitCalculator.fitRect(2000, 1000, 1000, 1000));
        // 100x50 is not enlarged, only centred: left (1000 - 100) / 2 = 450, top (1000 - 50) / 2 =
        // 475.
        assertEquals(new Rect(450, 475, 550, 525), ImageFitCalculator.fitRect(100, 50, 1000, 1000));
    }

    @Test
    public void croppedImageMapsTheWindowToBitmapPixels() {
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        view.setImageBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        view.measure(200, 200);
        view.layout(0, 0, 200, 200);
        // picture shown at (0,50)-(200,150), half size; window 10% in
        assertWindow(20, 60, 180, 140);
        // The 160x80 view window at half scale maps to 320x160 bitmap pixels.
        Bitmap cropped = view.getCroppedImage();
        assertEquals(320, cropped.getWidth());
        assertEquals(160, cropped.getHeight());
        assertTrue(view.isCropAreaValid());
    }

    @Test
    public void revolverTurnsClockwiseAndFlips() {
        // A 2x1 bitmap: red on the left, blue on the right.
        Bitmap source = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        source.setPixel(0, 0, Color.RED);
        source.setPixel(1, 0, Color.BLUE);
        // A clockwise quarter turn gives 1x2 with red on top, and rotate recycles its input.
        Bitmap turned = BitmapRevolver.rotate(source, 90);
        assertTrue(source.isRecycled());
        assertEquals(1, turned.getWidth());
        assertEquals(Color.RED, turned.getPixel(0, 0));
        assertEquals(Color.BLUE, turned.getPixel(0, 1));
        // A y scale of -1 flips vertically, so blue moves to the top; a null bitmap gives null.
        Bitmap flipped = BitmapRevolver.scale(turned, 1, -1);
        assertEquals(Color.BLUE, flipped.getPixel(0, 0));
        assertNull(BitmapRevolver.scale(null, -1, 1));
    }

    @Test
    public void fittingAFrameAlreadyAtTheCanvasWidthKeepsIt() {
        // a frame from the resources is immutable; 200x100 fits a 200x150 canvas as it is
        Bitmap frame = Bitmap.createBitmap(new int[200 * 100], 200, 100, Bitmap.Config.ARGB_8888);
        Bitmap fitted = BitmapUtils.scaleBitmapToFit(frame, 200, 150);
        // The result is usable and keeps height 100 rather than being stretched to 150.
        assertFalse(fitted.isRecycled());
        assertEquals(100, fitted.getHeight());
    }

    @Test
    public void stickerHandleHitsAroundTheDrawnIcon() {
        Bitmap icon = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        StickerItem item = new StickerItem(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888), 200, 200, icon, icon);
        // Computes the corner positions that the handle checks use.
        item.onPositionChanged(null);
        // the delete icon is centred on the top-left corner (150, 170)
        assertTrue(item.isNearHandle(110, 170, StickerItem.MODE_DELETE));
        assertTrue(item.isNearHandle(150, 170, StickerItem.MODE_DELETE));
        // (150, 230) is the bottom-left corner, not the delete handle; (250, 230), the
        // bottom-right, is the expand handle.
        assertFalse(item.isNearHandle(150, 230, StickerItem.MODE_DELETE));
        assertTrue(item.isNearHandle(250, 230, StickerItem.MODE_EXPAND));
    }

    @Test
    public void textIsDrawnWithSmoothEdges() {
        Bitmap icon = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        TextItem item = new TextItem(RuntimeEnvironment.getApplication(), "Ag", 400, 100, 100, icon, icon);
        item.update();
        Bitmap text = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
        // The translation maps the item's centre at (100, 100) to the bitmap's centre, so the
        // whole item lands inside a bitmap of its own size.
        item.draw(new android.graphics.Canvas(text) {
            {
                translate(-100 + item.getWidth() / 2f, -100 + item.getHeight() / 2f);
            }
        });
        boolean partial = false;
        // Any pixel with alpha strictly between 0 and 255 shows anti-aliased edges; the outer loop
        // stops after the row where one is found.
        for (int y = 0; y < text.getHeight() && !partial; y++) {
            for (int x = 0; x < text.getWidth(); x++) {
                int alpha = Color.alpha(text.getPixel(x, y));
                partial |= alpha > 0 && alpha < 255;
            }
        }
        assertTrue(partial);
    }

    @Test
    public void aGraffitiItemIsHitInsideItsBoundsWithItsOwnPen() {
        GraffitiSelectableItem item = new GraffitiSelectableItem(GraffitiView.Pen.HAND) {
            public void draw(Canvas cv, GraffitiView graffitiView, Paint paint) {
            }

            public void updateBounds(Rect outRect) {
                // Bounds run 50 px either side horizontally and 20 px vertically around the item's
                // position.
                outRect.set(-50, -20, 50, 20);
            }
        };
        item.updatePosition(0, 100, 100);
        item.setScale(1);
        // (130, 110) is 30 px right of and 10 px below the position (100, 100), inside the bounds,
        // but it counts only for the item's own HAND pen; at 160, 60 px right, it misses.
        assertTrue(item.isPenHit(0, 130, 110, GraffitiView.Pen.HAND));
        assertFalse(item.isPenHit(0, 130, 110, GraffitiView.Pen.ERASER));
        assertFalse(item.isPenHit(0, 160, 110, GraffitiView.Pen.HAND));
    }

    @Test
    public void eraserPaintsTheSourceBackAndSaveHandsOverTheDrawing() {
        // White source, 100x100, shown in a 200x200 view.
        Bitmap source = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.WHITE);
        final Bitmap[] saved = new Bitmap[1];
        GraffitiView view = new GraffitiView(RuntimeEnvironment.getApplication(), source, null, true, new GraffitiCallback() {
            public void onReady() {
            }

            public void onSaveRequested(Bitmap result, Bitmap srcOriginal) {
                saved[0] = result;
            }

            public void onShapeChanged(GraffitiSelectableItem shape, boolean selected) {
            }

            public void onPenChanged(GraffitiView.Pen pen, float paintSize, float textSize) {
            }
        });
        view.layout(0, 0, 200, 200);
        view.setColor(Color.BLACK);
        view.setPaintSize(20);
        // A black horizontal stroke across the view, then an eraser stroke crossing it vertically
        // at x = 100.
        stroke(view, 20, 100, 180, 100);
        view.setPen(GraffitiView.Pen.ERASER);
        stroke(view, 100, 20, 100, 180);
        view.save();
        // Runs posted work so onSaveRequested has filled saved[0] before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // The saved bitmap has the source's 100 px size, not the view's. At the 2x fit, bitmap
        // (20, 50) lies on the black stroke and stays black, while (50, 50) sits at the crossing
        // and is painted back to the source's white.
        assertEquals(100, saved[0].getWidth());
        assertEquals(Color.BLACK, saved[0].getPixel(20, 50));
        assertEquals(Color.WHITE, saved[0].getPixel(50, 50));
    }

    /**
     * One stroke is a down, one move at the midpoint and an up, all with the same timestamp.
     */
    private static void stroke(GraffitiView view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
