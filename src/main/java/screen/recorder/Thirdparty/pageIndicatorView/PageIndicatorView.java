/*
 * Draws a horizontal row of equal dots sized from screen density, colouring the dot at the
 * selection index differently from the rest. Setters store the count, selection and colours and
 * request a redraw. A count change also requests layout, because onMeasure derives the wanted size
 * from the count. onDraw lays the dots out from the left padding, using the same radius and
 * spacing.
 */
package screen.recorder.Thirdparty.pageIndicatorView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import screen.recorder.Thirdparty.pageIndicatorView.animation.type.AnimationType;

/**
 * A row of dots, one per page, the selected one drawn in the selected colour.
 */
public class PageIndicatorView extends View {
    /**
     * Shared by every dot; onDraw switches its colour per dot rather than holding one paint per
     * colour.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private int count;
    private int selection;
    private int selectedColor = Color.WHITE;
    private int unselectedColor = Color.GRAY;
    private AnimationType animationType = AnimationType.NONE;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Radius 4 and gap 8 in dp: at density 2 these become 8 px and 16 px.
        radius = 4 * density;
        spacing = 8 * density;
    }

    public void setAnimationType(AnimationType type) {
        animationType = type;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setUnselectedColor(int color) {
        unselectedColor = color;
        invalidate();
    }

    public void setCount(int count) {
        // Negative counts clamp to zero, which makes onMeasure ask for no space and onDraw draw
        // nothing.
        this.count = Math.max(count, 0);
        requestLayout();
        invalidate();
    }

    public int getCount() {
        return count;
    }

    public void setSelection(int position) {
        // Out-of-range positions are ignored and keep the previous selection, and so is any
        // position while the count is 0.
        if (position >= 0 && position < count) {
            selection = position;
            invalidate();
        }
    }

    public int getSelection() {
        return selection;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the dots plus the gaps between them: count 3 at density 2 gives 3*16 + 2*16 =
        // 80 px before padding.
        int width = count == 0 ? 0 : (int) (count * 2 * radius + (count - 1) * spacing) + getPaddingLeft() + getPaddingRight();
        int height = count == 0 ? 0 : (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float x = getPaddingLeft() + radius;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? selectedColor : unselectedColor);
            canvas.drawCircle(x, y, radius, paint);
            // Steps by one dot width plus the gap, so with the numbers above the centres sit at
            // paddingLeft + 8, + 32 and + 56.
            x += 2 * radius + spacing;
        }
    }
}
