package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/**
 * The timeline entry that heads an event menu, created in code rather than read from the config.
 */
public class TimeLineFeature extends Feature {

    public TimeLineFeature() {
        this.name = "Timeline";
        // Resolves to the drawables guide_grid_timeline and ic_left_menu_timeline.
        this.icon = "timeline";
    }
}
