/*
 * Lets the user pick tracks of one schedule from a checkable list whose first row is Track.ALL,
 * then opens the schedule filtered to those tracks. onViewCreated reads the configuration
 * synchronously, builds the tracks sorted by title with ALL inserted at index 0 and only ALL
 * checked. onTrackClick and check keep ALL checked exactly when no other row is checked. The Done
 * menu item either just goes back when ALL is checked, or goes back and then switches to
 * ScheduleFilteredByTracksFragment with the ids of the checked tracks.
 */
package com.brivivel.android.app.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.TracksAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScheduleTracksFragment extends BaseAppFragment {

    private static final String PARAM_SCHEDULE_ID = "ScheduleTracksDialog.PARAM_SCHEDULE_ID";
    @InjectView(R.id.list) ListView mListView;

    public static ScheduleTracksFragment newInstance(String scheduleId) {
        Bundle args = new Bundle();
        args.putString(PARAM_SCHEDULE_ID, scheduleId);

        ScheduleTracksFragment f = new ScheduleTracksFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Blocks the calling thread until the configuration observable emits its first value.
        AppStageConfig config = getBaseActivity().getHoustonProvider()
                .getApplicationConfig()
                .toBlockingObservable()
                .first();

        ScheduleFeature schedule = (ScheduleFeature) config.data.getFeatureById(getArguments().getString(PARAM_SCHEDULE_ID));

        if (schedule == null) {
            Utils.showAlert(getActivity(), "Empty");
        } else if (schedule.tracks != null && !schedule.tracks.isEmpty()) {

            // Unique tracks
            Map<Track, List<Session>> tracksSet = new HashMap<>();
            // Only the map's keys are used: each schedule track becomes a key once any day has a
            // session, and tracks equal under Track's equals collapse into one entry.
            for (Day d : schedule.days)
                for (Session session : d.sessions)
                    for (Track track : schedule.tracks) {

                        if (tracksSet.get(track) == null) {
                            tracksSet.put(track, new ArrayList<Session>());
                        }

                        tracksSet.get(track).add(session);
                    }

            List<Track> tracks = new ArrayList<>(tracksSet.keySet());

            // Reached when the schedule lists tracks but no day holds any session.
            if (tracks.isEmpty()) {
                Utils.showAlert(getActivity(), "Empty");
                return;
            }

            // Track.ALL is reached through the class, so its flag is set again on each build, and
            // the other flags are cleared so only ALL starts selected.
            Track.ALL.isChecked = true;

            for (Track t : tracks) {
                t.isChecked = false;
            }

            Collections.sort(tracks, (lhs, rhs) -> lhs.title.compareTo(rhs.title));

            // Inserted after sorting so it stays at index 0, which check and onOptionsItemSelected
            // both rely on.
            tracks.add(0, Track.ALL);

            TracksAdapter adapter = new TracksAdapter(getActivity());
            mListView.setAdapter(adapter);
            adapter.swap(tracks);
            adapter.setOnItemClickListener(o -> onTrackClick(o));
            mListView.setSelector(R.drawable.list_selector_events_list);

        } else {
            Utils.showAlert(getActivity(), "Empty");
        }
    }

    public void onTrackClick(Track track) {
        // Clicking ALL while it is checked does nothing, so ALL cannot be unchecked directly; any
        // other click toggles that row.
        if (!track.equals(Track.ALL) || !track.isChecked) {
            track.isChecked = !track.isChecked;
            check(track);
        }
    }

    private void check(Track track) {
        TracksAdapter adapter = (TracksAdapter) mListView.getAdapter();
        List<Track> tracks = adapter.getItems();

        if (track.equals(Track.ALL)) {
            // Starts at 1 to skip ALL; for example with A and B checked, clicking ALL leaves only
            // ALL checked.
            for (int i = 1; i < tracks.size(); i++) {
                tracks.get(i).isChecked = false;
            }
        } else {
            int count = 0;
            for (int i = 1; i < tracks.size(); i++)
                if (tracks.get(i).isChecked)
                    count++;

            // Unchecking the last checked track leaves count 0, so ALL is checked again; checking
            // any track makes ALL unchecked.
            tracks.get(0).isChecked = count == 0;
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Id 1 is the value onOptionsItemSelected matches to recognise Done.
        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, "Done");
        item.setIcon(R.drawable.ic_action_check);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            TracksAdapter adapter = ((TracksAdapter) mListView.getAdapter());
            // With no tracks to choose from the list has no adapter, and no filter is applied.
            if (adapter == null) {
                getBaseActivity().onBackPressed();
                return true;
            }
            List<Track> tracks = adapter.getItems();

            // ALL checked means no filter, so the picker just closes.
            if (tracks.get(0).isChecked) {
                getBaseActivity().onBackPressed();
            } else {
                ArrayList<String> checkedTracks = new ArrayList<>();

                // ALL is unchecked on this branch, so only real track ids are collected even
                // though the loop starts at 0.
                for (int i = 0; i < tracks.size(); i++) {
                    Track t = tracks.get(i);
                    if (t.isChecked) {
                        checkedTracks.add(t.id);
                    }
                }

                // Hide
                getBaseActivity().onBackPressed();
                // Show
                getBaseActivity().switchContent(ScheduleFilteredByTracksFragment.newInstance(getArguments().getString(PARAM_SCHEDULE_ID), checkedTracks));
            }

            return true;
        }
        // Any other menu item gets the default handling.
        return super.onOptionsItemSelected(item);
    }
}
