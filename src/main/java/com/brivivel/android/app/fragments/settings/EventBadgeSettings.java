/*
 * Badge editing screen that hosts child panels and saves their contents as one sequence of
 * reactive steps. When the view is first created, the first application config emission decides
 * the mode, and from it the badge panel, the social panel and, in single mode, a profile panel are
 * added. The submit menu item checks that a name was entered. It then saves the badge, saves the
 * social panel against the new badge id, and updates or checks in the attendee when the injected
 * isSingle is set. Finally it refreshes the cached data and closes the screen, with a progress
 * state shown throughout. Activity results are passed on to the badge panel.
 */
package com.brivivel.android.app.fragments.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.EventKey;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.annotations.IsSingle;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class EventBadgeSettings extends BaseAppFragment implements Injectable {

    /**
     * Argument key read in setupPanels; in non-single mode its value becomes the social panel's
     * badge id.
     */
    protected static final String BADGE_ID = "badgeId";

    protected static final String COMPANY = "company'";

    /**
     * Key written into the arguments handed to the badge panel, carrying the mode taken from the
     * config rather than from the injected flag.
     */
    public static final String IS_SINGLE = "isSingle";

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    HoustonProvider mHoustonProvider;

    @Inject
    SocialProvider mSocialProvider;

    @Inject
    ObjectMapper mMapper;

    @EventKey
    @Inject
    String eventId;

    @ForApplication
    @Inject
    SharedPreferences mSharedPreferences;

    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    /**
     * Injected mode flag; it only selects the attendee step in updateAttendeeIfSingle, while the
     * panel layout follows the config value.
     */
    @IsSingle
    @Inject
    boolean isSingle;

    /**
     * Both stay null until onViewCreated finds them in the child manager or setupPanels creates
     * them, which is why submit and onActivityResult check for null.
     */
    private BadgePanelFragment mBadgePanelFragment;
    private SocialPanelFragment mSocialPanelFragment;

    public static EventBadgeSettings newInstance() {
        return new EventBadgeSettings();
    }

    public static EventBadgeSettings newInstance(String badgeId) {
        EventBadgeSettings fragment = new EventBadgeSettings();
        Bundle b = new Bundle();
        b.putString(BADGE_ID, badgeId);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * The whole argument bundle, including this "data" entry, is later passed on to the badge
     * panel.
     */
    public static EventBadgeSettings newInstance(ProfileDataBundle bundle) {
        EventBadgeSettings fragment = new EventBadgeSettings();
        Bundle b = new Bundle();
        b.putParcelable("data", bundle);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called, so the
        // submit item would not exist.
        setHasOptionsMenu(true);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_event_badge_settings;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        // Panels are built once from the first config emission; when the view comes back from the
        // back stack or a restore, the child manager still holds them and they are taken from it.
        mBadgePanelFragment = (BadgePanelFragment) getChildFragmentManager().findFragmentById(R.id.badge_edit_panel);
        mSocialPanelFragment = (SocialPanelFragment) getChildFragmentManager().findFragmentById(R.id.social_settings_panel);
        if (mBadgePanelFragment == null) {
            // Calling first() means only one config emission builds the panels, even if the config
            // stream emits again.
            unsubscrubeOnDestroy(
                mHoustonProvider.getApplicationConfig()
                    .map(EventBadgeSettings::extractIsSingle)
                    .first()
                    .subscribe(this::setupPanels)
            );
        }
    }

    private static Boolean extractIsSingle(AppStageConfig conf) {
        return conf.data.isSingle();
    }

    private void setupPanels(Boolean isSingle) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        mBadgePanelFragment = new BadgePanelFragment();

        // The bundle from getArguments, or a fresh one when the fragment was created without
        // arguments, has IS_SINGLE written into it and then becomes the badge panel's arguments.
        Bundle args = getArguments();

        if (args == null) {
            args = new Bundle();
        }

        args.putBoolean(IS_SINGLE, isSingle);

        mBadgePanelFragment.setArguments(args);
        transaction.add(R.id.badge_edit_panel, mBadgePanelFragment);

        // In single mode the social panel gets false and no badge id. Otherwise it gets true and
        // BADGE_ID, which is null when the fragment came from the no-argument or ProfileDataBundle
        // factory.
        if (isSingle) {
            mSocialPanelFragment = SocialPanelFragment.newInstance(false, null);
            transaction.add(R.id.social_settings_panel, mSocialPanelFragment);
        } else {
            String badgeId = args.getString(BADGE_ID);
            mSocialPanelFragment = SocialPanelFragment.newInstance(true, badgeId);
            transaction.add(R.id.social_settings_panel, mSocialPanelFragment);
        }

        if (isSingle) {
            transaction.add(R.id.general_settings_panel, ProfileSettingsFragment.newInstance());
        }

        // A single commit adds every panel at once.
        transaction.commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.badge_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true whether the save started or the empty-name alert was shown.
        if (item.getItemId() == R.id.submit) {
            if (mBadgePanelFragment != null) {
                String name = mBadgePanelFragment.mNameEditText.getText().toString();

                if (TextUtils.isEmpty(name)) {
                    Utils.showAlert(getActivity(), "Please enter your name");
                } else {
                    mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

                    // Each stage passes the String[] from the badge save down the chain, with
                    // index 0 used as the badge id. finallyDo restores the content state on both
                    // success and error. Success closes the screen, and any failure before the
                    // refresh step shows the error alert.
                    unsubscrubeOnDestroy(
                        mBadgePanelFragment.save()
                            .flatMap(
                                new Func1<String[], Observable<String[]>>() {
                                    @Override
                                    public Observable<String[]> call(String[] o) {
                                        return saveSocial(o);
                                    }
                                })
                            .flatMap(EventBadgeSettings.this::updateAttendeeIfSingle)
                            .flatMap(this::refreshData)
                            .observeOn(AndroidSchedulers.mainThread())
                            .finallyDo(this::showContent)
                            .subscribe(
                                this::closeOnSuccess,
                                this::showSaveError
                            )
                    );
                }
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The social save's own result is discarded and the original array is re-emitted, so later
     * steps still have the badge id.
     */
    private Observable<String[]> saveSocial(String[] badgeIdAndRev) {
        return mSocialPanelFragment.save(badgeIdAndRev[0])
                .map(ok -> badgeIdAndRev);
    }

    private Observable<String[]> updateAttendeeIfSingle(String[] badgeIdAndRev) {
        if (isSingle) {
            return mReactiveDataFacade.updateMyAttendee()
                    .flatMap(me -> checkinAttendee(badgeIdAndRev, me));
        } else {
            return Observable.just(badgeIdAndRev);
        }
    }

    /**
     * With no attendee, Eventbrite details stored in preferences lead to an Eventbrite check-in
     * using email, order id and barcode. Without them, a plain check-in by event id and badge id
     * is used.
     */
    private Observable<String[]> checkinAttendee(String[] ss, Attendee me) {
        if (me != null) { // attendee already exists, no check-in needed
            return Observable.just(ss);
        } else {
            EventbriteAttendee ea = EventbriteAttendee.readFromPrefs(mSharedPreferences, mMapper);

            Observable<String[]> checkin;
            if (ea != null) {
                checkin = mSocialProvider.eventbriteCheckin(ss[0], ea.email, ea.orderId, ea.barcode, this.eventId)
                        .map(ok -> ss);
            } else {
                checkin = mSocialProvider.checkin(this.eventId, ss[0]).map(ok -> ss);
            }

            return checkin;
        }
    }

    /**
     * mergeDelayError lets all three refreshes run to the end even if one fails. onErrorReturn
     * then turns that delayed error into a single null item and completes. count() waits for
     * completion before re-emitting idAndRev. For example, if updateMyBadges fails, the other two
     * still finish, the error becomes a null item, and the save still succeeds.
     */
    private Observable<String[]> refreshData(String[] idAndRev) {
        Observable<Object> updateMyProfile = Observable.<Object>mergeDelayError(
                mReactiveDataFacade.updateMyBadges(),
                mReactiveDataFacade.updateMyAttendee(),
                mReactiveDataFacade.updateAttendeeAll()
        ).onErrorReturn(EventBadgeSettings::ignoreError);

        return updateMyProfile.count().map(ok -> idAndRev);
    }

    /**
     * Supplies the null item that replaces a refresh error.
     */
    private static Object ignoreError(Throwable throwable) {
        return null;
    }

    private void showContent() {
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
    }

    /**
     * The emitted array is not used; success only closes the fragment.
     */
    private void closeOnSuccess(String[] idAndRev) {
        closeFragment();
    }

    private void showSaveError(Throwable throwable) {
        Utils.userError(getActivity(), throwable, "Something wrong", "save badge failed");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The badge panel is skipped while it is still null, before the config has arrived.
        if (mBadgePanelFragment != null) {
            mBadgePanelFragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
