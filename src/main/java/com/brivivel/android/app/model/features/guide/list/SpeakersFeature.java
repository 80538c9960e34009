/*
 * Config feature of type speakers whose one speaker list serves both as shown items and as
 * bookmarkable items, so a bookmarked speaker is found in the same list.
 */
package com.brivivel.android.app.model.features.guide.list;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.model.features.items.Speaker;

import java.util.List;

/**
 * Feature listing speakers; groups are the groups a speaker's group ids refer to.
 */
public class SpeakersFeature extends Feature implements HasItems<Speaker>,
                                                        BookmarkableFeature<Speaker> {

    /**
     * Left null when the JSON has no speakers; neither getter swaps it for an empty list.
     */
    public List<Speaker> speakers;
    public List<Group> groups;

    @Override
    public List<Speaker> getItems() {
        return speakers;
    }

    @Override
    public List<Speaker> getBookmarkableItems() {
        return speakers;
    }
}
