package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/**
 * The entry for typing the code of a hidden event, created in code rather than read from the config.
 */
public class EventCodeFeature extends Feature {

    public EventCodeFeature() {
        this.name = "Event Code";
        // Resolves to the drawables guide_grid_eventcode and ic_left_menu_eventcode.
        this.icon = "eventcode";
    }
}
