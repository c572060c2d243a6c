/*
 * Lays its children out on a circular arc around a centre point and animates them flying out from,
 * or back into, that centre. The caller sets the arc's angles and a 1-9 zone through
 * setAngleRange. setPosition turns the zone into a centre offset from the middle of the view.
 * onMeasure sizes the view as a square big enough for the radius that spaces the children.
 * onLayout places them at that radius when expanded, or stacks them on the centre when collapsed.
 * toggle gives each child a staggered animation and flips the expanded flag; when the last-started
 * animation ends, animations are cleared, layout is redone and the listener is told.
 */
package screen.recorder.modules.live.common.livemenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import screen.recorder.R;
import screen.recorder.modules.animation.Rotate3dAnimation;
import screen.recorder.utils.DisplayUtils;

public class PathMenuLayout extends ViewGroup {
    private Context appContext;
    /**
     * Arc radius in px, computed by onMeasure and never below 70 dp.
     */
    private int radius;
    OnAllAnimationsEndListener allAnimationsEndListener = null;
    /**
     * Gap in px added between neighbouring children and used in the centre offset.
     */
    private int padding = 5;
    private float startAngle = 90.0F;
    private float endAngle = 270.0F;
    /**
     * Flipped by every toggle; onLayout uses it to choose the full radius or 0.
     */
    private boolean expanded = false;
    /**
     * setPosition's switch leaves the centre unchanged for any value outside 1-9.
     */
    private int position = 6;
    /**
     * Arc centre in view coordinates, recomputed from position before each layout and each child
     * animation.
     */
    private int centerX = 0;
    private int centerY = 0;
    private int childSize;

    /**
     * The first argument is the arc's angular span. The radius is chosen so that neighbouring
     * children, one angle step apart, are a chord of childSize + padding: r = ((childSize +
     * padding) / 2) / sin(step / 2). For example, 180 degrees with 5 children of 48 px and padding
     * 5 gives a 45-degree step and 26 / 0.383, about 67 px, which is then raised to radiusMin.
     * Fewer than two children get radiusMin.
     */
    private static int computeRadius(float startAngle, int childCount, int childSize, int padding, int radiusMin) {
        if (childCount < 2) {
            return radiusMin;
        } else {
            float angleInterval = startAngle == 360.0F ? startAngle / childCount : startAngle / (childCount - 1);
            int measureRadius = (int) ((float) ((childSize + padding) / 2) / Math.sin(Math.toRadians(angleInterval / 2.0F)));
            return Math.max(measureRadius, radiusMin);
        }
    }

    /**
     * Reverses child order when the menu is expanded, so collapsing runs the stagger from the last
     * child back to the first.
     */
    private static int resolveIndex(boolean expanded, int childCount, int index) {
        return expanded ? childCount - 1 - index : index;
    }

    /**
     * Each stagger step is factor x duration; the child's slot is normalised over the total and
     * passed through the interpolator. For example, 4 children with factor 0.1 and duration 100
     * give a step of 10 and a total of 40. Slot 2 is 0.5, which AccelerateInterpolator squares to
     * 0.25, giving 10 ms.
     */
    private static long getInterpolatedDelay(int childCount, boolean expanded, int index, float factor, long duration, Interpolator interpolator) {
        float delay = factor * duration;
        long offset = (long) (resolveIndex(expanded, childCount, index) * delay);
        float total = delay * childCount;
        float normalized = offset / total;
        return (long) (interpolator.getInterpolation(normalized) * total);
    }

    /**
     * 0 degrees points right, and angles grow clockwise because screen y grows downward; the
     * result is a childSize square centred on that point.
     */
    private static Rect computeChildRect(int centerX, int centerY, int radius, float angle, int childSize) {
        double x = centerX + radius * Math.cos(Math.toRadians(angle));
        double y = centerY + radius * Math.sin(Math.toRadians(angle));
        return new Rect((int) (x - childSize / 2), (int) (y - childSize / 2), (int) (x + childSize / 2), (int) (y + childSize / 2));
    }

    /**
     * Expand animation: a Rotate3dAnimation to the target offsets with a 0 to 720 angle pair.
     * Fill-after keeps the child at the end point until finishAnimations clears it.
     */
    private static Animation createMoveAnimation(float fromX, float toX, float fromY, float toY, long startOffset, long duration, Interpolator interpolator) {
        Animation anim = new Rotate3dAnimation(0.0F, toX, 0.0F, toY, 0.0F, 720.0F);
        anim.setStartOffset(startOffset);
        anim.setDuration(duration);
        anim.setInterpolator(interpolator);
        anim.setFillAfter(true);
        return anim;
    }

    public PathMenuLayout(Context context) {
        super(context);
        appContext = context;
    }

