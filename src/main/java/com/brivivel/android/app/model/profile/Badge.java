package com.brivivel.android.app.model.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * One of the profile's badges (public faces). settings holds per-badge switches such as
 * "disable_<network>".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Badge {
    public String id;
    public String rev;
    public Attributes attrs;
    /**
     * This map has no default, unlike Profile's maps, so it is null when the server sends none.
     */
    public Map<String, Boolean> settings;

    @Override
    public String toString() {
        // attrs may be missing, and the check keeps toString from throwing.
        return "Badge{id='" + id + "', name='" + (attrs != null ? attrs.name : null) + "'}";
    }
}
