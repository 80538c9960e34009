/*
 * Binds the fragment's list field to the view with id list found in the source, and sets that
 * field back to null on reset.
 */
package com.brivivel.android.app.fragments;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

public class ScheduleFilteredByTracksFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.brivivel.android.app.fragments.ScheduleFilteredByTracksFragment target, Object source) {
    View view;
    // findRequiredView fails with the given field description when the layout has no view with
    // this id.
    view = finder.findRequiredView(source, R.id.list, "field 'list'");
    target.list = (ListView) view;
  }

  public static void reset(com.brivivel.android.app.fragments.ScheduleFilteredByTracksFragment target) {
    target.list = null;
  }
}
