// Stand-in for ViewPagerIndicator's CirclePageIndicator (not served by any registry): a row of dots, one per page of a ViewPager, the current one filled.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one dot per page of its {@link ViewPager}, centred in the view: the current page's dot
 * in the fill colour, the others in the page colour (outlined when a stroke width is set). It
 * takes the pager's page-change listener to follow the current page.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager mViewPager;
    private int mCurrentPage;
    private float mRadius;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    /**
     * Reads nothing from attrs and only passes it to View, unlike ViewPagerIndicator, whose
     * indicator takes its colours, radius and stroke width from those attributes.
     */
    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 3 * getResources().getDisplayMetrics().density;
        mPagePaint.setStyle(Paint.Style.FILL);
        mPagePaint.setColor(0x80FFFFFF);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(0xFFFFFFFF);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(0xFFDDDDDD);
        mStrokePaint.setStrokeWidth(0);
    }

    /**
     * Puts itself in as the pager's only page-change listener; ViewPagerIndicator's indicator also
     * passes page events on to a listener set on the indicator, which this stub does not.
     */
    public void setViewPager(ViewPager viewPager) {
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have an adapter.");
        }
        mViewPager = viewPager;
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setRadius(float radius) {
        mRadius = radius;
        requestLayout();
        invalidate();
    }

    public void setFillColor(int fillColor) {
        mFillPaint.setColor(fillColor);
        invalidate();
    }

    public void setPageColor(int pageColor) {
        mPagePaint.setColor(pageColor);
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        mStrokePaint.setStrokeWidth(strokeWidth);
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return 0;
        }
        return mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getPageCount();
        final float stroke = mStrokePaint.getStrokeWidth();
        // Dots are 2 radii wide with one radius between them.
        final int contentWidth = count == 0 ? 0 : (int) Math.ceil(count * 2 * mRadius + (count - 1) * mRadius + stroke);
        final int contentHeight = (int) Math.ceil(2 * mRadius + stroke);
        setMeasuredDimension(
                resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = getPageCount();
        if (count == 0) {
            return;
        }
        final float rowWidth = count * 2 * mRadius + (count - 1) * mRadius;
        final float innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final float innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        final float firstX = getPaddingLeft() + (innerWidth - rowWidth) / 2 + mRadius;
        final float cy = getPaddingTop() + innerHeight / 2;
        for (int i = 0; i < count; i++) {
            final float cx = firstX + i * 3 * mRadius;
            canvas.drawCircle(cx, cy, mRadius, i == mCurrentPage ? mFillPaint : mPagePaint);
            if (i != mCurrentPage && mStrokePaint.getStrokeWidth() > 0) {
                canvas.drawCircle(cx, cy, mRadius, mStrokePaint);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
