/*
 * Attendee list screen. onViewCreated sets up the adapter and subscribes to the facade's attendee
 * update stream. Each list the stream emits is filtered and sorted on the computation scheduler,
 * then swapped into the adapter on the main thread. onRefresh asks the facade for a fresh load and
 * only stops the spinner when it is done; the loaded data reaches the list through the same update
 * stream. Both subscriptions are passed to unsubscrubeOnDestroyView.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.AttendeeAdapter;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Lists the attendees of the event by badge name; an attendee opens their activity screen.
 */
public class AttendeeFragment extends BaseAppFragment implements Injectable, SwipeRefreshLayout.OnRefreshListener {

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    HelperRepository mHelperRepository;

    @AppStageId
    @Inject
    String mAppStageId;

    @InjectView(R.id.swipe_layout)
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(R.id.list)
    protected ListView mListView;
    @InjectView(R.id.empty)
    protected View mEmptyView;

    private AttendeeAdapter mAdapter;

    public static AttendeeFragment newInstance() {
        return new AttendeeFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_attendees;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue, R.color.appearance_green, R.color.appearance_yellow, R.color.appearance_red);

        mAdapter = new AttendeeAdapter(getActivity(), mHelperRepository, mAppStageId);
        mAdapter.setOnItemClickListener(this::onAttendeeClick);
        mListView.setAdapter(mAdapter);
        // ListView shows mEmptyView in place of the list while the adapter has no items.
        mListView.setEmptyView(mEmptyView);

        // The stored list shows at once; every later update of the facade replaces it.
        unsubscrubeOnDestroyView(mReactiveDataFacade.getAttendeeAllUpdates()
                .observeOn(Schedulers.computation())
                .map(AttendeeFragment::visibleAttendees)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mAdapter::swap,
                        ex -> Timber.e(ex, "attendees list error")));

        // A refresh starts as soon as the view exists, so a server load and the spinner run even
        // when stored attendees are already on screen.
        onRefresh();
    }

    /**
     * Drops banned attendees and those without a badge, and sorts the rest by badge name,
     * ignoring case.
     */
    private static List<Attendee> visibleAttendees(List<Attendee> attendees) {
        // Builds a new list, and a null input gives an empty one. An attendee is dropped when it
        // has no badge or no badge attributes, since nameOf reads badge.attrs.name. It is also
        // dropped when the attendee or its profile is banned.
        List<Attendee> result = new ArrayList<>();
        if (attendees != null) {
            for (Attendee attendee : attendees) {
                if (attendee.badge == null || attendee.badge.attrs == null) {
                    continue;
                }
                if (attendee.isBanned || (attendee.profile != null && attendee.profile.isBanned)) {
                    continue;
                }
                result.add(attendee);
            }
        }
        // A null name sorts as "". For example, "bob", "Alice" and a null name come out as the
        // null one, then "Alice", then "bob". Collections.sort is stable, so names that are equal
        // ignoring case keep their input order.
        Collections.sort(result, (lhs, rhs) -> nameOf(lhs).compareToIgnoreCase(nameOf(rhs)));
        return result;
    }

    private static String nameOf(Attendee attendee) {
        return attendee.badge.attrs.name != null ? attendee.badge.attrs.name : "";
    }

    private void onAttendeeClick(Attendee attendee) {
        // The attendee's activity screen is opened by id only.
        getBaseActivity().switchContent(AttendeeActivityFragment.newInstance(attendee.id));
    }

    @Override
    public void onRefresh() {
        // The spinner is turned on here as well as by the swipe, because onViewCreated calls this
        // method directly.
        mSwipeRefreshLayout.setRefreshing(true);

        // New attendees reach the list through the update stream; this only drives the spinner.
        unsubscrubeOnDestroyView(mReactiveDataFacade.updateAttendeeAll()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> mSwipeRefreshLayout.setRefreshing(false),
                        this::onRefreshError));
    }

    private void onRefreshError(Throwable ex) {
        // On failure the spinner stops and an alert shows, and the list keeps whatever it last
        // showed.
        mSwipeRefreshLayout.setRefreshing(false);
        Timber.e(ex, "attendees update error");
        Utils.showAlert(getActivity(), "Error: Can not load attendees");
    }

    @Override
    public String getTitle(Context context) {
        return "Attendees";
    }

    @Override
    public boolean isNotificationMenuVisible() {
        return true;
    }
}
