package com.brivivel.android.app.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager that ignores swipes: its pages change only through {@link #setCurrentItem}.
 */
public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Never takes touches away from the page, so the page's own views still get them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Returning false leaves the touch unconsumed, so a drag on the pager itself never scrolls it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
