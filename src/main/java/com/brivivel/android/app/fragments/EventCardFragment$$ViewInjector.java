/*
 * Binds the event card fragment's view fields to views found by id, and clears them again. inject
 * looks up each required view through the Finder and casts it to its field's type. reset nulls the
 * same seven fields, so it undoes an earlier inject on the same target.
 */
package com.brivivel.android.app.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

public class EventCardFragment$$ViewInjector {
  /**
   * Each lookup passes a label naming the target field, so a missing id is reported against that
   * field. mBuyTicketsButton is assigned as a plain View with no cast, matching its declared type.
   */
  public static void inject(ButterKnife.Finder finder, final com.brivivel.android.app.fragments.EventCardFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.description, "field 'description'");
    target.description = (TextView) view;
    view = finder.findRequiredView(source, R.id.location, "field 'location'");
    target.location = (TextView) view;
    view = finder.findRequiredView(source, R.id.venue, "field 'venue'");
    target.venue = (TextView) view;
    view = finder.findRequiredView(source, R.id.check_in_button, "field 'mCheckInButton'");
    target.mCheckInButton = (com.brivivel.android.app.widget.BrivivelButton) view;
    view = finder.findRequiredView(source, R.id.buy_tickets, "field 'mBuyTicketsButton'");
    target.mBuyTicketsButton = view;
    view = finder.findRequiredView(source, R.id.header_view, "field 'mHeaderView'");
    target.mHeaderView = (com.brivivel.android.app.widget.HeaderView) view;
    view = finder.findRequiredView(source, R.id.mapImageView, "field 'staticMapImageView'");
    target.staticMapImageView = (ImageView) view;
  }

  /**
   * Nulling the fields drops the references to the old view hierarchy, and a later inject binds
   * them again.
   */
  public static void reset(com.brivivel.android.app.fragments.EventCardFragment target) {
    target.description = null;
    target.location = null;
    target.venue = null;
    target.mCheckInButton = null;
    target.mBuyTicketsButton = null;
    target.mHeaderView = null;
    target.staticMapImageView = null;
  }
}
