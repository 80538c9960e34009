/*
 * Splits a feature list into pages of nine and shows each page as a PageFragment holding a grid of
 * icons and names. The adapter uses the list only to count pages. Each page is created with just
 * its index; once its view exists, it subscribes to the application config, sorts the config's
 * features by priority, takes its slice and swaps it into a FeaturesGridAdapter. Tapping a cell
 * asks LeftMenuFragment for the feature's screen and switches the activity's content to it.
 * Because page count and page contents come from different sources, both must hold the same
 * features for every page to be filled.
 */
package com.brivivel.android.app.adapters.pager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.slidingmenu.LeftMenuFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.NewFeaturesUtils;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.android.observables.AndroidObservable;

/**
 * Guide dashboard pages: the features, in the order given, laid out as icon grids of
 * {@link #FEATURES_PER_PAGE} each.
 */
public class PagerDashboardAdapter extends FragmentStatePagerAdapter {

    public static final int FEATURES_PER_PAGE = 9;

    private final List<Feature> mFeatures;

    public PagerDashboardAdapter(FragmentManager fm, List<Feature> features) {
        super(fm);
        // Copied, so later changes to the caller's list do not change the page count; null gives
        // zero pages.
        mFeatures = features != null ? new ArrayList<>(features) : new ArrayList<>();
    }

    @Override
    public Fragment getItem(int i) {
        return PageFragment.newInstance(i);
    }

    @Override
    public int getCount() {
        // Rounds up, so 10 features give two pages and none give no page.
        return (mFeatures.size() + FEATURES_PER_PAGE - 1) / FEATURES_PER_PAGE;
    }

    /**
     * One grid page. It only knows its page number and reads the features from the app config
     * itself, sorted by priority as the dashboard sorts them, so a page the system restores
     * without its adapter still shows its features.
     */
    public static class PageFragment extends BaseAppFragment {

        private static final String PARAM_PAGE = "PagerDashboardAdapter.PARAM_PAGE";

        @InjectView(R.id.grid)
        GridView mGridView;

        /**
         * The page number goes into the arguments rather than into a field, because fragment
         * arguments are kept when the system recreates the fragment.
         */
        public static PageFragment newInstance(int page) {
            Bundle args = new Bundle();
            args.putInt(PARAM_PAGE, page);

            PageFragment fragment = new PageFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected int getLayoutResource() {
            return R.layout.fragment_guide_dashboard_page;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            final FeaturesGridAdapter adapter = new FeaturesGridAdapter(getActivity());
            mGridView.setAdapter(adapter);
            // The clicked position indexes this page's slice, as the adapter holds it at the
            // moment of the click.
            mGridView.setOnItemClickListener((parent, itemView, position, id) -> openFeature(adapter.getItem(position)));

            // bindFragment delivers the config on the main thread and only while the fragment is
            // attached. Each new config re-slices the page and swaps it in, and the subscription
            // is handed to unsubscrubeOnDestroyView.
            unsubscrubeOnDestroyView(AndroidObservable.bindFragment(this, getBaseActivity().getHoustonProvider().getApplicationConfig())
                    .subscribe(config -> adapter.swap(pageFeatures(config, getArguments().getInt(PARAM_PAGE)))));
        }

        private static List<Feature> pageFeatures(AppStageConfig config, int page) {
            // Copied so the sort does not reorder the config's own list; a null list leaves every
            // page empty.
            List<Feature> features = config.data.features != null
                    ? new ArrayList<>(config.data.features)
                    : new ArrayList<>();

            // Collections.sort is stable, so features with equal priority keep their config order.
            Collections.sort(features, new DataUtils.PriorityComparator());

            // With 20 features, page 2 gives from = 18 and to = min(27, 20) = 20, so it holds two
            // features; page 3 gives from = to = 20, an empty page rather than an exception.
            int from = Math.min(page * FEATURES_PER_PAGE, features.size());
            int to = Math.min(from + FEATURES_PER_PAGE, features.size());
            return new ArrayList<>(features.subList(from, to));
        }

        private void openFeature(Feature feature) {
            // A feature without a screen is reported instead of crashing the dashboard.
            try {
                BaseFragment fragment = LeftMenuFragment.getFeatureFragment(getBaseActivity().getKeenHelper(), feature, getBaseActivity());
                getBaseActivity().switchContent(fragment);
            } catch (Exception e) {
                e.printStackTrace();
                // Concatenating with the empty string turns a null message into the text null, so
                // the alert always gets a string.
                Utils.showAlert(getActivity(), "" + e.getLocalizedMessage());
            }
        }
    }

    public static class FeaturesGridAdapter extends ImmutableListCustomViewAdapter<Feature, FeaturesGridAdapter.ViewHolder> {

        FeaturesGridAdapter(Context context) {
            super(context, R.layout.adapter_item_feature_grid, ViewHolder.class);
        }

        /**
         * Unlike the list adapters, grid cells have no active state and no border background.
         */
        @Override
        protected void bindView(ViewHolder holder, Feature item, int position, View view, ViewGroup viewGroup) {
            holder.icon.setImageDrawable(NewFeaturesUtils.getIconResource(getContext(), item));
            holder.text.setText(item.name);
        }

        public static class ViewHolder {
            @InjectView(R.id.icon)
            ImageView icon;
            @InjectView(R.id.text)
            TextView text;
        }
    }
}
