/*
 * Holds an ordered list of page views with their titles. addPage appends a page and returns its
 * index, and the PagerAdapter callbacks serve views and titles from that list by position.
 */
package android.support.v7;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages are prebuilt views, kept for the life of the adapter and never destroyed.
 */
public class StaticPagerAdapter
        extends PagerAdapter {
    /* The pages and their titles */
    private final List<Pair<View, CharSequence>> pages;

    /**
     * The context is not kept.
     */
    public StaticPagerAdapter(Context context) {
        pages = new ArrayList<>();
    }

    /**
     * After the adapter is attached, the caller must call notifyDataSetChanged before the pager
     * shows newly added pages.
     */
    public int addPage(View page, CharSequence title) {
        pages.add(new Pair<>(page, title));

        // Returns the index of the page just added.
        return pages.size() - 1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        /* Pages are kept, nothing to remove */
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).second;
    }

    /**
     * Return the stored page view
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returns the stored view without adding it to the container.
        return pages.get(position).first;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }
}
