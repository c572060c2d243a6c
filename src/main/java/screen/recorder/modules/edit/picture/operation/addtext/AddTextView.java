/*
 * Lets the user place, select, drag, scale, rotate and delete stickers and text items drawn over a
 * fixed background bitmap. Items live in one list whose order is the drawing order, so the last
 * item is on top, and touching an item moves it to the end. onTouchEvent sends one-pointer events
 * to handleSingleTouch and all others to handleMultiTouch. Both handlers share the start* fields,
 * lastTouch and the dragging and rotating flags: a down event sets them and later move events read
 * them. A tap on an editable item that was already selected when the previous gesture ended, or
 * that was just added, is reported to the OnTextClickListener.
 */
package screen.recorder.modules.edit.picture.operation.addtext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AddTextView extends View {

  /**
   * Called from ACTION_UP with the current selection cast to TextItem.
   */
  public interface OnTextClickListener {
    void onTextClick(final TextItem item);
  }

  private List<StickerItem> items = new ArrayList<>();
  private Bitmap bitmap;
  /**
   * Covers the bitmap at the view origin; onDraw clips to it, and a drag may not move an item's
   * position outside it.
   */
  private Rect bounds;
  private Paint paint = new Paint();
  OnTextClickListener listener;
  /**
   * Scale that addItem gives to non-editable items; setPicScale changes it for items added later.
   */
  private float defaultScale = 0.4f;
  /**
   * Editable item that was selected when the last gesture ended, or the one just added; ACTION_UP
   * compares it with the current selection to detect a tap on an already selected text.
   */
  private StickerItem lastSelected = null;
  /**
   * When false, addItem drops every existing item, so only one is kept.
   */
  private boolean multiAdd;

  public AddTextView(Context context, Bitmap bitmap) {
    super(context);
    this.bitmap = bitmap;
    if (this.bitmap == null) {
      throw new RuntimeException("Bitmap is null!!!");
    }
    int w = this.bitmap.getWidth();
    int h = this.bitmap.getHeight();
    this.bounds = new Rect(0, 0, w, h);
  }

  // drawing

  private void drawItems(Canvas canvas) {
    // Draws in list order, so later items cover earlier ones.
    for (StickerItem item : items) {
      if (item != null) {
        item.draw(canvas);
      }
    }
  }

  // event handling

  private boolean dragging = false;
  private boolean rotating = false;
  /**
   * Whether the item hit on ACTION_DOWN was selected before that touch; a tap on the delete handle
   * removes the item only if it was.
   */
  private boolean wasSelected = true;
  /**
   * Set by any ACTION_MOVE; a down and up without it counts as a tap.
   */
  private boolean moved = false;
  /**
   * Finger distance and angle, and the item's scale and rotation, captured when a pinch or handle
   * gesture starts; each move computes its result relative to these.
   */
  private float startDistance = 0;
  private float startScale = 0;
  private float startAngle = 0;
  private float startRotation = 0;
  private Point lastTouch = new Point(0, 0);

  /**
   * On the second finger down it records the finger distance and angle and the selected item's
   * scale and rotation; each move then sets either a new scale or a new rotation on the first
   * selected item, never both.
   */
  private void handleMultiTouch(final MotionEvent event) {
    try {
      // After masking, ACTION_POINTER_1_DOWN and ACTION_POINTER_1_UP match any extra pointer going
      // down or up, whatever its index.
      final int action = event.getAction() & MotionEvent.ACTION_MASK;
      switch (action) {
        case MotionEvent.ACTION_POINTER_1_UP: {
          // A drag goes on with the finger still down, from where that finger is now.
          int rest = event.getActionIndex() == 0 ? 1 : 0;
          lastTouch.set((int) event.getX(rest), (int) event.getY(rest));
          break;
        }
        case MotionEvent.ACTION_POINTER_1_DOWN: {
          float x1 = event.getX(0);
          float x2 = event.getX(1);
          float y1 = event.getY(0);
          float y2 = event.getY(1);
          float dx = x2 - x1;
          float dy = y2 - y1;
          distance = (float) Math.sqrt(dx * dx + dy * dy);
          startDistance = distance;
          // atan2 takes (dx, dy) here, so the angle is measured from the y axis; moves subtract
          // the new angle from this one, as the handle rotation does.
          startRotation = (float) Math.toDegrees(Math.atan2(dx, dy));
          for (StickerItem item : items) {
            if (item.isSelected()) {
              startScale = item.getScale();
              startAngle = item.getRotation();
              break;
            }
          }
          break;
        }
        case MotionEvent.ACTION_MOVE: {
          float x1 = event.getX(0);
          float x2 = event.getX(1);
          float y1 = event.getY(0);
          float y2 = event.getY(1);
          float dx = x2 - x1;
          float dy = y2 - y1;
          distance = (float) Math.sqrt(dx * dx + dy * dy);
          // If both fingers started at the same point, startDistance is 0, the ratio becomes
          // infinite or NaN, and the range check below rejects it.
          float scaleRatio = distance / startDistance;
          // Example: fingers 200px apart at the start and 300px apart now, with startScale 1, give
          // a scale of 1.5.
          float scale = startScale * scaleRatio;
          angle = (float) Math.toDegrees(Math.atan2(dx, dy));
          float dif = startRotation - angle;
          for (StickerItem item : items) {
            // Changes apply only while the proposed scale stays strictly between 0.1 and 10, so an
            // out-of-range scale also blocks rotation.
            if (item.isSelected() && scale < 10f && scale > 0.1f) {
              float rotationStep = 1f;
              // rotationStep is 1, so this only rounds to whole degrees.
              float rotationR = Math.round((startAngle + dif) / rotationStep);
              double scaleD = scale - item.getScale();
              double rotationD = rotationR - item.getRotation();
              // Whichever change is larger wins, with the scale change counted twice: going from
              // scale 1.0 to 1.5 counts as 1.0, so a rotation change of 3 degrees wins, while no
              // change in rotation lets the scale through.
              if (Math.abs(scaleD * 2) > Math.abs(rotationD)) {
                item.setScale(scale);
              } else {
                // The % keeps the stored angle within (-360, 360) and keeps its sign.
                item.setRotation(rotationR % 360f);
              }
              break;
            }
          }
          break;
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Returns the first selected item in list order, or null; the touch and add code leave at most
   * one item selected.
   */
  private StickerItem getSelected() {
    for (StickerItem item : items) {
      if (item.isSelected()) {
        return item;
      }
    }
    return null;
  }

  /**
   * Sets the color and font on the selected item and re-renders its bitmap; a missing or
   * non-editable selection is ignored, and errors are only logged.
   */
  public void updateSelectedText(int color, String font) {
    try {
      final StickerItem selected = getSelected();
      if (selected == null) return;
      if (!selected.isEditable()) return;
      ((TextItem) selected).setColor(color);
      ((TextItem) selected).setFontName(font);

      ((TextItem) selected).update();
      // Redraws only if the item is still in the list.
      final int index = items.indexOf(selected);
      if (index >= 0) {
        invalidate();
      }
    } catch(Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Adds the item on top as the only selected one; without multiAdd, all earlier items are removed
   * first.
   */
  public void addItem(final StickerItem item) {
    if (item == null) {
      return;
    }
    if (!multiAdd) {
      if (items != null) {
        items.clear();
      }
    }

    item.setSelected(true);
    // Non-editable items start at defaultScale; editable ones keep their scale and become
    // lastSelected, so the first tap on them is already reported as a text click.
    if (!item.editable) {
      item.setScale(defaultScale);
    } else {
      lastSelected = item;
    }

    // The new item is not in the list yet, so this clears every other selection and leaves the new
    // item selected.
    for (int i = 0; i < items.size(); i++){
      items.get(i).setSelected(false);
    }

    items.add(item);
    invalidate();
  }

  public boolean hasSelection(){
    return getSelected()!=null;
  }

  public void clearSelection(){
    StickerItem selected=getSelected();
    if(selected!=null){
      selected.setSelected(false);
    }
    invalidate();
  }

  public boolean hasItems() {
    return items != null && items.size() > 0;
  }

  /**
   * ACTION_DOWN picks the topmost item under the finger or its handles and chooses between delete,
   * rotate/scale and drag; ACTION_MOVE carries out that choice, and ACTION_UP reports a tap on an
   * already selected text.
   */
  private void handleSingleTouch(final MotionEvent event) {
    try {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
          dragging = false;
          rotating = false;
          moved = false;
          int selectIndex = -1;
          // Search from the top layer down for an item under the touch point
          int len = items.size() - 1;
          for (int i = len; i >= 0; --i) {
            final StickerItem item = items.get(i);
            // if the item contains the touch point, or its handles, use it
            if (item.contains(event.getX(), event.getY()) ||
                item.isNearHandle(event.getX(), event.getY(), StickerItem.MODE_EXPAND) ||
                item.isNearHandle(event.getX(), event.getY(), StickerItem.MODE_DELETE)) {
              wasSelected = item.isSelected();
              item.setSelected(true);
              // Move the hit item to the top of the list
              items.remove(i);
              items.add(item);
              selectIndex = items.size() - 1;
              break;
            }
          }
          // Nothing was hit: search once more
          if (selectIndex < 0) {
            for (int i = len; i >= 0; --i) {
              final StickerItem item = items.get(i);
              // if the item contains the touch point, or its handles, use it
              if (item.contains(event.getX(), event.getY()) ||
                  item.isNearHandle(event.getX(), event.getY(), StickerItem.MODE_EXPAND) ||
                  item.isNearHandle(event.getX(), event.getY(), StickerItem.MODE_DELETE)) {
                wasSelected = item.isSelected();
                item.setSelected(true);
                // Move the hit item to the top of the list
                items.remove(i);
                items.add(item);
                selectIndex = items.size() - 1;
                break;
              }
            }
          }

          // Deselects everything except the hit item; when nothing was hit, selectIndex is -1 and
          // every item is deselected.
          for (int i = 0; i < items.size(); i++){
            final StickerItem item = items.get(i);
            if (i != selectIndex) {
              item.setSelected(false);
            }
          }

          final StickerItem selected = getSelected();
          if (selected != null) {
            if (selected.isNearHandle(event.getX(), event.getY(), StickerItem.MODE_DELETE)) {
              // The first touch on an unselected item's delete corner only selects it.
              if (!wasSelected) {
                return;
              }
              items.remove(selected);
            } else if (selected.isNearHandle(event.getX(), event.getY(), StickerItem.MODE_EXPAND)) {
              // The expand handle drives both scale and rotation, measured from the item's anchor
              // instead of between two fingers.
              rotating = true;
              float fx = event.getX();
              float fy = event.getY();
              float fdx = fx - selected.getAnchor().x;
              float fdy = fy - selected.getAnchor().y;
              distance = (float) Math.sqrt(fdx * fdx + fdy * fdy);
              startDistance = distance;
              startRotation = (float) Math.toDegrees(Math.atan2(fdx, fdy));
              startScale = selected.getScale();
              startAngle = selected.getRotation();
            } else if (selected.contains(event.getX(), event.getY())) {
              dragging = true;
              lastTouch.x = (int) event.getX();
              lastTouch.y = (int) event.getY();
            }
          }
          break;
        }
        case MotionEvent.ACTION_UP: {
          // Dragging with no move means the touch started on the item body and lifted in place.
          if (dragging && !this.moved) {
            if (lastSelected != null
                && lastSelected.isEditable()
                && lastSelected.equals(getSelected())) {
              if (listener != null) {
                listener.onTextClick((TextItem) getSelected());
              }
            }
          }
          // Remembered for the next gesture, so a following tap on the same editable item fires
          // the listener.
          lastSelected = getSelected();
          dragging = false;
          rotating = false;
          this.moved = false;
          break;
        }
        case MotionEvent.ACTION_MOVE: {
          moved = true;
          if (dragging) {
            int x1 = (int) event.getX();
            int y1 = (int) event.getY();
            int dx1 = x1 - lastTouch.x;
            int dy1 = y1 - lastTouch.y;
            lastTouch.x = x1;
            lastTouch.y = y1;

            final StickerItem selected = getSelected();
            Point p = selected.getPosition();

            // A step that would put the position outside the bitmap is skipped, not clamped;
            // lastTouch is already updated, so that motion is not applied later.
            if (p.x + dx1 >= this.bounds.left &&
                p.x + dx1 <= this.bounds.right &&
                p.y + dy1 >= this.bounds.top &&
                p.y + dy1 <= this.bounds.bottom) {
              selected.translate(dx1, dy1);
            }
          }
          if (rotating) {
            final StickerItem selected = getSelected();
            float fx = event.getX();
            float fy = event.getY();
            float fdx = fx - selected.getAnchor().x;
            float fdy = fy - selected.getAnchor().y;
            distance = (float) Math.sqrt(fdx * fdx + fdy * fdy);
            float scaleRatio = distance / startDistance;
            float scale = startScale * scaleRatio;
            angle = (float) Math.toDegrees(Math.atan2(fdx, fdy));
            float dif = startRotation - angle;
            // Uses the same range check and the same choice between scale and rotation as the
            // two-finger pinch.
            if (scale < 10f && scale > 0.1f) {
              float rotationStep = 1f;
              float rotationR = Math.round((startAngle + dif) / rotationStep);

              double scaleD = scale - selected.getScale();
              double rotationD = rotationR - selected.getRotation();
              if (Math.abs(scaleD * 2) > Math.abs(rotationD)) {
                selected.setScale(scale);
              } else {
                selected.setRotation(rotationR % 360);
              }
            }

          }
          break;
        }
      }
      cancelLongPress();
    } catch(Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (bitmap == null) return;
    if (bitmap.isRecycled()) return;
    // background
    int clipCount = canvas.save();
    canvas.clipRect(this.bounds);
    canvas.drawBitmap(bitmap, 0, 0, paint);
    drawItems(canvas);
    canvas.restoreToCount(clipCount);

    for (StickerItem item : items) {
      if (item != null && item.isSelected()) {
        item.drawWithHandles(canvas);
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A pointer-up event still counts the lifting finger, so the last two-finger event goes to
    // handleMultiTouch and later one-finger moves continue the drag from lastTouch.
    if (event.getPointerCount() == 1) {
      handleSingleTouch(event);
    } else {
      handleMultiTouch(event);
    }
    invalidate();
    super.onTouchEvent(event);
    // Returning true keeps this view receiving the rest of the gesture.
    return true;
  }

  /**
   * Scratch values written by the touch handlers; only their start* copies carry over between
   * events.
   */
  float distance;
  float angle;

  // public

  public void setMultiAdd(boolean multiAdd) {
    this.multiAdd = multiAdd;
  }

  public void setOnListener(OnTextClickListener listener) {
    this.listener = listener;
  }

  /**
   * Only affects non-editable items added afterwards.
   */
  public void setPicScale(float scale) {
    defaultScale = scale;
  }
}
