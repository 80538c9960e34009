package com.brivivel.android.app.widget;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Hosts a ViewPager narrower than itself so the neighbouring pages show at the sides. Touches
 * anywhere in the container are handed to the pager, and the container redraws while the pager
 * scrolls because the side pages are drawn outside the pager's bounds. The pager's page change
 * listener forwards its calls here.
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

    private ViewPager mPager;
    private boolean mNeedsRedraw = false;

    /**
     * Moves the current gesture from where it started to the pager's center.
     */
    private final Point mOffset = new Point();

    public PagerContainer(Context context) {
        super(context);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The side pages lie outside the pager, so this frame must not clip them.
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof ViewPager) {
                mPager = (ViewPager) child;
                break;
            }
        }
        // Fails at inflation, so onTouchEvent never runs with a null pager.
        if (mPager == null) {
            throw new IllegalStateException("PagerContainer must hold a ViewPager");
        }
    }

    /**
     * A gesture starting beside the pager is moved so it starts at the pager's center; the pager
     * then scrolls as if it had been touched there.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The offset is fixed once, at the down. Example: a pager 300 px wide and a down at x
            // = 40 give mOffset.x = 110, so the pager gets that down at x = 150.
            mOffset.x = mPager.getWidth() / 2 - (int) ev.getX();
            mOffset.y = mPager.getHeight() / 2 - (int) ev.getY();
        }
        // Every later event of the gesture is shifted by the same offset. This keeps the drag's
        // distances as the finger made them.
        ev.offsetLocation(mOffset.x, mOffset.y);
        return mPager.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Redraws only between leaving and reaching the idle scroll state. The page change
        // listener calls pass on the frame-by-frame scroll, which onPageScrolled would otherwise
        // redraw for nothing.
        if (mNeedsRedraw) {
            invalidate();
        }
    }

    @Override
    public void onPageSelected(int position) {
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Any state but idle (dragging or settling) counts as scrolling.
        mNeedsRedraw = state != ViewPager.SCROLL_STATE_IDLE;
    }
}
