package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/**
 * The People feature, created in code.
 */
public class PeopleFeature extends Feature {

    /**
     * Only the name is set, so fields filled from JSON for other features stay at their defaults.
     */
    public PeopleFeature() {
        this.name = "People";
    }
}
