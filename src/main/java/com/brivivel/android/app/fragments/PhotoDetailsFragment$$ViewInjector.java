/*
 * Binds the views of the photo details layout to PhotoDetailsFragment's fields and connects its
 * like and reply buttons to the fragment's handlers. inject looks up each id in source through
 * finder, casts the view to the field's type and stores it. reset nulls the same seven fields,
 * clearing the fragment's references to the old views.
 */
package com.brivivel.android.app.fragments;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

public class PhotoDetailsFragment$$ViewInjector {
  /**
   * source is the object the views are searched in. target is final so the anonymous click
   * listeners below can call it.
   */
  public static void inject(ButterKnife.Finder finder, final PhotoDetailsFragment target, Object source) {
    View view;
    // findRequiredView fails when the id is absent; the description string is used only in that
    // failure message.
    view = finder.findRequiredView(source, R.id.pager, "field 'mViewPager'");
    target.mViewPager = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.badgeAvatar, "field 'mBadgeAvatarImageView'");
    target.mBadgeAvatarImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.badge_name_text_view, "field 'mBadgeNameTextView'");
    target.mBadgeNameTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.badge_company_text_view, "field 'mBadgeCompanyTextView'");
    target.mBadgeCompanyTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.badge_position_text_view, "field 'mBadgePositionTextView'");
    target.mBadgePositionTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.likeButton, "field 'likeButton' and method 'likeUnlike'");
    target.likeButton = (Button) view;
    // The listener ignores the clicked view and calls likeUnlike, which acts on whichever page is
    // selected at click time.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.likeUnlike();
        }
      });
    // Like the like button, this view is both stored in a field and given a click listener.
    view = finder.findRequiredView(source, R.id.replyButton, "field 'replyButton' and method 'openReplies'");
    target.replyButton = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.openReplies();
        }
      });
  }

  /**
   * Only the fields are cleared; the click listeners set in inject stay attached to the views
   * themselves.
   */
  public static void reset(PhotoDetailsFragment target) {
    target.mViewPager = null;
    target.mBadgeAvatarImageView = null;
    target.mBadgeNameTextView = null;
    target.mBadgeCompanyTextView = null;
    target.mBadgePositionTextView = null;
    target.likeButton = null;
    target.replyButton = null;
  }
}
