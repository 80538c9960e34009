/*
 * Base for items stored in the user's briefcase, deserialized polymorphically. The JSON "type"
 * property selects the subclass (for example "chat:read" gives ChatReadBriefcase) and stays
 * visible to deserialization as well. The no-argument constructor serves deserialization and
 * leaves hidden as shown. The other constructor builds a local item with an empty rev and the
 * current time in seconds.
 */
package com.brivivel.android.app.model.briefcase;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.model.Hidden;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type",
        visible = true
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = FollowBriefcase.class, name = "follow"),
        @JsonSubTypes.Type(value = NotificationClearBriefcase.class, name = "nc:clear"),
        @JsonSubTypes.Type(value = ChatReadBriefcase.class, name = "chat:read"),
        @JsonSubTypes.Type(value = ScheduleBriefcase.class, name = "schedule"),
        @JsonSubTypes.Type(value = ChatClearBriefcase.class, name = "chat:clear"),
        @JsonSubTypes.Type(value = NotificationReadBriefcase.class, name = "nc:read")
})
public abstract class Briefcase<T> implements Identifiable {

    public String id;

    public String rev;

    public Hidden hidden = Hidden.shown();

    public long timestamp;

    public Briefcase() {

    }

    public Briefcase(String id, T attrs, boolean active) {
        this.id = id;
        this.rev = "";
        // An inactive item is kept but marked hidden with a reason, rather than removed.
        this.hidden = active ? Hidden.shown() : Hidden.hidden("deleted from briefcase");
        // Milliseconds divided by 1000 with integer truncation, so 1700000000123 becomes
        // 1700000000.
        this.timestamp = System.currentTimeMillis() / 1000;
        this.attrs = attrs;
    }

    public T attrs;

    @Override
    public String toString() {
        // attrs must not be null here.
        return attrs.toString();
    }

    @Override
    public String getId() {
        return id;
    }

    @JsonIgnore
    public boolean isBriefcaseHidden() {
        // A null hidden counts as not hidden.
        return hidden != null && hidden.status;
    }
}
