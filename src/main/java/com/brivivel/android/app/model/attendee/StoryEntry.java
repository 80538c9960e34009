package com.brivivel.android.app.model.attendee;

import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.utils.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

import rx.functions.Func1;

/**
 * "actor verb object on target": the actor liked (verb "like") or replied to (verb "reply") the
 * target content; object is the like or the reply itself.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StoryEntry<T extends TimelineDetails.LikeOrReply> {

    /**
     * The verb values are "like" and "reply"; object then holds the like or the reply.
     */
    public static final String VERB_LIKE = "like";
    public static final String VERB_REPLY = "reply";

    public String verb;
    public Attendee actor;
    public T object;
    public AbstractTimeLineContentEntry target;

    @JsonDeserialize(as = Date.class, using = JsonUtils.FullDateDeserializer.class)
    public Date createdAt;

    /**
     * Puts the freshest known badge on every attendee this story shows.
     */
    public void replaceBadges(Func1<Attendee, Badge> badgeOf) {
        // Every level may be null and is skipped then. badgeOf is called once for each attendee
        // present.
        if (actor != null) {
            actor.badge = badgeOf.call(actor);
        }
        if (object != null && object.owner != null) {
            object.owner.badge = badgeOf.call(object.owner);
        }
        // The target content replaces the badges of its own attendees.
        if (target != null) {
            target.replaceBadge(badgeOf);
        }
    }
}
