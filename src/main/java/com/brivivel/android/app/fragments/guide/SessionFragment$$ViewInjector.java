/*
 * Binds ten SessionFragment fields to views found by id in source, and wires clicks on the three
 * tab views to the fragment's tab methods. Each lookup passes a description naming the field, and
 * the method where one exists, for the error ButterKnife raises when a required id is missing.
 * reset nulls the same ten fields, so the fragment stops holding views it no longer shows.
 */
package com.brivivel.android.app.fragments.guide;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

public class SessionFragment$$ViewInjector {
  /**
   * target is final so that the anonymous click listeners below can call it; source is what the
   * finder searches for the ids.
   */
  public static void inject(ButterKnife.Finder finder, final SessionFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.view_pager, "field 'mViewPager'");
    // This cast throws ClassCastException if the layout puts a view of another type under this id.
    target.mViewPager = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.description_text_view, "field 'mDescriptionButton' and method 'onDescriptionClick'");
    target.mDescriptionButton = view;
    // The clicked view p0 is ignored; each listener just calls the matching fragment method, the
    // same one the pager's page listener calls.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onDescriptionClick();
        }
      });
    view = finder.findRequiredView(source, R.id.speakers_text_view, "field 'mSpeakersButton' and method 'onSpeakersClick'");
    target.mSpeakersButton = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onSpeakersClick();
        }
      });
    view = finder.findRequiredView(source, R.id.documents_text_view, "field 'mDocumentsButton' and method 'onDocumentsClick'");
    target.mDocumentsButton = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onDocumentsClick();
        }
      });
    // From here on the views are only stored and get no listeners.
    view = finder.findRequiredView(source, R.id.session_root_container, "field 'mSessionRootContainer'");
    target.mSessionRootContainer = view;
    view = finder.findRequiredView(source, R.id.main, "field 'mMainView'");
    target.mMainView = view;
    view = finder.findRequiredView(source, R.id.title_text_view, "field 'mTitleTextView'");
    target.mTitleTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.time_text_view, "field 'mTimeTextView'");
    target.mTimeTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.location_text_view, "field 'mLocationTextView'");
    target.mLocationTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.track_view, "field 'trackView'");
    target.trackView = view;
  }

  /**
   * This clears exactly the fields that inject sets, including the three whose views still hold
   * click listeners pointing at target.
   */
  public static void reset(SessionFragment target) {
    target.mViewPager = null;
    target.mDescriptionButton = null;
    target.mSpeakersButton = null;
    target.mDocumentsButton = null;
    target.mSessionRootContainer = null;
    target.mMainView = null;
    target.mTitleTextView = null;
    target.mTimeTextView = null;
    target.mLocationTextView = null;
    target.trackView = null;
  }
}
