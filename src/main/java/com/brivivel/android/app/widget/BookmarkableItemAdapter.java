/*
 * A list adapter base that wraps each row's layout in a shared bookmarkable container, gives only
 * the first row a full border, and attaches a GeneralBookmarkController to every bound row. It
 * keeps mBookmarked, the subset of the current items that the briefcase helper reports as
 * bookmarked. That cache is rebuilt by the list constructor, by swap and whenever a row controller
 * calls back through onBookmarksNeedInvalidate. Each rebuild ends in notifyDataSetChanged, so
 * subclasses that call updateBookmarkStatus while binding draw the fresh status.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;

import java.util.ArrayList;
import java.util.List;

public abstract class BookmarkableItemAdapter<T extends Bookmarkable, H> extends ImmutableListCustomViewAdapter<T, H> implements BaseBookmarkController.OnBookmarksNeedInvalidateListener {
    /**
     * Cache read by updateBookmarkStatus; it is stale until onBookmarksNeedInvalidate runs again.
     */
    protected List<T> mBookmarked = new ArrayList<>();
    private HelperRepository mHelperRepository;
    private String mEventID;

    /**
     * Unlike the list constructor, this one does not build the cache, so mBookmarked stays empty
     * until swap or an invalidation runs.
     */
    public BookmarkableItemAdapter(Context context, int resource,
                                   Class<H> holderClazz, HelperRepository helperRepository, String eventID) {

        super(context, resource, holderClazz);
        mHelperRepository = helperRepository;
        mEventID = eventID;
    }

    public BookmarkableItemAdapter(Context context, int resource, List<T> items, Class<H> holderClazz,
                                   HelperRepository helperRepository, String eventID) {
        super(context, resource, items, holderClazz);
        mHelperRepository = helperRepository;
        mEventID = eventID;
        // Runs after both fields are assigned because the rebuild dereferences mHelperRepository.
        onBookmarksNeedInvalidate();
    }

    @Override
    protected View createView(int layoutResource, ViewGroup parent, int position) {
        // The item layout is inflated into the container's R.id.main frame and the container root
        // is returned, so every row shares the same outer wrapper.
        View rootView = mLayoutInflater.inflate(R.layout.adapter_item_bookmarkable_container, parent, false);
        ViewGroup contentFrame = (ViewGroup)rootView.findViewById(R.id.main);
        View view = mLayoutInflater.inflate(layoutResource, contentFrame, false);

        contentFrame.addView(view);

        return rootView;
    }

    @Override
    protected void bindView(H holder, T item, int position, View view, ViewGroup parent) {
        // Rows after the first use the border drawable without a top edge, so stacked rows do not
        // draw two lines between them.
        if (position == 0) {
            Utils.setupBackgroundResource(view, R.drawable.border);
        } else {
            Utils.setupBackgroundResource(view, R.drawable.border_without_top);
        }
        // A new controller is created on every bind with this adapter as its listener, so a
        // bookmark change in any row comes back here and rebuilds the whole cache.
        GeneralBookmarkController generalBookmarkController = new GeneralBookmarkController(mHelperRepository.briefcaseHelper, mEventID, item, view);
        generalBookmarkController.setOnBookmarksNeedInvalidateListener(this);
    }

    @Override
    public void onBookmarksNeedInvalidate() {
        // Clears the cache, then asks the helper about each item in order; for items A, B and C
        // with only B bookmarked, mBookmarked becomes [B].
        mBookmarked.clear();
        for (T item : getItems()) {
            if (mHelperRepository.briefcaseHelper.isBookmarked(item)) {
                mBookmarked.add(item);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public void swap(List<T> newItems) {
        super.swap(newItems);

        // The rebuild dereferences the helper, so it is skipped while the helper is not set.
        if (mHelperRepository != null) {
            onBookmarksNeedInvalidate();
        }
    }

    protected void updateBookmarkStatus(T item, TextView textView) {
        // Membership uses the items' equals, so an equal but distinct instance also shows the
        // bookmarked icon.
        if (mBookmarked.contains(item)) {
            textView.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.ic_bookmarked), null, null, null);
            textView.setCompoundDrawablePadding(
                    getContext().getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }
}
