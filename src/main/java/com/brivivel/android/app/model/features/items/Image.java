package com.brivivel.android.app.model.features.items;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Image {
    public Origin origin;

    /**
     * Prefers the for_ios resize URL, falling back to cropUrl when it is null or empty;
     * for_android is never used here. Returns null when origin is missing. Not a JSON property,
     * so a saved config reads back.
     */
    @JsonIgnore
    public String getURL() {
        if (origin == null) return null;
        if (origin.cropResizeUrls == null) return origin.cropUrl;
        return TextUtils.isEmpty(origin.cropResizeUrls.for_ios) ? origin.cropUrl : origin.cropResizeUrls.for_ios;
    }

    public static class Origin {

        public CropResizeUrls cropResizeUrls;
        public String cropUrl;

        public static class CropResizeUrls {
            public String for_android;
            public String for_ios;
        }
    }
}
