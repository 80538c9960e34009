/*
 * Base for stories that appear in timeline, attendee activity and notification lists. getId reads
 * the story's own field, but the timestamp and event come from the nested entry and its target. So
 * entry, and entry.target for getEvent, must be set before those getters are called.
 */
package com.brivivel.android.app.model.attendee;

import com.brivivel.android.app.model.AttendeeActivityItem;
import com.brivivel.android.app.model.notifications.Notification;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimelineDetails;

import java.util.Date;

public abstract class AbstractStory<T extends TimelineDetails.LikeOrReply> implements TimeLineItem, AttendeeActivityItem, Notification {

    public String id;
    public String rev;
    public StoryEntry<T> entry;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Date getTimeStamp() {
        return entry.createdAt;
    }

    @Override
    public String getEvent() {
        return entry.target.event;
    }
}
