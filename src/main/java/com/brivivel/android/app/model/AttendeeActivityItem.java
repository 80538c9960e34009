/*
 * Maps each entry of an attendee's activity feed to a class by its "type" property: timeline
 * posts, photos and display groups, or like and reply stories. Every mapped class is also a
 * TimeLineItem, so feed entries can be handled wherever timeline items are expected.
 */
package com.brivivel.android.app.model;

import com.brivivel.android.app.model.attendee.LikeStory;
import com.brivivel.android.app.model.attendee.ReplyStory;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhoto;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * One entry of an attendee's activity feed. The feed mixes content and stories, so each entry
 * carries its "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        // A "type" value missing from this list has no class to map to, which Jackson reports as
        // an error by default.
        @JsonSubTypes.Type(name = "post", value = TimeLinePost.class),
        @JsonSubTypes.Type(name = "photo", value = TimeLinePhoto.class),
        @JsonSubTypes.Type(name = "display-group", value = TimeLineDisplayGroup.class),
        @JsonSubTypes.Type(name = "like-story", value = LikeStory.class),
        @JsonSubTypes.Type(name = "reply-story", value = ReplyStory.class)
})
public interface AttendeeActivityItem extends TimeLineItem {
}
