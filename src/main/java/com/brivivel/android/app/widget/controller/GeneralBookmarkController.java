/*
 * Adds a long-press bookmark toggle to a list item. initializeRootView nests an item layout inside
 * the shared bookmarkable container, whose main view and two confirmation panels the controller
 * later looks up. On long press, the panel matching the current bookmark state is faded in over
 * the main view. When that animation ends and one more second has passed, a FollowBriefcase with
 * the opposite state is saved, the invalidate listener is told, and the main view is faded back.
 * Front and back views live in base-class fields shared across presses.
 */
package com.brivivel.android.app.widget.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivivel.android.app.R;
import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;

public class GeneralBookmarkController extends BaseBookmarkController {

    /**
     * The given layout goes into the container's R.id.main group. The container passed in is
     * returned, not the inflated root.
     */
    public static View initializeRootView(Context context, FrameLayout container, int layoutResource) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.adapter_item_bookmarkable_container, container, false);
        ViewGroup mainContainer = (ViewGroup) rootView.findViewById(R.id.main);

        View view = inflater.inflate(layoutResource, mainContainer, false);
        mainContainer.addView(view);
        container.addView(rootView);

        return container;
    }

    public GeneralBookmarkController(BriefcaseHelper briefcaseHelper,
                                     String eventID,
                                     Bookmarkable bookmarkable,
                                     View itemView) {
        super(briefcaseHelper, eventID);

        // Bookmark state is read again on each press, not when the controller is built.
        itemView.setOnLongClickListener((v) -> onItemLongClick(itemView, bookmarkable, v));
    }

    private boolean onItemLongClick(View itemView, Bookmarkable bookmarkable, View view) {
        // A panel left from an earlier press is first faded back to the main view, using the same
        // argument order used to return after saving.
        if (mBackView != null) {
            Utils.crossfade(mFrontView, mBackView);
        }
        mFrontView = itemView.findViewById(R.id.main);
        mFrontView.setVisibility(View.VISIBLE);
        mFrontView.setAlpha(1);

        // The follow flag passed to FollowBriefcase is true only when the item was not bookmarked
        // at the time of the click.
        boolean follow = false;
        if(mBriefcaseHelper.isBookmarked(bookmarkable)){
            mBackView = itemView.findViewById(R.id.removed_from_bookmarks);
        } else {
            mBackView = itemView.findViewById(R.id.added_to_bookmarks);
            follow = true;
        }
        final boolean finalFollow = follow;

        // Example: an item not yet bookmarked shows added_to_bookmarks and is saved with follow
        // true; a bookmarked one shows removed_from_bookmarks and is saved with follow false.
        Utils.crossfade(mBackView, mFrontView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // Keep the confirmation visible for a moment before saving
                        mHandler.postDelayed(() -> saveBookmark(bookmarkable, finalFollow), 1000);

                    }

                    private void saveBookmark(Bookmarkable bookmarkable, boolean follow) {

                        mBriefcaseHelper.saveLocal(new FollowBriefcase(
                                mEventID,
                                bookmarkable.getId(),
                                bookmarkable.getBookmarkType(),
                                follow));

                        // The save comes first, so whatever reacts to the invalidation sees the
                        // new state.
                        Utils.nullSafe(() -> notifyInvalidate());
                        Utils.crossfade(mFrontView, mBackView);
                    }

                    private void notifyInvalidate() {
                        mOnBookmarksNeedInvalidateListener.onBookmarksNeedInvalidate();
                    }
                }

        );
        // Returning false leaves the long click unconsumed, so other long-click handling on the
        // view can still run.
        return false;
    }


}
