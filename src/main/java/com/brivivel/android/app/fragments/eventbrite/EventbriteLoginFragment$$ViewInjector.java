/*
 * Binds EventbriteLoginFragment's views from a layout source. inject looks up the email and order
 * id fields and stores them on the fragment, then attaches click listeners that call scan, login
 * and buyTickets. reset clears the two field references.
 */
package com.brivivel.android.app.fragments.eventbrite;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

public class EventbriteLoginFragment$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final EventbriteLoginFragment target, Object source) {
    View view;
    // findRequiredView fails when the id is not found, and the last string names the field or
    // method in that failure's message.
    view = finder.findRequiredView(source, R.id.email_edit_text, "field 'mEmailEditText'");
    target.mEmailEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.order_id_edit_text, "field 'mOrderIdEditText'");
    target.mOrderIdEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.scan_button, "method 'scan'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.scan();
        }
      });
    view = finder.findRequiredView(source, R.id.login_button, "method 'login'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.login();
        }
      });
    view = finder.findRequiredView(source, R.id.buy_tickets_button, "method 'buyTickets'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.buyTickets();
        }
      });
  }

  /**
   * Only the field references are nulled here, and the click listeners stay attached to their
   * views.
   */
  public static void reset(EventbriteLoginFragment target) {
    target.mEmailEditText = null;
    target.mOrderIdEditText = null;
  }
}
