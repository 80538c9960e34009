package com.brivivel.android.app.adapters.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Custom view adapter over a list that is never changed in place: new content always comes in
 * through swap, which keeps its own copy and redraws the list.
 */
public abstract class ImmutableListCustomViewAdapter<T, H> extends AbstractCustomViewAdapter<T, H> {

    /**
     * Never null. Before the first swap, getCount is 0.
     */
    private List<T> mItems = Collections.emptyList();

    public ImmutableListCustomViewAdapter(Context context, int resource, Class<H> holderClazz) {
        super(context, resource, holderClazz);
    }

    public ImmutableListCustomViewAdapter(Context context, int resource, List<T> items, Class<H> holderClazz) {
        super(context, resource, holderClazz);
        // Runs swap, so items passed here are copied just like later content.
        swap(items);
    }

    /**
     * Replaces the content with a copy of the given list; null clears the adapter.
     */
    public void swap(List<T> newItems) {
        if (newItems == null) {
            mItems = Collections.emptyList();
        } else {
            // The copy keeps later edits to the caller's list from reaching the adapter without a
            // redraw. The unmodifiable wrapper blocks edits through getItem's list.
            mItems = Collections.unmodifiableList(new ArrayList<>(newItems));
        }
        notifyDataSetChanged();
    }

    /**
     * Returns a fresh, modifiable copy of the content, so callers may edit it and pass it back to
     * swap without touching what the adapter shows.
     */
    public List<T> getItems() {
        return new ArrayList<>(mItems);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getCount() - 1.
        return mItems.get(position);
    }
}
