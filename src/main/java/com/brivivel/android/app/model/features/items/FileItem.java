package com.brivivel.android.app.model.features.items;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A document attached to a session; the name's extension picks its icon.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileItem {
    public String id;
    public String type;
    public String name;
    public String url;

    @Override
    public String toString() {
        // Returns null when the name is missing.
        return name;
    }
}
