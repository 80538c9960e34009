/*
 * Models a map place as a bookmarkable, searchable and prioritised item, holding coordinates,
 * group ids and a runtime icon that is not read from JSON.
 */
package com.brivivel.android.app.model.features.items;

import android.graphics.drawable.Drawable;

import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.model.features.HasPriority;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Place implements Bookmarkable, SearchableItem, HasPriority {
    public String name;
    public double lng;
    public double lat;
    public String address;
    public String id;
    public String description;
    public String type;
    public String[] group;
    public Map<String, Double> priority;

    /**
     * icon and iconID are kept out of JSON, so they start as null and 0 after reading and must be
     * set at runtime.
     */
    @JsonIgnore
    public Drawable icon;
    @JsonIgnore
    public int iconID;

    @Override
    public FollowBriefcase.FollowType getBookmarkType() {
        return FollowBriefcase.FollowType.mapPlace;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Place{" +
                "name='" + name + '\'' +
                ", address='" + address + '\'' +
                '}';
    }

    public List<String> getGroup() {
        // Fixed-size list backed by group; a null group array makes Arrays.asList throw.
        return Arrays.asList(group);
    }

    @Override
    public List<String> searchBy() {
        // Search covers address, description and name only.
        return Arrays.asList(address, description, name);
    }

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }
}
