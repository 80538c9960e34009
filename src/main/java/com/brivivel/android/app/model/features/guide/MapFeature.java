/*
 * Map feature holding arrays of places and groups. Both item accessors expose only the places,
 * returning an empty list when the array is absent.
 */
package com.brivivel.android.app.model.features.guide;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.model.features.items.Place;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MapFeature extends Feature implements BookmarkableFeature<Place>, HasItems<Place> {

    public Place[] places;
    public Group[] groups;

    @Override
    public List<Place> getBookmarkableItems() {
        // Arrays.asList wraps the array without copying, so setting an element writes through to
        // places, and the list cannot grow or shrink.
        return places == null ? Collections.emptyList() : Arrays.asList(places);
    }

    @Override
    public List<Place> getItems() {
        return places == null ? Collections.emptyList() : Arrays.asList(places);
    }
}
