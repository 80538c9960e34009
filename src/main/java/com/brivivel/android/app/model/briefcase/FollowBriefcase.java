package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A followed (bookmarked) attendee, speaker, exhibitor, sponsor or map place.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FollowBriefcase extends BookmarkableBriefcase<FollowBriefcase.FollowAttrs> {

    public static final String TYPE = "follow";

    /**
     * The constant names are what goes into the JSON. Renaming one changes stored values, and
     * Jackson rejects unknown names by default.
     */
    public enum FollowType {
        profile,
        speaker,
        exhibitor,
        sponsor,
        mapPlace
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FollowAttrs {
        public String event;
        public String targetId;
        public FollowType targetType;

        public FollowAttrs() {

        }

        public FollowAttrs(String event, String targetId, FollowType targetType) {
            this.event = event;
            this.targetId = targetId;
            this.targetType = targetType;
        }

        @Override
        public String toString() {
            return "follow " + targetType + " " + targetId;
        }
    }

    public FollowBriefcase() {

    }

    /**
     * active false records an unfollow (the entry is kept, hidden).
     */
    public FollowBriefcase(String eventId, String targetId, FollowType targetType, boolean active) {
        // With event "e1" and target "s7" the id is "follow:e1:s7". A follow and a later unfollow
        // of the same target share that id.
        super(briefcaseId(TYPE, eventId, targetId), new FollowAttrs(eventId, targetId, targetType), active);
    }

    @Override
    protected String objectIdOf(FollowAttrs attrs) {
        // The target's own id, so bookmark checks can look up a speaker, place and so on by its
        // id.
        return attrs.targetId;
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
