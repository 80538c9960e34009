package com.brivivel.android.app.model.features.guide.list;

import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.AboutItem;

import java.util.List;

/**
 * Feature listing "about" entries: titled texts such as the venue, travel or code of conduct.
 */
public class AboutFeature extends Feature implements HasItems<AboutItem> {

    public List<AboutItem> items;

    @Override
    public List<AboutItem> getItems() {
        // Returns null when the config has no items, unlike the page features.
        return items;
    }
}
