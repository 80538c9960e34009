package com.brivivel.android.app.model.chat;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.utils.JsonUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

/**
 * A private message between two badges. Messages are ordered, compared and de-duplicated by id;
 * ids grow with time as strings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements Identifiable, Comparable<Message> {

    public String id;
    public String rev;
    public Entry entry;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Entry {
        public Badge fromBadge;
        public Badge toBadge;
        public String text;
        @JsonDeserialize(as = Date.class, using = JsonUtils.FullDateDeserializer.class)
        public Date createdAt;
    }

    public Message() {

    }

    /**
     * A message just sent from the given badge, before the server copy is loaded; the recipient is
     * not known here.
     */
    public Message(String id, String text, String fromBadgeId) {
        this.id = id;
        this.entry = new Entry();
        this.entry.text = text;
        // Device clock at send time, not the server time.
        this.entry.createdAt = new Date();
        this.entry.fromBadge = new Badge();
        this.entry.fromBadge.id = fromBadgeId;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int compareTo(Message another) {
        // This is string order, so "10" sorts before "9". Either id being null throws
        // NullPointerException, unlike equals and hashCode.
        return id.compareTo(another.id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Message)) return false;
        final Message message = (Message) o;
        // Only the id counts, so a locally sent copy and the server copy with the same id
        // de-duplicate even if text or rev differ.
        return id != null ? id.equals(message.id) : message.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        // entry is null when a message is read without one.
        return "Message{id='" + id + "', text='" + (entry != null ? entry.text : null) + "'}";
    }
}
