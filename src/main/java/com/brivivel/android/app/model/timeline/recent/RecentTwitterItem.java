package com.brivivel.android.app.model.timeline.recent;

import java.util.Date;
import java.util.List;

import twitter4j.Status;

/**
 * Tweets posted within the hour before the latest of them.
 *
 * Extends the raw RecentItem on purpose: TimeLineAgregator merges the three kinds of recent items
 * into a List&lt;RecentItem&gt;, which javac only infers when one of them is raw.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class RecentTwitterItem extends RecentItem {

    public RecentTwitterItem(List<Status> items) {
        super(items);
    }

    @Override
    protected Date getItemTimeStamp(Object item) {
        // Only Status items come in through the constructor, so the cast holds.
        final Date created = ((Status) item).getCreatedAt();
        // Undated tweets count as the oldest.
        return created != null ? created : new Date(0);
    }

    @Override
    public EntryType getTimeLineType() {
        return EntryType.RECENT_TWITTER;
    }

    @Override
    public String getId() {
        return "recent-twitter";
    }

    @Override
    public List<Status> getItems() {
        // Only narrows the raw list to List<Status> for callers.
        return super.getItems();
    }
}
