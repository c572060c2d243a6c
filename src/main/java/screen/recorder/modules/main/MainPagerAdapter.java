/*
 * Feeds a fixed list of BaseFragment pages to a view pager, reading the count, fragment, title and
 * type at each index straight from that list. A null list at construction becomes an empty one, so
 * getCount returns zero instead of failing.
 */
package screen.recorder.modules.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.LinkedList;

import screen.recorder.modules.BaseFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    LinkedList<BaseFragment> items = null;

    public MainPagerAdapter(FragmentManager fm, LinkedList<BaseFragment> fragments) {
        super(fm);
        if (fragments == null) {
            items = new LinkedList<BaseFragment>();
        } else {
            items = fragments;
        }
    }

    @Override
    public Fragment getItem(int index) {
        return getPage(index);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).getTitle();
    }

    public BaseFragment getPage(int index) {
        return items.get(index);
    }

    public int getPageType(int index) {
        return items.get(index).getType();
    }

}
