/*
 * Binds MapListFragment's list, swipe layout, progress layout and two tab buttons. inject runs the
 * base binding first, then finds each required view, casts it to the field's type and stores it,
 * and wires the tab buttons to their click handlers. reset nulls the same five fields after the
 * base reset.
 */
package com.brivivel.android.app.fragments.guide;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseMapFragment$$ViewInjector;
import com.brivivel.android.app.widget.ProgressLayout;

public class MapListFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MapListFragment target, Object source) {
    BaseMapFragment$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'mListView'");
    // The cast throws ClassCastException if the layout gives R.id.list a view that is not a
    // ListView; the same holds for the two casts below.
    target.mListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.swipe_layout, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = (SwipeRefreshLayout) view;
    view = finder.findRequiredView(source, R.id.progress_layout, "field 'mProgressLayout'");
    target.mProgressLayout = (ProgressLayout) view;
    // findRequiredView fails with the quoted description when the id is missing from the layout.
    view = finder.findRequiredView(source, R.id.map_button, "field 'mMapButton' and method 'onMapButtonClick'");
    target.mMapButton = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onMapButtonClick();
        }
      });
    view = finder.findRequiredView(source, R.id.list_button, "field 'mListButton' and method 'onListButtonClick'");
    target.mListButton = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onListButtonClick();
        }
      });
  }

  public static void reset(MapListFragment target) {
    BaseMapFragment$$ViewInjector.reset(target);

    target.mListView = null;
    target.mSwipeRefreshLayout = null;
    target.mProgressLayout = null;
    target.mMapButton = null;
    target.mListButton = null;
  }
}
