/*
 * Builds and drives the app's sliding left menu. Once the application config arrives, a merge
 * adapter is assembled from a header, an optional search row, the feature list and, outside event
 * menus, a list of checked-in events; the list view receives it at the end. Reactive streams from
 * the config and data providers keep feature items, event rows, badge details and panel visibility
 * current. Clicks on list rows become fragment switches through getFeatureFragment, or start a new
 * activity for an event. UI state comes from the profile stream, and the settings click reads it.
 */
package com.brivivel.android.app.fragments.slidingmenu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.FeaturesAdapter;
import com.brivivel.android.app.adapters.MenuEventAdapter;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.AttendeeFragment;
import com.brivivel.android.app.fragments.BadgesListFragment;
import com.brivivel.android.app.fragments.EventCodeFragment;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.PeopleFragment;
import com.brivivel.android.app.fragments.PoweredByBrivivelFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.WebViewFeatureFragment;
import com.brivivel.android.app.fragments.base.AbstractFeatureFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.bookmarks.BookmarksFragment;
import com.brivivel.android.app.fragments.guide.AboutListFragment;
import com.brivivel.android.app.fragments.guide.ExhibitorsFragment;
import com.brivivel.android.app.fragments.guide.MapFragment;
import com.brivivel.android.app.fragments.guide.PagerFragment;
import com.brivivel.android.app.fragments.guide.SchedulePagerFragment;
import com.brivivel.android.app.fragments.guide.SpeakersFragment;
import com.brivivel.android.app.fragments.guide.SponsorsFragment;
import com.brivivel.android.app.fragments.settings.AppSettingsFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.config.ConfigDetails;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.fake.AttendeeFeature;
import com.brivivel.android.app.model.features.fake.BadgesFeature;
import com.brivivel.android.app.model.features.fake.BookmarksFeature;
import com.brivivel.android.app.model.features.fake.EventCodeFeature;
import com.brivivel.android.app.model.features.fake.EventFeature;
import com.brivivel.android.app.model.features.fake.PeopleFeature;
import com.brivivel.android.app.model.features.fake.TimeLineFeature;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.WebViewFeature;
import com.brivivel.android.app.model.features.guide.list.AboutFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.guide.page.ExhibitMapFeature;
import com.brivivel.android.app.model.features.guide.page.NewsFeature;
import com.brivivel.android.app.model.features.guide.page.TwitterFeature;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.ui.Source;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class LeftMenuFragment extends BaseAppFragment implements Injectable {

    /**
     * Each value picks which of four header panels switchUIState shows: create-account, account
     * settings, profile, and back-to-events.
     */
    enum UIState {

        /*Initial state, before a profile is loaded*/
        NOT_LOGINED,

        /*Shown for apps*/
        APP,

        /*Shown for events of a multi-event app*/
        EVENT_MULTI,

        /*Shown for a single-event app*/
        EVENT_SINGLE

    }

    @Inject
    protected HoustonProvider mHoustonProvider;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    FlowUtils mFlowUtils;

    @Inject
    AppMetadataHelper mAppMetadataHelper;

    @Inject
    KeenHelper mKeenHelper;

    @Inject
    SocialProvider mSocialProvider;

    @AppId
    @Inject
    protected String mAppId;

    @InjectView(R.id.menu_list_view) protected ListView mMenuListView;
    @InjectView(R.id.badge_name_text_view) protected TextView mBadgeNameTextView;
    @InjectView(R.id.badge_company_text_view) protected TextView mBadgeCompanyTextView;
    @InjectView(R.id.create_account_panel) protected View mCreateAccountLayout;
    @InjectView(R.id.profile_container) protected View mProfileContainer;
    @InjectView(R.id.account_settings_container) protected View mAccountSettingsContainer;
    @InjectView(R.id.back_to_events_list_container) View backToEventsView;
    @InjectView(R.id.avatar_image_view) ImageView mAvatarImageView;
    @InjectView(R.id.profile_settings_image_view) View profileSettingsButton;
    @InjectView(R.id.powered_by_brivivel_container) View poweredByBrivivelContainer;
    @InjectView(R.id.login_label) View loginLabel;

    /**
     * Set only by switchUIState. onAccoutSettingsClick reads it to choose between opening app
     * settings and finishing the activity.
     */
    private UIState mUIState = UIState.NOT_LOGINED;
    /**
     * Copied from the config inside onViewCreated. onItemClick uses it to allow for the extra
     * search row when turning a list position into a feature index.
     */
    private boolean isEventOrSingleEvent = false;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_left_menu;
    }

    /**
     * Inflated with no parent, so the layout's root params are not applied. The top flag selects
     * the variant with extra top padding.
     */
    private View getHeader(String text, boolean top) {
        View menuTitleView = LayoutInflater.from(getActivity()).inflate(top ? R.layout.adapter_item_feature_header_with_top_padding : R.layout.adapter_item_feature_header, null);
        ((TextView)menuTitleView.findViewById(R.id.text)).setText(text);
        return menuTitleView;
    }

    private View getHeader(String text) {
        return getHeader(text, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The showPoweredBy boolean resource alone decides whether the powered-by footer appears.
        if (getResources().getBoolean(R.bool.showPoweredBy)) {
            poweredByBrivivelContainer.setVisibility(View.VISIBLE);
        } else {
            poweredByBrivivelContainer.setVisibility(View.GONE);
        }

        // The adapter is filled inside the config subscription below and set on the list only at
        // its end, so the menu is empty until the first config arrives.
        final MergeAdapter mergeAdapter = new MergeAdapter();


        final FeaturesAdapter featuresAdapter = new FeaturesAdapter(getActivity());
        // Subscribes to feature updates before the merge adapter is assembled, so swaps into
        // featuresAdapter may arrive before the list shows it.
        setupFeatures(featuresAdapter);

        Observable<AppStageConfig> appStageConfigObservable = mHoustonProvider.getApplicationConfig();

        // Asks for a fresh profile, which should feed getProfileUpdates in the stream below.
        mReactiveDataFacade.updateProfile();

        // NOT_LOGINED is emitted first so the create-account panel shows at once. Each later
        // non-null profile takes the first config and maps it. A single config gives EVENT_SINGLE;
        // otherwise the application type gives APP, and anything else gives EVENT_MULTI. Null
        // profiles are dropped, so this stream never emits NOT_LOGINED again after the start.
        unsubscrubeOnDestroyView(Observable.concat(
                Observable.just(UIState.NOT_LOGINED),
                mReactiveDataFacade.getProfileUpdates().filter((profile -> profile != null))
                        .flatMap(p -> appStageConfigObservable.first()
                                        .map(config -> config.data.isSingle() ? UIState.EVENT_SINGLE
                                                        : (config.data.getType() == ConfigDetails.AppStageType.application ? UIState.APP
                                                            : UIState.EVENT_MULTI))
                        ))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state ->
            switchUIState(state)));

        // Only the first config builds the menu. Adapter order is: header, then the search row if
        // it is an event menu, then features, then (outside event menus) the events header and
        // event rows. For example, an event menu holds header at 0, search at 1 and features from
        // 2.
        unsubscrubeOnDestroyView(mHoustonProvider.getApplicationConfig()
                .first()
                .subscribe(config -> {
                    isEventOrSingleEvent = config.data.isEventOrSingleEvent();

                    // Login label visibility follows the metadata helper's isSingle, not the
                    // config that just arrived.
                    if (mAppMetadataHelper.isSingle()) {
                        loginLabel.setVisibility(View.GONE);
                    } else {
                        loginLabel.setVisibility(View.VISIBLE);
                    }

                    String menuTitle = (isEventOrSingleEvent ? "EVENT MENU" : "MAIN MENU");
                    // The title header gets top padding only in the main (non-event) menu.
                    mergeAdapter.addView(getHeader(menuTitle, !config.data.isEventOrSingleEvent()), false);

                    if (config.data.isEventOrSingleEvent()) {
                        // Inflated against the list as parent but not attached, so it gets list
                        // layout params before the merge adapter adds it.
                        View search = LayoutInflater.from(getActivity()).inflate(R.layout.left_menu_search_button, mMenuListView, false);

                        mergeAdapter.addView(search);
                        search.setOnClickListener(v -> {
                            getBaseActivity().switchContent(new SearchFragment(), Source.LEFT_MENU, false, true);
                        });
                    }

                    mergeAdapter.addAdapter(featuresAdapter);

                    if (!config.data.isEventOrSingleEvent()) {
                        View eventsHeader = getHeader("YOUR EVENTS");
                        mergeAdapter.addView(eventsHeader, false);

                        // The row callback asks for confirmation before checking out. On success
                        // it reports the checkout and requests a refreshed event list, which
                        // reaches the events subscription further down.
                        final MenuEventAdapter menuEventAdapter = new MenuEventAdapter(getActivity(), (eventTuple -> {
                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                            b.setMessage(String.format("Are you sure you want to check-out of %s?", eventTuple.second.name));
                            b.setNegativeButton(android.R.string.cancel, null);
                            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    unsubscrubeOnDestroy(mSocialProvider.checkout(eventTuple.first.id)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(this::onCheckoutSucceeded, ex -> onCheckoutFailed(eventTuple, ex)));
                                }

                                private void onCheckoutSucceeded(String s) {
                                    mKeenHelper.reportCheckout(eventTuple.first.id);
                                    mReactiveDataFacade.updateEventTuplesList();
                                }

                                // The parameter hides the captured eventTuple, and the caller
                                // passes that same tuple in.
                                private void onCheckoutFailed(ReactiveDataFacade.EventCardTuple eventTuple, Throwable ex) {
                                    Timber.e(ex, "failed to checkout event %s", eventTuple.first.id);
                                }
                            });
                            b.create().show();
                        }));
                        mergeAdapter.addAdapter(menuEventAdapter);

                        // Keeps only events whose attendee exists and is checked in. When none
                        // remain, the events header is hidden and marked inactive in the merge
                        // adapter, so it takes no row. The adapter then gets the filtered list.
                        unsubscrubeOnDestroyView(mReactiveDataFacade.getEventTuplesListUpdates().observeOn(Schedulers.io())
                                .flatMap(list -> Observable.from(list)
                                    .filter(tuple -> tuple.first.attendee != null && tuple.first.attendee.checkedIn)
                                    .toList())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(tuples -> {
                                    eventsHeader.setVisibility(tuples.size() > 0 ? View.VISIBLE : View.GONE);
                                    mergeAdapter.setActive(eventsHeader, tuples.size() > 0);
                                    menuEventAdapter.swap(tuples);
                                }));
                    } else {

                        // Event menus built from an app-level config hide the account settings
                        // panel.
                        if(config.data instanceof AppConfigDetails) {
                            mAccountSettingsContainer.setVisibility(View.GONE);
                        }

                        unsubscrubeOnDestroyView(mReactiveDataFacade.getMyAttendeeUpdates()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(attendee -> {

                                        // A null attendee means no badge yet. In that case the
                                        // settings button starts the login or profile-completion
                                        // flow instead of opening badge settings.
                                        if (attendee != null) {

                                            mBadgeNameTextView.setText(attendee.badge.attrs.name);

                                            if (!TextUtils.isEmpty(attendee.badge.attrs.company)) {
                                                mBadgeCompanyTextView.setText(attendee.badge.attrs.company);
                                                mBadgeCompanyTextView.setVisibility(View.VISIBLE);
                                            } else {
                                                mBadgeCompanyTextView.setVisibility(View.GONE);
                                            }

                                            String iconString = attendee.badge.attrs.icon;

                                            // An empty icon string is turned into null, because
                                            // Picasso rejects an empty path but loads null as a
                                            // placeholder request.
                                            if ("".equals(iconString))
                                                iconString = null;

                                            Picasso.with(getActivity())
                                                    .load(iconString)
                                                    .error(R.drawable.left_menu_profile_avatar)
                                                    .placeholder(R.drawable.left_menu_profile_avatar)
                                                    .fit()
                                                    .error(R.drawable.left_menu_profile_avatar)
                                                    .placeholder(R.drawable.left_menu_profile_avatar)
                                                    .transform(new RoundedTransformation(getResources().getDimensionPixelSize(R.dimen.round_radius), getResources().getDimensionPixelSize(R.dimen.event_icon_border)))
                                                    .into(mAvatarImageView);

                                            // The listener is replaced on every emission, so it
                                            // always opens settings for the latest attendee's
                                            // badge.
                                            profileSettingsButton.setOnClickListener((v) ->
                                                    getBaseActivity().switchContent(EventBadgeSettings.newInstance(attendee.badge.id), Source.LEFT_MENU, false, true));
                                        } else {
                                            profileSettingsButton.setOnClickListener(v -> {
                                                unsubscrubeOnDestroyView(mFlowUtils.loginOrCompleteProfileFragment()
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .subscribe(f -> getBaseActivity().switchContent(f)));
                                            });
                                        }
                                    },
                                    ex -> {
                                        // Errors from the attendee stream only show an alert, and
                                        // that ends this subscription.
                                        Utils.showAlert(getActivity(), ex.getLocalizedMessage());
                                    }));
                    }

                    // Single-choice mode is set just before the assembled adapter is attached.
                    mMenuListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    mMenuListView.setAdapter(mergeAdapter);
                }));

    }

    private void setupFeatures(FeaturesAdapter adapter) {

        // Single-event apps never show the event-code entry. Otherwise the stream emits false
        // first, then one flag per event list: true when some tuple has a "hidden" visibility
        // (with false as the null-safe fallback) and is not attended. For example, a list with one
        // hidden, unattended event gives true.
        Observable<Boolean> showEventCodeObservable = mAppMetadataHelper.isSingle()
                ? Observable.just(false)
                : Observable.concat(
                Observable.just(false),
                mReactiveDataFacade.getEventTuplesListUpdates().flatMap(list -> Observable.from(list)
                        .filter(tuple -> Utils.nullSafe(() -> tuple.second.visibility.equals("hidden"), false) && !tuple.first.attended).isEmpty().map(empty -> !empty))
        );

        // combineLatest rebuilds the list whenever the config or the event-code flag changes. The
        // config's features are copied before sorting, so the config's own list is left unsorted.
        // Outside event menus, EventFeature is inserted at 0 after the optional EventCodeFeature,
        // which gives [Event, EventCode, sorted…].
        Observable<List<Feature>> featuresObservable = Observable.combineLatest(
                mHoustonProvider.getApplicationConfig(),
                showEventCodeObservable,
                (config, showEventCodeFeature) -> Pair.create(config, showEventCodeFeature))
                .observeOn(AndroidSchedulers.mainThread())
                .map(pair -> {
                        AppStageConfig config = pair.first;
                        final boolean showEventCodeFeature = pair.second;
                        final List<Feature> features;

                        if (config.data.features != null) {
                            features = new ArrayList<>(config.data.features);
                        } else {
                            features = new ArrayList<>();
                        }

                        Collections.sort(features, new DataUtils.PriorityComparator());

                        if (config.data.isEventOrSingleEvent()) {
                            // Event menus always begin with Timeline, People and Bookmarks, ahead of
                            // the sorted config features.
                            features.add(0, new TimeLineFeature());
                            features.add(1, new PeopleFeature());
                            features.add(2, new BookmarksFeature());
                        } else {
                            if (showEventCodeFeature) {
                                features.add(0, new EventCodeFeature());
                            }
                            features.add(0, new EventFeature());
                        }

                        return features;
                });


        // Swaps run on the main thread, because observeOn comes before the map.
        unsubscrubeOnDestroyView(featuresObservable.subscribe(adapter::swap));
    }

    @OnItemClick(R.id.menu_list_view)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // Feature rows open their fragment and mark the selection. The index subtracts the header
        // row, plus the search row in event menus. For example, in an event menu position 2 is the
        // first feature, and 2 − 1 − 1 = 0; in the main menu, position 1 gives 0.
        if(parent.getAdapter().getItem(position) instanceof Feature) {
            Feature feature = (Feature) parent.getAdapter().getItem(position);
            try {
                BaseFragment fragment = getFeatureFragment(mKeenHelper, feature, getBaseActivity());
                getBaseActivity().switchContent(fragment, Source.LEFT_MENU, true, false);
                ((FeaturesAdapter) (((MergeAdapter)parent.getAdapter()).getAdapter(position))).setSelectedIndex(position - 1 - (isEventOrSingleEvent ? 1 : 0));
            } catch (Exception e) {
                // Catches the IllegalStateException from getFeatureFragment for unknown or empty
                // features, and any failure while switching, and shows it as an alert.
                e.printStackTrace();
                Utils.showAlert(getActivity(), "" + e.getLocalizedMessage());
            }
        } else if(parent.getAdapter().getItem(position) instanceof ReactiveDataFacade.EventCardTuple) {
            // Event rows start a fresh MainActivity carrying this app's id and the tapped event's
            // id, rather than switching fragments.
            Event event = ((ReactiveDataFacade.EventCardTuple)parent.getAdapter().getItem(position)).first;
            Intent intent = new Intent(getActivity(), MainActivity.class);
            BaseAppActivity.putArgs(intent, mAppId, event.id);
            startActivity(intent);
        }
    }

    /**
     * Reports the feature only when its type is non-empty. The instanceof checks run in order and
     * the first match wins, so a subtype must be tested before any supertype. A WebViewFeature
     * with no webview, or any unmatched feature, throws IllegalStateException.
     */
    public static BaseFragment getFeatureFragment(KeenHelper keenHelper, Feature feature, BaseAppActivity activity) {
        if (!TextUtils.isEmpty(feature.type))
            keenHelper.reportFeature(feature);

        BaseFragment fragment;

        if (feature instanceof ExhibitMapFeature) {
            fragment = PagerFragment.newInstance(feature, true);
        } else if (feature instanceof MapFeature) {
            fragment = MapFragment.newInstance(feature.id, feature.name);
        } else if (feature instanceof ExhibitorsFeature) {
            fragment = AbstractFeatureFragment.create((ExhibitorsFeature)feature, ExhibitorsFragment.class, activity);
        } else if (feature instanceof NewsFeature) {
            fragment = PagerFragment.newInstance(feature, true);
        } else if (feature instanceof ScheduleFeature) {
            fragment = SchedulePagerFragment.newInstance(feature);
        } else if (feature instanceof SpeakersFeature) {
            fragment = AbstractFeatureFragment.create((SpeakersFeature)feature, SpeakersFragment.class, activity);
        } else if (feature instanceof TwitterFeature) {
            fragment = PagerFragment.newInstance(feature);
        } else if (feature instanceof TimeLineFeature) {
            fragment = new TimeLineFragment();
        } else if (feature instanceof PeopleFeature) {
            fragment = PeopleFragment.newInstance();
        } else if (feature instanceof SponsorsFeature) {
            fragment = AbstractFeatureFragment.create((SponsorsFeature)feature, SponsorsFragment.class, activity);
        } else if (feature instanceof AboutFeature) {
            fragment = AbstractFeatureFragment.create((AboutFeature)feature, AboutListFragment.class, activity);
        } else if (feature instanceof EventFeature) {
            fragment = EventsListFragment.newInstance();
        } else if (feature instanceof BadgesFeature) {
            fragment = BadgesListFragment.newInsance();

        } else if (feature instanceof AttendeeFeature) {
            fragment = new AttendeeFragment();
        } else if (feature instanceof BookmarksFeature) {
            // Bookmarks take the event id from the hosting activity's intent extra.
            fragment = BookmarksFragment.newInstance(activity.getAppStageID(),
                    activity.getIntent().getStringExtra(BaseAppActivity.EVENT_ID));
        } else if (feature instanceof WebViewFeature) {
            if (((WebViewFeature)feature).webview == null) {
                throw new IllegalStateException("WebView is empty!");
            }

            fragment = WebViewFeatureFragment.newInstance(feature.name, ((WebViewFeature)feature).webview.url);
        } else if (feature instanceof EventCodeFeature) {
            fragment = EventCodeFragment.newInstance();
        } else {

            throw new IllegalStateException("Can't find Fragment for this feature: " + feature);
        }

        return fragment;
    }

    /**
     * Bound to the create-account layout. It switches to whichever fragment the login or
     * complete-profile flow supplies.
     */
    @OnClick(R.id.create_account_layout)
    protected void onProfileClicked() {
        unsubscrubeOnDestroyView(mFlowUtils.loginOrCompleteProfileFragment()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fragment -> getBaseActivity().switchContent(fragment, Source.LEFT_MENU, false, true)));
    }

    @OnClick(R.id.powered_by_brivivel_container)
    public void onPoweredByBrivivelClick() {
        getBaseActivity().switchContent(PoweredByBrivivelFragment.newInstance(), Source.LEFT_MENU, true, false);
    }

    @OnClick(R.id.account_settings_container)
    public void onAccoutSettingsClick() {
        // Only the APP state opens app settings. In any other state the click finishes the hosting
        // activity.
        if (mUIState == UIState.APP) {
            getBaseActivity().switchContent(AppSettingsFragment.newInstance(), Source.LEFT_MENU, true, false);
        } else {
            getBaseActivity().finish();
        }
    }

    @OnClick(R.id.back_to_events_list_container)
    public void onBackToEventsListClick() {
        // Finishes the hosting activity, leaving whatever screen lies beneath it.
        getBaseActivity().finish();
    }

    @OnClick(R.id.profile_container)
    public void onProfileClick() {
        // Uses only the first attendee value. A null value is filtered out, so the click does
        // nothing. An empty stream makes first() fail, and that error shows an alert.
        unsubscrubeOnDestroyView(mReactiveDataFacade.getMyAttendeeUpdates()
                .first().filter(attendee -> attendee != null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(attendee -> {
                            BaseFragment fragment = AttendeeActivityFragment.newInstance(attendee.id);
                            getBaseActivity().switchContent(fragment, Source.LEFT_MENU, false, true);
                        },
                        ex -> Utils.showAlert(getActivity(), ex.getMessage())));
    }

    /**
     * Stores the state for onAccoutSettingsClick, then sets all four panels in every case, so no
     * earlier visibility carries over.
     */
    private void switchUIState(UIState uiState) {
        mUIState = uiState;
        switch (uiState) {
            case NOT_LOGINED:
                mCreateAccountLayout.setVisibility(View.VISIBLE);
                mAccountSettingsContainer.setVisibility(View.GONE);
                mProfileContainer.setVisibility(View.GONE);
                backToEventsView.setVisibility(View.GONE);
                break;
            case APP:
                mCreateAccountLayout.setVisibility(View.GONE);
                mAccountSettingsContainer.setVisibility(View.VISIBLE);
                mProfileContainer.setVisibility(View.GONE);
                backToEventsView.setVisibility(View.GONE);
                break;
            case EVENT_MULTI:
                mProfileContainer.setVisibility(View.VISIBLE);
                backToEventsView.setVisibility(View.VISIBLE);
                mCreateAccountLayout.setVisibility(View.GONE);
                mAccountSettingsContainer.setVisibility(View.GONE);
                break;
            case EVENT_SINGLE:
                backToEventsView.setVisibility(View.GONE);
                mProfileContainer.setVisibility(View.VISIBLE);
                mCreateAccountLayout.setVisibility(View.GONE);
                mAccountSettingsContainer.setVisibility(View.GONE);
                break;
        }
    }

}
