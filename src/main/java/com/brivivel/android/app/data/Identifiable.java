package com.brivivel.android.app.data;

/**
 * Anything with a server (or fixed local) id. Lists of these are merged and de-duplicated by id.
 */
public interface Identifiable {

    /**
     * Merging matches items by this id, so it must be stable and unique within a list.
     */
    String getId();
}
