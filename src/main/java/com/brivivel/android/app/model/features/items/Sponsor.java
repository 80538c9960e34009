/*
 * Models a sponsor as a bookmarkable, searchable and prioritised item, with its company as display
 * text and a list view of its level array.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.features.HasPriority;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Sponsor implements Bookmarkable, SearchableItem, HasPriority {
    public Image logo;
    public String company;
    public String website;
    public String address;
    public String email;
    public String profile;
    public String id;
    public String phone;
    public String type;
    public Map<String, Double> priority;
    public String[] level;

    @Override
    public String toString() {
        // A null company makes toString return null.
        return company;
    }

    @Override
    public List<String> searchBy() {
        // Search covers these six fields; id, type, logo and level are left out.
        return Arrays.asList(company, website, email, phone, address, profile);
    }

    @Override
    public FollowBriefcase.FollowType getBookmarkType() {
        return FollowBriefcase.FollowType.sponsor;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    public List<String> getLevels() {
        // Fixed-size list backed by level; level must be non-null or Arrays.asList throws.
        return Arrays.asList(level);
    }
}
