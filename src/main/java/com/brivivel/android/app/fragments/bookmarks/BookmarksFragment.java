/*
 * Shows the user's bookmarked items of one event as a single list with one titled section per
 * feature. On view creation it joins three streams, the app stage config, the attendees and the
 * ids of visible bookmarked briefcases, and each time any of them emits it rebuilds the whole list
 * from scratch. getBookmarkedFeatures keeps the features that have at least one bookmarked item,
 * getAdapterFor builds a type-specific adapter over just those items, and fillContent stacks
 * titles and adapters into a MergeAdapter. Dependencies are injected in onCreate from an event
 * graph built from the arguments, so the fragment must be created through newInstance before its
 * view is made.
 */
package com.brivivel.android.app.fragments.bookmarks;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.BrivivelApplication;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.adapters.AttendeeAdapter;
import com.brivivel.android.app.adapters.base.AbstractCustomViewAdapter;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.adapters.guide.ExhibitorsAdapter;
import com.brivivel.android.app.adapters.guide.PlacesAdapter;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.adapters.guide.SpeakersAdapter;
import com.brivivel.android.app.adapters.guide.SponsorsAdapter;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.briefcase.BookmarkableBriefcase;
import com.brivivel.android.app.model.briefcase.Briefcase;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.config.ConfigDetails;
import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func3;

import timber.log.Timber;

public class BookmarksFragment extends BaseAppFragment {

    @InjectView(R.id.list)
    ListView mListView;
    @InjectView(R.id.empty)
    View mEmptyView;

    /**
     * Filled by Dagger in onCreate and null until eventGraph.inject runs.
     */
    @Inject HelperRepository mHelperRepository;
    @AppStageId @Inject String mAppStageId;
    @EventId @Inject String mEventId;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject HoustonProvider mHoustonProvider;
    @Inject
    AppMetadataHelper mAppMetadataHelper;

    private static final String EVENT_ID = "eventId";
    private static final String APP_ID = "appId";

    /**
     * Read from the arguments in onCreate and used to build the graph and the intent for a clicked
     * item; kept apart from the injected mEventId.
     */
    private String eventId;
    private String appId;

