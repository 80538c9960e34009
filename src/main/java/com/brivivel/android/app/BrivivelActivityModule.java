/*
 * Supplies the bindings that depend on one event, on top of the app-stage graph built from
 * BrivivelAppModule. A screen builds it with an event id, or with null for the app stage itself,
 * and extends the stage graph with it. The event key combines that id with the stage's app id and
 * single-event flag, and the preferences name combines it with the app stage id. library = true
 * lets bindings go unused, and complete = false lets the app id, single-event flag, app stage id
 * and application context come from the stage graph when the module is added to it.
 */
package com.brivivel.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.annotations.EventKey;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.annotations.IsSingle;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.AttendeeFragment;
import com.brivivel.android.app.fragments.BadgesListFragment;
import com.brivivel.android.app.fragments.ChatFragment;
import com.brivivel.android.app.fragments.ConverstationsFragment;
import com.brivivel.android.app.fragments.DebugFragment;
import com.brivivel.android.app.fragments.EventCardFragment;
import com.brivivel.android.app.fragments.EventCodeFragment;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.PhotoDetailsFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.fragments.RequestADemoFragment;
import com.brivivel.android.app.fragments.ScheduleFilteredByTracksFragment;
import com.brivivel.android.app.fragments.SendMessageFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.WebViewFeatureFragment;
import com.brivivel.android.app.fragments.bookmarks.BookmarksFragment;
import com.brivivel.android.app.fragments.eventbrite.BarcodeScannerFragment;
import com.brivivel.android.app.fragments.eventbrite.EventbriteLoginFragment;
import com.brivivel.android.app.fragments.eventbrite.EventbriteOrderFragment;
import com.brivivel.android.app.fragments.guide.AboutListFragment;
import com.brivivel.android.app.fragments.guide.ExhibitorDetailsFragment;
import com.brivivel.android.app.fragments.guide.ExhibitorsFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardListFragment;
import com.brivivel.android.app.fragments.guide.MapListFragment;
import com.brivivel.android.app.fragments.guide.NewsQueryFragment;
import com.brivivel.android.app.fragments.guide.PagerFragment;
import com.brivivel.android.app.fragments.guide.ScheduleDayFragment;
import com.brivivel.android.app.fragments.guide.SchedulePagerFragment;
import com.brivivel.android.app.fragments.guide.SessionFragment;
import com.brivivel.android.app.fragments.guide.SessionsInSpeakerFragment;
import com.brivivel.android.app.fragments.guide.SpeakersFragment;
import com.brivivel.android.app.fragments.guide.SpeakersInSessionFragment;
import com.brivivel.android.app.fragments.guide.SponsorsFragment;
import com.brivivel.android.app.fragments.profile.ResetPasswordStep1Fragment;
import com.brivivel.android.app.fragments.profile.ResetPasswordStep2Fragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.fragments.profile.SignupStep2Fragment;
import com.brivivel.android.app.fragments.settings.BadgePanelFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.fragments.settings.ProfileSettingsFragment;
import com.brivivel.android.app.fragments.settings.SocialPanelFragment;
import com.brivivel.android.app.fragments.slidingmenu.LeftMenuFragment;
import com.brivivel.android.app.fragments.slidingmenu.NotificationCenterFragment;
import com.brivivel.android.app.fragments.slidingmenu.SearchFragment;
import com.brivivel.android.app.gcm.GcmIntentService;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * Bindings of one event (or of the app stage itself when the event id is null), added on top of
 * the app stage graph by every screen. Lists every class that is injected: activities, the push
 * service, and the fragments that are Injectable or inject themselves.
 */
@Module(
        addsTo = BrivivelAppModule.class,
        injects = {
                MainActivity.class,
                ModalEventActivity.class,
                SplashActivity.class,
                AttendeeActivityFragment.class,
                AttendeeFragment.class,
                BadgesListFragment.class,
                ChatFragment.class,
                ConverstationsFragment.class,
                DebugFragment.class,
                EventCardFragment.class,
                EventCodeFragment.class,
                EventsListFragment.class,
                LoginFragment.class,
                PhotoDetailsFragment.class,
                PostDetailsFragment.class,
                RequestADemoFragment.class,
                ScheduleFilteredByTracksFragment.class,
                SendMessageFragment.class,
                TimeLineFragment.class,
                WebViewFeatureFragment.class,
                BookmarksFragment.class,
                BarcodeScannerFragment.class,
                EventbriteLoginFragment.class,
                EventbriteOrderFragment.class,
                AboutListFragment.class,
                ExhibitorDetailsFragment.class,
                ExhibitorsFragment.class,
                GuideDashboardFragment.class,
                GuideDashboardListFragment.class,
                MapListFragment.class,
                NewsQueryFragment.class,
                PagerFragment.class,
                ScheduleDayFragment.class,
                SchedulePagerFragment.class,
                SessionFragment.class,
                SessionsInSpeakerFragment.class,
                SpeakersFragment.class,
                SpeakersInSessionFragment.class,
                SponsorsFragment.class,
                ResetPasswordStep1Fragment.class,
                ResetPasswordStep2Fragment.class,
                SignupStep1Fragment.class,
                SignupStep2Fragment.class,
                BadgePanelFragment.class,
                EventBadgeSettings.class,
                ProfileSettingsFragment.class,
                SocialPanelFragment.class,
                LeftMenuFragment.class,
                NotificationCenterFragment.class,
                SearchFragment.class,
                GcmIntentService.class
        },
        library = true,
        complete = false
)
public class BrivivelActivityModule {

    // Fixed for the module's lifetime; it is the only state the three providers read, and it may
    // be null.
    private final String mEventId;

    // Passing null gives the app-stage bindings: a null event id, an event key only in
    // single-event apps, and the stage's own event preferences file.
    public BrivivelActivityModule(String eventId) {
        mEventId = eventId;
    }

    /**
     * Null when the screen shows the app stage rather than one of its events.
     */
    @Provides
    @EventId
    String provideEventId() {
        // Anything injecting @EventId has to handle null, because a module built for the app stage
        // alone provides it as is.
        return mEventId;
    }

    /**
     * The event that social requests are made for: the current event, or in a single-event app
     * its one event, "s_" followed by the app id. Null for a multi-event app outside an event.
     */
    @Provides
    @EventKey
    String provideEventKey(@AppId String appId, @IsSingle boolean isSingle) {
        // An explicit event id wins even in a single-event app, so the "s_" key is only used when
        // no event was given.
        if (mEventId != null) {
            return mEventId;
        }
        // Example with app id "abc": single-event gives "s_abc"; multi-event gives null, so social
        // requests have no event to go to.
        return isSingle ? "s_" + appId : null;
    }

    /**
     * Preferences of the event, e.g. its saved config and cached lists; the app stage without an
     * event has its own ("storate_<app>_null"). Logout clears them under this name.
     */
    @Provides
    @Singleton
    SharedPreferences provideEventPreferences(@ForApplication Context context,
                                              @AppStageId String appStageId) {
        // Example: stage "abc" with event "e1" gives "storate_abc_e1"; with a null event
        // String.format writes "null", giving "storate_abc_null". The name is the preferences file
        // on disk, so changing the format leaves data already saved under the old name unread.
        final String name = String.format("storate_%s_%s", appStageId, mEventId);
        // As a @Singleton, one preferences object is held per graph built with this module;
        // MODE_PRIVATE keeps the file to this app.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
