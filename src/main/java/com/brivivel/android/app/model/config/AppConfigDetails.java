package com.brivivel.android.app.model.config;

/**
 * Details of an application stage: its look, and for a single-event app the ticketing settings.
 */
public class AppConfigDetails extends ConfigDetails {

    public Appearance appearance;
    /**
     * Null when the JSON has no ticketing object.
     */
    public Ticketing ticketing;
    /**
     * Set for an application that is a single event, so it is shown as that event.
     */
    public boolean single;

    @Override
    public AppStageType getType() {
        return AppStageType.application;
    }

    @Override
    public boolean isSingle() {
        // Overrides the base false, so isEventOrSingleEvent is true for a single-event
        // application.
        return single;
    }

    /**
     * Eventbrite ticketing of the event; with settingsRequireLogin the attendee must log in to
     * Eventbrite first.
     */
    public static class Ticketing {
        public String eventId;
        public boolean settingsRequireLogin;
    }
}
