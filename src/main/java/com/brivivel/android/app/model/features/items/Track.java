package com.brivivel.android.app.model.features.items;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.List;

/**
 * A schedule track; sessions refer to it by id. ALL is a shared sentinel standing for every track
 * in the track filter.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Track implements SearchableItem {

    /**
     * A single shared instance, so setting isChecked on it is seen by every user of ALL.
     */
    public static final Track ALL = new Track();

    static {
        // Equality uses only id and title, so a real track with id "id_all" and title "All" would
        // equal ALL.
        ALL.id = "id_all";
        ALL.title = "All";
    }

    public String id;
    public String type;
    public String title;
    /**
     * Colour string for Color.parseColor, e.g. "#e53935".
     */
    public String color;

    /**
     * Checked state of the track filter; UI-only and not part of the JSON.
     */
    @JsonIgnore
    public boolean isChecked;

    @Override
    public List<String> searchBy() {
        // A one-entry list. A null title stays as a null entry.
        return Arrays.asList(title);
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * Equality uses id and title only, so a track stays equal to itself when isChecked changes and
     * can key a map.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a Track.
        if (o == null || getClass() != o.getClass()) return false;

        final Track track = (Track) o;

        if (id != null ? !id.equals(track.id) : track.id != null) return false;
        return !(title != null ? !title.equals(track.title) : track.title != null);
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        // Uses the same two fields as equals, which keeps equal tracks on equal hash codes.
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }
}
