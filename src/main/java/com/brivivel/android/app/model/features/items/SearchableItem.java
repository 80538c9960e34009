package com.brivivel.android.app.model.features.items;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

/**
 * An item the search screen can match: searchBy gives the texts compared with the query (entries
 * may be null).
 * <p>
 * These items are read from and saved as JSON through their fields only, so helper getters such as
 * Exhibitor.getCategories are not taken for properties.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public interface SearchableItem {
    /**
     * Built from the item's fields on each call, as the Arrays.asList calls in AboutItem and Track
     * show. Entries may be null.
     */
    List<String> searchBy();
}
