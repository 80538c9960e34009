package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/**
 * The attendees entry of an event menu, created in code rather than read from the config.
 */
public class AttendeeFeature extends Feature {

    /**
     * No id or type is set, so getFeatureById never returns this entry.
     */
    public AttendeeFeature() {
        this.name = "Attendees";
        this.icon = "attendee";
    }
}
