/*
 * Holds a feature's sponsor list and its sponsor levels as public fields, and exposes the sponsor
 * list both as the feature's items and as its bookmarkable items.
 */
package com.brivivel.android.app.model.features.guide.list;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.HasPriority;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Sponsor;

import java.util.List;
import java.util.Map;

public class SponsorsFeature extends Feature implements HasItems<Sponsor>,
                                                        BookmarkableFeature<Sponsor> {

    public List<Sponsor> sponsors;
    public List<Level> levels;

    @Override
    public List<Sponsor> getItems() {
        // Returns the same list instance as getBookmarkableItems, so a change made through one is
        // seen through the other; levels is never returned by either method.
        return sponsors;
    }

    @Override
    public List<Sponsor> getBookmarkableItems() {
        return sponsors;
    }

    public static class Level implements HasPriority {
        public String id;
        public String type;
        public String name;
        public Map<String, Double> priority;

        @Override
        public Map<String, Double> getPriority() {
            return priority;
        }
    }
}
