package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/**
 * The profiles (badges) entry, created in code rather than read from the config.
 */
public class BadgesFeature extends Feature {

    /**
     * No id or type is set, so getFeatureById never returns this entry.
     */
    public BadgesFeature() {
        // No icon: the menu shows its default one.
        this.name = "Profiles";
    }
}
