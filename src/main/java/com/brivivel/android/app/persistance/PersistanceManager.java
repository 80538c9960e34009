package com.brivivel.android.app.persistance;

import android.content.SharedPreferences;

import com.brivivel.android.app.model.config.AppStageConfig;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

/**
 * Keeps the last app stage config and its version in the (event) preferences, as JSON.
 */
@Singleton
public class PersistanceManager {

    /**
     * Keys in the injected preferences. The config and its version are always written together.
     */
    private static final String APP_CONFIG = "app_config";
    private static final String APP_CONFIG_VERSION = "app_config_version";

    private final SharedPreferences mPreferences;
    private final ObjectMapper mMapper;

    @Inject
    public PersistanceManager(SharedPreferences preferences, ObjectMapper mapper) {
        mPreferences = preferences;
        mMapper = mapper;
    }

    /**
     * The saved config, or null when none is saved or the saved one can not be read.
     */
    public synchronized AppStageConfig getAppConfig() {
        final String json = mPreferences.getString(APP_CONFIG, null);
        if (json == null) {
            return null;
        }
        try {
            // A saved config that no longer matches AppStageConfig reads as none.
            return mMapper.readValue(json, AppStageConfig.class);
        } catch (Exception e) {
            Timber.e(e, "saved app config is not readable");
            return null;
        }
    }

    /**
     * Saves the config with its version; a null config is ignored.
     */
    public synchronized void saveApplicationConfig(AppStageConfig config) {
        if (config == null) {
            return;
        }
        try {
            // Both values go into one editor and are applied together. apply() updates memory at
            // once and writes to disk in the background.
            mPreferences.edit()
                    .putString(APP_CONFIG, mMapper.writeValueAsString(config))
                    .putInt(APP_CONFIG_VERSION, config.version)
                    .apply();
        } catch (Exception e) {
            Timber.e(e, "can not save app config");
        }
    }

    /**
     * The version of the saved config, 0 when nothing is saved.
     */
    public synchronized int getCurrentApplicationVersion() {
        // Kept apart from the JSON, so the version is known without parsing the config.
        return mPreferences.getInt(APP_CONFIG_VERSION, 0);
    }
}
