package com.brivivel.android.app.model.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What a badge shows: name, avatar URL and work details.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attributes {
    /**
     * Any field may be absent and stay null, and unknown server fields are ignored.
     */
    public String name;
    public String icon;
    public String company;
    public String position;
    public String objective;
}
