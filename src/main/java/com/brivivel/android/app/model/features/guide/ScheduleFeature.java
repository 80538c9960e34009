/*
 * Schedule feature paged by day. getItems gives the days sorted by date, and each page is shown by
 * ScheduleDayFragment. The bookmarkable items are the sessions of all days flattened into one
 * list. Settings carry the multi-track flag, time zone and time format.
 */
package com.brivivel.android.app.model.features.guide;

import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.fragments.guide.ScheduleDayFragment;
import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.base.PagenableFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.brivivel.android.app.utils.rx.RxUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;

/**
 * Schedule feature representation.
 */
public class ScheduleFeature extends PagenableFeature<Day> implements BookmarkableFeature<Session> {

    public Settings settings;

    public List<Track> tracks;

    public List<Day> days;

    @Override
    public List<Day> getItems() {
        if (days == null) {
            // A new empty list is returned and not stored, so adding to it does not change the
            // feature.
            return new ArrayList<>();
        } else {
            // Sorts the stored list in place, so the feature's own days are reordered on each
            // call. Every day needs a non-null date, or compareTo throws.
            Collections.sort(days, (day1, day2) -> day1.date.compareTo(day2.date));
            return days;
        }
    }

    @Override
    public Class<? extends BaseQueryFragment> getPageQueryFragment() {
        return ScheduleDayFragment.class;
    }

    @Override
    public List<Session> getBookmarkableItems() {
        // Maps each day to its sessions list and flattens the lists with FlattenOperator, so
        // sessions come out grouped day by day in the current order of days.
        return RxUtils.traverse(days, obs -> obs.map(it -> it.sessions).lift(new FlattenOperator<>()));
    }

    public static final String SETTNING_TIME_FORMAT_24 = "24";
    public static final String SETTNING_TIME_FORMAT_12 = "12";

    public static class Settings {
        public boolean multiTrack;
        public String timeZone;
        public String timeFormat;
    }
}
