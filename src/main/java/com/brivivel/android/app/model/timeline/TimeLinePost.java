/*
 * Timeline item wrapping one text post entry. It reports the POST row type, takes its timestamp
 * from the entry's createdAt and passes badge replacement down to the entry, which updates its
 * owner.
 */
package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.AttendeeActivityItem;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Badge;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Date;

import rx.functions.Func1;

/**
 * The type name is the same string as TimeLinePostContentEntry.TYPE, but it names this item class
 * rather than the content entry.
 */
@JsonTypeName("post")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeLinePost extends AbstractTimeLineContentItem implements AttendeeActivityItem, UserTimelineContent {

    public TimeLinePostContentEntry entry;

    @JsonIgnore
    @Override
    public TimeLinePostContentEntry getContent() {
        return entry;
    }

    @JsonIgnore
    @Override
    public EntryType getTimeLineType() {
        return EntryType.POST;
    }

    @Override
    public Date getTimeStamp() {
        return entry.createdAt;
    }

    @Override
    public void replaceBadge(Func1<Attendee, Badge> badgeOf) {
        if (entry != null) {
            entry.replaceBadge(badgeOf);
        }
    }
}
