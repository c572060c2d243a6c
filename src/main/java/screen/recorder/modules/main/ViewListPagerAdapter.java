package screen.recorder.modules.main;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Each page is one View from the list given to setViews.
 */
class ViewListPagerAdapter extends PagerAdapter {
    private List<View> views = new ArrayList<>();

    // item position: none, so every page gets rebuilt on refresh
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    // adds the page's view to the container
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Throws if position is not below the number of views set.
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    // removes the page's view from the container
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Copies the given views; null or empty leaves no pages.
     */
    void setViews(List<View> views) {
        this.views.clear();
        if (views != null && !views.isEmpty()) this.views.addAll(views);
        notifyDataSetChanged();
    }

    // whether the view belongs to the page object
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because the method above returns the view itself as the page object.
        return view == object;
    }

    // page count
    @Override
    public int getCount() {
        return this.views != null ? this.views.size() : 0;
    }
}
