package com.brivivel.android.app.model.eventbrite;

import android.content.SharedPreferences;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import timber.log.Timber;

/**
 * A ticket holder verified through Eventbrite (by order or barcode). It is kept in preferences so
 * a later check-in can send the same email, order and barcode.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventbriteAttendee {

    /**
     * A single key, so each save replaces the previously stored attendee.
     */
    protected static final String PREFS_KEY = "eventbrite_attendee";

    public String name;
    public String email;
    public String company;
    public String jobTitle;
    public String orderId;
    public String barcode;

    public void saveToPrefs(SharedPreferences preferences, ObjectMapper mapper) {
        try {
            // apply writes in the background. A serialization failure is only logged and leaves
            // the older stored value in place.
            preferences.edit().putString(PREFS_KEY, mapper.writeValueAsString(this)).apply();
        } catch (JsonProcessingException e) {
            Timber.e(e, "can not save eventbrite attendee");
        }
    }

    /**
     * Returns null when nothing was saved or the saved value can not be read.
     */
    public static EventbriteAttendee readFromPrefs(SharedPreferences preferences, ObjectMapper mapper) {
        final String json = preferences.getString(PREFS_KEY, null);
        if (json == null) {
            return null;
        }
        try {
            return mapper.readValue(json, EventbriteAttendee.class);
        } catch (Exception e) {
            Timber.e(e, "can not read eventbrite attendee");
            return null;
        }
    }

    @Override
    public String toString() {
        // Prints only name, email and orderId. The barcode, company and job title are left out.
        return "EventbriteAttendee{name='" + name + "', email='" + email + "', orderId='" + orderId + "'}";
    }
}
