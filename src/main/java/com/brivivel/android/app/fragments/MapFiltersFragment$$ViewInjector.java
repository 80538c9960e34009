/*
 * Binds the view with id list into the fragment's mListView, failing when that view is missing,
 * and reset sets the field back to null.
 */
package com.brivivel.android.app.fragments;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

public class MapFiltersFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, MapFiltersFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'mListView'");
    target.mListView = (ListView) view;
  }

  public static void reset(MapFiltersFragment target) {
    target.mListView = null;
  }
}
