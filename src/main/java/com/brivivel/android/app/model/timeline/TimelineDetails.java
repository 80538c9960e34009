package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.utils.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A post or photo with its whole thread: every like and reply. attrs holds the content values
 * ("text" for posts; "url" and "title" for photos).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimelineDetails {

    public String id;
    public String rev;
    public String event;
    public Attendee owner;
    /**
     * Starts empty so get("text") gives null rather than throwing when attrs is missing.
     */
    public Map<String, String> attrs = new HashMap<>();
    /**
     * Shown unless the JSON says otherwise.
     */
    public Hidden hidden = Hidden.shown();

    @JsonDeserialize(as = Date.class, using = JsonUtils.FullDateDeserializer.class)
    public Date createdAt;

    public boolean isLiked;
    public boolean isReplied;

    /**
     * These are full lists, not the counts that timeline content carries, and they stay empty when
     * absent.
     */
    public List<Like> likes = new ArrayList<>();
    public List<Reply> replies = new ArrayList<>();

    /**
     * One like or reply of a thread, by owner.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class LikeOrReply {
        /**
         * Like and Reply differ only in the reply text.
         */
        public String id;
        public String rev;
        public Attendee owner;
        public Hidden hidden = Hidden.shown();

        @JsonDeserialize(as = Date.class, using = JsonUtils.FullDateDeserializer.class)
        public Date createdAt;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Like extends LikeOrReply {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Reply extends LikeOrReply {
        public String text;
    }
}
