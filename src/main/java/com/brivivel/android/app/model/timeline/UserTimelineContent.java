package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Badge;

import rx.functions.Func1;

/**
 * Content that shows attendees' badges. Badges embedded in content go stale when their owners edit
 * them, so the freshest badge can be put in place.
 */
public interface UserTimelineContent {

    /**
     * Replaces the badge of every attendee shown by this content with badgeOf(attendee).
     */
    void replaceBadge(Func1<Attendee, Badge> badgeOf);
}
