package com.brivivel.android.app.adapters.timeline;

import com.brivivel.android.app.activities.base.BaseAppActivity;

/**
 * The screen that hosts a social content adapter: rows open other screens through its activity
 * and pause its pull-to-refresh while they handle a horizontal drag.
 */
public interface SocialAdapterContainer {

    BaseAppActivity getBaseActivity();

    /**
     * True pauses pull-to-refresh and false turns it back on.
     */
    void disableSwipeToRefresh(boolean disable);
}
