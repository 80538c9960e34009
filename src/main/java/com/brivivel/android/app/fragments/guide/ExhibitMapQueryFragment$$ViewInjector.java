/*
 * Binds the two required views of ExhibitMapQueryFragment onto its fields, and clears them again
 * on reset, after the base query fragment's own views are handled by its binder.
 */
package com.brivivel.android.app.fragments.guide;

import android.view.View;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseQueryFragment$$ViewInjector;
import com.brivivel.android.app.widget.ProgressLayout;

import uk.co.senab.photoview.PhotoView;

public class ExhibitMapQueryFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ExhibitMapQueryFragment target, Object source) {
    // Base fields are bound first, so a missing base view fails before this class's views are
    // looked up.
    BaseQueryFragment$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.image_view, "field 'mPhotoView'");
    target.mPhotoView = (PhotoView) view;
    view = finder.findRequiredView(source, R.id.progress_layout, "field 'mProgressLayout'");
    target.mProgressLayout = (ProgressLayout) view;
  }

  public static void reset(ExhibitMapQueryFragment target) {
    BaseQueryFragment$$ViewInjector.reset(target);
    target.mPhotoView = null;
    target.mProgressLayout = null;
  }
}
