package com.brivivel.android.app.utils;

import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.providers.ReactiveDataFacade;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;

import timber.log.Timber;

/**
 * Decides where a user goes before acting: a guest (no profile) logs in first, and a logged-in
 * user without an attendee in this event first sets up a badge.
 */
@Singleton
public class FlowUtils {

    /**
     * The facade supplies both the profile and the attendee updates that decide where the user
     * goes.
     */
    private final ReactiveDataFacade mReactiveDataFacade;

    @Inject
    public FlowUtils(ReactiveDataFacade reactiveDataFacade) {
        mReactiveDataFacade = reactiveDataFacade;
    }

    public static void showCreateProfileFragment(BaseFragment fragment, BaseAppActivity activity) {
        activity.switchContent(fragment);
    }

    /**
     * The sign-up screen (with its way to log in) for a guest, the badge set-up for a profile
     * without an attendee, and the attendee's badge settings once both exist. Emits once.
     */
    public Observable<BaseAppFragment> loginOrCompleteProfileFragment() {
        return requiredFragment(true);
    }

    /**
     * Runs the action on the main thread when the user is logged in and has an attendee;
     * otherwise opens the login or badge set-up screen instead.
     */
    public Subscription loginedAction(final Action0 action, final BaseAppActivity activity) {
        // The action and switchContent both touch the UI, so results move to the main thread
        // whatever thread the facade emits on.
        return requiredFragment(false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fragment -> {
                    // Null means a logged-in user with a badge, so the action runs instead of a
                    // screen.
                    if (fragment == null) {
                        action.call();
                    } else {
                        activity.switchContent(fragment);
                    }
                }, ex -> Timber.e(ex, "can not check the login state"));
    }

    /**
     * With {@code settingsWhenComplete} false, a complete user gets null (nothing to do first).
     */
    private Observable<BaseAppFragment> requiredFragment(final boolean settingsWhenComplete) {
        // first() takes only the current state, so each call emits once and completes, and later
        // profile changes don't re-route. If the source completes without any value, first()
        // errors instead.
        return mReactiveDataFacade.getProfileUpdates()
                .first()
                .flatMap(profile -> profile == null
                        ? Observable.<BaseAppFragment>just(SignupStep1Fragment.newInstance())
                        : mReactiveDataFacade.getMyAttendeeUpdates()
                                .first()
                                .<BaseAppFragment>map(attendee -> {
                                    // An attendee without a badge counts as incomplete, just like
                                    // a missing attendee.
                                    if (attendee == null || attendee.badge == null) {
                                        return EventBadgeSettings.newInstance();
                                    }
                                    // loginedAction relies on this null to run its action
                                    // directly.
                                    return settingsWhenComplete
                                            ? EventBadgeSettings.newInstance(attendee.badge.id)
                                            : null;
                                }));
    }
}
