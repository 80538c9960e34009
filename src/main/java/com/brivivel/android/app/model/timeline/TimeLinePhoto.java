/*
 * Timeline item wrapping a single photo content entry. It reports the PHOTO row type, takes its
 * timestamp from the entry's createdAt and forwards badge replacement to the entry. The
 * defaultImpl lets a photo nested without a type name still be read as this class.
 */
package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.AttendeeActivityItem;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Badge;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Date;

import rx.functions.Func1;

/**
 * One photo. In the timeline photos come inside a TimeLineDisplayGroup, where "type" may be left
 * out.
 */
@JsonTypeName("photo")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type",
        defaultImpl = TimeLinePhoto.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeLinePhoto extends AbstractTimeLineContentItem implements AttendeeActivityItem, UserTimelineContent {

    public TimeLinePhotoContentEntry entry;

    @JsonIgnore
    @Override
    public TimeLinePhotoContentEntry getContent() {
        return entry;
    }

    @JsonIgnore
    @Override
    public EntryType getTimeLineType() {
        return EntryType.PHOTO;
    }

    @Override
    public Date getTimeStamp() {
        return entry.createdAt;
    }

    @Override
    public void replaceBadge(Func1<Attendee, Badge> badgeOf) {
        // Without an entry there is no owner to update, so the call does nothing.
        if (entry != null) {
            entry.replaceBadge(badgeOf);
        }
    }
}
