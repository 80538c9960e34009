/*
 * Binds the fragment's ListView from the view with id list and clears it again: findRequiredView
 * fails with the quoted field name when that view is missing, and reset nulls the field so the
 * fragment holds no view reference after teardown.
 */
package com.brivivel.android.app.fragments.guide;

import android.view.View;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

public class SessionsInSpeakerFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.brivivel.android.app.fragments.guide.SessionsInSpeakerFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'mListView'");
    target.mListView = (android.widget.ListView) view;
  }

  public static void reset(com.brivivel.android.app.fragments.guide.SessionsInSpeakerFragment target) {
    target.mListView = null;
  }
}
