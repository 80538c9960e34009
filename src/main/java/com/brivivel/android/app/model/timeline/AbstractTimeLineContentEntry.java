package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.utils.JsonUtils;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

import rx.functions.Func1;

/**
 * The content of a post or photo: who wrote it, in which event, and the like/reply state of the
 * current user. Where the kind is not known from the context (a story's target) the JSON carries
 * its "type".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        // The names come from the subclasses' TYPE constants, which their @JsonTypeName also uses,
        // so both stay in step.
        @JsonSubTypes.Type(name = TimeLinePostContentEntry.TYPE, value = TimeLinePostContentEntry.class),
        @JsonSubTypes.Type(name = TimeLinePhotoContentEntry.TYPE, value = TimeLinePhotoContentEntry.class)
})
public abstract class AbstractTimeLineContentEntry {

    public String id;
    public String rev;
    public String event;
    public Attendee owner;
    // Defaults to shown when the JSON has no hidden field.
    public Hidden hidden = Hidden.shown();

    @JsonDeserialize(as = Date.class, using = JsonUtils.FullDateDeserializer.class)
    public Date createdAt;

    /** The current user liked / replied to this content. */
    public boolean isLiked;
    public boolean isReplied;

    /** Counts of likes and replies. */
    public int likes;
    public int replies;

    // Swaps the owner's embedded badge for badgeOf(owner); content without an owner is left as is.
    // A null from badgeOf is stored as is and clears the badge.
    public void replaceBadge(Func1<Attendee, Badge> badgeOf) {
        if (owner != null) {
            owner.badge = badgeOf.call(owner);
        }
    }
}
