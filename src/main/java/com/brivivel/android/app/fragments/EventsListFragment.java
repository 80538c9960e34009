/*
 * Shows the event list with a text filter, a header banner styled from app config, and
 * pull-to-refresh. onViewCreated subscribes to the application config to style the header, and
 * combines the event tuple stream with the query subject. Each emission drops hidden events,
 * applies the query, groups the rest with DataUtils.sortEvents and rebuilds a MergeAdapter of
 * separators and EventCardAdapters. The options menu's SearchWidget feeds query text into
 * mQuerySubject. Both subscriptions are passed to unsubscrubeOnDestroyView so they are tied to the
 * view's lifetime.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.EventCardAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.widget.HeaderView;
import com.brivivel.android.app.widget.SearchWidget;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

public class EventsListFragment extends BaseAppFragment implements Injectable {

    private static final String TAG = EventsListFragment.class.getSimpleName();

    /**
     * Fields are package-private, not private, because EventsListFragment$$ViewInjector assigns
     * them directly.
     */
    @InjectView(R.id.list)
    ListView list;
    @InjectView(R.id.loading_events_container)
    View mLoadingEventsContainer;
    @InjectView(R.id.no_events_container)
    View mNoEventsContainer;
    @InjectView(R.id.swipe_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(R.id.banner)
    HeaderView mHeaderView;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;
    @Inject
    HoustonProvider mHoustonProvider;

    /**
     * BehaviorSubject replays its latest value to each new subscriber, so combineLatest always has
     * a query and can draw the list before anything is typed.
     */
    private final BehaviorSubject<String> mQuerySubject = BehaviorSubject.create("");
    public final Observable<String> searchObs = mQuerySubject.asObservable();

    public static EventsListFragment newInstance() {
        return new EventsListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override protected int getLayoutResource() {
        return R.layout.fragment_events;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clears any query left from an earlier view; null counts as "no filter" because
        // TextUtils.isEmpty treats null as empty.
        mQuerySubject.onNext(null);

        unsubscrubeOnDestroyView(mHoustonProvider.getApplicationConfig()
                .subscribe(conf -> {
                    try {
                        // Any failure here, such as data of another type, falls into the catch and
                        // shows the header placeholder instead.
                        final AppConfigDetails appConfigDetails = (AppConfigDetails) conf.data;
                        Timber.d("appConfigDetails.appearance: " + appConfigDetails.appearance);
                        mHeaderView.setVisibility(View.VISIBLE);
                        mHeaderView.setApperence(appConfigDetails.appearance, true);
                    } catch (Exception e) {
                        Timber.e(e, "ERROR");
                        mHeaderView.showPlaceholder();
                    }
                }));

        // combineLatest emits only after both sources have emitted once; since searchObs always
        // has a value, the first draw waits on the event tuples, and every later tuple list or
        // query reruns all three steps.
        unsubscrubeOnDestroyView(Observable
                .combineLatest(mReactiveDataFacade.getEventTuplesListUpdates(),
                        searchObs,
                        Pair::create)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dataWithSearch -> {

                    // step 1: filter out hidden events
                    List<ReactiveDataFacade.EventCardTuple> tuples = new ArrayList<>(dataWithSearch.first);
                    List<ReactiveDataFacade.EventCardTuple> visibleTuples = new ArrayList<>();
                    for (ReactiveDataFacade.EventCardTuple tuple : tuples) {
                        // Hidden when first.hidden.status is true, or when visibility is set, the
                        // event is not attended, and visibility is empty or "hidden". Example:
                        // visibility "" with attended false is skipped, the same with attended
                        // true is shown, and a null visibility leaves only the hidden flag to
                        // decide.
                        if ((tuple.first.hidden != null && tuple.first.hidden.status) ||
                                ((tuple.second.visibility != null && !tuple.first.attended) &&
                                        (TextUtils.isEmpty(tuple.second.visibility) || tuple.second.visibility.equals("hidden")))) {
                            // hidden event, skipped
                        } else {
                            visibleTuples.add(tuple);
                        }
                    }

                    //step 2: search
                    final List<ReactiveDataFacade.EventCardTuple> searchResultTuples = new ArrayList<>();
                    if (TextUtils.isEmpty(dataWithSearch.second)) {
                        searchResultTuples.addAll(visibleTuples);
                    } else {
                        // Lowercased once, then matched as a substring of name, venue, address or
                        // about, skipping empty fields; "park" matches the venue "Central Park".
                        String searchQuerry = dataWithSearch.second.toLowerCase();
                        for (ReactiveDataFacade.EventCardTuple tuple : visibleTuples) {
                            String name = tuple.second.name;
                            String venue = tuple.second.venue;
                            String address = tuple.second.address;
                            String about = tuple.second.about;
                            if ((!TextUtils.isEmpty(name) && name.toLowerCase().contains(searchQuerry)) ||
                                    (!TextUtils.isEmpty(venue) && venue.toLowerCase().contains(searchQuerry)) ||
                                    (!TextUtils.isEmpty(address) && address.toLowerCase().contains(searchQuerry)) ||
                                    (!TextUtils.isEmpty(about) && about.toLowerCase().contains(searchQuerry))) {
                                searchResultTuples.add(tuple);
                            }
                        }
                    }
                    //step 3: sort into groups
                    final DataUtils.SortedData<ReactiveDataFacade.EventCardTuple> data = DataUtils.sortEvents(getActivity(), searchResultTuples);
                    MergeAdapter mergeAdapter = new MergeAdapter();

                    // Section order follows data.groups, and each title keys its own list in
                    // data.data.
                    for (String title : data.groups) {
                        // The false argument adds the separator as a disabled row.
                        mergeAdapter.addView(getSeparator(title), false);
                        mergeAdapter.addAdapter(new EventCardAdapter(getActivity(), data.data.get(title)));
                    }
                    list.setAdapter(mergeAdapter);
                    list.setOnItemClickListener((parent, clickedView, position, id) -> {
                        /**
                         * Separators also have ids
                         */
                        ReactiveDataFacade.EventCardTuple tuple = (ReactiveDataFacade.EventCardTuple) mergeAdapter.getItem(position);
                        BaseFragment f = EventCardFragment.newInstance(tuple.first.id);
                        getBaseActivity().switchContent(f);
                    });

                    // The count includes separators, so it is zero only when sortEvents returned
                    // no groups; the loading view is hidden either way.
                    if (mergeAdapter.getCount() == 0) {
                        mNoEventsContainer.setVisibility(View.VISIBLE);
                        mLoadingEventsContainer.setVisibility(View.GONE);
                    } else {
                        mNoEventsContainer.setVisibility(View.GONE);
                        mLoadingEventsContainer.setVisibility(View.GONE);
                    }
                }, ex -> {
                    // An error ends this subscription, so the list stays as it is until the view
                    // is created again.
                    mNoEventsContainer.setVisibility(View.VISIBLE);
                    Log.e(TAG, "ERROR", ex);
                }));

        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            mHoustonProvider.refresh();
            // materialize turns the error and completion into ordinary items, so the spinner stops
            // on success and on failure alike.
            mReactiveDataFacade.updateEventTuplesList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .materialize()
                    .subscribe(any -> mSwipeRefreshLayout.setRefreshing(false));
        });
        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue, R.color.appearance_green,
                R.color.appearance_yellow, R.color.appearance_red);
    }

    private View getSeparator(String text) {
        // Inflated with no parent, so the layout's root must itself be a TextView for the cast to
        // succeed.
        TextView textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.events_separator, null);
        textView.setText(text);
        return textView;
    }

    @Override
    public String getTitle(Context context) {
        return "Events";
    }

    @Override public boolean isNotificationMenuVisible() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        Timber.d("onCreateOptionsMenu");
        inflater.inflate(R.menu.search, menu);
        SearchWidget searchWidget = SearchWidget.from(getActivity(), menu);
        searchWidget.setVisible(true);
        // Resets the filter each time the menu is built, so a recreated search box starts with the
        // full list.
        mQuerySubject.onNext(null);
        searchWidget.setOnSearchQuerryChangedListener(new SearchWidget.OnSearchQuerryChangedListener() {
            @Override public void onSearchQuerryChanged(String searchQuerry) {
                // Each text change reruns the filter and rebuilds the list through combineLatest.
                mQuerySubject.onNext(searchQuerry);
            }
            @Override public void onSearchClosed() {
                mQuerySubject.onNext(null);
            }
        });
    }
}
