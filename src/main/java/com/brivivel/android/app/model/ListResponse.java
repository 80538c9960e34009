/*
 * Holds a list of items together with a separate totalItems count.
 */
package com.brivivel.android.app.model;

import java.util.List;

public abstract class ListResponse<T> {
    public int totalItems;
    public List<T> items;
}
