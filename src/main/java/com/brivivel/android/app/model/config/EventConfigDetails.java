package com.brivivel.android.app.model.config;

import com.brivivel.android.app.model.events.EventCard;

/**
 * Details of an event stage; the event card gives its name and header.
 */
public class EventConfigDetails extends ConfigDetails {

    /**
     * Null when the JSON has no card.
     */
    public EventCard card;

    @Override
    public AppStageType getType() {
        return AppStageType.event;
    }
}
