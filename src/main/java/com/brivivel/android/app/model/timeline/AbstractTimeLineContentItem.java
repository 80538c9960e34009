/*
 * Base for timeline content read through Jackson, which reads the "type" property and picks the
 * post, display-group, photo or quick-poll-entry subclass by that name. Each item carries an id,
 * which getId returns as its identity, and a rev. Each subclass supplies its own content entry.
 */
package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonSubTypes({
        @JsonSubTypes.Type(name = "post", value = TimeLinePost.class),
        @JsonSubTypes.Type(name = "display-group", value = TimeLineDisplayGroup.class),
        @JsonSubTypes.Type(name = "photo", value = TimeLinePhoto.class),
        @JsonSubTypes.Type(name = "quick-poll-entry", value = QuickPollTimeLineItem.class),
        })
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.NAME, property = "type")
public abstract class AbstractTimeLineContentItem implements Identifiable, TimeLineItem {

    public String id;
    public String rev;

    @Override
    public String getId() {
        return id;
    }

    // The entry type returned depends on the subclass that Jackson picked from the type name.
    public abstract AbstractTimeLineContentEntry getContent();
}
