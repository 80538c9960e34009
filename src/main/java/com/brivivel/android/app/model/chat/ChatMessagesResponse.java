package com.brivivel.android.app.model.chat;

import com.brivivel.android.app.data.Streamable;
import com.brivivel.android.app.model.ListResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatMessagesResponse extends ListResponse<Message> implements Streamable<Message> {

    public String cursor;

    @Override
    public String getCursor() {
        return cursor;
    }

    @Override
    public List<Message> getItems() {
        return items;
    }

    /**
     * A last page with no messages, used when chat can not be loaded (e.g. nobody is logged in).
     */
    public static ChatMessagesResponse empty() {
        // A fresh instance on each call, so one caller changing its cursor does not affect
        // another.
        final ChatMessagesResponse empty = new ChatMessagesResponse();
        empty.cursor = "0";
        // Collections.emptyList is immutable, so callers must not add to the items of this page.
        empty.items = Collections.emptyList();
        empty.totalItems = 0;
        return empty;
    }
}
