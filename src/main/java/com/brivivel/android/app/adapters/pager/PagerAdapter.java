package com.brivivel.android.app.adapters.pager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.model.features.base.PagenableFeature;
import com.brivivel.android.app.model.features.items.PagenableItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per item of a pagenable feature. Each page is a new instance of the feature's query
 * fragment with the item's arguments, titled by the item.
 */
public class PagerAdapter<T extends PagenableItem> extends FragmentStatePagerAdapter {

    private final Context mContext;
    private final PagenableFeature<T> mFeature;

    /**
     * The items as they were when the adapter was made; a feature with no items gives no pages.
     */
    private final List<T> mItems;

    public PagerAdapter(Context context, FragmentManager fm, PagenableFeature<T> feature) {
        super(fm);
        mContext = context;
        mFeature = feature;

        // The copy keeps the page count steady even if the feature's list changes later; a null
        // list gives zero pages.
        List<T> items = feature.getItems();
        mItems = items != null ? new ArrayList<>(items) : new ArrayList<>();
    }

    /**
     * The page always gets an arguments bundle, with the item's arguments (if any) and the
     * feature's id, so subclasses can add their own values to it.
     */
    @Override
    public Fragment getItem(int i) {
        // Throws IndexOutOfBoundsException outside 0 to getCount() - 1.
        Bundle args = mItems.get(i).getArgs();
        if (args == null) {
            args = new Bundle();
        }
        args.putString(BaseQueryFragment.PARAM_FEATURE_ID, mFeature.id);
        // Fragment.instantiate builds the class by name, so the page fragment needs a public
        // no-argument constructor.
        return Fragment.instantiate(mContext, mFeature.getPageQueryFragment().getName(), args);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles come from the item itself and use the context for any resources.
        return mItems.get(position).getPageTitle(mContext);
    }
}