    /**
     * Reads the arc angles and child size from the ArcLayout styleable, defaulting to 90-270
     * degrees and 0 px; a negative size is raised to 0.
     */
    public PathMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.ArcLayout, 0, 0);
            this.startAngle = a.getFloat(R.styleable.ArcLayout_fromDegrees, 90.0F);
            this.endAngle = a.getFloat(R.styleable.ArcLayout_toDegrees, 270.0F);
            this.childSize = a.getDimensionPixelSize(R.styleable.ArcLayout_childSize, 0);
            this.childSize = Math.max(this.childSize, 0);
            a.recycle();
        }
        appContext = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int radiusMin = DisplayUtils.dipToPx(appContext, 70.0F);
        float angleDelta = Math.abs(this.endAngle - this.startAngle);
        int childCount = this.getChildCount();
        this.radius = computeRadius(angleDelta, childCount, this.childSize, this.padding, radiusMin);
        // The square is the diameter plus one child, the padding and a 20 px margin; radius 140
        // with childSize 48 gives 280 + 48 + 5 + 20 = 353 px.
        int ringRadius = this.radius * 2;
        int size = ringRadius + this.childSize + this.padding + 20;
        this.setMeasuredDimension(size, size);

        int i;
        //子View按固定尺寸测量
        for (i = 0; i < childCount; ++i) {
            View child = this.getChildAt(i);
            int childSpecW = MeasureSpec.makeMeasureSpec(this.childSize, MeasureSpec.EXACTLY);
            int childSpecH = MeasureSpec.makeMeasureSpec(this.childSize, MeasureSpec.EXACTLY);
            child.measure(childSpecW, childSpecH);
        }
    }

    /**
     * Works out where the child should end up and turns that into an offset from its current
     * layout position: on the arc when collapsed, at the centre when expanded. It then attaches a
     * staggered animation.
     */
    private void startChildAnimation(final View child, final int layoutIndex, final long duration) {
        boolean wasExpand = this.expanded;
        this.setPosition(this.position);
        // Radius 0 when currently expanded makes the target the centre.
        int radius = wasExpand ? 0 : this.radius;
        int childCount = this.getChildCount();

        float angleInterval;
        if (Math.abs(this.endAngle - this.startAngle) == 360.0F) {
            angleInterval = (this.endAngle - this.startAngle) / childCount;
        } else {
            // A single child has no interval and sits at startAngle, as onLayout places it.
            angleInterval = (this.endAngle - this.startAngle) / Math.max(childCount - 1, 1);
        }

        final boolean isLast;
        float angle = this.startAngle + layoutIndex * angleInterval;
        Rect rect = computeChildRect(centerX, centerY, radius, angle, this.childSize);
        float dx = rect.left - child.getLeft();
        float dy = rect.top - child.getTop();

        // Expanding on API 22 and above overshoots for a bounce; collapsing and older versions
        // accelerate.
        Interpolator interpolator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? (this.expanded ? new AccelerateInterpolator() : new OvershootInterpolator(1.5F)) : new AccelerateInterpolator();

        long delay = getInterpolatedDelay(childCount, expanded, layoutIndex, 0.1F, duration, interpolator);
        Animation anim;
        if (this.expanded) {
            anim = createMoveAndSpinSet(0.0F, dx, 0.0F, dy, delay, duration, interpolator);
        } else {
            anim = createMoveAnimation(0.0F, dx, 0.0F, dy, delay, duration, interpolator);
        }


        // The child that starts last in this stagger triggers the completion step.
        isLast = resolveIndex(wasExpand, childCount, layoutIndex) == childCount - 1;

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isLast) {
                    // Posting defers the cleanup until the current animation callback has
                    // returned.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishAnimations();
                        }
                    }, 0L);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        child.setAnimation(anim);
    }

    /**
     * Collapse animation: a Rotate3dAnimation with angles 360 to 720 that waits half the duration
     * past the stagger and runs for the other half. Duration 100 gives an offset + 50 start and a
     * 50 ms run.
     */
    private static Animation createMoveAndSpinSet(float fromX, float toX, float fromY, float toY, long startOffset, long duration, Interpolator interpolator) {
        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(true);
        long halfDuration = duration / 2L;
        Animation anim1 = new Rotate3dAnimation(0.0F, toX, 0.0F, toY, 360.0F, 720.0F);
        anim1.setStartOffset(startOffset + halfDuration);
        anim1.setDuration(duration - halfDuration);
        anim1.setInterpolator(interpolator);
        anim1.setFillAfter(true);
        set.addAnimation(anim1);
        return set;
    }

    /**
     * Clearing animations and requesting layout lets onLayout's positions, now using the flipped
     * expanded flag, take over before the listener is notified.
     */
    private void finishAnimations() {
        int N = this.getChildCount();

        for (int i = 0; i < N; ++i) {
            View child = this.getChildAt(i);
            child.clearAnimation();
        }

        this.requestLayout();
        if (this.allAnimationsEndListener != null) {
            this.allAnimationsEndListener.onAllAnimationsEnd();
        }

    }

    /**
     * Distance the centre is shifted from the middle: the radius plus twice the padding.
     */
    private int getRadiusAndPadding() {
        return this.radius + (this.padding * 2);
    }

    /**
     * Always records the zone but recentres and relayouts only when an angle changed; a new zone
     * with the same arc is picked up by the next layout or animation, since both call setPosition.
     */
    public void setAngleRange(float startAngle, float endAngle, int position) {
        this.position = position;
        if (this.startAngle != startAngle || this.endAngle != endAngle) {
            this.startAngle = startAngle;
            this.endAngle = endAngle;
            this.setPosition(position);
            this.requestLayout();
        }

    }

    /**
     * Shifts the centre by radius + 2 x padding toward the zone's corner or edge, so an arc
     * pointing back into the view fits the square. Zone 6, for example, puts it right of the
     * middle for the left half-circle. It reads the current width and height, so it needs a
     * completed layout.
     */
    public void setPosition(int position) {
        switch (position) {
            case 1:
                this.centerX = this.getWidth() / 2 - this.getRadiusAndPadding();
                this.centerY = this.getHeight() / 2 - this.getRadiusAndPadding();
                break;
            case 2:
                this.centerX = this.getWidth() / 2;
                this.centerY = this.getHeight() / 2 - this.getRadiusAndPadding();
                break;
            case 3:
                this.centerX = this.getWidth() / 2 + this.getRadiusAndPadding();
                this.centerY = this.getHeight() / 2 - this.getRadiusAndPadding();
                break;
            case 4:
                this.centerX = this.getWidth() / 2 - this.getRadiusAndPadding();
                this.centerY = this.getHeight() / 2;
                break;
            case 5:
                this.centerX = this.getWidth() / 2;
                this.centerY = this.getHeight() / 2;
                break;
            case 6:
                this.centerX = this.getWidth() / 2 + this.getRadiusAndPadding();
                this.centerY = this.getHeight() / 2;
                break;
            case 7:
                this.centerX = this.getWidth() / 2 - this.getRadiusAndPadding();
                this.centerY = this.getHeight() / 2 + this.getRadiusAndPadding();
                break;
            case 8:
                this.centerX = this.getWidth() / 2;
                this.centerY = this.getHeight() / 2 + this.getRadiusAndPadding();
                break;
            case 9:
                this.centerX = this.getWidth() / 2 + this.getRadiusAndPadding();
                this.centerY = this.getHeight() / 2 + this.getRadiusAndPadding();
        }

    }

    /**
     * With animate, each child gets a 100 ms animation based on the state before the flip; without
     * it, layout is just redone. In both cases expanded flips and the view redraws.
     */
    public void toggle(boolean animate, int position) {
        this.position = position;
        if (animate) {
            int N = this.getChildCount();

            for (int i = 0; i < N; ++i) {
                View child = this.getChildAt(i);
                this.startChildAnimation(child, i, 100L);
            }
        }

        this.expanded = !this.expanded;
        if (!animate) {
            this.requestLayout();
        }

        this.invalidate();
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public int getChildSize() {
        return this.childSize;
    }

    public int getRadius() {
        return this.radius;
    }


    //布局
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places children in index order from startAngle in equal steps of the span, dividing by
        // the count for a full circle and by count - 1 otherwise. They go at the full radius when
        // expanded, or all on the centre when collapsed.
        this.setPosition(this.position);
        int startRadius = this.expanded ? this.radius : 0;
        int childCount = this.getChildCount();
        float angleInterval;
        if (Math.abs(this.endAngle - this.startAngle) == 360.0F) {
            angleInterval = Math.abs(this.endAngle - this.startAngle) / childCount;
        } else {
            angleInterval = Math.abs(this.endAngle - this.startAngle) / (childCount - 1);
        }

        float angle = this.startAngle;

        for (int i = 0; i < childCount; ++i) {
            Rect rect = computeChildRect(this.centerX, this.centerY, startRadius, angle, this.childSize);
            angle += angleInterval;
            View updateView = this.getChildAt(i);
            updateView.layout(rect.left, rect.top, rect.right, rect.bottom);
        }

    }

    /**
     * Ignores negative or unchanged sizes; otherwise it triggers a new measure and layout.
     */
    public void setChildSize(int childSize) {
        if (this.childSize != childSize && childSize >= 0) {
            this.childSize = childSize;
            this.requestLayout();
        }
    }

    public void setOnListenerAllAnimationsEnd(OnAllAnimationsEndListener listener) {
        this.allAnimationsEndListener = listener;
    }

    /**
     * Called after the last-started child's toggle animation ends and layout has been requested.
     */
    public interface OnAllAnimationsEndListener {
        void onAllAnimationsEnd();
    }
}
