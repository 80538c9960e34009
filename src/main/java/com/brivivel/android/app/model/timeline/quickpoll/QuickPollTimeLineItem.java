package com.brivivel.android.app.model.timeline.quickpoll;

import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Date;

/**
 * A quick poll on the timeline. Its row follows the vote: the question until the user votes, then
 * thanks right after the vote, then the results for a public poll, or nothing for a private one.
 */
@JsonTypeName("quick-poll-entry")
@JsonIgnoreProperties(ignoreUnknown = true)
public class QuickPollTimeLineItem extends AbstractTimeLineContentItem {

    public QuickPollEntry entry;

    /**
     * A poll has no author or likes, so it has no content entry.
     */
    @JsonIgnore
    @Override
    public AbstractTimeLineContentEntry getContent() {
        return null;
    }

    @JsonIgnore
    @Override
    public EntryType getTimeLineType() {
        // The checks run in this order. An unvoted poll always asks. While votedAt is non-zero,
        // thanks are shown, even for a private poll. Only after that do results or nothing follow.
        if (!entry.hasVoted()) {
            return EntryType.QUICK_POLL_QUESTION;
        } else if (entry.votedAt != 0) {
            return EntryType.QUICK_POLL_THANKS;
        } else if (entry.isPublic) {
            return EntryType.QUICK_POLL_RESULT;
        } else {
            return EntryType.QUICK_POLL_HIDDEN;
        }
    }

    @Override
    public Date getTimeStamp() {
        // The poll is placed in time by its creation date.
        return entry.createdAt;
    }
}
