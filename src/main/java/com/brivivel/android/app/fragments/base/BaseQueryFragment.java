package com.brivivel.android.app.fragments.base;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.Optional;

import com.brivivel.android.app.R;
import com.brivivel.android.app.widget.ProgressLayout;

/**
 * One page of a pageable feature. The page item's value (a day id, a query, a URL...) comes in
 * the arguments under {@link #PARAM_ARG}, the id of the feature under {@link #PARAM_FEATURE_ID}.
 * The default layout is a list inside a swipe-to-refresh layout inside a progress layout.
 */
public abstract class BaseQueryFragment extends BaseAppFragment {

    public static final String PARAM_ARG = "BaseQueryFragment.PARAM_ARG";
    public static final String PARAM_FEATURE_ID = "BaseQueryFragment.PARAM_FEATURE_ID";

    /**
     * Not optional, so every layout of a subclass needs a progress layout, or binding fails.
     */
    @InjectView(R.id.progress_layout)
    protected ProgressLayout mProgressLayout;

    /**
     * Absent from layouts that show something other than a list.
     */
    @Optional
    @InjectView(R.id.swipe_layout)
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Null in layouts without a list; a subclass that uses it needs a layout that has one.
     */
    @Optional
    @InjectView(R.id.list)
    protected ListView mListView;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_query;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Skipped for layouts that have no swipe layout.
        if (mSwipeRefreshLayout != null) {
            // Takes color resource ids; the refresh indicator cycles through these four.
            mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue, R.color.appearance_green,
                    R.color.appearance_yellow, R.color.appearance_red);
        }
    }
}
