/*
 * Shows the user's badges in a list, each paired with how many attended events use it. The list is
 * rebuilt whenever the badge list or the per-badge count map emits. A tap either reports the badge
 * ID back to a target fragment that implements BadgeSelectListener, then closes this one, or opens
 * EventBadgeSettings for that badge. Swipe-to-refresh and each resume ask the facade to reload the
 * badges. The add button opens EventBadgeSettings, prefilled when setInitialData was called first.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.BadgesAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.model.events.EventResponse;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.FlattenOperator;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Notification;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.observables.GroupedObservable;

public class BadgesListFragment extends BaseAppFragment implements Injectable {

    /**
     * Implemented by the target fragment passed to newInsance; it receives the ID of the tapped
     * badge.
     */
    @SuppressWarnings("UnusedDeclaration")
    public interface BadgeSelectListener {
        public void onBadgeSelected(String badgeId);
    }

    @InjectView(R.id.list)
    ListView list;

    @InjectView(R.id.swipe_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    /**
     * Built once in onCreate and resubscribed on every resume.
     */
    private Observable<Map<String, Integer>> mBadgeEventCountMapObservable;

    /**
     * Stays null unless setInitialData is called; onAddNewProfileClick picks its
     * EventBadgeSettings overload from this.
     */
    private ProfileDataBundle initialData = null;

    /**
     * The intersection bound makes the caller pass a Fragment that is also a BadgeSelectListener,
     * so onResume can cast the target fragment safely; 42 is the request code stored with it.
     */
    public static <T extends Fragment & BadgeSelectListener> BadgesListFragment newInsance(T badgeSelectListener) {
        BadgesListFragment badgesListFragment = new BadgesListFragment();
        badgesListFragment.setTargetFragment(badgeSelectListener, 42);
        return badgesListFragment;
    }

    /**
     * With no target fragment, a tap on a badge opens its settings instead of reporting a
     * selection.
     */
    public static BadgesListFragment newInsance() {
        return newInsance(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Takes only the first event list, flattens it to single events, keeps the attended ones
        // and counts them per attendee badge ID. For example, attended events with badges A, A and
        // B give {A=2, B=1}. Badges with no attended event get no entry. cache() keeps each resume
        // from recomputing the map.
        mBadgeEventCountMapObservable = mReactiveDataFacade.getEventListUpdates()
                .first()
                .map(resp -> resp.items)
                .lift(new FlattenOperator<>())
                .filter(event -> event.attended)
                .groupBy(event -> event.attendee.badge.id)
                .flatMap(groupedObs -> groupedObs.count().map(count -> Pair.create(groupedObs.getKey(), count)))
                .toMap(pair -> pair.first, pair -> pair.second)
                .cache();

        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // materialize turns an error or completion into an ordinary item, so first() sees any
        // outcome and the spinner always stops.
        mSwipeRefreshLayout.setOnRefreshListener(() -> mReactiveDataFacade
                .updateMyBadges()
                .observeOn(AndroidSchedulers.mainThread())
                .materialize()
                .first()
                .subscribe(any -> mSwipeRefreshLayout.setRefreshing(false)));
        mSwipeRefreshLayout.setColorScheme(
                R.color.appearance_light_blue,
                R.color.appearance_green,
                R.color.appearance_yellow,
                R.color.appearance_red);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the adapter whenever either the badge list or the count map emits.
        // combineLatest waits until both have emitted at least once. Ends on pause and is started
        // again on resume.
        unsubscrubeOnPause(
                Observable.combineLatest(
                        mReactiveDataFacade.getMyBadgesUpdates(),
                        mBadgeEventCountMapObservable,
                        Pair::create
                )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                pair -> {
                                    List<Badge> badges = pair.first;
                                    Map<String, Integer> badgesEventsCountMap = pair.second;
                                    BadgesAdapter badgesAdapter = new BadgesAdapter(
                                            getActivity(),
                                            badges,
                                            badgesEventsCountMap);
                                    list.setAdapter(badgesAdapter);

                                    // The branch is chosen on every rebuild, so the click
                                    // behaviour follows whichever target fragment is set at that
                                    // time.
                                    Fragment fragment = getTargetFragment();
                                    if (fragment != null && fragment instanceof BadgeSelectListener) {
                                        list.setOnItemClickListener((parent, view, position, id) -> {
                                            BadgeSelectListener listener = (BadgeSelectListener) fragment;
                                            // The fragment is closed first, then the listener gets
                                            // the ID of the badge at the tapped position.
                                            closeFragment();
                                            listener.onBadgeSelected(badges.get(position).id);
                                        });
                                    } else {
                                        list.setOnItemClickListener((parent, view, position, id) ->
                                                getBaseActivity().switchContent(EventBadgeSettings.newInstance(badges.get(position).id))
                                        );
                                    }
                                },
                                ex -> {
                                    Utils.showAlert(getActivity(), "unknown error while badges fetching");
                                    Log.e("badge list fragment", "loading badges", ex);
                                }
                        )
        );

        // The refreshed badges come through getMyBadgesUpdates, so this subscriber ignores its
        // results and only logs failures.
        unsubscrubeOnPause(mReactiveDataFacade.updateMyBadges().subscribe(badges -> { },
                ex -> Log.e("badge list fragment", "refreshing badges", ex)));
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_badges_list;
    }

    @Override
    public String getTitle(Context context) {
        return "Profiles";
    }

    @OnClick(R.id.new_badge_button)
    public void onAddNewProfileClick() {
        if(this.initialData != null) {
            getBaseActivity().switchContent(EventBadgeSettings.newInstance(this.initialData));
        } else {
            getBaseActivity().switchContent(EventBadgeSettings.newInstance());
        }
    }

    public void setInitialData(ProfileDataBundle badgePrefsBundle) {
        this.initialData = badgePrefsBundle;
    }
}
