/*
 * Shows a RecentItem in a timeline row as a strip of horizontal pages, with a title, a relative
 * time and a show-all button; subclasses supply the page views, the texts, the layout of the extra
 * "more" page and the show-all action. bindView builds a new RecentItemsPagerAdapter on each call,
 * forwards pager events to the PagerContainer and saves the selected page in the owning adapter's
 * custom store. On a later bind of the same holder type the saved page is restored if it still
 * exists; otherwise the strip starts at page 0.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.recent.RecentItem;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.PagerContainer;

public abstract class BaseRecentItemViewHolder<T> extends TimelineViewHolder {
    /**
     * The key is "recent-" plus the runtime subclass name, so each concrete holder type keeps its
     * own saved page, and all rows of that type share it.
     */
    private final String CUSTOM_STORE_KEY = "recent-" + getClass().getSimpleName();

    @InjectView(R.id.pager_container) PagerContainer mPagerContainer;
    @InjectView(R.id.pager) ViewPager mViewPager;
    @InjectView(R.id.title) TextView mTitleTextView;
    @InjectView(R.id.show_all_button) TextView mShowAllView;
    @InjectView(R.id.time_text_view) TextView mTimeTextView;

    public BaseRecentItemViewHolder(BaseSocialContentAdapter adapter) {
        super(adapter);
    }

    @Override
    public void bindView(TimeLineItem item, Context context) {
        // This is an unchecked cast: the item must be a RecentItem, and its element type is not
        // checked at run time.
        RecentItem<T> recentItem = (RecentItem<T>) item;

        PagerAdapter adapter = new RecentItemsPagerAdapter(recentItem);

        mViewPager.setPageMargin(10);
        // Keeps up to two pages on each side of the current one instantiated.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                mPagerContainer.onPageScrolled(position, offset, offsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                mPagerContainer.onPageSelected(position);

                getBaseSocialContentAdapter().getCustomStore().put(CUSTOM_STORE_KEY, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mPagerContainer.onPageScrollStateChanged(state);
                // Pull-to-refresh is turned off while the strip is being dragged or is settling,
                // and turned back on when it is idle.
                getBaseSocialContentAdapter().getSocialAdapterContainer().disableSwipeToRefresh(state != ViewPager.SCROLL_STATE_IDLE);
            }
        });

        mTitleTextView.setText(getTitle(recentItem));
        mShowAllView.setText(getBottomButtonText());
        mShowAllView.setOnClickListener(v -> handleMoreItemsClick());

        mTimeTextView.setText(Utils.getRelativeTimeSpanString(recentItem.getTimeStamp().getTime()));

        int initPosition = 0;

        Object position = getBaseSocialContentAdapter().getCustomStore().get(CUSTOM_STORE_KEY);

        // Example: a saved page 5 with only 3 items gives a count of 4, so the check fails and the
        // strip opens at page 0.
        if (position != null
                && position instanceof Integer
                && (int) position < mViewPager.getAdapter().getCount()) {
            initPosition = (Integer) position;
        }

        // Passing false jumps straight to the page without a scroll animation.
        mViewPager.setCurrentItem(initPosition, false);
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.adapter_item_recent, parent, false);
    }

    public abstract int getMoreLayoutResource();

    public abstract View createItemView(ViewGroup container, int position, T item);

    public abstract void handleMoreItemsClick();

    public abstract String getBottomButtonText();

    public abstract String getTitle(RecentItem<T> item);

    protected class RecentItemsPagerAdapter extends PagerAdapter {

        private final RecentItem<T> recentItem;

        public RecentItemsPagerAdapter(RecentItem<T> recentItem) {
            this.recentItem = recentItem;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        // One extra page at the end for the "more" view
        @Override
        public int getCount() {
            return recentItem.getItems().size() + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page View itself as the key object, so a page matches
            // only its own view.
            return view.equals(o);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View result;

            // With 3 items the count is 4: positions 0 to 2 map to the items, and position 3 is
            // the "more" page, whose click does the same as the show-all button.
            if (position == getCount() - 1) {
                result = LayoutInflater.from(container.getContext()).inflate(getMoreLayoutResource(), container, false);
                result.setOnClickListener(v -> handleMoreItemsClick());
            } else {
                T item = recentItem.getItems().get(position);
                result = createItemView(container, position, item);
            }

            container.addView(result, 0);
            return result;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
