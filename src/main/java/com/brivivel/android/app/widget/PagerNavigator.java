/*
 * A navigation bar that inflates its own layout holding a NonSwipeableViewPager, previous and next
 * arrows, a tappable title that opens a dropdown of page titles, and a separate title view for
 * single-page adapters. Setup runs only in onFinishInflate, which Android calls only for views
 * inflated from XML. The pager's adapter is set elsewhere, and onAdapterUpdated must then be
 * called to fill the dropdown and titles. Page changes from the arrows, the dropdown or the pager
 * itself reach updateNavigation through onPageSelected, which refreshes the arrow icons and the
 * title.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.internal.widget.ListPopupWindow;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivel.android.app.R;

import java.util.ArrayList;
import java.util.List;

public class PagerNavigator extends LinearLayout implements View.OnClickListener {


    private ImageButton mPrevButton;
    private ImageButton mNextButton;
    private TextView mTitleTextView;
    private View mTitleContainer;
    private ListPopupWindow mPopupWindow;

    private NonSwipeableViewPager mPager;
    private View mLinesImageView;
    private View mMultipleItemsContainer;
    private TextView mOneItemTitleTextView;

    /**
     * Time of the last popup dismissal. A title click within 200 ms of it is ignored: a dismissal
     * at t=1000 and a click at t=1150 does nothing, while a click at t=1250 opens the menu.
     */
    private long mDismissTime = 0;

    public PagerNavigator(Context context) {
        super(context);
    }

    public PagerNavigator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerNavigator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        init();
    }

    private void init() {
        // Inflated without a parent and then added at index 0 with full width, so it sits before
        // any children declared in XML.
        View navigationLayout = LayoutInflater.from(getContext()).inflate(R.layout.pager_navigator, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(navigationLayout, 0, layoutParams);

        // All the lookups below find views inside the subtree just added.
        mPager = (NonSwipeableViewPager) findViewById(R.id.pager);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only page selection refreshes the arrows and title; the first state comes from
                // onAdapterUpdated.
                updateNavigation();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mTitleTextView = (TextView) findViewById(R.id.title_text_view);

        mPrevButton = (ImageButton) findViewById(R.id.prev_button);

        mNextButton = (ImageButton) findViewById(R.id.next_button);

        mTitleContainer = findViewById(R.id.title_container);

        mLinesImageView = findViewById(R.id.lines_image_view);

        mMultipleItemsContainer = findViewById(R.id.multiple_items_container);

        mOneItemTitleTextView = (TextView) findViewById(R.id.one_item_title_text_view);

        mPrevButton.setOnClickListener(this);

        mNextButton.setOnClickListener(this);

        mTitleContainer.setOnClickListener(this);

        // The popup is built once; its list adapter is supplied later by onAdapterUpdated.
        buildPopup();
    }

    private void buildPopup() {
        ListPopupWindow currentPopupWindow = new ListPopupWindow(getContext());
        currentPopupWindow.setAnchorView(mTitleContainer);
        currentPopupWindow.setBackgroundDrawable(getResources()
            .getDrawable(R.drawable.border_without_top));
        // Restores the lines icon that showDropdownMenu hid and records the time for the click
        // debounce in onClick.
        currentPopupWindow.setOnDismissListener(() -> {
            mLinesImageView.setVisibility(VISIBLE);
            mDismissTime = System.currentTimeMillis();
        });
        currentPopupWindow.setOnItemClickListener((parent, view, position, id) -> {
            // The list position equals the page index because onAdapterUpdated adds the titles in
            // page order.
            mPopupWindow.dismiss();
            mPager.setCurrentItem(position, true);
        });
        mPopupWindow = currentPopupWindow;
    }

    private void showDropdownMenu() {
        mLinesImageView.setVisibility(INVISIBLE);
        mPopupWindow.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.prev_button:
                // At either end the index goes out of range. ViewPager clamps it, so the click
                // stays on the same page; the disabled arrow icons do not block clicks.
                int newPosition = mPager.getCurrentItem() - 1;
                mPager.setCurrentItem(newPosition, true);
                break;

            case R.id.title_container:
                if (System.currentTimeMillis() - mDismissTime > 200) {
                    showDropdownMenu();
                }
                break;

            case R.id.next_button:
                newPosition = mPager.getCurrentItem() + 1;
                mPager.setCurrentItem(newPosition, true);
                break;

            default:
                // Only the three views registered in init use this listener, so any other id
                // throws.
                throw new RuntimeException("Impossible ID! AAA...");
        }
    }

    private void updateNavigation() {
        // Both arrows are reset first and then the ends are disabled; with 3 pages at index 2,
        // only the next arrow shows its disabled icon.
        mPrevButton.setImageResource(R.drawable.ic_nav_prev);
        mNextButton.setImageResource(R.drawable.ic_nav_next);

        if (mPager.getCurrentItem() == 0) {
            mPrevButton.setImageResource(R.drawable.ic_nav_prev_disabled);
        }
        if (mPager.getCurrentItem() == mPager.getAdapter().getCount() - 1) {
            mNextButton.setImageResource(R.drawable.ic_nav_next_disabled);
        }

        mTitleTextView.setText(mPager.getAdapter().getPageTitle(mPager.getCurrentItem()));
    }

    /**
     * Call this after the pager's adapter content changes. Nothing happens with zero pages. With
     * one page, the arrows and dropdown container are hidden and only a plain title is shown; a
     * later call with several pages shows the container again.
     */
    public void onAdapterUpdated() {
        // The pager must already have an adapter. With zero pages the method returns and leaves
        // the earlier titles and popup unchanged.
        PagerAdapter adapter = mPager.getAdapter();
        if (adapter.getCount() == 0) {
            return;
        }

        // Page 0's title is set here; in the multi-page branch updateNavigation then replaces it
        // with the current page's title.
        mTitleTextView.setText(adapter.getPageTitle(0));
        List<CharSequence> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getPageTitle(i));
        }

        if (adapter.getCount() != 1) {
            mPopupWindow.setAdapter(
                            new ArrayAdapter<CharSequence>(
                                    getContext(),
                                    android.R.layout.simple_list_item_1,
                                    items
                            ) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    // The stock row is reused and only its text is centred.
                                    TextView v = (TextView) super.getView(position, convertView, parent);
                                    v.setGravity(Gravity.CENTER);
                                    return v;
                                }
                            }
            );

            mMultipleItemsContainer.setVisibility(VISIBLE);
            mOneItemTitleTextView.setVisibility(GONE);
            updateNavigation();
        } else {
            // With one page the arrows and dropdown are hidden, and the popup keeps whatever
            // adapter it had before.
            mMultipleItemsContainer.setVisibility(GONE);
            mOneItemTitleTextView.setVisibility(View.VISIBLE);

            mOneItemTitleTextView.setText(adapter.getPageTitle(0));
        }
    }
}
