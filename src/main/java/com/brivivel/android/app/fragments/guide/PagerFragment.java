/*
 * Shows the items of one pageable feature from the application config in a ViewPager. newInstance
 * stores the feature id, title and search flag in the fragment arguments, and every later step
 * reads them back from there. Once the view exists, bindView subscribes to the config from the
 * injected mHoustonProvider and looks the feature up by id. It then either falls back to the
 * timeline, shows an error state when the feature has no items, or attaches the adapter and tells
 * the navigator. The provider must be injected before onViewCreated runs.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.pager.PagerAdapter;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.base.SearchableFragment;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.base.PagenableFeature;
import com.brivivel.android.app.model.features.items.PagenableItem;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.ui.Source;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.widget.PagerNavigator;
import com.brivivel.android.app.widget.ProgressLayout;

import javax.inject.Inject;

import rx.android.observables.AndroidObservable;

public class PagerFragment<Z extends PagenableItem, T extends PagenableFeature<Z>>
        extends SearchableFragment
        implements Injectable {

    /**
     * Argument keys, written only by newInstance and read by bindView, isSearchVisible and
     * getTitle.
     */
    protected static final String PARAM_FEATURE_ID = "PagerFragment.PARAM_FEATURE_ID";
    protected static final String PARAM_FEATURE_TITLE = "PagerFragment.PARAM_FEATURE_TITLE";
    protected static final String PARAM_DISABLE_SEARCH = "PagerFragment.PARAM_DISABLE_SEARCH";

    @InjectView(R.id.pager)
    protected ViewPager mViewPager;
    @InjectView(R.id.progress_layout)
    protected ProgressLayout mProgressLayout;
    @InjectView(R.id.pager_navigator)
    protected PagerNavigator mPagerNavigator;

    @Inject
    protected HoustonProvider mHoustonProvider;

    public static <Z extends PagenableItem, T extends PagenableFeature<Z>> PagerFragment<Z, T> newInstance(Feature feature) {
        // Delegates with search left enabled.
        return newInstance(feature, false);
    }

    public static <Z extends PagenableItem, T extends PagenableFeature<Z>> PagerFragment<Z, T> newInstance(Feature feature, boolean disableSearch) {
        Bundle args = new Bundle();
        args.putString(PARAM_FEATURE_ID, feature.id);
        args.putString(PARAM_FEATURE_TITLE, feature.name);
        args.putBoolean(PARAM_DISABLE_SEARCH, disableSearch);

        // The fragment is built with the no-argument constructor and all its state goes in the
        // arguments Bundle, so Android can recreate it with the same feature.
        PagerFragment<Z, T> fragment = new PagerFragment<>();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.pager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bindView touches the pager, progress layout and navigator, so it runs only once the view
        // exists.
        bindView();
    }

    @Override
    protected boolean isSearchVisible() {
        // A missing key reads as false, so search stays visible.
        return !getArguments().getBoolean(PARAM_DISABLE_SEARCH);
    }

    protected void bindView() {
        // bindFragment delivers the config only while this fragment is attached, and the
        // subscription is dropped when the view is destroyed.
        unsubscrubeOnDestroyView(AndroidObservable.bindFragment(this, mHoustonProvider.getApplicationConfig())
                .subscribe(appConfig -> {
                    // The cast is unchecked; it relies on the stored id naming a PagenableFeature
                    // whose items are Z.
                    T feature = (T) appConfig.data.getFeatureById(getArguments().getString(PARAM_FEATURE_ID));

                    // If the config has no feature with this id, this screen is replaced by the
                    // timeline and nothing else is bound.
                    if (feature == null) {
                        getBaseActivity().switchContent(new TimeLineFragment(), Source.FRAGMENT, true, false);
                        return;
                    }

                    PagerAdapter<Z> pagerAdapter = new PagerAdapter<>(
                            getActivity(),
                            getChildFragmentManager(),
                            feature);

                    // A null or empty item list shows the error state with the text "Empty", and
                    // the adapter built above is never attached.
                    if (feature.getItems() == null || feature.getItems().isEmpty()) {
                        mProgressLayout.switchState(ProgressLayout.State.ERROR, "Empty");
                    } else {
                        mViewPager.setAdapter(pagerAdapter);
                        // The navigator is updated after setAdapter so it reads the new pages.
                        mPagerNavigator.onAdapterUpdated();
                    }
                }));
    }

    @Override
    public String getTitle(Context context) {
        // The title comes from the arguments, so it is available before the config loads.
        return getArguments().getString(PARAM_FEATURE_TITLE);
    }
}
