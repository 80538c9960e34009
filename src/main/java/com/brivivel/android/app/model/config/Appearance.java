package com.brivivel.android.app.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The look of an application: its colour, the header of the home screen and the home layout.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Appearance {

    /**
     * Header style: "text", "banner", "icon-color" or "icon-icon".
     */
    public String header;
    /**
     * Home layout of a guide app: "list" for a list of features, anything else for the grid.
     */
    public String homeType;
    public String color;

    public String headline;
    public String subtitle;
    public String dates;
    public String location;

    /**
     * Whether the icon is drawn with a border.
     */
    public boolean framed;
    public Image icon;
    public Image banner;

    @Override
    public String toString() {
        // Only these four fields are printed. The texts, frame flag and images are left out.
        return "Appearance{" +
                "header='" + header + '\'' +
                ", homeType='" + homeType + '\'' +
                ", color='" + color + '\'' +
                ", headline='" + headline + '\'' +
                '}';
    }
}
