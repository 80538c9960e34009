package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.brivivel.android.app.adapters.pager.SchedulePagerAdapter;
import com.brivivel.android.app.fragments.ScheduleTracksFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.ui.Source;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

import rx.android.observables.AndroidObservable;

/**
 * Schedule screen: one page per day. A schedule with several tracks also offers a tracks action
 * that opens the track filter.
 */
public class SchedulePagerFragment extends PagerFragment<Day, ScheduleFeature> {

    /**
     * Id of the tracks item, which is added in code rather than from a menu resource.
     */
    private static final int MENU_ITEM_TRACKS = 1;

    /**
     * The schedule last read from the config; null until the first config arrives.
     */
    private ScheduleFeature mScheduleFeature;

    public static SchedulePagerFragment newInstance(Feature feature) {
        Bundle args = new Bundle();
        args.putString(PARAM_FEATURE_ID, feature.id);
        args.putString(PARAM_FEATURE_TITLE, feature.name);
        // The day pages do not filter by the search text, so no search field is shown.
        args.putBoolean(PARAM_DISABLE_SEARCH, true);

        SchedulePagerFragment fragment = new SchedulePagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void bindView() {
        unsubscrubeOnDestroyView(AndroidObservable.bindFragment(this, mHoustonProvider.getApplicationConfig())
                .subscribe(appConfig -> {
                    // The cast expects the id in the arguments to name a schedule feature.
                    ScheduleFeature feature = (ScheduleFeature) appConfig.data.getFeatureById(getArguments().getString(PARAM_FEATURE_ID));

                    // A schedule that left the config sends the user to the timeline, as in
                    // PagerFragment.
                    if (feature == null) {
                        getBaseActivity().switchContent(new TimeLineFragment(), Source.FRAGMENT, true, false);
                        return;
                    }

                    mScheduleFeature = feature;
                    // Rebuilds the menu, because onCreateOptionsMenu reads mScheduleFeature to
                    // decide on the tracks item.
                    getActivity().supportInvalidateOptionsMenu();

                    // getItems must not return null here. With no days the error state is shown
                    // and any earlier adapter is left in place.
                    if (feature.getItems().isEmpty()) {
                        mProgressLayout.switchState(ProgressLayout.State.ERROR, "Empty");
                    } else {
                        // A new adapter for every config so the pages follow the current days; the
                        // navigator is told only after it is set.
                        mViewPager.setAdapter(new SchedulePagerAdapter(
                                getActivity(),
                                getChildFragmentManager(),
                                feature,
                                false));
                        mPagerNavigator.onAdapterUpdated();
                    }
                }));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Before the first config this is null and no tracks item is added; the invalidate in
        // bindView adds it later.
        if (hasSeveralTracks(mScheduleFeature)) {
            MenuItem item = menu.add(Menu.NONE, MENU_ITEM_TRACKS, Menu.NONE, "Tracks");
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item can only exist once the schedule is known, but the null check keeps a stale
        // click from doing anything.
        if (item.getItemId() == MENU_ITEM_TRACKS && mScheduleFeature != null) {
            getBaseActivity().switchContent(ScheduleTracksFragment.newInstance(mScheduleFeature.id));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A multi-track schedule that really lists more than one track; a missing settings object
     * counts as single-track.
     */
    private static boolean hasSeveralTracks(ScheduleFeature feature) {
        // nullSafe gives false when settings is missing. For example, multiTrack true with a
        // single track still shows no tracks item.
        return feature != null
                && Utils.nullSafe(() -> feature.settings.multiTrack, false)
                && feature.tracks != null
                && feature.tracks.size() > 1;
    }
}