    /**
     * Stores both ids in the arguments Bundle that onCreate reads back; a fragment made any other
     * way has no arguments and onCreate would fail on them.
     */
    public static BookmarksFragment newInstance(final String appId, final String eventId) {
        BookmarksFragment instance = new BookmarksFragment();
        Bundle args = new Bundle();
        args.putString(EVENT_ID, eventId);
        args.putString(APP_ID, appId);
        instance.setArguments(args);
        return instance;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_bookmarks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appId = getArguments().getString(APP_ID);
        eventId = getArguments().getString(EVENT_ID);

        // inject dependencies
        ObjectGraph appGraph = BrivivelApplication.getApp(getActivity()).getObjectGraph(appId);
        // The event graph extends the app graph for appId with a module built from eventId, and
        // injecting from it fills the @Inject fields before onViewCreated reads them.
        ObjectGraph eventGraph = appGraph.plus(new BrivivelActivityModule(eventId));
        eventGraph.inject(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attendees are streamed only when an event id was injected or the app is single;
        // otherwise an empty list is emitted once so that combineLatest below still gets a value
        // from every source and can emit.
        final Observable<List<Attendee>> attendeeObs = ((mEventId != null) || mAppMetadataHelper.isSingle()) ?
                mReactiveDataFacade.getAttendeeAllUpdates() : Observable.just(Collections.<Attendee>emptyList());

        // Each new briefcase list is turned into the set of ids of its visible bookmarkable
        // entries.
        final Observable<Set<String>> briefcaseObs = getBaseActivity().getBriefcaseHelper()
                .getBriefcaseObservable()
                .flatMap(new Func1<List<Briefcase>, Observable<Set<String>>>() {
                    @Override
                    public Observable<Set<String>> call(final List<Briefcase> briefcases) {
                        return bookmarkedBriefcaseIds(briefcases);
                    }
                });

        // Set before any adapter exists so the list can fall back to the empty view; fillContent
        // also toggles both views directly.
        mListView.setEmptyView(mEmptyView);

        // combineLatest emits only after all three sources have emitted once, then again on every
        // later emission of any of them, each time with the latest value of each; results are
        // moved to the main thread because bindContent touches views, and the subscription is
        // handed to unsubscrubeOnDestroyView.
        unsubscrubeOnDestroyView(Observable.combineLatest(
                mHoustonProvider.getApplicationConfig(),
                attendeeObs,
                briefcaseObs,

                new Func3<AppStageConfig, List<Attendee>, Set<String>, BookmarksDataBundle>() {
                    @Override
                    public BookmarksDataBundle call(AppStageConfig appStageConfig,
                                                    List<Attendee> attendees, Set<String> bookmarkedIds) {
                        return new BookmarksDataBundle(appStageConfig, attendees, bookmarkedIds);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BookmarksDataBundle>() {
                    @Override
                    public void call(BookmarksDataBundle configAndBriefcase) {
                        bindContent(configAndBriefcase);
                    }
                })
        );

        // Opening the bookmarks syncs the briefcase with the server; the merged entries are stored
        // and reach the list through the briefcase observable.
        unsubscrubeOnDestroyView(getBaseActivity().getBriefcaseHelper().sync()
                .subscribe(merged -> { }, ex -> Timber.e(ex, "briefcase sync failed")));
    }

    /**
     * Runs once per briefcase list: keeps BookmarkableBriefcase entries that pass
     * isVisibleBriefcase, takes their originalObjectId and collects them into a set, so duplicate
     * ids collapse. For example entries a (visible), a (visible) and b (hidden) give {a}.
     * Observable.from over a list is finite, so toList completes and the set is emitted once.
     */
    private static Observable<Set<String>> bookmarkedBriefcaseIds(List<Briefcase> briefcases) {
        return Observable.from(briefcases)
                .ofType(BookmarkableBriefcase.class)
                .filter(new Func1<BookmarkableBriefcase, Boolean>() {
                    @Override
                    public Boolean call(BookmarkableBriefcase bookmarkableBriefcase) {
                        return isVisibleBriefcase(bookmarkableBriefcase);
                    }
                })
                .map(new Func1<BookmarkableBriefcase, String>() {
                    @Override
                    public String call(BookmarkableBriefcase bookmarkableBriefcase) {
                        return bookmarkableBriefcase.originalObjectId;
                    }
                })
                .toList()
                .map(new Func1<List<String>, Set<String>>() {
                    @Override
                    public Set<String> call(List<String> strings) {
                        return new HashSet<String>(strings);
                    }
                });
    }

    /**
     * An entry counts as visible only when its hidden field is present and its status is false; a
     * null hidden field makes it invisible.
     */
    private static Boolean isVisibleBriefcase(BookmarkableBriefcase briefcase) {
        return (briefcase.hidden != null && !briefcase.hidden.status);
    }

    /**
     * Unpacks the bundle; the features come from the config's data details.
     */
    private void bindContent(BookmarksDataBundle configAndBriefcases) {
        fillContent(configAndBriefcases.config.data, configAndBriefcases.people,
                configAndBriefcases.briefcaseIds);
    }

    private <T extends Feature & BookmarkableFeature> void fillContent(final ConfigDetails configDetails,
                                                                       final List<Attendee> people,
                                                                       final Set<String> bookmarkedIds) {
        // The kept features follow the config's feature order, with the People section last.
        final List<T> features = getBookmarkedFeatures(configDetails, people, bookmarkedIds);
        final MergeAdapter mergeAdapter = new MergeAdapter();

        for (final T feature : features) {
            // Each kept feature gets its title row first and then its adapter, so every section
            // reads as a title followed by its items.
            mergeAdapter.addView(generateTitle(feature.name));
            final AbstractCustomViewAdapter baseAdapter = getAdapterFor(feature, bookmarkedIds);
            Utils.nullSafe(new Action0() {
                @Override
                public void call() {
                    attachAdapter(baseAdapter, mergeAdapter);
                }
            });
        }

        // The whole adapter is replaced on every emission, so the list always reflects the latest
        // combined data.
        mListView.setAdapter(mergeAdapter);

        // Every kept feature adds at least its title view, so the count is zero only when no
        // feature had a bookmarked item; then the empty view is shown in place of the list.
        if (mergeAdapter.getCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    private void attachAdapter(final AbstractCustomViewAdapter baseAdapter,
                               final MergeAdapter mergeAdapter) {
        // Routes clicks from every section to handleItemClick through onItemClicked.
        baseAdapter.setOnItemClickListener(new AbstractCustomViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final Object item) {
                BookmarksFragment.this.onItemClicked(item);
            }
        });
        mergeAdapter.addAdapter(baseAdapter);
    }

    private void onItemClicked(final Object item) {
        handleItemClick(item);
    }

    private void handleItemClick(final Object item) {
        // Utils.getItemDetailsFragment picks a details fragment for the item; when it gives null
        // the click does nothing, otherwise the fragment is opened inside ModalEventActivity with
        // the ids taken from the arguments.
        BaseAppFragment detailsFragment = Utils.getItemDetailsFragment(item);
        if (detailsFragment != null) {
            startActivity(ModalEventActivity.intent(getActivity(), appId, eventId, detailsFragment));
        }
    }

    @Override
    protected View generateTitle(String title) {
        // Inflated with the list as parent so its layout params suit the list, but not attached,
        // because MergeAdapter places the view itself.
        TextView header = (TextView) getBaseActivity().getLayoutInflater()
                .inflate(R.layout.title_text_view, mListView, false);

        header.setText(title);

        return header;
    }

    /**
     * Returns the features, taken from the config plus a People feature built from people, that
     * have at least one item whose id is bookmarked. Features that are not BookmarkableFeature, or
     * whose item list is null, are dropped.
     */
    private <T extends Feature & BookmarkableFeature<?>> List<T> getBookmarkedFeatures(
            final ConfigDetails configDetails,
            final List<Attendee> people,
            final Set<String> bookmarkedIds) {

        List<Feature> allFeatures;

        // The config list is copied so that appending the People feature leaves the config
        // untouched; a null list counts as empty.
        if (configDetails.features != null) {
            allFeatures = new ArrayList<>(configDetails.features);
        } else {
            allFeatures = new ArrayList<>();
        }

        // Wrapping the attendees as a feature sends them through the same filtering and adapter
        // path as the config features, always as the last section.
        allFeatures.add(new FakeAttnedeeFeature(people));

        List<T> resultFeaures = new ArrayList<>();

        for (final Feature feature : allFeatures) {
            if (feature instanceof BookmarkableFeature) {
                BookmarkableFeature<?> bookmarkableFeature = (BookmarkableFeature<?>) feature;
                List<? extends Identifiable> bookmarkableItems = bookmarkableFeature.getBookmarkableItems();

                if (bookmarkableItems == null) {
                    continue;
                }

                // Ids of this feature's items, gathered blocking on the calling thread.
                final Set<String> ids = new HashSet<String>(Observable.from(bookmarkableItems)
                        .map(new Func1<Identifiable, String>() {
                            @Override
                            public String call(Identifiable identifiable) {
                                return identifiable.getId();
                            }
                        })
                        .toList().toBlocking().single());

                // isEmpty is true when no bookmarked id belongs to this feature. Example: items
                // {s1, s2} with bookmarks {s2, x9} leave s2, so the feature is kept; bookmarks
                // {x9} alone leave nothing and it is skipped.
                boolean isEmpty = Observable.from(bookmarkedIds)
                        .filter(new Func1<String, Boolean>() {
                            @Override
                            public Boolean call(String s) {
                                return ids.contains(s);
                            }
                        })
                        .isEmpty().toBlocking().single();

                if (isEmpty) {
                    continue;
                }

                // The unchecked cast rests on the instanceof check above for BookmarkableFeature,
                // while Feature holds from the loop type.
                resultFeaures.add((T) feature);
            }
        }

        return resultFeaures;
    }


    /**
     * Builds the adapter for one kept feature over only its bookmarked items, choosing the adapter
     * class by the feature's type; a feature that matches none of the checks gives null.
     */
    private AbstractCustomViewAdapter getAdapterFor(final BookmarkableFeature bookmarkableFeature,
                                                    final Set<String> bookmarkedIds) {

        final List<? extends Identifiable> items = bookmarkableFeature.getBookmarkableItems();

        // The items go through RxUtils.traverse with filterBySet, which keeps those whose getId is
        // in bookmarkedIds; the raw Func1 cast lets the untyped helper fit, and each branch below
        // casts the result to its own item type.
        final List<? extends Identifiable> bookmarkedItems = RxUtils.traverse(items, (Func1) new Func1<Observable, Observable>() {
            @Override
            public Observable call(final Observable itemsObs) {
                return filterBySet(bookmarkedIds, itemsObs);
            }
        });

        ImmutableListCustomViewAdapter adapter = null;

        if (bookmarkableFeature instanceof SponsorsFeature) {
            adapter = new SponsorsAdapter(getBaseActivity(), (List<Sponsor>) bookmarkedItems,
                    mHelperRepository, mAppStageId);
        } else if (bookmarkableFeature instanceof SpeakersFeature) {
            adapter = new SpeakersAdapter(getBaseActivity(), (List<Speaker>) bookmarkedItems,
                    mHelperRepository, mAppStageId);
        } else if (bookmarkableFeature instanceof ExhibitorsFeature) {
            adapter = new ExhibitorsAdapter(getBaseActivity(), (List<Exhibitor>) bookmarkedItems,
                    mHelperRepository, mAppStageId);
        } else if (bookmarkableFeature instanceof ScheduleFeature) {
            adapter = new SessionsAdapter(getActivity(), (List<Session>) bookmarkedItems, mAppStageId,
                    SessionsAdapter.Mode.SCHEDULE_FEATURE, mHelperRepository);

            ((SessionsAdapter) adapter).setOnItemClickListener(new AbstractCustomViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Object item) {
                    onSessionClicked((Session) item);
                }
            });

        } else if (bookmarkableFeature instanceof MapFeature) {
            adapter = new PlacesAdapter(getActivity(), (List<Place>) bookmarkedItems, mHelperRepository, mAppStageId);
        } else if (bookmarkableFeature instanceof FakeAttnedeeFeature) {
            // The attendee adapter takes its items through swap rather than through its
            // constructor.
            AttendeeAdapter attendeeAdapter = new AttendeeAdapter(getActivity(), mHelperRepository, mAppStageId);

            attendeeAdapter.swap((List<Attendee>) bookmarkedItems);
            adapter = attendeeAdapter;
        }

        return adapter;
    }

    /**
     * Keeps the items whose getId is contained in identifiers; the set and the observables are raw
     * so one helper serves every item type.
     */
    private static Observable filterBySet(final Set identifiers, Observable items) {
        return items.filter(new Func1<Identifiable, Boolean>() {
            @Override
            public Boolean call(final Identifiable identifiable) {
                return containsId(identifiable);
            }

            private Boolean containsId(Identifiable identifiable) {
                return identifiers.contains(identifiable.getId());
            }
        });
    }


    private void onSessionClicked(Session item) {
        handleItemClick(item);
    }

    @Override
    public String getTitle(Context context) {
        // TODO: move to strings
        return "Bookmarks";
    }

    /**
     * Holds the latest value of each of the three combined streams for one rebuild; the outer
     * class reads its private fields directly.
     */
    static class BookmarksDataBundle {

        private final AppStageConfig config;
        private final List<Attendee> people;
        private final Set<String> briefcaseIds;

        public BookmarksDataBundle(AppStageConfig config, List<Attendee> people, Set<String> briefcaseIds) {
            this.config = config;
            this.people = people;
            this.briefcaseIds = briefcaseIds;
        }
    }

    /**
     * Presents the attendee list as a bookmarkable feature titled People so getBookmarkedFeatures
     * treats it like any config feature, and getAdapterFor matches it to AttendeeAdapter.
     */
    private static class FakeAttnedeeFeature extends Feature implements BookmarkableFeature<Attendee> {
        public List<Attendee>  attendees;

        private FakeAttnedeeFeature(final List<Attendee> attendees) {
            this.attendees = attendees;
            this.name = "People";
        }

        @Override
        public List<Attendee> getBookmarkableItems() {
            return attendees;
        }
    }

}
