/*
 * A timeline entry of type LOGIN whose timestamp is the date passed to its constructor. Its id is
 * the fixed "login-item", so every instance has the same id.
 */
package com.brivivel.android.app.model.timeline.custom;

import com.brivivel.android.app.model.timeline.TimeLineItem;

import java.util.Date;

public class LoginTimelineItem implements TimeLineItem {

    private final Date creatinonTime;

    public LoginTimelineItem(Date firstDate) {
        this.creatinonTime = firstDate;
    }

    @Override
    public EntryType getTimeLineType() {
        return EntryType.LOGIN;
    }

    @Override
    public Date getTimeStamp() {
        return creatinonTime;
    }

    @Override
    public String getId() {
        return "login-item";
    }

}
