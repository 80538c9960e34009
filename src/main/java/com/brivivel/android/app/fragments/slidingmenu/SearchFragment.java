/*
 * Turns search text into one list of matching results grouped into titled sections. onViewCreated
 * subscribes to the inherited searchObs and routes each query through search(). search() collects
 * matches from the item-bearing features of the first application config and from the first
 * attendee update, then merges them into a single MergeAdapter that is set on the list on the main
 * thread. Tapping a row looks up a details fragment for the tapped item and switches to it.
 */
package com.brivivel.android.app.fragments.slidingmenu;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.AttendeeAdapter;
import com.brivivel.android.app.adapters.TracksAdapter;
import com.brivivel.android.app.adapters.guide.AboutAdapter;
import com.brivivel.android.app.adapters.guide.ExhibitorsAdapter;
import com.brivivel.android.app.adapters.guide.PlacesAdapter;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.adapters.guide.SpeakersAdapter;
import com.brivivel.android.app.adapters.guide.SponsorsAdapter;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.SearchableFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.AboutFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.SearchableItem;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SearchFragment extends SearchableFragment implements Injectable {

    /**
     * Supplies the attendee updates that feed the "People" section of the results.
     */
    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    /**
     * Stage id handed to most of the section adapters built in search().
     */
    @AppStageId
    @Inject
    String mAppStageId;

    /**
     * Receives both the merged adapter from each search and the item clicks.
     */
    @InjectView(R.id.list)
    ListView mListView;

    @Override
    protected int getLayoutResource() {
        // The layout must contain R.id.list for the view binding and the click handler on
        // mListView.
        return R.layout.list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The superclass call comes before the subscription, which reads mListView and searchObs.
        super.onViewCreated(view, savedInstanceState);

        // switchMap drops a still-running search once newer text arrives, so an old result cannot
        // overwrite a newer one. Null or empty text emits null, which clears the list adapter. The
        // query is lowercased once here because match() lowercases only the item strings. An error
        // reports to the user and ends this subscription.
        this.searchObs
                .switchMap(s -> TextUtils.isEmpty(s)
                        ? Observable.just(null)
                        : search(s.toLowerCase()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mListView::setAdapter,
                        e -> Utils.userError(getActivity(), e, "Fail", "Fail"));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Expands the search action view each time the menu is prepared, so the search field shows
        // open.
        MenuItemCompat.expandActionView(menu.findItem(R.id.action_search));
    }

    /**
     * Case-insensitive substring test that expects search already lowercased. Null strings are
     * skipped, and an item with no strings never matches. For example, "ann" matches "Joanna".
     */
    private static boolean match(String search, SearchableItem item) {
        for (String str : item.searchBy()) {
            if (str == null) continue;
            if (str.toLowerCase().contains(search)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Emits at most one (feature name, adapter) pair. A null item list emits nothing. If no item
     * matches, the pair still carries an empty adapter, which search() later leaves out.
     */
    private static <I extends SearchableItem> Observable<Pair<String, BaseAdapter>> getAdaptersForFeature(
            Feature feature, HasItems<I> source, Func1<List<I>, BaseAdapter> f, String search) {
        final String name = feature.name;
        final List<I> items = source.getItems();
        return items == null
                ? Observable.empty()
                : Observable.from(items)
                        .filter(input -> match(search, input))
                        .toList()
                        .map(i -> Pair.create(name, f.call(i)));
    }

    protected Observable<MergeAdapter> search(String query) {
        final Context ctx = getBaseActivity();
        // first() takes a single config, so later config updates do not re-run this search. The
        // matching work runs on the computation scheduler.
        final Observable<Pair<String, BaseAdapter>> houstonItems = this.getBaseActivity()
                .getHoustonProvider()
                .getApplicationConfig()
                .first()
                .observeOn(Schedulers.computation())
                .flatMap(config -> {
                    // Sorting a copy leaves the config's own list unchanged; null features yield
                    // no feature sections.
                    final List<Feature> list = config.data.features != null
                            ? new ArrayList<>(config.data.features)
                            : new ArrayList<>();
                    // Sections follow this comparator's order, because each inner observable emits
                    // synchronously from in-memory lists.
                    Collections.sort(list, new DataUtils.PriorityComparator());
                    return Observable.from(list)
                            .filter(feature -> feature instanceof HasItems)
                            .flatMap(feature -> {
                                // Each branch pairs a feature type with its adapter. A HasItems
                                // feature of any other type adds no section.
                                if (feature instanceof SpeakersFeature) {
                                    SpeakersFeature speakersFeature = (SpeakersFeature) feature;
                                    return getAdaptersForFeature(speakersFeature, speakersFeature, items -> new SpeakersAdapter(ctx, items,
                                            getBaseActivity().getHelperRepository(), mAppStageId), query);
                                } else if (feature instanceof SponsorsFeature) {
                                    SponsorsFeature sponsorsFeature = ((SponsorsFeature) feature);
                                    return getAdaptersForFeature(sponsorsFeature, sponsorsFeature, items -> new SponsorsAdapter(ctx, items,
                                            getBaseActivity().getHelperRepository(), mAppStageId), query);
                                } else if (feature instanceof ExhibitorsFeature) {
                                    ExhibitorsFeature exhibitorsFeature = ((ExhibitorsFeature) feature);
                                    return getAdaptersForFeature(exhibitorsFeature, exhibitorsFeature, items -> new ExhibitorsAdapter(ctx, items,
                                            getBaseActivity().getHelperRepository(), mAppStageId), query);
                                } else if (feature instanceof AboutFeature) {
                                    final AboutFeature aboutFeature = (AboutFeature) feature;
                                    return getAdaptersForFeature(aboutFeature, aboutFeature, items -> new AboutAdapter(ctx, items), query);
                                } else if (feature instanceof MapFeature) {
                                    final MapFeature mapFeature = (MapFeature) feature;
                                    return getAdaptersForFeature(mapFeature, mapFeature, items -> new PlacesAdapter(ctx, items,
                                            getBaseActivity().getHelperRepository(), mAppStageId), query);
                                } else if (feature instanceof ScheduleFeature) {
                                    final ScheduleFeature scheduleFeature = ((ScheduleFeature) feature);
                                    // Sessions are searched from getBookmarkableItems, wrapped as
                                    // a HasItems so the shared helper can be reused.
                                    final HasItems<Session> sessionHasItems = scheduleFeature::getBookmarkableItems;
                                    final Observable<Pair<String, BaseAdapter>> obs =
                                            getAdaptersForFeature(scheduleFeature, sessionHasItems, items -> new
                                                            SessionsAdapter(ctx, items, mAppStageId,
                                                            SessionsAdapter.Mode.SESSIONS_IN_SPEAKER, getBaseActivity().getHelperRepository()),
                                                    query);
                                    final boolean multitrack = Utils.nullSafe(() -> scheduleFeature.settings.multiTrack, false);
                                    // For multi-track schedules, a Tracks section follows the
                                    // Sessions section, and both carry the schedule feature's
                                    // name.
                                    if (multitrack) {
                                        final HasItems<Track> trackHasItems = () -> scheduleFeature.tracks;
                                        return obs.concatWith(getAdaptersForFeature(scheduleFeature, trackHasItems, items -> new
                                                TracksAdapter(ctx, items), query));
                                    }
                                    return obs;
                                } else {
                                    return Observable.empty();
                                }
                            }).filter(RxUtils.notNull);
                });
        // Searches the first attendee update with the same match rule. This always yields one
        // "People" pair, which is empty when no attendee matches.
        final Observable<Pair<String, BaseAdapter>> socialItems = this.mReactiveDataFacade.getAttendeeAllUpdates()
                .first()
                .lift(RxUtils.flatten())
                .filter(input -> match(query, input))
                .toList()
                .map(i -> Pair.create("People", new AttendeeAdapter(getActivity(), i, getBaseActivity().getHelperRepository(), mAppStageId)));
        // TODO: localization
        return houstonItems.concatWith(socialItems)
                .toList()
                .map(list -> {
                    // toList waits until every section has arrived. Feature sections come before
                    // People because of concatWith. If nothing matches, the merge adapter ends up
                    // with no rows.
                    MergeAdapter mergeAdapter = new MergeAdapter();
                    for (Pair<String, BaseAdapter> pair : list) {
                        // Empty groups are skipped, so no title appears without rows beneath it.
                        if (!pair.second.isEmpty()) {
                            mergeAdapter.addView(generateTitle(pair.first));
                            mergeAdapter.addAdapter(pair.second);
                        }
                    }
                    return mergeAdapter;
                });
    }

    @OnItemClick(R.id.list)
    protected void onItemClick(int pos) {
        // pos indexes the merged adapter, so title rows and all sections count toward it.
        final Object val = mListView.getAdapter().getItem(pos);
        final BaseAppFragment fragment = Utils.getItemDetailsFragment(val);
        // When no details fragment is returned for the tapped value, the tap does nothing.
        if (fragment != null) {
            getBaseActivity().switchContent(fragment);
        }
    }
}
