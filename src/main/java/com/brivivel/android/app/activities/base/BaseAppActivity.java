/*
 * Extends BaseActivity with a dependency graph for each launch: onCreate reads the app stage and
 * event ids from the intent, builds a child of the application's graph for them and injects
 * itself, and other objects can then be injected through inject or getObjectGraph. While resumed
 * it loads the application config from HoustonProvider, keeps the app color in application
 * preferences and restyles the action bar with it. Fragment titles fall back to the app metadata
 * name, and activity results go to a social network fragment and to certain content fragments.
 */
package com.brivivel.android.app.activities.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.BrivivelApplication;
import com.brivivel.android.app.BaseBrivivelApplication;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.config.ConfigDetails;
import com.brivivel.android.app.model.config.EventConfigDetails;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.Utils;

import dagger.ObjectGraph;

import javax.inject.Inject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import timber.log.Timber;

public class BaseAppActivity extends BaseActivity {

    /**
     * Built in onCreate and null before it, so inject and getObjectGraph work only after onCreate
     * has run.
     */
    private ObjectGraph mObjectGraph;
    /**
     * Set by each onResume and cancelled by the following onPause.
     */
    private Subscription mConfigSubscription;

    @Inject @AppStageId String mAppStageID;
    @Inject HoustonProvider mHoustonProvider;
    @Inject HelperRepository mHelperRepository;
    /**
     * Application-wide preferences holding the stored APP_COLOR value.
     */
    @ForApplication @Inject SharedPreferences mAppSharedPreferences;
    // points to prefs for particular event
    @Inject SharedPreferences mEventSharedPreferences;
    @Inject AppMetadataHelper mAppMetadataHelper;

    /**
     * APP_ID and EVENT_ID are intent extra keys written by putArgs; APP_COLOR is a preference key,
     * not an extra.
     */
    public static final String APP_ID = "mAppStageId";
    public static final String EVENT_ID = "eventId";
    public static final String APP_COLOR = "app_color";

    /**
     * Puts the app stage and event ids that {@link #onCreate(Bundle)} reads.
     */
    public static void putArgs(Intent intent, String appId, String eventId) {
        intent.putExtra(BaseAppActivity.APP_ID, appId);
        intent.putExtra(BaseAppActivity.EVENT_ID, eventId);
    }

    public BriefcaseHelper getBriefcaseHelper() {
        return mHelperRepository.briefcaseHelper;
    }

    public KeenHelper getKeenHelper() {
        // mKeenHelper is declared in BaseActivity and filled from this activity's graph.
        return mKeenHelper;
    }

    public HelperRepository getHelperRepository() {
        return mHelperRepository;
    }

    public String getAppStageID() {
        return mAppStageID;
    }

    public HoustonProvider getHoustonProvider() {
        return mHoustonProvider;
    }

    public SharedPreferences getEventSharedPreferences() {
        return mEventSharedPreferences;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent must carry extras, as putArgs writes them; getExtras returns null otherwise.
        final Bundle extra = getIntent().getExtras();
        final String appId = extra.getString(BaseAppActivity.APP_ID);
        final String eventId = extra.getString(BaseAppActivity.EVENT_ID);

        final BaseBrivivelApplication app = BrivivelApplication.getApp(this);
        // Extends the application's graph for appId with a BrivivelActivityModule built for
        // eventId; this activity's fields are injected from the result.
        mObjectGraph = app.getObjectGraph(appId).plus(new BrivivelActivityModule(eventId));
        // Injection runs before super.onCreate, so the graph and the fields are ready when
        // BaseActivity restores fragments and when onStart checks mKeenHelper.
        mObjectGraph.inject(this);

        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        ab.setIcon(mAppMetadataHelper.getApplicationIconDrawable());
        ab.setTitle(mAppMetadataHelper.getApplicationName());
    }

    public void inject(Object o) {
        mObjectGraph.inject(o);
    }

    public ObjectGraph getObjectGraph() {
        return mObjectGraph;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Shows the stored color at once; 0xff249cdd is the opaque ARGB fallback used until a
        // config has stored APP_COLOR.
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(mAppSharedPreferences.getInt(APP_COLOR, 0xff249cdd))
        );

        // The config is loaded on every resume, and the action bar is updated on the main thread
        // when it arrives; onPause drops the subscription.
        mConfigSubscription = mHoustonProvider.getApplicationConfig()
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<AppStageConfig, ConfigDetails>() {
                    @Override
                    public ConfigDetails call(AppStageConfig config) {
                        // Only the data part of the config goes on to applyAppConfig.
                        return config.data;
                    }
                })
                .subscribe(new Action1<ConfigDetails>() {
                    @Override
                    public void call(ConfigDetails config) {
                        applyAppConfig(config);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable ex) {
                        Timber.e(ex, "can not apply the app config");
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each onPause follows an onResume, which sets the subscription, so cancelling here keeps
        // a late config from restyling a paused activity.
        mConfigSubscription.unsubscribe();
    }

    private void applyAppConfig(ConfigDetails config) {
        String appName = null;

        // An application config takes its name from app metadata and may update the color; any
        // other type is cast to an event config, whose card name becomes the title.
        if (config.getType() == ConfigDetails.AppStageType.application) {

            final AppConfigDetails appConfig = (AppConfigDetails) config;

            appName = mAppMetadataHelper.getApplicationName();

            int appColor = Utils.getColor(this, appConfig.appearance.color);
            // The result -1 counts as no color and leaves the stored APP_COLOR unchanged.
            if (appColor != -1) {
                mAppSharedPreferences.edit().putInt(APP_COLOR, appColor).apply();
            }

        } else {

            final EventConfigDetails eventDetails = (EventConfigDetails) config;

            appName = eventDetails.card.name;
        }

        final ColorDrawable actionBarBackground =
                new ColorDrawable(mAppSharedPreferences.getInt(APP_COLOR, 0xff249cdd));
        // Alpha 230 of 255 makes the bar about 90% opaque.
        actionBarBackground.setAlpha(230);
        getSupportActionBar().setBackgroundDrawable(actionBarBackground);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // A null name leaves the current title in place.
        if (appName != null) {
            getSupportActionBar().setTitle(appName);
        }

    }

    @Override
    public void setupTitle(final BaseFragment fragment) {
        final String title = fragment.getTitle(this);
        final String applicationName = mAppMetadataHelper.getApplicationName();
        // Unlike BaseActivity, the fallback is the metadata app name rather than
        // R.string.app_name.
        getSupportActionBar().setTitle(title != null ? title : applicationName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult: data = %s", data);

        // Results go to the fragment tagged "SN_MANAGER_TAG" when it exists, then to mContent only
        // when it is a TimeLineFragment or EventBadgeSettings, and finally to the default
        // handling.
        Fragment socialNetworkFragment = getSupportFragmentManager()
                .findFragmentByTag("SN_MANAGER_TAG");
        if (socialNetworkFragment != null) {
            socialNetworkFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (mContent instanceof TimeLineFragment
                || mContent instanceof EventBadgeSettings) {
            mContent.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
