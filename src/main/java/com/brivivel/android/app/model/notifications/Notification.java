package com.brivivel.android.app.model.notifications;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.data.Timestamped;
import com.brivivel.android.app.model.attendee.LikeStory;
import com.brivivel.android.app.model.attendee.ReplyStory;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * An entry of the notification center: an announcement or a like/reply story. The list mixes
 * them, so each entry carries its "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        // These names must match the "type" values the server sends. No default class is given, so
        // a "type" missing from this list has nothing to fall back on.
        @JsonSubTypes.Type(name = "announcement", value = Announcement.class),
        @JsonSubTypes.Type(name = "like-story", value = LikeStory.class),
        @JsonSubTypes.Type(name = "reply-story", value = ReplyStory.class)
})
public interface Notification extends Identifiable, Timestamped {

    /**
     * Id of the event the notification belongs to; notifications are grouped and cleared per
     * event.
     */
    @JsonIgnore
    String getEvent();
}
