package com.brivivel.android.app.widget.controller.base;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.brivivel.android.app.persistance.BriefcaseHelper;

/**
 * Shared state of the bookmark controllers: the briefcase the bookmarks are saved to, the event
 * they belong to, and the two panes a row switches between (the item itself in front, a
 * confirmation or choice pane behind it).
 */
public abstract class BaseBookmarkController {

    protected final BriefcaseHelper mBriefcaseHelper;
    protected final String mEventID;

    /**
     * Runs the delayed pane switches on the main thread.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Both stay null until the first long click picks a pair of panes.
     */
    protected View mFrontView;
    protected View mBackView;

    /**
     * Null until a listener is set, and null again after setting null.
     */
    protected OnBookmarksNeedInvalidateListener mOnBookmarksNeedInvalidateListener;

    public BaseBookmarkController(BriefcaseHelper briefcaseHelper, String eventID) {
        mBriefcaseHelper = briefcaseHelper;
        mEventID = eventID;
    }

    /**
     * Passing null removes the listener.
     */
    public void setOnBookmarksNeedInvalidateListener(OnBookmarksNeedInvalidateListener onBookmarksNeedInvalidateListener) {
        mOnBookmarksNeedInvalidateListener = onBookmarksNeedInvalidateListener;
    }

    /**
     * Told after a bookmark was saved, so whoever shows bookmark marks can redraw them.
     */
    public interface OnBookmarksNeedInvalidateListener {
        void onBookmarksNeedInvalidate();
    }
}
