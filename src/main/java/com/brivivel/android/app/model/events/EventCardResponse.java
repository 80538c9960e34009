package com.brivivel.android.app.model.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of the event card map: code is the HTTP-like status (200 when data is present).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventCardResponse {
    /**
     * 0 when absent. Check code before using data, which is null when missing.
     */
    public int code;
    public EventCard data;
}
