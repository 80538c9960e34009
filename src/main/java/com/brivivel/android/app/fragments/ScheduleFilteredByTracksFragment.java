/*
 * Shows the sessions of one schedule narrowed to a chosen set of track ids, grouped by day under a
 * title for each day. newInstance puts the schedule id and track ids into the arguments, which are
 * read again on every rebuild. A BehaviorSubject drives rebuilds: each value it emits starts a
 * fresh fetch of the application configuration, and the result replaces the list's adapter with a
 * new MergeAdapter of day titles and per-day SessionsAdapters. Bookmark changes reported by those
 * adapters push a new value, so the whole list is rebuilt from current data.
 */
package com.brivivel.android.app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.guide.SessionFragment;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.subjects.BehaviorSubject;

public class ScheduleFilteredByTracksFragment extends BaseAppFragment implements Injectable,
    BaseBookmarkController.OnBookmarksNeedInvalidateListener {

    private static final String PARAM_SCHEDULE_ID = "ScheduleFilteredByTracksFragment.PARAM_SCHEDULE_ID";
    private static final String PARAM_SELECTED_TRACKS = "ScheduleFilteredByTracksFragment.PARAM_SELECTED_TRACKS";

    @InjectView(R.id.list) ListView list;

    @Inject
    @AppStageId
    String appStageId;

    @Inject HelperRepository mHelperRepository;
    @Inject HoustonProvider mHoustonProvider;

    private Handler mHandler = new Handler();
    /**
     * Seeded with null so the subscription gets a value at once and the first load needs no
     * trigger; every later onNext starts another rebuild.
     */
    BehaviorSubject<Object> mDataUpdatesSubject = BehaviorSubject.create((Object) null);

    public static ScheduleFilteredByTracksFragment newInstance(String scheduleId, ArrayList<String> selectedTracks) {
        Bundle args = new Bundle();
        args.putString(PARAM_SCHEDULE_ID, scheduleId);
        args.putStringArrayList(PARAM_SELECTED_TRACKS, selectedTracks);

        ScheduleFilteredByTracksFragment f = new ScheduleFilteredByTracksFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // switchMap drops a configuration request still in flight when a newer trigger arrives, so
        // only the latest rebuild sets the adapter; the subscription is handed to
        // unsubscrubeOnDestroyView.
        unsubscrubeOnDestroyView(mDataUpdatesSubject.switchMap(o -> mHoustonProvider.getApplicationConfig())
                .subscribe(config -> {

                    ArrayList<String> selectedTracks = getArguments().getStringArrayList(PARAM_SELECTED_TRACKS);

                    ScheduleFeature schedule = (ScheduleFeature) config.data.getFeatureById(getArguments().getString(PARAM_SCHEDULE_ID));

                    List<Track> trackList = new ArrayList<>();
                    // Keeps schedule tracks whose id is among the selected ids; selected ids that
                    // match no track of this schedule are simply ignored.
                    for (Track track : schedule.tracks) {
                        if (selectedTracks.contains(track.id)) {
                            trackList.add(track);
                        }
                    }

                    // String compareTo is case-sensitive, so a title "Zeta" sorts before "alpha";
                    // this order sets the order sessions are gathered in below.
                    Collections.sort(trackList, (lhs, rhs) -> lhs.title.compareTo(rhs.title));

                    MergeAdapter adapter = new MergeAdapter();

                    for (Day d : schedule.days) {
                        List<Session> dayList = new ArrayList<>();

                        // A session tagged with several selected tracks is added once, under the
                        // first of them.
                        for (Track track : trackList) {
                            for (Session session : d.sessions) {
                                // Because the outer loop runs over tracks, sessions within a day
                                // come out grouped by track title order, not in the day's own
                                // order; contains relies on Session equality to skip repeats.
                                if (session.track.contains(track.id) && !dayList.contains(session)) {
                                    dayList.add(session);
                                }
                            }
                        }

                        // Days with no matching session get neither a title nor an adapter, so
                        // with no matches at all the list is given an empty MergeAdapter.
                        if (!dayList.isEmpty()) {
                            // Title
                            View textView = generateTitle(d.getPageTitle(getActivity()));
                            adapter.addView(textView);

                            // Sessions
                            SessionsAdapter sessionsAdapter =
                                    new SessionsAdapter(getActivity(), dayList, appStageId,
                                            SessionsAdapter.Mode.SCHEDULE_FEATURE, mHelperRepository);
                            // Opens the session's detail by its id in place of this content.
                            sessionsAdapter.setOnItemClickListener(item -> getBaseActivity().switchContent(SessionFragment.newInstance(item.id)));
                            // A bookmark change in any day's rows calls back into this fragment,
                            // which rebuilds every section.
                            sessionsAdapter.setOnBookmarksNeedInvalidateListener(this);
                            adapter.addAdapter(sessionsAdapter);
                        }
                    }

                    list.setAdapter(adapter);

                })
        );

    }

    @Override
    public void onBookmarksNeedInvalidate() {
        // Emitting re-runs the switchMap above, refetching the configuration and rebuilding the
        // list with fresh bookmark state.
        mDataUpdatesSubject.onNext(null);
    }

}
