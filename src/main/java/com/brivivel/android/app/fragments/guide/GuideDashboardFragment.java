/*
 * Builds the guide dashboard: a header styled from the config's appearance, and a view pager of
 * features sorted by priority, with a circle indicator when there is more than one page.
 * onViewCreated subscribes twice to the same application config stream. One subscription styles
 * the header, and the other maps the config to a sorted feature list for the pager. Both end when
 * the view is destroyed.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.pager.PagerDashboardAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.widget.HeaderView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class GuideDashboardFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.view_pager)
    ViewPager mViewPager;

    @InjectView(R.id.pager_indicator)
    CirclePageIndicator mCirclePageIndicator;

    @InjectView(R.id.header_view)
    HeaderView mHeaderView;

    @Inject
    HoustonProvider mHoustonProvider;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_guide_dashboard;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        unsubscrubeOnDestroyView(mHoustonProvider
                        .getApplicationConfig()
                        .subscribe(this::onAppearanceLoaded)
        );

        unsubscrubeOnDestroyView(mHoustonProvider
                        .getApplicationConfig()
                        .map(GuideDashboardFragment::sortedFeatures)
                        .subscribe(this::showPagerFeatures)
        );
    }

    private void onAppearanceLoaded(AppStageConfig ac) {
        // hide header view if the appearance can't be applied
        try {
            // The cast fails when the config data is not AppConfigDetails; that, or any other
            // error from applying the appearance, hides the header.
            mHeaderView.setApperence(((AppConfigDetails) ac.data).appearance);
            mHeaderView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            mHeaderView.setVisibility(View.GONE);
        }
    }

    /**
     * Sorts a copy, so the config's own feature list keeps its order; a null list yields an empty
     * one.
     */
    private static List sortedFeatures(AppStageConfig ac) {
        List features;
        if (ac.data.features != null) {
            features = new ArrayList<>(ac.data.features);
        } else {
            features = new ArrayList<>();
        }

        // sort features
        Collections.sort(features, new DataUtils.PriorityComparator());

        return features;
    }

    private void showPagerFeatures(List features) {
        // Each config rebuilds the adapter, so the pager reflects the latest feature list.
        PagerDashboardAdapter adapter = new PagerDashboardAdapter(getChildFragmentManager(), features);
        mViewPager.setAdapter(adapter);

        // One page hides the indicator; zero pages or several pages attach it to the pager and
        // style it.
        if (mViewPager.getAdapter().getCount() == 1) {
            mCirclePageIndicator.setVisibility(View.GONE);
        } else {
            mCirclePageIndicator.setVisibility(View.VISIBLE);
            mCirclePageIndicator.setViewPager(mViewPager);

            // setup circle pager indicator
            float density = getResources().getDisplayMetrics().density;
            mCirclePageIndicator.setBackgroundColor(0x00000000);
            // The radius is given in dp and scaled to pixels; for example, 5 at density 2.0 gives
            // 10 px.
            mCirclePageIndicator.setRadius(5 * density);
            mCirclePageIndicator.setFillColor(0xFF8C8C8C);
            mCirclePageIndicator.setPageColor(0xFFCCCCCC);
            mCirclePageIndicator.setStrokeWidth(0);
        }
    }
}
