/*
 * Binds the views of a PostDetailsFragment layout to its fields and wires the send button, for
 * ButterKnife. inject looks up each id in source through the finder. The list, send button and
 * comment field use findRequiredView, which fails with the given description when the view is
 * absent. The other eight lookups are optional and may leave their field null. reset clears every
 * field that inject sets, so the fragment keeps no references to views that are gone.
 */
package com.brivivel.android.app.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

public class PostDetailsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.brivivel.android.app.fragments.PostDetailsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'mListView'");
    target.mListView = (ListView) view;
    // The send button is stored and also given a click listener that calls comment on the target.
    // The description names both uses so a failure message points at either one.
    view = finder.findRequiredView(source, R.id.sendButton, "field 'sendButton' and method 'comment'");
    target.sendButton = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View p0) {
          target.comment();
        }
      });
    // An optional lookup that finds nothing assigns null instead of failing, so any code that uses
    // these fields must cope with null.
    view = finder.findOptionalView(source, R.id.post_time_text_view);
    target.mPostTimeTextView = (TextView) view;
    view = finder.findOptionalView(source, R.id.message_text_view);
    target.messageTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.comment_edit_text, "field 'commmentEditText'");
    target.commmentEditText = (EditText) view;
    view = finder.findOptionalView(source, R.id.likeBadgesLayout);
    target.likesLinearLayout = (LinearLayout) view;
    view = finder.findOptionalView(source, R.id.likeButton);
    target.likeButton = (TextView) view;
    view = finder.findOptionalView(source, R.id.photo_image_view);
    target.badgeIconImageView = (ImageView) view;
    view = finder.findOptionalView(source, R.id.name_text_view);
    target.badgeNameTextView = (TextView) view;
    view = finder.findOptionalView(source, R.id.company_text_view);
    target.badgeCompanyTextView = (TextView) view;
    view = finder.findOptionalView(source, R.id.position_text_view);
    target.badgePositionTextView = (TextView) view;
  }

  /**
   * Clears the same eleven fields that inject assigns, in the same order.
   */
  public static void reset(com.brivivel.android.app.fragments.PostDetailsFragment target) {
    target.mListView = null;
    target.sendButton = null;
    target.mPostTimeTextView = null;
    target.messageTextView = null;
    target.commmentEditText = null;
    target.likesLinearLayout = null;
    target.likeButton = null;
    target.badgeIconImageView = null;
    target.badgeNameTextView = null;
    target.badgeCompanyTextView = null;
    target.badgePositionTextView = null;
  }
}
