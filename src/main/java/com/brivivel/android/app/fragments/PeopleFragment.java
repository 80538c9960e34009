/*
 * Two-tab People screen. A ViewPager backed by a FragmentPagerAdapter creates the attendees and
 * conversations fragments by page index. Two tab views above it both drive the pager and follow
 * it. Every page change, by swipe or by tab click, goes through onPageSelected to highlightTab, so
 * the tab colours stay in step with the visible page.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;

/**
 * People screen: the event's attendees and the user's private conversations, as two tabs.
 */
public class PeopleFragment extends BaseAppFragment {

    /**
     * These page indices are shared by getItem, highlightTab and the click handlers. getItem gives
     * the attendees page for any index other than PAGE_MESSAGES.
     */
    private static final int PAGE_ATTENDEES = 0;
    private static final int PAGE_MESSAGES = 1;

    @InjectView(R.id.attendees_tab_text_view) protected View mAttendeesTab;
    @InjectView(R.id.messages_tab_text_view) protected View mMessagesTab;
    @InjectView(R.id.view_pager) protected ViewPager mViewPager;

    public static PeopleFragment newInstance() {
        return new PeopleFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_people;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The child fragment manager is used because the pages are nested inside this fragment.
        // FragmentPagerAdapter calls getItem only when it has no fragment for that position yet.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == PAGE_MESSAGES
                        ? ConverstationsFragment.newInstance()
                        : AttendeeFragment.newInstance();
            }

            @Override
            public int getCount() {
                // This count has to match the two page constants; a third page would need a new
                // constant and a branch in getItem.
                return 2;
            }
        });
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                highlightTab(position);
            }
        });
        // onPageSelected fires only when the page changes, so the page shown first is highlighted
        // here.
        highlightTab(mViewPager.getCurrentItem());
    }

    /**
     * Marks the tab of the given page as active and the other one as normal.
     */
    private void highlightTab(int page) {
        // Both colours are read on each call, so each tab gets exactly one of the two values.
        int active = getResources().getColor(R.color.speaker_detailer_tab_active);
        int normal = getResources().getColor(R.color.speaker_detailer_tab_normal);
        mAttendeesTab.setBackgroundColor(page == PAGE_ATTENDEES ? active : normal);
        mMessagesTab.setBackgroundColor(page == PAGE_MESSAGES ? active : normal);
    }

    @OnClick(R.id.attendees_tab_text_view)
    public void onAttendeesClick() {
        // setCurrentItem fires onPageSelected when the page actually changes, which updates the
        // highlight. A click on the tab already shown changes nothing.
        mViewPager.setCurrentItem(PAGE_ATTENDEES);
    }

    @OnClick(R.id.messages_tab_text_view)
    public void onMessagesClick() {
        mViewPager.setCurrentItem(PAGE_MESSAGES);
    }

    @Override
    public String getTitle(Context context) {
        return "People";
    }

    @Override
    public boolean isNotificationMenuVisible() {
        return true;
    }
}
