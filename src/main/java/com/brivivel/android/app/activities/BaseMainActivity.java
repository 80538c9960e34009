/*
 * Chooses and shows the first screen of the main activity from the application config. On a fresh
 * start, onCreate injects dependencies, then takes only the first config the provider emits. It
 * records whether the stage is an event and builds the start fragment from the config's flags,
 * which switchContent then shows. The subscription is kept so onDestroy can release it if the
 * config has not arrived.
 */
package com.brivivel.android.app.activities;

import android.os.Bundle;

import com.brivivel.android.app.activities.base.BaseNavigationDrawerActivity;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardListFragment;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.config.ConfigDetails;
import com.brivivel.android.app.ui.Source;
import com.brivivel.android.app.utils.AppMetadataHelper;

import javax.inject.Inject;

import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

public abstract class BaseMainActivity extends BaseNavigationDrawerActivity {

    @Inject
    AppMetadataHelper mAppMetadataHelper;

    /**
     * True only when the config's stage type is event; it stays false until the config arrives,
     * and subclasses read it.
     */
    protected boolean mIsEvent = false;
    private Subscription mStartSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must come before the config callback, which reaches mAppMetadataHelper through
        // createStartFragment.
        inject(this);

        // Skipped when the activity is recreated from saved state, so the start fragment is chosen
        // only on a fresh creation.
        if (savedInstanceState == null ) {
            mStartSubscription = getHoustonProvider().getApplicationConfig()
                    .first()
                    .subscribe(new Action1<AppStageConfig>() {
                        @Override
                        public void call(AppStageConfig conf) {
                            mIsEvent = conf.data.getType() == ConfigDetails.AppStageType.event;
                            BaseFragment initialFragment;
                            // Only AppConfigDetails carries an appearance home type; other config
                            // kinds pass null, which gives the grid dashboard to non-social apps.
                            if (conf.data instanceof  AppConfigDetails) {
                                initialFragment = createStartFragment(conf.data.isEventOrSingleEvent(), ((AppConfigDetails)conf.data).appearance.homeType);
                            } else {
                                initialFragment = createStartFragment(conf.data.isEventOrSingleEvent(), null);
                            }

                            switchContent(initialFragment, Source.FRAGMENT, true, false);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable ex) {
                            Timber.e(ex, "can not open the start screen");
                        }
                    });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mStartSubscription != null) {
            mStartSubscription.unsubscribe();
        }
    }

    /**
     * Non-social apps get a guide dashboard, in list form only when homeType is "list". Social
     * apps get the timeline for an event or single event, and the events list otherwise. Example:
     * a social app with isEvent false gets EventsListFragment.
     */
    private BaseFragment createStartFragment(boolean isEvent, String homeType) {
        return !mAppMetadataHelper.isSocial()
                ? ("list".equals(homeType) ? GuideDashboardListFragment.newInstance() : new GuideDashboardFragment())
                : (isEvent ? TimeLineFragment.newInstance() : new EventsListFragment());
    }
}
