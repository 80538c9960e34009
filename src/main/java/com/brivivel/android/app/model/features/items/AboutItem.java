/*
 * Deserialized about entry that feeds both search, through its title and content, and priority
 * ordering through its server map.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.model.features.HasPriority;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * One entry of an about feature: a title and its HTML content.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AboutItem implements SearchableItem, HasPriority {
    public String id;
    public String type;
    public String title;
    public String content;
    public Map<String, Double> priority;

    @Override
    public List<String> searchBy() {
        // Either entry is null when the JSON omits it, and Arrays.asList keeps that null in the
        // returned list.
        return Arrays.asList(title, content);
    }

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        return title;
    }
}
