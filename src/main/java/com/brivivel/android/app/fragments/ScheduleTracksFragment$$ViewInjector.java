/*
 * Binds the fragment's mListView field to the view with id list found in the source, and sets that
 * field back to null on reset.
 */
package com.brivivel.android.app.fragments;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

public class ScheduleTracksFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.brivivel.android.app.fragments.ScheduleTracksFragment target, Object source) {
    View view;
    // findRequiredView fails with the given field description when the layout has no view with
    // this id.
    view = finder.findRequiredView(source, R.id.list, "field 'mListView'");
    target.mListView = (ListView) view;
  }

  public static void reset(com.brivivel.android.app.fragments.ScheduleTracksFragment target) {
    target.mListView = null;
  }
}
