package com.brivivel.android.app.model.timeline.recent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * News entries published within the hour before the latest of them. Entries without a publish date
 * can not be placed in time and are left out.
 */
public class RecentNewsItem extends RecentItem<RecentNewsEntry> {

    public RecentNewsItem(List<RecentNewsEntry> items) {
        // Filtered before the superclass sees the list, so getItemTimeStamp can read the date
        // without a check.
        super(dated(items));
    }

    private static List<RecentNewsEntry> dated(List<RecentNewsEntry> items) {
        if (items == null) {
            // A null list is passed through unchanged.
            return null;
        }
        final List<RecentNewsEntry> result = new ArrayList<>(items.size());
        for (RecentNewsEntry item : items) {
            // Null items, items without an entry and undated entries are dropped, and the order is
            // kept.
            if (item != null && item.entry != null && item.entry.publishedDate != null) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    protected Date getItemTimeStamp(RecentNewsEntry item) {
        return item.entry.publishedDate;
    }

    @Override
    public EntryType getTimeLineType() {
        return EntryType.RECENT_NEWS;
    }

    @Override
    public String getId() {
        return "recent-news";
    }
}
