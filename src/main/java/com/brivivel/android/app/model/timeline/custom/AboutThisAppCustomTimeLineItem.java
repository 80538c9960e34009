/*
 * A timeline entry of type ABOUT that holds only the time passed to its constructor. It reports
 * the fixed id "about-this-app", so every instance has the same id.
 */
package com.brivivel.android.app.model.timeline.custom;

import com.brivivel.android.app.model.timeline.TimeLineItem;

import java.util.Date;

public class AboutThisAppCustomTimeLineItem implements TimeLineItem {

    private final Date creatinonTime;

    public AboutThisAppCustomTimeLineItem(Date creatinonTime) {
        this.creatinonTime = creatinonTime;
    }

    @Override
    public EntryType getTimeLineType() {
        return EntryType.ABOUT;
    }

    @Override
    public Date getTimeStamp() {
        return creatinonTime;
    }

    @Override
    public String getId() {
        return "about-this-app";
    }
}
