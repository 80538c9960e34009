/*
 * Models a named, prioritised grouping, with a shared ALL instance and value equality on id and
 * name.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.model.features.HasPriority;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

public class Group implements HasPriority {

    /**
     * Sentinel with id "id_all" and name "All", set in the static block below; its type and
     * priority stay null.
     */
    public static final Group ALL = new Group();

    static {
        ALL.id = "id_all";
        ALL.name = "All";
    }

    public String id;
    public String name;
    public String type;
    /**
     * UI selection state only, kept out of JSON reading and writing.
     */
    @JsonIgnore
    public boolean isChecked;

    public Map<String, Double> priority;

    @Override
    public String toString() {
        return name;
    }

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Group group = (Group) o;

        // Type, isChecked and priority take no part, so groups differing only in checked state are
        // equal; hashCode uses the same two fields.
        if (id != null ? !id.equals(group.id) : group.id != null) return false;
        return !(name != null ? !name.equals(group.name) : group.name != null);
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }
}
