/*
 * Attendee record deserialized from JSON, with its three dates parsed by
 * JsonUtils.FullDateDeserializer. It is exposed through the timeline, bookmark and search
 * interfaces. The display name and search terms come from badge.attrs, so badge and its attrs must
 * be present, and the ban check may also read the profile.
 */
package com.brivivel.android.app.model.attendee;

import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.features.items.SearchableItem;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.utils.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Attendee implements TimeLineItem, Bookmarkable, SearchableItem {

    public String id;
    public String rev;
    public Badge badge;
    public List<String> labels;
    public Profile profile;

    public boolean isBanned;

    @JsonDeserialize(as = Date.class, using = JsonUtils.FullDateDeserializer.class) public Date createdAt;
    @JsonDeserialize(as = Date.class, using = JsonUtils.FullDateDeserializer.class) public Date updatedAt;
    @JsonDeserialize(as = Date.class, using = JsonUtils.FullDateDeserializer.class) public Date checkedAt;

    public boolean checkedIn;

    @Override public String toString() {
        return badge.attrs.name;
    }

    // ------ interface implementations -------------------------------------------------------

    @Override public EntryType getTimeLineType() {
        // Attendees have no dedicated timeline type, and their timeline position uses createdAt.
        return EntryType.OTHER;
    }

    @Override public Date getTimeStamp() {
        return createdAt;
    }

    @Override public FollowBriefcase.FollowType getBookmarkType() {
        // Bookmarking an attendee is stored as following a profile.
        return FollowBriefcase.FollowType.profile;
    }

    @Override public String getId() {
        return id;
    }

    @Override public List<String> searchBy() {
        // Search terms are name, company and objective, in that order. Null values stay in the
        // list, since Arrays.asList does not filter them.
        return Arrays.asList(badge.attrs.name, badge.attrs.company, badge.attrs.objective);
    }

    // banned either as this attendee or through the profile
    @JsonIgnore
    public boolean isBanned() {
        // Profile is only read when the attendee's own flag is false, and then it must not be
        // null.
        return isBanned || profile.isBanned;
    }
}
