package com.brivivel.android.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.timeline.SocialAdapterContainer;
import com.brivivel.android.app.adapters.timeline.TimeLineAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.AttendeeActivityItem;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.attendee.AttendeeActivityItemsResponse;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhotoContentEntry;
import com.brivivel.android.app.model.timeline.TimeLinePostContentEntry;
import com.brivivel.android.app.model.timeline.UserTimelineContent;
import com.brivivel.android.app.providers.ItemStreamer;
import com.brivivel.android.app.providers.ItemStreamerProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.providers.TimeLineAgregator;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.brivivel.android.app.widget.BrivivelButton;
import com.brivivel.android.app.widget.ProgressLayout;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.android.observables.ViewObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;

import timber.log.Timber;

public class AttendeeActivityFragment extends BaseAppFragment implements Injectable, SocialAdapterContainer {
    protected static final String ATTENDEE_ID = "id";

    static class SocialActionBundle {
        final String name;
        final String connectedStatus;
        final String disconnectedStatus;
        final String disconnectAction;
        final int connectedIconRes;
        final int disconnectedIconRes;
        final SocialNetwork socialNetwork;

        private SocialActionBundle(String name, String connectedStatus, String disconnectedStatus, String disconnectAction, int connectedIconRes, int disconnectedIconRes, SocialNetwork socialNetwork) {
            this.name = name;
            this.connectedStatus = connectedStatus;
            this.disconnectedStatus = disconnectedStatus;
            this.disconnectAction = disconnectAction;
            this.connectedIconRes = connectedIconRes;
            this.disconnectedIconRes = disconnectedIconRes;
            this.socialNetwork = socialNetwork;
        }
    }

    public static AttendeeActivityFragment newInstance(String id) {
        AttendeeActivityFragment fragment = new AttendeeActivityFragment();
        Bundle args = Utils.fromStringPair(ATTENDEE_ID, id);
        fragment.setArguments(args);

        return fragment;
    }

