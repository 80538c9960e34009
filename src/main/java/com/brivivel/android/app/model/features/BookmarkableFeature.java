package com.brivivel.android.app.model.features;

import com.brivivel.android.app.data.Identifiable;

import java.util.List;

/**
 * A feature whose items can be put in the briefcase; the bookmarks screen matches the ids of these
 * items against the bookmarked ids.
 */
public interface BookmarkableFeature<T extends Identifiable> {
    /**
     * May return null, as the exhibitors and speakers features do when their list is absent.
     */
    List<T> getBookmarkableItems();
}
