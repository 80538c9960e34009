/*
 * Notification read from JSON whose id sits at the top level while its event and timestamp sit in
 * the nested entry object. The getters reach into entry, so entry must be present before
 * getTimeStamp or getEvent is called.
 */
package com.brivivel.android.app.model.notifications;

import com.brivivel.android.app.utils.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

/**
 * A text the organisers sent to everybody in an event.
 */
@JsonTypeName("announcement")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Announcement implements Notification {

    public String id;
    public String rev;
    public Entry entry;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Entry {
        public String event;
        public String text;
        /**
         * Parsed by the shared full-date deserializer, so the accepted text format is whatever
         * that deserializer reads.
         */
        @JsonDeserialize(as = Date.class, using = JsonUtils.FullDateDeserializer.class)
        public Date createdAt;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Date getTimeStamp() {
        // Throws NullPointerException when the JSON had no entry object.
        return entry.createdAt;
    }

    @Override
    public String getEvent() {
        return entry.event;
    }
}
