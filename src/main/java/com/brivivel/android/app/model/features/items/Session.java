/*
 * Models one scheduled session as an identifiable, searchable item with its time span, files,
 * track and speaker strings, location and a runtime track colour.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.data.Identifiable;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Session implements Identifiable, SearchableItem {

    public String id;
    public String description;
    public Date startTime;
    public Date endTime;
    public List<FileItem> files;
    public List<String> track;
    public List<String> speakers;
    public String location;
    public String title;
    public String type;

    /**
     * Display colour assigned at runtime; not read from JSON, so it is 0 until set.
     */
    @JsonIgnore
    public int trackColor = 0;

    @Override
    public String toString() {
        // files and trackColor are left out of the text.
        return "Session{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", track=" + track +
                ", speakers=" + speakers +
                ", location='" + location + '\'' +
                ", title='" + title + '\'' +
                ", type='" + type + '\'' +
                ", id='" + id + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public List<String> searchBy() {
        // Search covers title, description and location only, not track or speakers.
        return Arrays.asList(title, description, location);
    }
}
