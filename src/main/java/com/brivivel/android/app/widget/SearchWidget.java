/*
 * Wraps the search action item of an options menu. The constructor finds the item, attaches query,
 * close and collapse listeners to its SearchView, and restyles the inner text field, plate and
 * close button. Text changes go to one optional listener, while both the close button and
 * collapsing the action view report onSearchClosed. The listener can be set after from() returns,
 * because each callback reads the field only when it fires; events raised before that are dropped.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.brivivel.android.app.R;

public class SearchWidget {

    private MenuItem mMenuItem;
    private OnSearchQuerryChangedListener mOnSearchQuerryChangedListener;

    /**
     * The menu must already contain R.id.action_search with a SearchView action view, otherwise
     * the cast or the later calls on it fail.
     */
    private SearchWidget(Context context, Menu menu) {

        mMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(mMenuItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d("Search", "onQueryTextSubmit: " + query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                Log.d("Search", "onQueryTextChange: " + query);
                // Every keystroke, including clearing the field to an empty string, is forwarded
                // as it happens.
                if (mOnSearchQuerryChangedListener != null) {
                    mOnSearchQuerryChangedListener.onSearchQuerryChanged(query);
                }
                return true;
            }
        });

        searchView.setOnCloseListener(() -> handleClose());

        mMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the action item reports a close just as the close button does, so
                // either way of leaving search reaches the listener.
                if (mOnSearchQuerryChangedListener != null) {
                    mOnSearchQuerryChangedListener.onSearchClosed();
                }
                return true;
            }
        });

        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);


        // Hint shows a search icon instead of text
        SpannableStringBuilder ssb = new SpannableStringBuilder("   ");

        Drawable searchIcon = context.getResources().getDrawable(R.drawable.ic_action_search);
        // Scales the icon to the field's text size, e.g. 16 px text gives (int) 20.0 = 20 px
        // square bounds; fractions are truncated.
        int iconSize = (int) (searchAutoComplete.getTextSize() * 1.25);
        searchIcon.setBounds(0, 0, iconSize, iconSize);

        ssb.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        searchAutoComplete.setHint(ssb);
        searchAutoComplete.setHintTextColor(Color.WHITE);
        searchAutoComplete.setTextColor(Color.WHITE);
        // Keeps the keyboard from opening its full-screen extract editor, such as in landscape.
        searchAutoComplete.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        View plate = searchView.findViewById(R.id.search_plate);
        plate.setBackgroundResource(R.drawable.textfield_searchview);

        ImageView imageView = (ImageView) searchView.findViewById(R.id.search_close_btn);
        imageView.setImageResource(R.drawable.ic_action_remove);
    }

    /**
     * Returning true tells SearchView the close was handled, which overrides its default clearing
     * and dismissing.
     */
    private boolean handleClose() {
        if (mOnSearchQuerryChangedListener != null) {
            mOnSearchQuerryChangedListener.onSearchClosed();
        }
        return true;
    }

    public static SearchWidget from(Context context, Menu menu) {
        return new SearchWidget(context, menu);
    }

    public void setOnSearchQuerryChangedListener(OnSearchQuerryChangedListener onSearchQuerryChangedListener) {
        mOnSearchQuerryChangedListener = onSearchQuerryChangedListener;
    }

    public void setVisible(boolean isVisible) {
        mMenuItem.setVisible(isVisible);
    }

    public interface OnSearchQuerryChangedListener {
        void onSearchQuerryChanged(String query);

        void onSearchClosed();
    }
}
