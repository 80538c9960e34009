package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A briefcase entry that bookmarks one object (a session in the schedule, a followed speaker,
 * place...). originalObjectId is that object's id, taken from the attrs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BookmarkableBriefcase<T> extends Briefcase<T> {

    /**
     * Not written to JSON. Jackson fills attrs through setAttrs, which recomputes this id, so the
     * two stay in step.
     */
    @JsonIgnore
    public String originalObjectId;

    public BookmarkableBriefcase() {

    }

    public BookmarkableBriefcase(String id, T attrs, boolean active) {
        super(id, attrs, active);
        this.originalObjectId = objectIdOf(attrs);
    }

    public void setAttrs(T attrs) {
        this.attrs = attrs;
        // Null attrs clear the id instead of passing null to objectIdOf.
        this.originalObjectId = attrs != null ? objectIdOf(attrs) : null;
    }

    /**
     * The id of the bookmarked object in the given attrs.
     */
    protected abstract String objectIdOf(T attrs);

    /**
     * Joins the non-null parts with ":", so an entry for one object in one event always gets the
     * same id and a newer entry replaces the older one.
     */
    protected static String briefcaseId(String... parts) {
        // briefcaseId("follow", "e1", "s7") gives "follow:e1:s7", and briefcaseId("follow", null,
        // "s7") gives "follow:s7". All parts null gives "".
        final StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(':');
            }
            builder.append(part);
        }
        return builder.toString();
    }
}
