/*
 * Contract for every timeline entry: a timestamp, an id, and an EntryType that tells which kind of
 * entry it is, grouped as content, recent activity, quick poll and app-built kinds.
 */
package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.data.Timestamped;

public interface TimeLineItem extends Timestamped, Identifiable {

    EntryType getTimeLineType();

    enum EntryType {
        POST,
        PHOTO,
        GROUP,
        LIKE_STORY,
        REPLY_STORY,

        RECENT_ATTENDEES,
        RECENT_TWITTER,
        RECENT_NEWS,

        QUICK_POLL_QUESTION,
        QUICK_POLL_THANKS,
        QUICK_POLL_RESULT,
        QUICK_POLL_HIDDEN,

        LOGIN,
        MAP,
        ABOUT,
        OTHER
    }
}
