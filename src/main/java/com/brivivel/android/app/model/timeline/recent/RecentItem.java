/*
 * Keeps the items of a recent-activity entry that fall within one hour of the newest one, sorted
 * newest first; subclasses give each item's date.
 */
package com.brivivel.android.app.model.timeline.recent;

import android.text.format.DateUtils;

import com.brivivel.android.app.model.timeline.TimeLineItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public abstract class RecentItem<T> implements TimeLineItem {

    private static boolean lessThenHourAgo(long now, Date time) {
        return now - time.getTime() <= DateUtils.HOUR_IN_MILLIS;
    }

    private final List<T> mItems = new ArrayList<>();

    public RecentItem(List<T> items){
        if(items == null || items.size() == 0){
            // send empty item list
            return;
        }

        // newest first
        Comparator<T> newestFirst =
                (lhs, rhs) -> getItemTimeStamp(rhs).compareTo(getItemTimeStamp(lhs));

        // The minimum under the reversed comparator is the newest item. For example, with items at
        // 10:00, 9:30, 9:00 and 8:45, the window ends at 10:00: 9:30 and 9:00 stay (9:00 because
        // the limit is inclusive) and 8:45 is dropped.
        final long lastTime = getItemTimeStamp(Collections.min(items, newestFirst)).getTime();
        for (T item : items) {
            if(lessThenHourAgo(lastTime, getItemTimeStamp(item))){
                mItems.add(item);
            }
        }

        Collections.sort(mItems, newestFirst);
    }

    protected abstract Date getItemTimeStamp(T item);

    @Override
    public Date getTimeStamp() {
        // Returns the date of the newest kept item; with no items, Collections.max throws
        // NoSuchElementException.
        T last = Collections.max(mItems, (lhs, rhs) ->
                getItemTimeStamp(lhs).compareTo(getItemTimeStamp(rhs)));
        return getItemTimeStamp(last);
    }

    @Override
    public abstract EntryType getTimeLineType();

    public List<T> getItems() {
        return mItems;
    }
}
