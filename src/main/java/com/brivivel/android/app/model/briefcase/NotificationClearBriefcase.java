package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The notifications of an event were cleared: those with ids up to version (in id order) are no
 * longer shown. One entry per event, with id "nc:clear:" + event id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationClearBriefcase extends Briefcase<NotificationClearBriefcase.NotificationClearAttrs> {

    /**
     * Also the id prefix: an entry's id is "nc:clear:" + the event id.
     */
    public static final String TYPE = "nc:clear";

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NotificationClearAttrs {
        public String event;
        /** Id of the newest cleared notification. */
        public String version;

        public NotificationClearAttrs() {

        }

        public NotificationClearAttrs(String event, String version) {
            this.event = event;
            this.version = version;
        }

        @Override
        public String toString() {
            return "notifications of " + event + " cleared up to " + version;
        }
    }

    public NotificationClearBriefcase() {

    }

    /**
     * The event id comes first, then the newest cleared notification id.
     */
    public NotificationClearBriefcase(String eventId, String lastClearedNotificationId) {
        // Versions are compared as strings, like the read marks, so a cleared id must sort after
        // older ids by String.compareTo.
        super(TYPE + ":" + eventId, new NotificationClearAttrs(eventId, lastClearedNotificationId), true);
    }

    /**
     * The type name is also written as a plain property, so lists serialized without type
     * information still say what each entry is.
     */
    @JsonProperty("type")
    public String getType() {
        return TYPE;
    }
}
