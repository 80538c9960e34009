package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Read marker of an event's notifications: those with ids up to version (in id order) have been
 * seen. One entry per event, with id "nc:read:" + event id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationReadBriefcase extends Briefcase<NotificationReadBriefcase.NotificationReadAttrs> {

    /**
     * Also the id prefix: an entry's id is "nc:read:" + the event id.
     */
    public static final String TYPE = "nc:read";

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NotificationReadAttrs {
        public String event;
        /** Id of the newest seen notification. */
        public String version;

        public NotificationReadAttrs() {

        }

        public NotificationReadAttrs(String event, String version) {
            this.event = event;
            this.version = version;
        }

        @Override
        public String toString() {
            return "notifications of " + event + " read up to " + version;
        }
    }

    public NotificationReadBriefcase() {

    }

    public NotificationReadBriefcase(String eventId, String lastReadNotificationId) {
        // The notification center saves a new mark only when its version is greater by
        // String.compareTo, so the stored version never moves back through it.
        super(TYPE + ":" + eventId, new NotificationReadAttrs(eventId, lastReadNotificationId), true);
    }

    @JsonIgnore
    public String getEventId() {
        // The key the notification center groups read marks by; attrs must be set.
        return attrs.event;
    }

    /**
     * Id of the newest seen notification of the event.
     */
    @JsonIgnore
    public String getVersion() {
        return attrs.version;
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
