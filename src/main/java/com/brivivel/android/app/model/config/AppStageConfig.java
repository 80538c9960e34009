package com.brivivel.android.app.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A snapshot of an app stage's config as served by the backend, bundled in assets/config.json and
 * saved locally. The version is sent back on the next fetch so the server can answer "not
 * modified".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppStageConfig {

    /**
     * 0 when the JSON has no version, since the field is an int.
     */
    public int version;

    /**
     * Application or event details, chosen by the "type" inside the JSON object.
     */
    public ConfigDetails data;
}
