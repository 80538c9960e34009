package com.brivivel.android.app.model.timeline.recent;

import com.brivivel.android.app.model.attendee.Attendee;

import java.util.Date;
import java.util.List;

/**
 * Attendees who joined within the hour before the latest of them.
 */
public class RecentAttendeeItem extends RecentItem<Attendee> {

    public RecentAttendeeItem(List<Attendee> items) {
        super(items);
    }

    /**
     * When the attendee joined; attendees without a date count as long ago.
     */
    @Override
    protected Date getItemTimeStamp(Attendee item) {
        final Date joined = item.getTimeStamp();
        // Epoch 0 makes an undated attendee the oldest of all.
        return joined != null ? joined : new Date(0);
    }

    @Override
    public EntryType getTimeLineType() {
        return EntryType.RECENT_ATTENDEES;
    }

    @Override
    public String getId() {
        // A constant id, the same for every instance.
        return "recent-attendees";
    }
}
