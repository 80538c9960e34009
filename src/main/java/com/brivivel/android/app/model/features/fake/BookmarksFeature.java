package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/**
 * The bookmarks entry of an event menu, created in code rather than read from the config.
 */
public class BookmarksFeature extends Feature {

    public BookmarksFeature() {
        this.name = "Bookmarks";
        // Resolves to the drawables guide_grid_bookmarks, ic_left_menu_bookmarks and
        // ic_left_menu_active_bookmarks.
        this.icon = "bookmarks";
    }
}
