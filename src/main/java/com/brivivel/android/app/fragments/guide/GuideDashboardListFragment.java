/*
 * Shows the guide's features as a list under a header styled from the config's appearance, and
 * opens a feature's screen when a row is tapped. Two subscriptions to the application config
 * stream run while the view exists: one applies the appearance, and the other sorts a copy of the
 * features by priority and hands them to a fresh list adapter. A tap looks up the feature at that
 * row and asks LeftMenuFragment for the fragment to show, turning any failure into an alert.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.FeaturesGuideListAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.slidingmenu.LeftMenuFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.HeaderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class GuideDashboardListFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.list)
    ListView mListView;

    @InjectView(R.id.header_view)
    HeaderView mHeaderView;

    @Inject
    HoustonProvider mHoustonProvider;

    @Inject
    KeenHelper mKeenHelper;

    public static GuideDashboardListFragment newInstance() {
        return new GuideDashboardListFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_guide_dashboard_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        unsubscrubeOnDestroyView(mHoustonProvider
                        .getApplicationConfig()
                        .subscribe(this::onHeaderConfigLoaded)
        );

        unsubscrubeOnDestroyView(mHoustonProvider
                        .getApplicationConfig()
                        .map(GuideDashboardListFragment::sortedFeatures)
                        .subscribe(this::showFeatures)
        );
    }

    private void onHeaderConfigLoaded(AppStageConfig ac) {
        // hide header view if the appearance can't be applied
        try {
            // A failed cast, or any other error while applying the appearance, hides the header
            // instead of leaving it half set.
            mHeaderView.setApperence(((AppConfigDetails) ac.data).appearance);
            mHeaderView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            mHeaderView.setVisibility(View.GONE);
        }
    }

    /**
     * Copies before sorting so the config's list is left as it was; null features give an empty
     * list.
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

    /**
     * A new adapter for each emitted config, filled by swap, replaces whatever list was shown.
     */
    private void showFeatures(List features) {
        FeaturesGuideListAdapter adapter = new FeaturesGuideListAdapter(getBaseActivity());
        adapter.swap(features);

        mListView.setAdapter(adapter);
    }

    @OnItemClick(R.id.list)
    protected void featureClick(int position) {
        // The row position indexes the list adapter, which holds the sorted features from
        // showFeatures.
        Feature feature = (Feature) mListView.getAdapter().getItem(position);

        try {
            BaseFragment fragment = LeftMenuFragment.getFeatureFragment(mKeenHelper, feature, getBaseActivity());
            getBaseActivity().switchContent(fragment);
        } catch (Exception e) {
            e.printStackTrace();
            // Concatenating with an empty string shows "null" when the exception has no message,
            // rather than passing null to the alert.
            Utils.showAlert(getActivity(), "" + e.getLocalizedMessage());
        }
    }
}
