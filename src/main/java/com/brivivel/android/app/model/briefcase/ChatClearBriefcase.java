package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A cleared conversation: messages with badge up to id version (in id order) are no longer shown.
 * One entry per opponent badge.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatClearBriefcase extends Briefcase<ChatClearBriefcase.ChatClearAttrs> {

    /**
     * Also the id prefix: an entry's id is "chat:clear:" + the opponent's badge id.
     */
    public static final String TYPE = "chat:clear";

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ChatClearAttrs {
        /** The opponent's badge id. */
        public String badge;
        /** Id of the last cleared message. */
        public String version;
        /** The user's own badge in the conversation. */
        public String myBadge;

        public ChatClearAttrs() {

        }

        public ChatClearAttrs(String badge, String version, String myBadge) {
            this.badge = badge;
            this.version = version;
            this.myBadge = myBadge;
        }

        @Override
        public String toString() {
            return "chat with " + badge + " cleared up to " + version;
        }
    }

    /**
     * Jackson builds the object with this constructor and then fills attrs.
     */
    public ChatClearBriefcase() {

    }

    /**
     * The opponent badge comes first here. ChatReadBriefcase's constructor takes the message id
     * first.
     */
    public ChatClearBriefcase(String opponentBadgeId, String lastClearedMessageId, String myBadgeId) {
        // The id depends only on the opponent, so a later clear of the same conversation gets the
        // same id and holds the newer version.
        super(TYPE + ":" + opponentBadgeId, new ChatClearAttrs(opponentBadgeId, lastClearedMessageId, myBadgeId), true);
    }

    /**
     * The opponent badge of the cleared conversation.
     */
    @JsonIgnore
    public String getBadgeId() {
        // attrs must be set; this is read only after construction or parsing.
        return attrs.badge;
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
