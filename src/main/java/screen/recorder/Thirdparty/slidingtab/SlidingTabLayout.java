/*
 * Builds one inflated tab per adapter page inside an inner LinearLayout strip and keeps the strip
 * in step with the pager. Scroll events move the underline and the horizontal scroll position, and
 * selection events recolour the titles. Most configuration setters only store values, so the tab
 * layout ids, title colours and even distribution should be set before setViewPager, which reads
 * them while inflating. The indicator and divider colour setters redraw at once. Clicking a tab
 * sets the pager's current item, and that change comes back through the same internal listener.
 */
package screen.recorder.Thirdparty.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import screen.recorder.modules.main.MainPagerAdapter;

/**
 * Tab strip for a ViewPager: one custom tab view per page (title and icon), an indicator under the
 * selected tab and dividers between tabs. It takes the pager's page-change listener slot and
 * forwards every event to the listener given in {@link #setOnPageChangeListener}, so each page
 * change reaches that listener once.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * The only child of this scroll view; the tab views are its children, so a child index equals
     * a page position.
     */
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private int tabViewLayoutId;
    private int tabViewTextId;
    private int tabViewIconId;
    private boolean distributeEvenly;
    private int titleColor;
    private int selectedTitleColor;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport lets the strip stretch to the full width when the tabs need less, which
        // lets evenly distributed tabs share that width.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setSelectedTitleColor(int color) {
        selectedTitleColor = color;
    }

    public void setTitleColor(int color) {
        titleColor = color;
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    public void setDividerColors(int... colors) {
        tabStrip.dividerColors = colors;
        tabStrip.invalidate();
    }

    public void setCustomTabView(int layoutResId, int textViewId, int iconViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextId = textViewId;
        tabViewIconId = iconViewId;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // Old tabs are dropped first, so calling this again rebuilds the strip; a null pager
        // leaves the strip empty.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager != null) {
            // Fills the pager's single listener slot for this setter, so a listener set directly
            // on the pager afterwards would replace this one and cut the strip off.
            pager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Inflated with the strip as parent but not attached, so the view gets LinearLayout
            // params, which the cast below depends on.
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            TextView title = (TextView) tabView.findViewById(tabViewTextId);
            ImageView icon = (ImageView) tabView.findViewById(tabViewIconId);
            title.setText(adapter.getPageTitle(i));
            // Icons are filled only for a MainPagerAdapter, whose getPageType result is used as a
            // drawable resource id; other adapters, or layouts without the icon view, keep the
            // layout's own image.
            if (icon != null && adapter instanceof MainPagerAdapter) {
                icon.setImageResource(((MainPagerAdapter) adapter).getPageType(i));
            }
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Zero width with weight 1 makes every tab take an equal share of the strip width.
                lp.width = 0;
                lp.weight = 1;
            }
            // Final copy of the loop index for the click listener.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
        }
        // Marks the pager's current page at once, so titles match it before any page event
        // arrives.
        updateSelection(viewPager.getCurrentItem());
    }

    private void updateSelection(int selected) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tabView = tabStrip.getChildAt(i);
            // The selected state lets state-list drawables in the tab layout react, alongside the
            // title colour set on the next line.
            tabView.setSelected(i == selected);
            ((TextView) tabView.findViewById(tabViewTextId)).setTextColor(i == selected ? selectedTitleColor : titleColor);
        }
    }

    private void scrollToTab(int tabIndex, float offset) {
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // Puts the tab's left edge plus the swiped fraction of its width at the left edge: a
            // tab at 200 px and 120 px wide, halfway through a swipe, scrolls to 260.
            // HorizontalScrollView clamps this to its scroll range.
            scrollTo(selectedChild.getLeft() + (int) (offset * selectedChild.getWidth()), 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left of the swipe and positionOffset is its fraction
            // towards the next page; TabStrip uses both to slide the indicator.
            tabStrip.selectedPosition = position;
            tabStrip.selectionOffset = positionOffset;
            tabStrip.invalidate();
            scrollToTab(position, positionOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.selectedPosition = position;
            // Zero offset snaps the indicator fully under the selected tab.
            tabStrip.selectionOffset = 0f;
            tabStrip.invalidate();
            updateSelection(position);
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * Draws over its tab children: an indicator bar of indicatorHeight along the bottom and short
     * vertical dividers between neighbours.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int indicatorHeight;
        private int[] indicatorColors = {0xFF33B5E5};
        private int[] dividerColors = {0x20000000};
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns it on.
            setWillNotDraw(false);
            indicatorHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int count = getChildCount();
            // Skips the indicator when the stored position is past the current children, for
            // example after a rebuild with fewer pages.
            if (count > 0 && selectedPosition < count) {
                View selected = getChildAt(selectedPosition);
                float left = selected.getLeft();
                float right = selected.getRight();
                if (selectionOffset > 0f && selectedPosition < count - 1) {
                    View next = getChildAt(selectedPosition + 1);
                    // Blends linearly towards the next tab: with offset 0.25, the selected tab
                    // spanning 0 to 100 and the next spanning 100 to 260, the bar spans 25 to 140.
                    left = selectionOffset * next.getLeft() + (1f - selectionOffset) * left;
                    right = selectionOffset * next.getRight() + (1f - selectionOffset) * right;
                }
                // Colours cycle by position, so a single colour serves every tab; with two
                // colours, tab 3 takes index 1.
                paint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
                canvas.drawRect(left, height - indicatorHeight, right, height, paint);
            }
            for (int i = 0; i < count - 1; i++) {
                View child = getChildAt(i);
                paint.setColor(dividerColors[i % dividerColors.length]);
                // A divider at each tab's right edge except the last, covering the middle half of
                // the height.
                canvas.drawLine(child.getRight(), height / 4f, child.getRight(), height * 3 / 4f, paint);
            }
        }
    }
}
