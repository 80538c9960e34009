/*
 * Supplies one page per schedule day through the parent pager adapter, adds to each page
 * fragment's arguments whether the pager shows the user's own schedule, and reports every page as
 * gone on data changes so pages are rebuilt.
 */
package com.brivivel.android.app.adapters.pager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.brivivel.android.app.fragments.guide.ScheduleDayFragment;
import com.brivivel.android.app.model.features.base.PagenableFeature;
import com.brivivel.android.app.model.features.items.Day;

public class SchedulePagerAdapter extends PagerAdapter<Day> {

    private boolean mIsMySchedule;

    public SchedulePagerAdapter(Context context, FragmentManager fm, PagenableFeature<Day> data, boolean isMySchedule) {
        super(context, fm, data);
        mIsMySchedule = isMySchedule;
    }

    @Override
    public Fragment getItem(int i) {
        Fragment result = super.getItem(i);

        Bundle arguments = result.getArguments();
        arguments.putBoolean(ScheduleDayFragment.PARAM_IS_MY_SCHEDULE, mIsMySchedule);
        result.setArguments(arguments);

        return result;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager drop and recreate its pages after notifyDataSetChanged
        // instead of keeping pages built with older data.
        return POSITION_NONE;
    }
}
