/*
 * Binds the four views of a session row to the fields of SessionsAdapter.ViewHolder by id, and can
 * clear them again.
 */
package com.brivivel.android.app.adapters.guide;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

public class SessionsAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SessionsAdapter.ViewHolder target, Object source) {
    View view;
    // Each lookup is required; the quoted field name tells which field a missing view was meant
    // for.
    view = finder.findRequiredView(source, R.id.title_text_view, "field 'titleTextView'");
    target.titleTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.time_text_view, "field 'timeTextView'");
    target.timeTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.location_text_view, "field 'locationTextView'");
    target.locationTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.track_view, "field 'trackView'");
    target.trackView = view;
  }

  public static void reset(SessionsAdapter.ViewHolder target) {
    // reset sets all four fields to null, dropping the holder's references to the row's views.
    target.titleTextView = null;
    target.timeTextView = null;
    target.locationTextView = null;
    target.trackView = null;
  }
}
