/*
 * Photo content whose attrs carry the image URL and optional title, on top of the owner, event and
 * like state inherited from the content entry base. TYPE is the name that both this class and the
 * base's subtype list use.
 */
package com.brivivel.android.app.model.timeline;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A photo with an optional title. Inside a TimeLinePhoto the "type" may be left out.
 */
@JsonTypeName(TimeLinePhotoContentEntry.TYPE)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type",
        defaultImpl = TimeLinePhotoContentEntry.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeLinePhotoContentEntry extends AbstractTimeLineContentEntry {

    public static final String TYPE = "photo";

    public Attrs attrs;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attrs {
        public String url;
        public String title;
    }
}
