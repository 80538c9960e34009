/*
 * Binds the fragment's list and empty views by id through the ButterKnife finder, failing if
 * either view is missing, while reset sets both fields back to null so the fragment drops its
 * references to them.
 */
package com.brivivel.android.app.fragments.bookmarks;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

public class BookmarksFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.brivivel.android.app.fragments.bookmarks.BookmarksFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'mListView'");
    target.mListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.empty, "field 'mEmptyView'");
    target.mEmptyView = view;
  }

  public static void reset(com.brivivel.android.app.fragments.bookmarks.BookmarksFragment target) {
    target.mListView = null;
    target.mEmptyView = null;
  }
}
