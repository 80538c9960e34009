package com.brivivel.android.app.model.features;

import java.util.List;

/**
 * A feature that holds a list of items; the list may be null when the config has none.
 */
public interface HasItems<T> {
    /**
     * Callers must handle null. The page features return an empty list instead.
     */
    List<T> getItems();
}
