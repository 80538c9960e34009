package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A session in the user's schedule, with the reminder set for it (minutes before its start, 0 for
 * no reminder).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleBriefcase extends BookmarkableBriefcase<ScheduleBriefcase.ScheduleAttrs> {

    /**
     * Used as the first part of the briefcase id and also written out as the "type" property.
     */
    public static final String TYPE = "schedule";

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ScheduleAttrs {
        public String event;
        public String session;
        public int reminder;

        public ScheduleAttrs() {

        }

        public ScheduleAttrs(String event, String session, int reminder) {
            this.event = event;
            this.session = session;
            this.reminder = reminder;
        }

        @Override
        public String toString() {
            // Leaves out the event id, so the same session in two events prints the same.
            return "schedule " + session + " reminder " + reminder;
        }
    }

    public ScheduleBriefcase() {

    }

    /**
     * favorite false records the removal of the session from the schedule (the entry is kept,
     * hidden).
     */
    public ScheduleBriefcase(String eventId, String sessionId, int reminderMinutes, boolean favorite) {
        // The id is built from the type and both ids. The attrs repeat the event and session ids.
        super(briefcaseId(TYPE, eventId, sessionId), new ScheduleAttrs(eventId, sessionId, reminderMinutes), favorite);
    }

    @Override
    protected String objectIdOf(ScheduleAttrs attrs) {
        // The session id, not the event id, is the bookmarked object id.
        return attrs.session;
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
