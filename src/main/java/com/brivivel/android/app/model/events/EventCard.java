package com.brivivel.android.app.model.events;

import android.text.TextUtils;

import com.brivivel.android.app.model.config.Image;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * The public card of an event: what the event list and event screen show, access (visibility,
 * eventCode) and check-in window rules.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventCard {

    public String name;
    public String venue;
    public String address;
    public String about;
    /**
     * Primitive doubles read as 0 when absent, so a missing location looks the same as 0,0.
     */
    public double lat;
    public double lng;

    public Date startDate;
    public Date endDate;

    /** "public", "protected" (needs eventCode) or "hidden". */
    public String visibility;
    public String eventCode;

    /** Header style: "text", "banner", "icon-color" or "icon-icon". */
    public String header;
    public Image icon;
    public Image banner;

    /** "date" when check-in opens at startCheckinsDate; any other value means no limit. */
    public String startCheckins;
    public Date startCheckinsDate;
    /** "date" when check-in closes at endCheckinsDate; any other value means no limit. */
    public String endCheckins;
    public Date endCheckinsDate;

    public Ticketing ticketing;

    /**
     * Eventbrite ticketing is set up for this event.
     */
    public boolean hasEventbrite() {
        // isEmpty covers both null and "", so an empty event id counts as no Eventbrite.
        return ticketing != null && !TextUtils.isEmpty(ticketing.eventId);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Ticketing {
        /** The Eventbrite event id. */
        public String eventId;
        /**
         * Both flags are false when absent from the JSON.
         */
        public boolean settingsRequireLogin;
        public boolean settingsSellTickets;
    }

    @Override
    public String toString() {
        return "EventCard{name='" + name + "', startDate=" + startDate + '}';
    }
}
