/*
 * Holds one page of notifications plus a cursor string, and returns both through the Streamable
 * accessors; empty() builds a page with no items.
 */
package com.brivivel.android.app.model.notifications;

import com.brivivel.android.app.data.Streamable;
import com.brivivel.android.app.model.ListResponse;

import java.util.Collections;
import java.util.List;

public class NotificationListResponse extends ListResponse<Notification> implements Streamable<Notification> {

    public String cursor;

    @Override
    public String getCursor() {
        return cursor;
    }

    @Override
    public List<Notification> getItems() {
        return items;
    }

    /**
     * The items list comes from Collections.emptyList, which cannot be changed, so callers must
     * not add to it.
     */
    public static NotificationListResponse empty() {
        final NotificationListResponse empty = new NotificationListResponse();
        empty.cursor = "0";
        empty.items = Collections.emptyList();
        empty.totalItems = 0;

        return empty;
    }
}
