/*
 * Turns flat lists of sponsors, speakers, exhibitors, sessions and events into SortedData, an
 * ordered list of header keys plus a map from each key to its items, for sectioned lists. The
 * three feature sorters share one flow. They bucket items by the feature's sorting mode: the first
 * letter of a field, configured levels or groups, or one MANUAL bucket. They then drop empty
 * buckets and order each bucket with PriorityComparator, using the mode name as the priority key.
 * Sessions are bucketed by UTC start hour and events by start month. The remaining helpers set a
 * session's color from its track and pick a map pin drawable from a group name.
 */
package com.brivivel.android.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.model.features.HasPriority;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.providers.ReactiveDataFacade;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DataUtils {

    /**
     * Key of the single bucket used when a mode has no grouping or has no configured levels or
     * groups.
     */
    public static final String MANUAL = "MANUAL";

    /**
     * Groups sponsors according to feature.sorting and returns headers in display order.
     * feature.sorting must not be null, since switching on a null String throws
     * NullPointerException; unknown modes fall to the single MANUAL bucket.
     */
    public static SortedData<Sponsor> sortSponsors(List<Sponsor> sponsors,
                                                   SponsorsFeature feature) {
        SortedData<Sponsor> sortedSponsors = new SortedData<>();
        switch (feature.sorting) {
            case "company":
                sortedSponsors.groups = new ArrayList<>();
                sortedSponsors.data = new HashMap<>();
                for (Sponsor sponsor : sponsors) {
                    String name;
                    if (TextUtils.isEmpty(sponsor.company)) {
                        name = "<None>";
                    } else {
                        // Bucket by the uppercased first character, so "acme" and "Apex" both land
                        // in "A"; a null or empty company goes to "<None>".
                        name = "" + sponsor.company.charAt(0);
                        name = name.toUpperCase();
                    }
                    // Both structures gain a new key together, so every header in groups has a
                    // list in data.
                    if (!sortedSponsors.groups.contains(name)) {
                        sortedSponsors.groups.add(name);
                        sortedSponsors.data.put(name, new ArrayList<>());
                    }
                    sortedSponsors.data.get(name).add(sponsor);
                }
                // Natural String order puts digit keys first, then "<None>" (since '<' sorts
                // between '9' and 'A'), then letters A to Z.
                Collections.sort(sortedSponsors.groups);
                break;
            case "website":
                sortedSponsors.groups = new ArrayList<>();
                sortedSponsors.data = new HashMap<>();
                for (Sponsor sponsor : sponsors) {
                    String name;
                    if (TextUtils.isEmpty(sponsor.website)) {
                        name = "<None>";
                    } else {
                        name = "" + sponsor.website.charAt(0);
                        name = name.toUpperCase();
                    }
                    if (!sortedSponsors.groups.contains(name)) {
                        sortedSponsors.groups.add(name);
                        sortedSponsors.data.put(name, new ArrayList<>());
                    }
                    sortedSponsors.data.get(name).add(sponsor);
                }
                // Groups in this mode stay in the order their first letters first appear in the
                // input.
                break;
            case "level":
                sortedSponsors.groups = new ArrayList<>();
                sortedSponsors.data = new HashMap<>();
                // With no levels configured, the caller's list object itself is stored under
                // MANUAL, so the per-bucket sort below reorders that list in place.
                if (feature.levels == null || feature.levels.isEmpty()) {
                    sortedSponsors.groups.add(MANUAL);
                    sortedSponsors.data.put(MANUAL, sponsors);
                } else {
                    List<SponsorsFeature.Level> levels = feature.levels;
                    // Sorts feature.levels itself by manual priority (no sorting key given), so
                    // the new order persists on the feature and fixes the header order.
                    Collections.sort(levels, new PriorityComparator<>());
                    for (SponsorsFeature.Level level : levels) {
                        sortedSponsors.groups.add(level.name);
                        sortedSponsors.data.put(level.name, new ArrayList<>());
                        // A sponsor is added under every level whose id is in its getLevels(), so
                        // it can appear in several groups, or in none if no id matches.
                        for (Sponsor sponsor : sponsors) {
                            if (sponsor.getLevels().contains(level.id)) {
                                sortedSponsors.data.get(level.name).add(sponsor);
                            }
                        }
                    }
                }
                break;
            // Any mode not listed above yields one MANUAL bucket holding the caller's list as is.
            default:
                sortedSponsors.groups = new ArrayList<>();
                sortedSponsors.groups.add(MANUAL);
                sortedSponsors.data = new HashMap<>();
                sortedSponsors.data.put(MANUAL, sponsors);
                break;
        }
        // Drop groups that ended up without items
        List<String> allGroups = new ArrayList<>(sortedSponsors.groups);
        // Iterates over a copy because removing from sortedSponsors.groups while looping over it
        // would throw ConcurrentModificationException. An empty input ends with no groups at all,
        // since even the MANUAL bucket is then empty.
        for (String name : allGroups) {
            if (sortedSponsors.data.get(name).isEmpty()) {
                sortedSponsors.data.remove(name);
                sortedSponsors.groups.remove(name);
            }
        }
        // Within each bucket, order by the priority stored under the mode name, e.g. "company",
        // falling back to "manual"; Collections.sort is stable, so sponsors that compare equal
        // keep their input order.
        for (String name : sortedSponsors.groups) {
            Collections.sort(sortedSponsors.data.get(name), new PriorityComparator<>(feature.sorting));
        }
        return sortedSponsors;
    }

    /**
     * Orders HasPriority items by a Double looked up in their priority map. With no sorting key,
     * or an empty one, it reads "manual". With a key it reads that entry and falls back to
     * "manual". Lower values sort first.
     */
    public static class PriorityComparator<T extends HasPriority> implements Comparator<T> {

        /**
         * Priority map key read first; null when built with the no-argument constructor.
         */
        private String mSorting;

        public PriorityComparator() {
        }

        public PriorityComparator(String sorting) {
            this.mSorting = sorting;
        }

        @Override
        public int compare(T lhs, T rhs) {
            // Items with a missing map or missing values compare as equal (0), so stable sorts
            // keep their relative order. Example: under mode "company", priorities {company=2.0}
            // and {manual=1.0} give 2.0 against 1.0, so the second item sorts first.
            int result = 0;
            if (lhs.getPriority() != null && rhs.getPriority() != null) {
                Double f1 = TextUtils.isEmpty(mSorting)
                        ? lhs.getPriority().get("manual")
                        : lhs.getPriority().get(mSorting);
                Double f2 = TextUtils.isEmpty(mSorting)
                        ? rhs.getPriority().get("manual")
                        : rhs.getPriority().get(mSorting);
                // Fall back to the manual priority when the sorting-specific one is missing
                if (f1 == null) {
                    f1 = lhs.getPriority().get("manual");
                }
                if (f2 == null) {
                    f2 = rhs.getPriority().get("manual");
                }

                if (f1 != null && f2 != null) {
                    result = f1.compareTo(f2);
                }
            }
            return result;
        }
    }

    /**
     * Same flow as sortSponsors: letter buckets for firstName or lastName, configured groups for
     * "group", otherwise one MANUAL bucket. Empty buckets are dropped, and each bucket is ordered
     * by PriorityComparator keyed on feature.sorting.
     */
    public static SortedData<Speaker> sortSpeakers(List<Speaker> speakers,
                                                   SpeakersFeature feature) {
        SortedData<Speaker> sortedSpeakers = new SortedData<>();
        switch (feature.sorting) {
            case "firstName":
                sortedSpeakers.groups = new ArrayList<>();
                sortedSpeakers.data = new HashMap<>();
                for (Speaker speaker : speakers) {
                    String name;
                    if (TextUtils.isEmpty(speaker.firstName)) {
                        name = "<None>";
                    } else {
                        // Uppercased first letter, so "anna" files under "A"; null or empty first
                        // names share "<None>".
                        name = "" + speaker.firstName.charAt(0);
                        name = name.toUpperCase();
                    }
                    if (!sortedSpeakers.groups.contains(name)) {
                        sortedSpeakers.groups.add(name);
                        sortedSpeakers.data.put(name, new ArrayList<>());
                    }
                    sortedSpeakers.data.get(name).add(speaker);
                }
                Collections.sort(sortedSpeakers.groups);
                break;
            case "lastName":
                sortedSpeakers.groups = new ArrayList<>();
                sortedSpeakers.data = new HashMap<>();
                for (Speaker speaker : speakers) {
                    String name;
                    if (TextUtils.isEmpty(speaker.lastName)) {
                        name = "<None>";
                    } else {
                        name = "" + speaker.lastName.charAt(0);
                        name = name.toUpperCase();
                    }
                    if (!sortedSpeakers.groups.contains(name)) {
                        sortedSpeakers.groups.add(name);
                        sortedSpeakers.data.put(name, new ArrayList<>());
                    }
                    sortedSpeakers.data.get(name).add(speaker);
                }
                Collections.sort(sortedSpeakers.groups);
                break;
            case "group":
                sortedSpeakers.groups = new ArrayList<>();
                sortedSpeakers.data = new HashMap<>();
                // Without configured groups, the caller's speaker list is stored directly under
                // MANUAL and is later sorted in place.
                if (feature.groups == null || feature.groups.isEmpty()) {
                    sortedSpeakers.groups.add(MANUAL);
                    sortedSpeakers.data.put(MANUAL, speakers);
                } else {
                    List<Group> groups = feature.groups;
                    // Sorts feature.groups in place by manual priority; that order becomes the
                    // header order.
                    Collections.sort(groups, new PriorityComparator<>());
                    for (Group group : groups) {
                        sortedSpeakers.groups.add(group.name);
                        sortedSpeakers.data.put(group.name, new ArrayList<>());
                        for (Speaker speaker : speakers) {
                            // A speaker joins every group whose id its getGroup() contains, so it
                            // may be listed more than once or not at all.
                            if (speaker.getGroup().contains(group.id)) {
                                sortedSpeakers.data.get(group.name).add(speaker);
                            }
                        }
                    }
                }
                break;
            default:
                sortedSpeakers.groups = new ArrayList<>();
                sortedSpeakers.groups.add(MANUAL);
                sortedSpeakers.data = new HashMap<>();
                sortedSpeakers.data.put(MANUAL, speakers);
                break;
        }
        // Copy so that empty groups can be removed from the live list without
        // ConcurrentModificationException.
        List<String> allGroups = new ArrayList<>(sortedSpeakers.groups);
        for (String name : allGroups) {
            if (sortedSpeakers.data.get(name).isEmpty()) {
                sortedSpeakers.data.remove(name);
                sortedSpeakers.groups.remove(name);
            }
        }
        // Priority key is the mode name, e.g. "lastName", with a per-item fallback to "manual".
        for (String name : sortedSpeakers.groups) {
            Collections.sort(sortedSpeakers.data.get(name), new PriorityComparator<>(feature.sorting));
        }
        return sortedSpeakers;
    }

    /**
     * Same flow as sortSponsors with two grouping modes: the first letter of company, or
     * configured categories. Any other mode yields one MANUAL bucket holding the caller's list.
     */
    public static SortedData<Exhibitor> sortExhibitors(List<Exhibitor> exhibitors,
                                                       ExhibitorsFeature feature) {
        SortedData<Exhibitor> sortedExhibitors = new SortedData<>();
        switch (feature.sorting) {
            case "company":
                sortedExhibitors.groups = new ArrayList<>();
                sortedExhibitors.data = new HashMap<>();
                for (Exhibitor exhibitor : exhibitors) {
                    String name;
                    if (TextUtils.isEmpty(exhibitor.company)) {
                        name = "<None>";
                    } else {
                        name = "" + exhibitor.company.charAt(0);
                        name = name.toUpperCase();
                    }
                    if (!sortedExhibitors.groups.contains(name)) {
                        sortedExhibitors.groups.add(name);
                        sortedExhibitors.data.put(name, new ArrayList<>());
                    }
                    sortedExhibitors.data.get(name).add(exhibitor);
                }
                Collections.sort(sortedExhibitors.groups);
                break;
            case "category":
                sortedExhibitors.groups = new ArrayList<>();
                sortedExhibitors.data = new HashMap<>();
                if (feature.categories == null || feature.categories.isEmpty()) {
                    sortedExhibitors.groups.add(MANUAL);
                    sortedExhibitors.data.put(MANUAL, exhibitors);
                } else {
                    List<Group> groups = feature.categories;
                    // Sorts feature.categories in place by manual priority to fix the header
                    // order.
                    Collections.sort(groups, new PriorityComparator<>());
                    for (Group group : groups) {
                        sortedExhibitors.groups.add(group.name);
                        sortedExhibitors.data.put(group.name, new ArrayList<>());
                        for (Exhibitor exhibitor : exhibitors) {
                            // An exhibitor matching several category ids appears under each of
                            // those categories.
                            if (exhibitor.getCategories().contains(group.id)) {
                                sortedExhibitors.data.get(group.name).add(exhibitor);
                            }
                        }
                    }
                }
                break;
            default:
                sortedExhibitors.groups = new ArrayList<>();
                sortedExhibitors.groups.add(MANUAL);
                sortedExhibitors.data = new HashMap<>();
                sortedExhibitors.data.put(MANUAL, exhibitors);
                break;
        }
        // Drop empty categories, iterating a copy so the live list can be edited.
        List<String> allGroups = new ArrayList<>(sortedExhibitors.groups);
        for (String name : allGroups) {
            if (sortedExhibitors.data.get(name).isEmpty()) {
                sortedExhibitors.data.remove(name);
                sortedExhibitors.groups.remove(name);
            }
        }
        for (String name : sortedExhibitors.groups) {
            Collections.sort(sortedExhibitors.data.get(name), new PriorityComparator<>(feature.sorting));
        }
        return sortedExhibitors;
    }

    /**
     * Buckets sessions by the UTC hour of startTime, with header text following the device's 12-
     * or 24-hour setting. Headers are ordered by hour 0 to 23. Sessions within a header keep their
     * input order, since no sort is applied to them.
     */
    public static SortedData<Session> sortSessions(Context context, List<Session> sessions, ScheduleFeature feature) {
        SortedData<Session> sortedSessions = new SortedData<>();
        sortedSessions.groups = new ArrayList<>();
        sortedSessions.data = new HashMap<>();
        List<Pair<Integer, String>> pairs = new ArrayList<>();
        // Calendar and formatter both use UTC, so the hour key and the header text describe the
        // same hour.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat fmt;
        if (!DateFormat.is24HourFormat(context)) {
            // Minutes are replaced by a literal ".00", so 14:30 UTC shows as "02.00 PM" here
            // (English locale) and as "14.00" with the 24-hour pattern; all starts within one hour
            // share a header.
            fmt = new SimpleDateFormat("hh'.00' a");
        } else {
            fmt = new SimpleDateFormat("HH'.00'");
        }
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Collect one header per start hour, keyed by the 24h hour for ordering
        for (Session session : sessions) {
            String date = fmt.format(session.startTime);
            cal.setTime(session.startTime);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            Pair<Integer, String> pair = Pair.create(hour, date);
            // Pair equality compares both values, so each hour is kept once; within UTC an hour
            // maps to exactly one header string.
            if (!pairs.contains(pair)) {
                pairs.add(pair);
            }
        }
        // Order by the 24-hour value rather than the text, since as text "01.00 PM" would sort
        // before "11.00 AM".
        Collections.sort(pairs, new Comparator<Pair<Integer, String>>() {
            @Override
            public int compare(Pair<Integer, String> lhs, Pair<Integer, String> rhs) {
                return lhs.first.compareTo(rhs.first);
            }
        });
        for (Pair<Integer, String> pair : pairs) {
            sortedSessions.groups.add(pair.second);
            sortedSessions.data.put(pair.second, new ArrayList<>());
        }

        // Reformatting with the same formatter reproduces a key created above, so get finds a list
        // for every session.
        for (Session session : sessions) {
            String date = fmt.format(session.startTime);
            sortedSessions.data.get(date).add(session);
        }
        return sortedSessions;
    }

    /**
     * Sets session.trackColor from the first track whose id session.track contains. If
     * Color.parseColor rejects that track's color, the error is logged and trackColor stays
     * unchanged. The loop still stops at that first match, so later tracks are not tried. Null
     * tracks or a null session.track leave the session untouched.
     */
    public static void setupTrackColor(List<Track> tracks, Session session) {
        if (tracks != null) {
            for (Track track : tracks) {
                if (session.track != null && session.track.contains(track.id)) {
                    try {
                        session.trackColor = Color.parseColor(track.color);
                    } catch (Exception e) {
                        Log.e("ERROR", "ERROR", e);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Picks a pin by the first keyword found in the lowercased group name, checked in the order
     * below, defaulting to the venue pin. Order matters: "Hotel Bar" gets the hotel pin and "Food
     * Bar" the fast-food pin. group.name must be non-null.
     */
    public static int getPinDrawableFromGroup(Group group) {
        int res = R.drawable.map_pin_venue;
        if (group.name.toLowerCase().contains("hotel")) {
            res = R.drawable.map_pin_hotel;
        } else if (group.name.toLowerCase().contains("venue")) {
            res = R.drawable.map_pin_venue;
        } else if (group.name.toLowerCase().contains("restaurant")) {
            res = R.drawable.map_pin_restaurant;
        } else if (group.name.toLowerCase().contains("food")) {
            res = R.drawable.map_pin_fast_food;
        } else if (group.name.toLowerCase().contains("coffee")) {
            res = R.drawable.map_pin_coffee;
        } else if (group.name.toLowerCase().contains("bar")) {
            res = R.drawable.map_pin_bar;
        } else if (group.name.toLowerCase().contains("attraction")) {
            res = R.drawable.map_pin_local_attraction;
        } else if (group.name.toLowerCase().contains("sights")) {
            res = R.drawable.map_pin_sights;
        } else if (group.name.toLowerCase().contains("arts")) {
            res = R.drawable.map_pin_art;
        } else if (group.name.toLowerCase().contains("nightlife")) {
            res = R.drawable.map_pin_night_life;
        }
        return res;
    }

    /**
     * Groups event tuples by the month of their card's startDate, formatted as full month name and
     * year in the default locale and time zone. Events without a startDate share a group keyed by
     * the empty string, which is placed last. Months are ordered by date, and events within a
     * month by start date with undated ones last.
     */
    public static SortedData<ReactiveDataFacade.EventCardTuple> sortEvents(Context mContext, List<ReactiveDataFacade.EventCardTuple> events) {
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");
        SortedData<ReactiveDataFacade.EventCardTuple> sortedEvents = new SortedData<>();
        // Maps each month header to the start date of the first event seen in it; those dates
        // later decide header order, and a null startDate is a valid HashMap key.
        Map<Date, String> datesMap = new HashMap<>();
        sortedEvents.groups = new ArrayList<>();
        sortedEvents.data = new HashMap<>();
        for (ReactiveDataFacade.EventCardTuple eventCardTuple : events) {
            String name;
            if (eventCardTuple.second.startDate != null) {
                name = monthFormat.format(eventCardTuple.second.startDate.getTime());
            } else {
                name = "";
            }
            if (!sortedEvents.groups.contains(name)) {
                sortedEvents.groups.add(name);
                sortedEvents.data.put(name, new ArrayList<>());
                datesMap.put(eventCardTuple.second.startDate, name);
            }
            sortedEvents.data.get(name).add(eventCardTuple);

        }
        List<String> allGroups = new ArrayList<>(sortedEvents.groups);
        for (String name : allGroups) {
            if (sortedEvents.data.get(name).isEmpty()) {
                sortedEvents.data.remove(name);
                sortedEvents.groups.remove(name);
            }
        }
        // Order month groups by their first seen date, events without a date last
        List<Date> dates = new ArrayList<>(datesMap.keySet());
        Collections.sort(dates, new Comparator<Date>() {
            @Override
            public int compare(Date lhs, Date rhs) {
                return lhs == null ? 1 : rhs == null ? -1 : lhs.compareTo(rhs);
            }
        });
        // Rebuild headers from the sorted dates: each date lies inside its own month, so ordering
        // one date per month orders the months.
        sortedEvents.groups = new ArrayList<>();
        for (Date d : dates) {
            sortedEvents.groups.add(datesMap.get(d));
        }
        for (String group : sortedEvents.groups) {
            Collections.sort(sortedEvents.data.get(group), new Comparator<ReactiveDataFacade.EventCardTuple>() {
                @Override
                public int compare(ReactiveDataFacade.EventCardTuple lhs, ReactiveDataFacade.EventCardTuple rhs) {
                    // Null start dates sort after dated events within a group.
                    return lhs.second.startDate == null ? 1 : rhs.second.startDate == null ? -1 : lhs.second.startDate.compareTo(rhs.second.startDate);
                }
            });
        }
        return sortedEvents;
    }

    /**
     * Result holder: groups lists the header keys in display order, and data maps each key to its
     * items. The sorters here put a list in data for every key in groups.
     */
    public static class SortedData<T> {
        public List<String> groups;
        public Map<String, List<T>> data;
    }
}
