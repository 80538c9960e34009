/*
 * Config feature of type exhibitors that hands out one exhibitor list both as its displayed items
 * and as the items the bookmarks screen matches against.
 */
package com.brivivel.android.app.model.features.guide.list;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Group;

import java.util.List;

/**
 * Feature listing exhibitors; categories are the groups an exhibitor's category ids refer to.
 */
public class ExhibitorsFeature extends Feature implements HasItems<Exhibitor>,
                                                          BookmarkableFeature<Exhibitor> {

    /**
     * Read from the JSON field exhibitors and left null when it is absent; both getters then
     * return null.
     */
    public List<Exhibitor> exhibitors;
    public List<Group> categories;

    @Override
    public List<Exhibitor> getItems() {
        return exhibitors;
    }

    @Override
    public List<Exhibitor> getBookmarkableItems() {
        return exhibitors;
    }
}
