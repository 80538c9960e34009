package com.brivivel.android.app;

import android.content.Context;

import com.brivivel.android.app.model.AppInfo;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * The app as another build of it ships: a test gives the metadata (what app_info.json holds)
 * before the app starts, e.g. {@code @Config(application = TestApplication.class)} and
 * {@code TestApplication.appInfo = ...}. Without it the shipped metadata is used.
 */
public class TestApplication extends BrivivelApplication {

    /**
     * Read only when the app builds its modules, so a test sets it before the app starts; null
     * keeps the shipped metadata.
     */
    public static AppInfo appInfo;

    /** Robolectric ends the app after each test: the next test starts with the shipped metadata. */
    @Override
    public void onTerminate() {
        appInfo = null;
        super.onTerminate();
    }

    @Override
    protected Object[] getModules(String appStageId) {
        // MetadataModule has overrides = true, so its AppMetadataHelper binding replaces the one
        // the app module gives.
        return new Object[]{new BrivivelAppModule(this, appStageId), new MetadataModule(appInfo)};
    }

    @Module(overrides = true, library = true, complete = false)
    static class MetadataModule {

        private final AppInfo mAppInfo;

        MetadataModule(AppInfo appInfo) {
            mAppInfo = appInfo;
        }

        @Provides
        @Singleton
        AppMetadataHelper provideAppMetadataHelper(Context context, ObjectMapper mapper) {
            final AppMetadataHelper helper = new AppMetadataHelper(context, mapper);
            // With no test metadata the helper is returned as built and reads the shipped
            // metadata.
            if (mAppInfo != null) {
                try {
                    // The field is looked up by name, so renaming mAppInfo in AppMetadataHelper
                    // makes injection throw IllegalStateException.
                    final Field field = AppMetadataHelper.class.getDeclaredField("mAppInfo");
                    field.setAccessible(true);
                    field.set(helper, mAppInfo);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return helper;
        }
    }

    /** Metadata of an app of the given kind, named as the shipped one, with no access code. */
    public static AppInfo appInfo(boolean social, boolean single) {
        final AppInfo info = new AppInfo();
        info.id = "brivivel-demo";
        info.name = "Lakeside Mobile Summit 2025";
        info.isSocial = social;
        info.isSingle = single;
        return info;
    }
}
