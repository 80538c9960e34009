/*
 * Binds the profile settings panel's views to fields of a ProfileSettingsFragment and connects
 * click listeners on four views to the fragment's handler methods, while reset nulls the three
 * view fields again. inject needs a source that holds all five ids, because each lookup goes
 * through findRequiredView; the description string passed with each id names the field or method
 * that the view serves.
 */
package com.brivivel.android.app.fragments.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

public class ProfileSettingsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.brivivel.android.app.fragments.settings.ProfileSettingsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.private_messages_container, "field 'mPrivateMessagesContainer'");
    target.mPrivateMessagesContainer = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.badges_count_textview, "field 'mBadgesCountTextView'");
    target.mBadgesCountTextView = (TextView) view;
    // The badges view is looked up once but serves two bindings: it is stored in badgesButton and
    // also given the click listener that calls showBadges.
    view = finder.findRequiredView(source, R.id.badges_button, "field 'badgesButton' and method 'showBadges'");
    target.badgesButton = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.showBadges();
        }
      });
    // The logout, privacy policy and terms views are looked up only to attach listeners and are
    // never kept in fields, which is why reset clears just three fields.
    view = finder.findRequiredView(source, R.id.logout, "method 'logout'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.logout();
        }
      });
    view = finder.findRequiredView(source, R.id.private_policy, "method 'openPrivatePolicy'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.openPrivatePolicy();
        }
      });
    view = finder.findRequiredView(source, R.id.terms_of_services, "method 'openTermsOfServices'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.openTermsOfServices();
        }
      });
  }

  /**
   * Drops the three view references so the fragment no longer points at views it has finished
   * with; the click listeners stay attached to the views themselves.
   */
  public static void reset(com.brivivel.android.app.fragments.settings.ProfileSettingsFragment target) {
    target.mPrivateMessagesContainer = null;
    target.mBadgesCountTextView = null;
    target.badgesButton = null;
  }
}
