/*
 * One page of an attendee's activity feed: the items held by ListResponse plus the cursor the
 * server returned, both exposed through Streamable.
 */
package com.brivivel.android.app.model.attendee;

import com.brivivel.android.app.data.Streamable;
import com.brivivel.android.app.model.AttendeeActivityItem;
import com.brivivel.android.app.model.ListResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AttendeeActivityItemsResponse extends ListResponse<AttendeeActivityItem> implements Streamable<AttendeeActivityItem> {

    /**
     * Stays null when the server sends no cursor.
     */
    public String cursor;

    @Override
    public String getCursor() {
        return cursor;
    }

    @Override
    public List<AttendeeActivityItem> getItems() {
        return items;
    }
}
