package com.brivivel.android.app.model.events;

import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.model.attendee.Attendee;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An event of the app as the social server sees it. attended is true once the user checked in
 * with one of their badges; attendee is then the user's attendee entry in it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event {
    public String id;
    public String rev;
    /**
     * False when absent from the JSON.
     */
    public boolean attended;
    public Attendee attendee;
    public Hidden hidden;

    @Override
    public String toString() {
        // Prints only the id and the attended flag.
        return "Event{id='" + id + "', attended=" + attended + '}';
    }
}
