package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.AttendeeActivityItem;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Badge;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.functions.Func1;

/**
 * Photos shown together as one timeline row (a swipeable pager), in display order.
 */
@JsonTypeName("display-group")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeLineDisplayGroup extends AbstractTimeLineContentItem implements AttendeeActivityItem, UserTimelineContent {

    /**
     * Starts empty so a group without photos reads as empty. The methods below still accept a null
     * list.
     */
    public List<TimeLinePhoto> entry = new ArrayList<>();

    /**
     * The content of the first photo, or null for an empty group.
     */
    @JsonIgnore
    @Override
    public AbstractTimeLineContentEntry getContent() {
        // The group takes its author and like state from its first photo.
        return (entry == null || entry.isEmpty()) ? null : entry.get(0).getContent();
    }

    @JsonIgnore
    @Override
    public EntryType getTimeLineType() {
        return EntryType.GROUP;
    }

    /**
     * The group is as new as its newest photo; an empty group dates from the epoch.
     */
    @Override
    public Date getTimeStamp() {
        // Photos without a date are skipped. Example: photos at 10:00, undated and 10:05 give
        // 10:05.
        Date newest = null;
        if (entry != null) {
            for (TimeLinePhoto photo : entry) {
                final Date photoTime = photo.getTimeStamp();
                if (photoTime != null && (newest == null || photoTime.after(newest))) {
                    newest = photoTime;
                }
            }
        }
        // Epoch 0 makes an empty or undated group the oldest of all.
        return newest != null ? newest : new Date(0);
    }

    @Override
    public void replaceBadge(Func1<Attendee, Badge> badgeOf) {
        if (entry != null) {
            for (TimeLinePhoto photo : entry) {
                // Each photo replaces its own owner's badge.
                photo.replaceBadge(badgeOf);
            }
        }
    }
}
