package com.brivivel.android.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.AppInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

/**
 * The built app's own metadata (name, icon, splash image, mode and access settings), read once
 * from the {@value #APP_INFO_ASSET} asset the app ships with. Without that file the app is a
 * multi-event, non-social app named after its {@code app_name} string, with no access settings.
 */
@Singleton
public class AppMetadataHelper {

    static final String APP_INFO_ASSET = "app_info.json";
    private static final String ASSET_URL_PREFIX = "file:///android_asset/";

    private final Context mContext;
    private final ObjectMapper mMapper;

    /**
     * Read on first use and kept for the life of this singleton; it is accessed only through the
     * synchronized appInfo().
     */
    private AppInfo mAppInfo;

    @Inject
    public AppMetadataHelper(Context context, ObjectMapper mapper) {
        mContext = context;
        mMapper = mapper;
    }

    public String getApplicationName() {
        final String name = appInfo().name;
        // An empty name also falls back to the app_name string.
        return TextUtils.isEmpty(name) ? mContext.getString(R.string.app_name) : name;
    }

    /**
     * The icon shipped in the assets when the metadata names one
     * ({@code file:///android_asset/...}), else the launcher icon.
     */
    public Drawable getApplicationIconDrawable() {
        final String iconUrl = appInfo().iconUrl;
        if (iconUrl != null && iconUrl.startsWith(ASSET_URL_PREFIX)) {
            // Only asset addresses are read here. Stripping the prefix leaves the path inside the
            // assets, and any other icon address gets the launcher icon.
            try (InputStream in = mContext.getAssets().open(iconUrl.substring(ASSET_URL_PREFIX.length()))) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream gives null for data that is not an image, and then the launcher
                // icon is used.
                if (bitmap != null) {
                    return new BitmapDrawable(mContext.getResources(), bitmap);
                }
            } catch (Exception e) {
                Timber.e(e, "can not read the app icon %s", iconUrl);
            }
        }
        return mContext.getResources().getDrawable(R.drawable.ic_launcher);
    }

    /**
     * Null when the app has no splash image of its own (the bundled one is shown).
     */
    public String getSplashUrl() {
        final String splashUrl = appInfo().splashUrl;
        return TextUtils.isEmpty(splashUrl) ? null : splashUrl;
    }

    /** Social features (login, timeline, chat) are on. */
    public boolean isSocial() {
        return appInfo().isSocial;
    }

    /** The app is one event, with no event list. */
    public boolean isSingle() {
        return appInfo().isSingle;
    }

    /**
     * The access settings; null when the app has none.
     */
    public AppInfo.Settings getAppSettings() {
        return appInfo().settings;
    }

    /**
     * synchronized so that concurrent first calls read the asset only once.
     */
    private synchronized AppInfo appInfo() {
        if (mAppInfo == null) {
            try (InputStream in = mContext.getAssets().open(APP_INFO_ASSET)) {
                mAppInfo = mMapper.readValue(in, AppInfo.class);
            } catch (Exception e) {
                Timber.e(e, "can not read %s", APP_INFO_ASSET);
            }
            // A failed or null read leaves a default AppInfo, which is cached. The asset is not
            // read again, and callers never get null.
            if (mAppInfo == null) {
                mAppInfo = new AppInfo();
            }
        }
        return mAppInfo;
    }
}
