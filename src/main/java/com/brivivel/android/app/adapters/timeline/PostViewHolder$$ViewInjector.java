/*
 * Wires a PostViewHolder to its row views. inject first lets the ContentViewHolder injector fill
 * the inherited fields, then looks up the message text view and the hidden marker view by id.
 * reset clears the parent fields first, then these two.
 */
package com.brivivel.android.app.adapters.timeline;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

public class PostViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.brivivel.android.app.adapters.timeline.PostViewHolder target, Object source) {
    com.brivivel.android.app.adapters.timeline.ContentViewHolder$$ViewInjector.inject(finder, target, source);
    View view;
    // findRequiredView throws when the id is missing from source, naming the field in the message,
    // so the row layout must contain both ids.
    view = finder.findRequiredView(source, R.id.message_text_view, "field 'message'");
    target.message = (TextView) view;
    view = finder.findRequiredView(source, R.id.hidden_textview, "field 'hiddenTextView'");
    target.hiddenTextView = view;
  }

  public static void reset(com.brivivel.android.app.adapters.timeline.PostViewHolder target) {
    com.brivivel.android.app.adapters.timeline.ContentViewHolder$$ViewInjector.reset(target);
    target.message = null;
    target.hiddenTextView = null;
  }
}
