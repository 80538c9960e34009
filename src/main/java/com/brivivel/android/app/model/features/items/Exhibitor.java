/*
 * Models one exhibitor as a searchable, bookmarkable and prioritised item, with a list view of its
 * category array.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.features.HasPriority;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Exhibitor implements SearchableItem, Bookmarkable, HasPriority {

    public String website;
    public String phone;
    public String company;
    public String address;
    public String email;
    public String type;
    public Image logo;
    public String booth;
    public String id;
    public String profile;
    public Map<String, Double> priority;
    public String[] category;

    @Override
    public List<String> searchBy() {
        // Only these six fields feed search; booth, type, id and category are left out, and null
        // fields stay in the list as null entries.
        return Arrays.asList(profile, phone, address, website, email, company);
    }

    @Override
    public FollowBriefcase.FollowType getBookmarkType() {
        return FollowBriefcase.FollowType.exhibitor;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    public List<String> getCategories() {
        // Returns a fixed-size list backed by category, so writes go through to the array;
        // category must be non-null or Arrays.asList throws.
        return Arrays.asList(category);
    }
}
