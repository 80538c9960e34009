package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Read marker of a conversation: every message from badge up to id last (in id order) has been
 * read. One entry per opponent badge.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatReadBriefcase extends Briefcase<ChatReadBriefcase.ChatReadAttrs> {

    /**
     * Also the id prefix: an entry's id is "chat:read:" + the opponent's badge id.
     */
    public static final String TYPE = "chat:read";

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ChatReadAttrs {
        /** The opponent's badge id. */
        public String badge;
        /** Id of the last read message. */
        public String last;
        /** The user's own badge in the conversation. */
        public String myBadge;

        public ChatReadAttrs() {

        }

        public ChatReadAttrs(String badge, String last, String myBadge) {
            this.badge = badge;
            this.last = last;
            this.myBadge = myBadge;
        }

        @Override
        public String toString() {
            return "chat with " + badge + " read up to " + last;
        }
    }

    public ChatReadBriefcase() {

    }

    /**
     * The last read message id comes first here, unlike ChatClearBriefcase's constructor, which
     * takes the opponent badge first.
     */
    public ChatReadBriefcase(String lastReadMessageId, String opponentBadgeId, String myBadgeId) {
        // The id depends only on the opponent, so each newer read mark for a conversation gets the
        // same id.
        super(TYPE + ":" + opponentBadgeId, new ChatReadAttrs(opponentBadgeId, lastReadMessageId, myBadgeId), true);
    }

    /**
     * The type name is also written as a plain property, so lists serialized without type
     * information still say what each entry is.
     */
    @JsonProperty("type")
    public String getType() {
        return TYPE;
    }
}
