/*
 * Binds and releases the views of EventsListFragment: inject looks up each id in source through
 * finder and assigns it to the matching field, and reset nulls the same five fields. Each lookup
 * uses findRequiredView, so a layout that lacks one of these ids makes inject fail with the quoted
 * field name.
 */
package com.brivivel.android.app.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.widget.HeaderView;

public class EventsListFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final EventsListFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'list'");
    target.list = (ListView) view;
    view = finder.findRequiredView(source, R.id.loading_events_container, "field 'mLoadingEventsContainer'");
    target.mLoadingEventsContainer = view;
    view = finder.findRequiredView(source, R.id.no_events_container, "field 'mNoEventsContainer'");
    target.mNoEventsContainer = view;
    target.mSwipeRefreshLayout = (SwipeRefreshLayout) finder.findRequiredView(source, R.id.swipe_layout, "field 'mSwipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.banner, "field 'mHeaderView'");
    target.mHeaderView = (HeaderView) view;
  }

  /**
   * After this, the fields must not be touched until inject runs again.
   */
  public static void reset(EventsListFragment target) {
    target.list = null;
    target.mLoadingEventsContainer = null;
    target.mNoEventsContainer = null;
    target.mSwipeRefreshLayout = null;
    target.mHeaderView = null;
  }
}
