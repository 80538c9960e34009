package com.brivivel.android.app.data;

import java.util.List;

/**
 * One page of a paged server list. The cursor points at the next page; "0" marks the last one.
 */
public interface Streamable<I extends Identifiable> {

    String getCursor();

    /**
     * Only this page's items; pages are merged by id.
     */
    List<I> getItems();
}
