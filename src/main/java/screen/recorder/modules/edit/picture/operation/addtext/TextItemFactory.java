/*
 * Builds the items placed on the editing view: text items, bitmap stickers and rotatable
 * photo-frame stickers. Each method turns a gravity code and two offsets into an anchor point in
 * the target area, then builds the item with flip and delete icon bitmaps decoded from resources
 * where the item takes them. The shared gravity switch falls through from case 4 into case 3, so
 * case 4 flips both axes.
 */
package screen.recorder.modules.edit.picture.operation.addtext;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import screen.recorder.R;
import screen.recorder.modules.edit.picture.operation.photoframe.RotatableSticker;

public class TextItemFactory {

    /**
     * Used for resource decoding, display metrics and the toast shown for empty text.
     */
    private Activity activity;
    private int screenWidth;
    private int screenMaxWidth;

    /**
     * Reads the display width once when the factory is built.
     */
    public TextItemFactory(Activity activity) {
        this.activity = activity;
        if (screenWidth == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenMaxWidth = dm.widthPixels;
        }
    }


    public StickerItem createBitmapItem(Bitmap bitmap, AddTextView boundView, int gravity, int offsetX, int offsetY) {
        Bitmap bitmapFlip = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_text_flip);
        Bitmap bitmapDelete = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_text_delete);

        int viewWidth = boundView.getWidth();
        int viewHeight = boundView.getHeight();
        // 2: offset from the right, 3: from the bottom, 4: from right and bottom, 5: centered
        switch (gravity) {
            case 2:
                offsetX = viewWidth - offsetX;
                break;
            // Falls into case 3. For example, with a 1080×1920 view and offsets 150, 100, gravity
            // 4 gives the point (930, 1820).
            case 4:
                offsetX = viewWidth - offsetX;
            case 3:
                offsetY = viewHeight - offsetY;
                break;
            case 5:
                offsetX = viewWidth / 2;
                offsetY = viewHeight / 2;
                break;
            default:
                break;
        }

        StickerItem item = new StickerItem(bitmap,offsetX, offsetY, bitmapFlip, bitmapDelete);
        // Sets the sticker's position to the fixed point (20, 20) after construction.
        item.onPositionChanged(new Point(20, 20));
        return item;
    }

    /**
     * Uses boundView's current size, so the view must already be laid out. With gravity 5 the
     * offsets are ignored; a 900×1200 view anchors the text at (450, 600).
     */
    public TextItem createTextItem(String text, AddTextView boundView, int gravity, int offsetX, int offsetY) {
        // Empty text is refused here with a toast and a null return, which callers must check.
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(activity, "Please add text.", Toast.LENGTH_SHORT).show();
            return null;
        }

        int viewWidth = boundView.getWidth();
        int viewHeight = boundView.getHeight();
        // 2: offset from the right, 3: from the bottom, 4: from right and bottom, 5: centered
        switch (gravity) {
            case 2:
                offsetX = viewWidth - offsetX;
                break;
            case 4:
                offsetX = viewWidth - offsetX;
            case 3:
                offsetY = viewHeight - offsetY;
                break;
            case 5:
                offsetX = viewWidth / 2;
                offsetY = viewHeight / 2;
                break;
            default:
                break;
        }

        Bitmap bitmapFlip = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_text_flip);
        Bitmap bitmapDelete = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_text_delete);

        // The view width is passed along with the anchor point.
        TextItem item = new TextItem(activity, text, viewWidth, offsetX, offsetY, bitmapFlip, bitmapDelete);
        item.setEditable(true);
        return item;
    }

    /**
     * Uses the given maxWidth and maxHeight as the area instead of a view's size. The switch works
     * as in the other methods.
     */
    public RotatableSticker createPhotoFrameItem(Bitmap bitmap, int maxWidth, int maxHeight, int gravity, int offsetX, int offsetY) {
        // 2: offset from the right, 3: from the bottom, 4: from right and bottom, 5: centered
        switch (gravity) {
            case 2:
                offsetX = maxWidth - offsetX;
                break;
            case 4:
                offsetX = maxWidth - offsetX;
            case 3:
                offsetY = maxHeight - offsetY;
                break;
            case 5:
                offsetX = maxWidth / 2;
                offsetY = maxHeight / 2;
                break;
            default:
                break;
        }

        RotatableSticker sticker = new RotatableSticker(bitmap, offsetX, offsetY);

        sticker.refresh();

        return sticker;
    }
}
