package com.brivivel.android.app.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

/**
 * Binds the fragment's annotated fields and listeners to views in the inflated layout; every
 * lookup is required, so a missing id fails here.
 */
public class AttendeeActivityFragment$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final com.brivivel.android.app.fragments.AttendeeActivityFragment target, Object source) {
    View view;
    // Item clicks pass only the raw position, which includes the header row.
    view = finder.findRequiredView(source, R.id.list, "field 'mListView' and method 'onActivityItemClick'");
    target.mListView = (android.widget.ListView) view;
    ((android.widget.AdapterView<?>) view).setOnItemClickListener(
      new android.widget.AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          android.widget.AdapterView<?> p0,
          android.view.View p1,
          int p2,
          long p3
        ) {
          target.onActivityItemClick(p2);
        }
      });
    view = finder.findRequiredView(source, R.id.swipe_layout, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = (android.support.v4.widget.SwipeRefreshLayout) view;
    view = finder.findRequiredView(source, R.id.photo_image_view, "field 'mBadgeIconImageView'");
    target.mBadgeIconImageView = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.name_text_view, "field 'mBadgeNameTextView'");
    target.mBadgeNameTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.position_text_view, "field 'mBadgePositionTextView'");
    target.mBadgePositionTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.company_text_view, "field 'mBadgeCompanyTextView'");
    target.mBadgeCompanyTextView = (android.widget.TextView) view;
    // The direct listener calls an empty method; message clicks are handled by the click stream
    // set up in onViewCreated.
    view = finder.findRequiredView(source, R.id.send_message_button, "field 'sendMessageButton' and method 'sendMessage'");
    target.sendMessageButton = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.sendMessage();
        }
      });
    view = finder.findRequiredView(source, R.id.linked_in_button, "field 'mLinkedinButton'");
    target.mLinkedinButton = (com.brivivel.android.app.widget.BrivivelButton) view;
    view = finder.findRequiredView(source, R.id.twitter_button, "field 'mTwitterButton'");
    target.mTwitterButton = (com.brivivel.android.app.widget.BrivivelButton) view;
    view = finder.findRequiredView(source, R.id.social_buttons_container, "field 'mSocialButtonsContainer'");
    target.mSocialButtonsContainer = (android.widget.LinearLayout) view;
    view = finder.findRequiredView(source, R.id.progress_layout, "field 'mProgressLayout'");
    target.mProgressLayout = (com.brivivel.android.app.widget.ProgressLayout) view;
    // The same two views are also collected into myViews so they can be hidden together on our own
    // profile.
    target.myViews = finder.listOf(
        finder.<android.view.View>findRequiredView(source, R.id.send_message_button, "myViews"),
        finder.<android.view.View>findRequiredView(source, R.id.social_buttons_container, "myViews"));
  }

  /**
   * Clears view references so the fragment holds no views after its view is destroyed; anything
   * using them afterwards sees null.
   */
  public static void reset(com.brivivel.android.app.fragments.AttendeeActivityFragment target) {
    target.mListView = null;
    target.mSwipeRefreshLayout = null;
    target.mBadgeIconImageView = null;
    target.mBadgeNameTextView = null;
    target.mBadgePositionTextView = null;
    target.mBadgeCompanyTextView = null;
    target.sendMessageButton = null;
    target.mLinkedinButton = null;
    target.mTwitterButton = null;
    target.mSocialButtonsContainer = null;
    target.mProgressLayout = null;
    target.myViews = null;
  }
}
