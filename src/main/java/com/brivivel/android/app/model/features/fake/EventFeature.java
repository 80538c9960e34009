package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/**
 * The events-list entry that heads an application menu, created in code rather than read from the config.
 */
public class EventFeature extends Feature {

    public EventFeature() {
        this.name = "Events";
        // Resolves to the drawables guide_grid_events and ic_left_menu_events.
        this.icon = "events";
    }
}
