/*
 * Models a speaker as a bookmarkable, searchable and prioritised item, and resolves its session
 * ids into Session objects by scanning every schedule feature passed in.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.features.HasPriority;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.utils.rx.FlattenOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import rx.Observable;

public class Speaker implements Bookmarkable, SearchableItem, HasPriority {
    public String lastName;
    public Image photo;
    public String[] group;
    public String firstName;
    public String description;
    public String id;
    public String phone;
    public Map<String, Double> priority;

    public String email;
    public String company;
    public String position;
    /**
     * Session ids looked up by getSessions; must be non-null when that method runs.
     */
    public List<String> scheduleSessions;

    public String type;

    /**
     * For each id, in order, walks every ScheduleFeature's days and their sessions and takes the
     * first session with that id; the whole scan repeats per id, so cost grows as ids times
     * sessions, and a repeated id adds the same session twice.
     */
    public List<Session> getSessions(List<Feature> allFeatures) {
        final List<Session> ret = new ArrayList<Session>(scheduleSessions.size());
        for (final String sessionId : scheduleSessions) {
            // toBlocking().first() throws NoSuchElementException when no session carries the id,
            // so every listed id must exist in the features; each scanned session's id must be
            // non-null, since equals is called on it.
            final Session session = Observable.from(allFeatures)
                    .ofType(ScheduleFeature.class)
                    .map(scheduleFeature -> scheduleFeature.days)
                    .lift(new FlattenOperator<>())
                    .map(day -> day.sessions)
                    .lift(new FlattenOperator<>())
                    .filter(session1 -> session1.id.equals(sessionId))
                    .toBlocking()
                    .first();

            ret.add(session);
        }
        return ret;
    }

    @Override
    public List<String> searchBy() {
        return Arrays.asList(lastName, position, phone, firstName, email, description, company);
    }

    @Override
    public String toString() {
        // Null names print as "null"; priority is shown through its map's own toString.
        return firstName + " " + lastName
                + " {" + priority + "}";
    }

    @Override
    public FollowBriefcase.FollowType getBookmarkType() {
        return FollowBriefcase.FollowType.speaker;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    public List<String> getGroup() {
        return Arrays.asList(group);
    }
}
