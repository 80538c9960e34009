/*
 * A timeline entry of type MAP carrying a map image URL, a feature id and an event name, all set
 * once in the constructor, plus its timestamp.
 */
package com.brivivel.android.app.model.timeline.custom;

import com.brivivel.android.app.model.timeline.TimeLineItem;

import java.util.Date;

public class MapCustomTimeLineItem implements TimeLineItem {

    /**
     * These are public and final, so they are read directly and cannot change after construction.
     */
    public final String mapImageUrl;
    public final String featureId;
    public final String eventName;

    private final Date timestamp;


    public MapCustomTimeLineItem(Date timestamp, String mapImageUrl, String featureId, String eventName) {
        this.timestamp = timestamp;
        this.mapImageUrl = mapImageUrl;
        this.featureId = featureId;
        this.eventName = eventName;
    }

    @Override
    public EntryType getTimeLineType() {
        return EntryType.MAP;
    }

    @Override
    public Date getTimeStamp() {
        return timestamp;
    }

    @Override
    public String getId() {
        // The id is fixed, so two map entries cannot be told apart by id.
        return "maps-custom-item";
    }

}
