package com.brivivel.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.brivivel.android.app.annotations.ApiKey;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.annotations.IsSingle;
import com.brivivel.android.app.rest.RestApiModule;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * Bindings of one app stage, shared by all its screens and events. The classes that are injected
 * are listed by {@link BrivivelActivityModule}: they all need the event bindings too, and Dagger
 * links the entry points of a graph before extending it, so listing them here would fail.
 */
@Module(
        includes = RestApiModule.class,
        library = true,
        complete = false
)
public class BrivivelAppModule {

    private final BaseBrivivelApplication mApplication;
    private final String mAppStageId;

    public BrivivelAppModule(BaseBrivivelApplication application, String appStageId) {
        mApplication = application;
        mAppStageId = appStageId;
    }

    @Provides
    @AppStageId
    String provideAppStageId() {
        return mAppStageId;
    }

    /**
     * Each graph belongs to one app stage, so its app id is that stage's id.
     */
    @Provides
    @AppId
    String provideAppId() {
        // App id, API key and stage id are all the same string.
        return mAppStageId;
    }

    @Provides
    @ApiKey
    String provideApiKey() {
        return mAppStageId;
    }

    @Provides
    @IsSingle
    boolean provideIsSingle(AppMetadataHelper appMetadataHelper) {
        // The method is unscoped, so the helper is asked again on every injection.
        return appMetadataHelper.isSingle();
    }

    @Provides
    @ForApplication
    Context provideApplicationContext() {
        // Both Context bindings are the application, never an activity. They are safe to keep
        // beyond a screen's life.
        return mApplication;
    }

    @Provides
    Context provideContext() {
        return mApplication;
    }

    /**
     * Preferences of the whole app stage, e.g. its color, the briefcase and the profile.
     */
    @Provides
    @Singleton
    @ForApplication
    SharedPreferences provideAppPreferences() {
        // For example, stage "abc" uses the file "app_abc", which is separate from every event's
        // "storate_" file.
        return mApplication.getSharedPreferences("app_" + mAppStageId, Context.MODE_PRIVATE);
    }

    /**
     * Server answers may carry fields the models do not know; they are skipped.
     */
    @Provides
    @Singleton
    ObjectMapper provideObjectMapper() {
        // There is one mapper per stage graph, because it is a singleton of that graph.
        return new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Provides
    Handler provideMainHandler() {
        // The method is unscoped, so each injection gets a new Handler. All of them post to the
        // main thread.
        return new Handler(Looper.getMainLooper());
    }
}
