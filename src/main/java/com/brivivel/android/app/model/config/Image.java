/*
 * JSON model of an image: an id plus origin data with the source file name, URL and id, a crop
 * URL, zoom and position, and resized URLs.
 */
package com.brivivel.android.app.model.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Image {

    public static class CropResizeUrls {
        /**
         * The JSON key for_android maps to this field.
         */
        @JsonProperty("for_android") public String android;
    }

    public static class Origin {

        public String originFileName;
        public String originUrl;
        public String originId;

        public CropResizeUrls cropResizeUrls;
        public String cropUrl;
        public int cropZoom;
        public double cropPosX;
        public double cropPosY;
    }

    public String id;
    public Origin origin;
}
