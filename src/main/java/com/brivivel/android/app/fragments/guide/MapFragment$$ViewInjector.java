/*
 * Binds MapFragment's two tab buttons from the inflated view. inject runs the base-class binding
 * first, then looks up each button, stores it on the fragment and routes its click to the matching
 * handler. reset nulls the same fields after the base reset.
 */
package com.brivivel.android.app.fragments.guide;

import android.view.View;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseMapFragment$$ViewInjector;

public class MapFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MapFragment target, Object source) {
    BaseMapFragment$$ViewInjector.inject(finder, target, source);

    View view;
    // findRequiredView fails with the quoted description if the layout lacks this id, so the
    // layout must contain both buttons.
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

  public static void reset(MapFragment target) {
    BaseMapFragment$$ViewInjector.reset(target);

    target.mMapButton = null;
    target.mListButton = null;
  }
}
