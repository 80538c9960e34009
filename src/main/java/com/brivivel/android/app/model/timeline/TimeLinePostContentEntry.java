/*
 * Text post content: attrs.text holds the body, while owner, event and like counts come from the
 * content entry base. TYPE names it in the base's subtype list, and defaultImpl covers a nested
 * entry without a type.
 */
package com.brivivel.android.app.model.timeline;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * A text post. Inside a TimeLinePost the "type" may be left out.
 */
@JsonTypeName(TimeLinePostContentEntry.TYPE)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type",
        defaultImpl = TimeLinePostContentEntry.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeLinePostContentEntry extends AbstractTimeLineContentEntry {

    public static final String TYPE = "post";

    public Attrs attrs;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attrs {
        public String text;
    }
}
