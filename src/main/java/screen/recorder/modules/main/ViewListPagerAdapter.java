package screen.recorder.modules.main;

import android.support.v4.view.p;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Each page is one View from the list given to setViews.
 */
class ViewListPagerAdapter extends p {
    private List<View> views = new ArrayList<>();

    // item position: none, so every page gets rebuilt on refresh
    @Override
    public int a(Object object) {
        return -2;
    }

    // adds the page's view to the container
    @Override
    public Object a(ViewGroup container, int position) {
        // Throws if position is not below the number of views set.
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    // removes the page's view from the container
    @Override
    public void a(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Copies the given views; null or empty leaves no pages.
     */
    void setViews(List<View> views) {
        this.views.clear();
        if (views != null && !views.isEmpty()) this.views.addAll(views);
        c();
    }

    // whether the view belongs to the page object
    @Override
    public boolean a(View view, Object object) {
        // Identity works because the method above returns the view itself as the page object.
        return view == object;
    }

    // page count
    @Override
    public int b() {
        return this.views != null ? this.views.size() : 0;
    }
}