    @InjectView(R.id.list)
    ListView mListView;
    @InjectView(R.id.swipe_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(R.id.photo_image_view)
    ImageView mBadgeIconImageView;
    @InjectView(R.id.name_text_view)
    TextView mBadgeNameTextView;
    @InjectView(R.id.position_text_view)
    TextView mBadgePositionTextView;
    @InjectView(R.id.company_text_view)
    TextView mBadgeCompanyTextView;
    @InjectView(R.id.send_message_button)
    View sendMessageButton;

    @InjectView(R.id.linked_in_button)
    BrivivelButton mLinkedinButton;
    @InjectView(R.id.twitter_button)
    BrivivelButton mTwitterButton;
    @InjectView(R.id.social_buttons_container)
    LinearLayout mSocialButtonsContainer;

    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    FlowUtils mFlowUtils;

    @Inject
    SocialProvider mSocialProvider;

    @Inject
    ItemStreamerProvider mItemStreamerProvider;

    @Inject
    ObjectMapper mMapper;

    private SocialNetworkManager mSocialNetworkManager;

    private ItemStreamer<AttendeeActivityItem, AttendeeActivityItemsResponse> mStreamer;
    private TimeLineAdapter mTimeLineAdapter;
    private String attendeeId;

    @InjectViews({R.id.send_message_button, R.id.social_buttons_container})
    List<View> myViews;

    @Inject
    KeenHelper mKeenHelper;

    private boolean mIsOurAttendee = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        attendeeId = getArguments().getString(ATTENDEE_ID);

        mKeenHelper.reportViewActivityScreenOf(attendeeId);

        mStreamer = mItemStreamerProvider.createStreamer(this::fetchActivity);

        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);
    }

    private Observable fetchActivity(String cursor) {
        return mSocialProvider.activityFetch(cursor, attendeeId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_attendee_activity, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.list);

        // The header is inflated with a parent only for layout params; mListView is still null
        // here because injection happens below, so the local listView is used to add it.
        View badgeView = inflater.inflate(R.layout.fragment_attendee_activity_header, mListView, false);
        // Adding the header shifts every list position by one, which onActivityItemClick undoes by
        // subtracting getHeaderViewsCount.
        listView.addHeaderView(badgeView);

        // Views are bound only after the header is attached, so header views such as the name and
        // photo views resolve through rootView.
        ButterKnife.inject(this, rootView);

        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // replay(1).refCount() lets the badge subscription and the message-button stream share one
        // attendee fetch while either is subscribed.
        Observable<Attendee> attendeeObservable = mSocialProvider.attendeeFetch(attendeeId)
                .replay(1)
                .refCount();

        // Re-runs whenever either the attendee or our own profile changes, so the own-profile
        // check and the social buttons follow profile updates.
        unsubscrubeOnDestroyView(
                Observable.combineLatest(attendeeObservable,
                                         mReactiveDataFacade.getProfileUpdates(),
                                         (attendee, profile) -> Pair.create(attendee, profile))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(attendeeMyProfilePair -> {
                            final Attendee attendee = attendeeMyProfilePair.first;
                            final Profile myProfile = attendeeMyProfilePair.second;
                            Attributes attrs = attendee.badge.attrs;

                            Utils.setValueOrHide(attrs.name, mBadgeNameTextView);
                            Utils.setValueOrHide(attrs.position, mBadgePositionTextView);
                            Utils.setValueOrHide(attrs.company, mBadgeCompanyTextView);
                            Utils.loadAvatarOrDefault(getActivity(), attrs.icon, mBadgeIconImageView);

                            // When our own profile is shown, the message button and social buttons
                            // are hidden and the settings item becomes visible.
                            if (myProfile != null && myProfile.id.equals(attendee.profile.id)) {
                                // this is our own profile
                                mSocialButtonsContainer.setVisibility(View.GONE);
                                ButterKnife.apply(myViews, Utils.visibilityAction(View.GONE));
                                mIsOurAttendee = true;
                                // show/hide the gear
                                getBaseActivity().supportInvalidateOptionsMenu();
                            } else {
                                // A missing key yields null, which setupSocialButton treats as "no
                                // account" and hides that button.
                                Map<String, String> socialMap = attendee.profile.social;

                                setupSocialButton(attendee.badge.attrs.name,
                                        socialMap.get("twitter"),
                                        mTwitterButton,
                                        new SocialActionBundle("Twitter",
                                                "Following",
                                                "Follow",
                                                "Unfollow",
                                                R.drawable.ic_friending_twitter_active,
                                                R.drawable.ic_friending_twitter,
                                                mSocialNetworkManager.getTwitterSocialNetwork()),
                                        () -> {
                                            // Any failure, including absent or malformed metadata,
                                            // is shown to the user as an error instead of crashing
                                            // the click.
                                            try {
                                                Map<String, String> metadata = mMapper.readValue(attendee.profile.settings.get("twitter_metadata"),
                                                                    mMapper.getTypeFactory().constructMapType(HashMap.class, String.class, String.class));
                                                final String nickname = metadata.get("nickname");
                                                final Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse(String.format("https://twitter.com/%s", nickname)));
                                                getActivity().startActivity(browserIntent);
                                            } catch (Exception e) {
                                                Utils.userError(getActivity(),
                                                                e,
                                                                "Can not open profile page",
                                                                "twitter profile open error");
                                            }
                                        });

                                setupSocialButton(attendee.badge.attrs.name,
                                        socialMap.get("linkedin"),
                                        mLinkedinButton,
                                        new SocialActionBundle("Linked in",
                                                "Connected",
                                                "Connect",
                                                "Disconnect",
                                                R.drawable.ic_profile_linkedin_active,
                                                R.drawable.ic_profile_linkedin,
                                                mSocialNetworkManager.getLinkedInSocialNetwork()),
                                        () -> {
                                            try {
                                                Map<String, String> metadata = mMapper.readValue(attendee.profile.settings.get("linkedin_metadata"),
                                                        mMapper.getTypeFactory().constructMapType(HashMap.class, String.class, String.class));
                                                final String profileUrl = metadata.get("profileURL");
                                                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl));
                                                getActivity().startActivity(browserIntent);
                                            } catch (Exception e) {
                                                Utils.userError(getActivity(),
                                                        e,
                                                        "Can not open profile page",
                                                        "linkedin profile open error");
                                            }
                                        });
                            }

                            // Content is shown only after the badge fields and buttons are filled;
                            // a load error shows the error state instead.
                            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                        }, error -> {
                            mProgressLayout.switchState(ProgressLayout.State.ERROR, "Can not load attendee details");
                            Timber.e(error, "can not load attendee");
                        })
        );

        // Clicks are mapped to the attendee already fetched, so a click before that fetch finishes
        // emits nothing.
        unsubscrubeOnDestroyView(attendeeObservable.flatMap(attendee ->
                        ViewObservable.clicks(sendMessageButton, false)
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .map(v -> attendee))
                .subscribe(attendee -> {
                    // Opening chat requires login; after that, our own attendee supplies the
                    // sender badge id, and first() takes one value so each click opens at most one
                    // chat.
                    unsubscrubeOnDestroyView(mFlowUtils.loginedAction(() -> {
                        unsubscrubeOnDestroyView(mReactiveDataFacade.getMyAttendeeUpdates()
                                .first()
                                .map(myAttendee -> ChatFragment.newInstance(attendee.badge.id, myAttendee.badge.id, attendee.badge.attrs.name))
                                .subscribe(fragment -> getBaseActivity().switchContent(fragment),
                                           ex -> Timber.e(ex, "Can not open chat")));
                    }, getBaseActivity()));
                }, ex -> Timber.e(ex, "chat message click handler error")));

        mTimeLineAdapter = new TimeLineAdapter(mSocialProvider,
                                               mMapper,
                                               false,
                                               this,
                                               null,
                                               mReactiveDataFacade,
                                               mFlowUtils);
        mListView.setAdapter(mTimeLineAdapter);

        // Builds a map from attendee id to the latest badge, used to refresh badges shown in
        // activity items.
        Observable<Map<String, Badge>> updatedBadgesObservable = mReactiveDataFacade.getAttendeeAllUpdates()
                .doOnNext(attendees -> Timber.d("Attendee all loaded, ", attendees))
                .flatMap(attendees -> {
                    return Observable.from(attendees)
                            .toMap(attendee -> attendee.id,
                                   attendee -> attendee.badge);
                });

        // switchMap drops the previous stream when a new badge map arrives, so items are
        // re-patched only with the newest badges.
        Observable<List<AttendeeActivityItem>> updatedActivityTimeline = updatedBadgesObservable.switchMap(badgesMap -> {
            Func1<Attendee, Badge> f = new Func1<Attendee, Badge>() {
                @Override
                public Badge call(Attendee attendee) {
                    // Falls back to the badge carried by the item when the attendee is not in the
                    // latest list.
                    Badge fromMap = badgesMap.get(attendee.id);
                    return fromMap != null ? fromMap : attendee.badge;
                }
            };

            return mStreamer.getStream()
                    .doOnNext(activityItems -> {
                        for (final AttendeeActivityItem item : activityItems) {
                            if (item instanceof UserTimelineContent) {
                                ((UserTimelineContent) item).replaceBadge(f);
                            }
                        }
                    });
        });

        // Waits for both the timeline and our own attendee; a null attendee filters with a null
        // id.
        Observable<List<TimeLineItem>> updatedActivityTimelineFilteredByHiddenUsers =
            Observable.combineLatest(updatedActivityTimeline, mReactiveDataFacade.getMyAttendeeUpdates(),
                    (list, myAttendee) -> Pair.create(list, myAttendee))
                    .map(listMyAttendeePair -> {
                        Attendee myAttendee = listMyAttendeePair.second;
                        return TimeLineAgregator
                                .filterHidden(listMyAttendeePair.first, myAttendee != null ? myAttendee.id : null);
                    })
                    .observeOn(AndroidSchedulers.mainThread());

        unsubscrubeOnDestroyView(
                updatedActivityTimelineFilteredByHiddenUsers
                        .subscribe(mTimeLineAdapter::swap, ex -> Timber.e(ex, "attendee activity error"))
        );

        // Pull-to-refresh only ends the spinner and does not reload anything.
        mSwipeRefreshLayout.setOnRefreshListener(() -> mSwipeRefreshLayout.setRefreshing(false));
        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue,
                R.color.appearance_green,
                R.color.appearance_yellow,
                R.color.appearance_red);
    }

    /**
     * Hides the button when the attendee has no id on this network; otherwise shows it once the
     * friend state is known and builds a two-item menu: "Show profile", then follow/unfollow.
     */
    private void setupSocialButton(final String attendeeName,
                                   final String snId,
                                   final BrivivelButton button,
                                   final SocialActionBundle bundle,
                                   final Action0 showProfileCont) {

        if (TextUtils.isEmpty(snId)) {
            button.setVisibility(View.GONE);
        } else {
            // The friend check runs only when the network session is already connected; otherwise
            // the button starts in the not-following state without a network call.
            Observable<Boolean> isFriendAllready = bundle.socialNetwork.isConnected() ?
                    SocialManagerUtils.loginObservable(bundle.socialNetwork)
                            .flatMap(n -> SocialManagerUtils.checkFriendObservable(bundle.socialNetwork, snId))
                    : Observable.just(false);

            isFriendAllready = isFriendAllready
                    .doOnNext(isFriend -> Timber.d("already connected = %b", isFriend))
                    .cache();

            unsubscrubeOnDestroyView(isFriendAllready
                            .doOnError(error -> Timber.e(error, "isFriend request failed for sn %s", bundle.socialNetwork.getClass()))
                            .onErrorResumeNext(Observable.<Boolean>empty())
                            .subscribe(isFriend -> {
                                mSocialButtonsContainer.setVisibility(View.VISIBLE);
                                button.setVisibility(View.VISIBLE);
                                button.setEnabled(true);
                                if (isFriend) {
                                    button.setText(bundle.connectedStatus);
                                    button.setImageDrawable(getResources().getDrawable(bundle.connectedIconRes));
                                } else {
                                    button.setText(bundle.disconnectedStatus);
                                    button.setImageDrawable(getResources().getDrawable(bundle.disconnectedIconRes));
                                }

                                final List<String> list = Arrays.asList(
                                        "Show profile", isFriend ? bundle.disconnectAction : bundle.disconnectedStatus);

                                button.setOnClickListener(v -> {
                                    new AlertDialog.Builder(v.getContext())
                                            .setTitle(bundle.name)
                                            .setAdapter(new ArrayAdapter<>(
                                                    v.getContext(),
                                                    android.R.layout.select_dialog_item,
                                                    list), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Index 0 is always "Show profile"; any other index
                                                    // runs the friend action.
                                                    if (which == 0) {
                                                        showProfileCont.call();
                                                    } else {
                                                        connectAction(attendeeName,
                                                                button,
                                                                bundle,
                                                                showProfileCont,
                                                                snId,
                                                                isFriend);
                                                    }
                                                }
                                            }).create().show();
                                });
                            }));
        }
    }

    /**
     * Asks for confirmation, logs in, then adds or removes the friend; afterwards the button is
     * rebuilt from a fresh friend check whether the action succeeded, failed or was declined.
     */
    private void connectAction(final String attendeeName,
                               final BrivivelButton button,
                               SocialActionBundle bundle,
                               Action0 showProfileCont,
                               String snId,
                               Boolean isFriend) {
        // Disabled to block repeated taps until setupSocialButton enables it again.
        button.setEnabled(false);

        Observable<Integer> actionObs;
        if (isFriend) {
            actionObs = SocialManagerUtils.removeFirendObservable(bundle.socialNetwork, snId);
        } else {
            actionObs = SocialManagerUtils.addFirendObservable(bundle.socialNetwork, snId);
        }

        unsubscrubeOnDestroyView(SocialManagerUtils.showYesNoDialog(button.getContext(),
                bundle.name,
                String.format("Do you want to %s %s", (isFriend ? bundle.disconnectAction : bundle.disconnectedStatus), attendeeName))
                .filter(ok -> ok)
                .flatMap(f -> SocialManagerUtils.loginObservable(bundle.socialNetwork))
                .flatMap(f -> actionObs)
                .observeOn(AndroidSchedulers.mainThread())
                .finallyDo(() -> setupSocialButton(attendeeName, snId, button, bundle, showProfileCont))
                .subscribe(ok -> {
                            final Activity activity = getActivity();
                            if (activity != null) {
                                // Tied to the fragment's lifetime instead of the view's, so the
                                // check can outlive a destroyed view.
                                this.unsubscrubeOnDestroy(SocialManagerUtils.startSNcheckRoutine(activity, bundle.socialNetwork,
                                                                                                 mReactiveDataFacade, mSocialProvider, mMapper));
                            }
                        },
                        ex -> {
                            final Activity activity = getActivity();
                            if (activity != null) {
                                Utils.showAlert(activity, "Connection failed");
                                Timber.e(ex, "can not add firent %s to SN %s", snId, bundle.socialNetwork);
                            }
                        })
        );
    }

    @Override
    public void disableSwipeToRefresh(boolean b) {
        mSwipeRefreshLayout.setEnabled(!b);
    }

    // =============================================================================================
    // Event handlers

    @OnClick(R.id.send_message_button)
    protected void sendMessage() {
        // clicks are handled by the click stream set up in onViewCreated
    }

    @OnItemClick(R.id.list)
    protected void onActivityItemClick(final int position) {
        // Converts a list position to an adapter index; a negative index means the header was
        // tapped and is ignored.
        final int i = position - mListView.getHeaderViewsCount();
        if (i >= 0) {
            final BaseAppActivity baseAppActivity = getBaseActivity();
            final TimeLineItem item = mTimeLineAdapter.getItem(i);
            if (item instanceof AbstractStory) {
                AbstractStory story = (AbstractStory) item;
                AbstractTimeLineContentEntry entry = story.entry.target;
                if (entry instanceof TimeLinePostContentEntry) {
                    TimeLinePostContentEntry post = (TimeLinePostContentEntry) entry;
                    baseAppActivity.switchContent(PostDetailsFragment.newInstance(post.id, false));
                } else if (entry instanceof TimeLinePhotoContentEntry) {
                    TimeLinePhotoContentEntry photo = (TimeLinePhotoContentEntry) entry;
                    // The photo screen gets a single-photo array starting at index 0.
                    baseAppActivity.switchContent(PhotoDetailsFragment.newInstance(new String[] {photo.id}, 0));
                }
            }
        }
    }

    // =============================================================================================
    // Activity and menu stuff

    @Override
    public String getTitle(Context context) {
        return "Profile";
    }

    private static final int SETTINGS_ITEM_ID = 1;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.add(0, SETTINGS_ITEM_ID, 0, "Settings");
        item.setIcon(R.drawable.ic_action_attendee_settings);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Visible only on our own profile; the flag is set by the profile subscription and applied
        // via supportInvalidateOptionsMenu.
        menu.findItem(SETTINGS_ITEM_ID).setVisible(mIsOurAttendee);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == SETTINGS_ITEM_ID) {
            // our settings clicked
            unsubscrubeOnDestroyView(mReactiveDataFacade.getMyAttendeeUpdates().first()
                    .filter(attendee -> attendee != null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(myAttendee -> {
                        getBaseActivity().switchContent(EventBadgeSettings.newInstance(myAttendee.badge.id));
                    }, ex -> {
                        Utils.showAlert(getActivity(), ex.getMessage());
                    }));
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
