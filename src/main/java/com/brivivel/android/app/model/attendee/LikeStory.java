/*
 * A like on a post or photo, read from feed entries whose type is "like-story".
 */
package com.brivivel.android.app.model.attendee;

import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.model.timeline.UserTimelineContent;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import rx.functions.Func1;

/**
 * Somebody liked a post or photo.
 */
@JsonTypeName("like-story")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LikeStory extends AbstractStory<TimelineDetails.Like> implements UserTimelineContent {

    @JsonIgnore
    @Override
    public EntryType getTimeLineType() {
        return EntryType.LIKE_STORY;
    }

    /**
     * A story without an entry is left as is; otherwise the entry updates the actor, the like's
     * owner and the target.
     */
    @Override
    public void replaceBadge(Func1<Attendee, Badge> badgeOf) {
        if (entry != null) {
            entry.replaceBadges(badgeOf);
        }
    }
}
