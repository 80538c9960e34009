/*
 * Shows one row per social network, each with a connect button and, when editing a badge, a switch
 * that sets the badge's disable_ setting for that network. Profile updates are combined with badge
 * updates, or with a single null badge when no badge id was given, and each emission rebuilds
 * every row. Tapping a row connects or disconnects that account and then reloads the profile,
 * which triggers another rebuild. Switch changes stay in memory until a caller invokes save, which
 * writes one badge setting per changed network.
 */
package com.brivivel.android.app.fragments.settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;

import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.profile.SignupStep2Fragment;
import com.brivivel.android.app.model.SocialNetwork;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.brivivel.android.app.widget.SocialSwitch;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class SocialPanelFragment extends BaseAppFragment {

    protected static final String BADGE_ID = "badgeId";
    /**
     * Badge setting keys are this prefix plus the network's enum name. The stored value is the
     * inverse of the switch: a checked switch is saved as disabled = false.
     */
    private static final String DISABLE = "disable_";

    public static final String IS_FOR_BADGE = "isForBadge";

    @Inject SocialProvider mSocialProvider;
    @Inject ObjectMapper mMapper;

    @Inject ReactiveDataFacade mReactiveDataFacade;

    /**
     * Row i is paired with SocialNetwork.values()[i], so this list must follow the enum's
     * declaration order; index 0 is the email row, which is hidden for badges.
     */
    @InjectViews({R.id.email_switch, R.id.twitter_switch, R.id.facebook_switch, R.id.google_switch, R.id.linkedin_switch})
    List<SocialSwitch> mSocialSwitches;

    private SocialNetworkManager mSocialNetworkManager;

    @InjectView(R.id.social_panel_container) ViewGroup mButtonsLayout;
    @InjectView(R.id.progress_bar) ProgressBar mProgressBar;

    private String badgeId;
    private boolean isForBadge;

    /**
     * Holds only the switches the user actually toggled, keyed by network name. Rebuilds read it
     * so unsaved toggles survive, and save writes exactly these entries.
     */
    private Map<String, Boolean> mapSwitchState = new HashMap<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((BaseAppActivity) getActivity()).getObjectGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, as newInstance sets them; badgeId may be null.
        badgeId = getArguments().getString(BADGE_ID);
        isForBadge = getArguments().getBoolean(IS_FOR_BADGE);

        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_social_panel, container, false);
        ButterKnife.inject(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Observable.just(null) emits once, so combineLatest still fires on every profile update,
        // with a null badge.
        final Observable<Badge> badgesRecord = badgeId != null ?
                mReactiveDataFacade.getBadgesUpdates(badgeId) : Observable.just(null);

        if (isForBadge) {
            mSocialSwitches.get(0).setVisibility(View.GONE);
        }

        setProgress(true);

        // combineLatest emits only after both sources have emitted once. The filter drops null
        // profiles, so the progress bar stays up until a real profile arrives.
        unsubscrubeOnDestroyView(Observable.combineLatest(mReactiveDataFacade.getProfileUpdates(), badgesRecord, (profile, badge) -> Pair.create(profile, badge))
                .observeOn(AndroidSchedulers.mainThread())
                .filter(profileAndBadge -> profileAndBadge.first != null)
                .subscribe(profileAndBadge -> {
                    setProgress(false);

                    final Profile profile = profileAndBadge.first;
                    final Badge badge = profileAndBadge.second;

                    final Map<String, String> social = profile.social;
                    final Map<String, String> profileSettings = profile.settings;

                    // In badge mode the loop starts at 1 because the email row at index 0 is
                    // hidden.
                    for (int i = isForBadge ? 1 /* skip email */ : 0; i < mSocialSwitches.size(); i++) {
                        final SocialNetwork sn = SocialNetwork.values()[i];
                        final SocialSwitch socialSwitch = mSocialSwitches.get(i);

                        final String key = sn.name();
                        String snId = social.get(key);

                        // The listener is cleared before setActive so that state changes made by
                        // this code are not recorded into mapSwitchState as user toggles.
                        socialSwitch.setSwitchListener(null);
                        if (!TextUtils.isEmpty(snId)) {
                            boolean active = true;
                            if (key.equals(SocialNetwork.brivivel.name())) {
                                // for brivivel name is brivivel user id
                                socialSwitch.setAccountName(snId);
                            } else {
                                try {
                                    // The network's metadata is a JSON object stored as a string
                                    // under "<name>_metadata". Any parse failure is logged and
                                    // leaves the account name unset.
                                    final Map<String, String> snSettings =
                                            mMapper.readValue(profileSettings.get(key + "_metadata"),
                                                    mMapper.getTypeFactory().constructMapType(HashMap.class, String.class, String.class));
                                    String nickname = snSettings.get("nickname");
                                    socialSwitch.setAccountName(nickname);
                                } catch (Exception e) {
                                    Timber.e(e, "Error while parsing social values");
                                }

                                if (isForBadge) {
                                    // An unsaved toggle defaults to true when absent. The badge's
                                    // stored disable flag is inverted to give the switch state,
                                    // and savedVal is passed to Utils.nullSafe as the alternative
                                    // value.
                                    boolean savedVal = mapSwitchState.get(key) == null ? true : mapSwitchState.get(key);
                                    active = Utils.nullSafe(() ->
                                            !badge.settings.get(DISABLE + key), savedVal);
                                    socialSwitch.setActive(active);
                                    socialSwitch.setSwitchListener((buttonView, isChecked) -> {
                                        mapSwitchState.put(key, isChecked);
                                    });
                                }
                            }
                            // Outside badge mode a connected row shows no switch but is still
                            // marked active.
                            socialSwitch.showSwitch(isForBadge);
                            socialSwitch.setActive(active);
                        } else {
                            // Rows with no linked account id get no switch and are marked
                            // inactive.
                            socialSwitch.showSwitch(false);
                            socialSwitch.setActive(false);
                        }

                        // snId is captured from this emission, so the button acts on the
                        // connection state as of the latest rebuild.
                        socialSwitch.setConnectOnClickListener(v -> {
                            socialButtonAction(sn, snId);
                        });
                    }
                }));
    }

    private void setProgress(boolean loading) {
        // INVISIBLE keeps the rows' layout space while loading, whereas the progress bar is
        // removed entirely once loading ends.
        mButtonsLayout.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * A non-empty snId means the account is linked: it is disconnected on the server, then the
     * local SDK session is logged out. Otherwise the user logs in if not already connected, the
     * person is fetched, and the profile is connected and filled.
     */
    private void socialButtonAction(SocialNetwork sn, String snId) {
        setProgress(true);
        Observable<String> actionObservable = Observable.just("ok");
        final com.androidsocialnetworks.lib.SocialNetwork socialNetwork = Utils.getSocialNetworkByBrivivelSn(mSocialNetworkManager, sn);
        if (!TextUtils.isEmpty(snId)) {
            actionObservable = mSocialProvider.profileDisconnect(sn, snId)
                    .doOnNext((ok) -> { if (socialNetwork != null) socialNetwork.logout();
                    });
        } else {
            if (sn != SocialNetwork.brivivel) {
                // An SDK session that is already connected skips the login step and goes straight
                // to requesting the person.
                actionObservable = (socialNetwork.isConnected() ? SocialManagerUtils.requestPersonObservable(socialNetwork) :
                        SocialManagerUtils.loginObservable(socialNetwork).flatMap((s) -> SocialManagerUtils.requestPersonObservable(socialNetwork)))
                        .flatMap((p) -> Utils.profileConnectAndFill(p, socialNetwork, mSocialProvider, mMapper));
            } else {
                // The brivivel account goes through the signup screen instead. actionObservable
                // stays "ok", so the profile is still reloaded.
                getBaseActivity().switchContent(SignupStep2Fragment.newInstance(true));
            }
        }

        // Every path ends with a profile reload, whose emission rebuilds the rows. finallyDo hides
        // the progress bar on both success and error.
        unsubscrubeOnDestroyView(actionObservable.flatMap((s) -> mReactiveDataFacade.updateProfile())
                .observeOn(AndroidSchedulers.mainThread())
                .finallyDo(() -> setProgress(false))
                .subscribe((p) -> {
                    Toast.makeText(getActivity(), "Profile updated", Toast.LENGTH_SHORT).show();
                }, (ex) -> Utils.showAlert(getActivity(), "Can not login")));
    }

    /**
     * Sends one badgeSettings call per toggled network. mergeDelayError lets all calls finish
     * before any error is reported, and count waits for completion. The result is true when every
     * call succeeded or the map was empty, and false, after logging, if any call failed. The
     * badgeId parameter shadows the field.
     */
    public Observable<Boolean> save(String badgeId) {
        return Observable.mergeDelayError(
                Observable.from(mapSwitchState.keySet())
                        .map(key -> {
                            boolean isEnabled = mapSwitchState.get(key);
                            return mSocialProvider.badgeSettings(badgeId, DISABLE + key, !isEnabled);
                        })
        ).count()
         .map(x -> true)
         .onErrorReturn(ex -> {
            Timber.e(ex, "badge settings save failed");
             return false;
         });
    }

    /**
     * Both arguments are always stored. badgeId may be null, in which case the panel combines
     * profile updates with a null badge.
     */
    public static SocialPanelFragment newInstance(boolean isForBadge, String badgeId) {
        SocialPanelFragment fragment = new SocialPanelFragment();
        Bundle args = new Bundle();
        args.putString(BADGE_ID, badgeId);
        args.putBoolean(IS_FOR_BADGE, isForBadge);
        fragment.setArguments(args);
        return fragment;
    }
}
