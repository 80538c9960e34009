/*
 * Binds the left menu fragment's views and click handlers. inject looks up each view by id from
 * source through the finder, stores it in the matching field of target, and wires list-item and
 * click listeners that call back into target. reset clears those same fields to null.
 */
package com.brivivel.android.app.fragments.slidingmenu;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

public class LeftMenuFragment$$ViewInjector {
  /**
   * Each lookup goes through ButterKnife's findRequiredView, which fails with the quoted field or
   * method text if the id is missing from source, so every view listed here must exist in the
   * layout. Lookups run one after another, reusing one local.
   */
  public static void inject(ButterKnife.Finder finder, final com.brivivel.android.app.fragments.slidingmenu.LeftMenuFragment target, Object source) {
    View view;
    // The list view both fills a field and gets an item-click listener that forwards all four
    // arguments unchanged to target.onItemClick.
    view = finder.findRequiredView(source, R.id.menu_list_view, "field 'mMenuListView' and method 'onItemClick'");
    target.mMenuListView = (ListView) view;
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(
          AdapterView<?> p0,
          View p1,
          int p2,
          long p3
        ) {
          target.onItemClick(p0, p1, p2, p3);
        }
      });
    view = finder.findRequiredView(source, R.id.badge_name_text_view, "field 'mBadgeNameTextView'");
    target.mBadgeNameTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.badge_company_text_view, "field 'mBadgeCompanyTextView'");
    target.mBadgeCompanyTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.create_account_panel, "field 'mCreateAccountLayout'");
    target.mCreateAccountLayout = view;
    view = finder.findRequiredView(source, R.id.profile_container, "field 'mProfileContainer' and method 'onProfileClick'");
    target.mProfileContainer = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onProfileClick();
        }
      });
    view = finder.findRequiredView(source, R.id.account_settings_container, "field 'mAccountSettingsContainer' and method 'onAccoutSettingsClick'");
    target.mAccountSettingsContainer = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onAccoutSettingsClick();
        }
      });
    view = finder.findRequiredView(source, R.id.back_to_events_list_container, "field 'backToEventsView' and method 'onBackToEventsListClick'");
    target.backToEventsView = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onBackToEventsListClick();
        }
      });
    view = finder.findRequiredView(source, R.id.avatar_image_view, "field 'mAvatarImageView'");
    target.mAvatarImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.profile_settings_image_view, "field 'profileSettingsButton'");
    target.profileSettingsButton = view;
    view = finder.findRequiredView(source, R.id.powered_by_brivivel_container, "field 'poweredByBrivivelContainer' and method 'onPoweredByBrivivelClick'");
    target.poweredByBrivivelContainer = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onPoweredByBrivivelClick();
        }
      });
    view = finder.findRequiredView(source, R.id.login_label, "field 'loginLabel'");
    target.loginLabel = view;
    // This id only receives a click handler and fills no field, so reset has nothing to clear for
    // it.
    view = finder.findRequiredView(source, R.id.create_account_layout, "method 'onProfileClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onProfileClicked();
        }
      });
  }

  /**
   * Nulls every field that inject assigned, in the same order. Listeners stay on the views; only
   * the fragment's references are dropped.
   */
  public static void reset(com.brivivel.android.app.fragments.slidingmenu.LeftMenuFragment target) {
    target.mMenuListView = null;
    target.mBadgeNameTextView = null;
    target.mBadgeCompanyTextView = null;
    target.mCreateAccountLayout = null;
    target.mProfileContainer = null;
    target.mAccountSettingsContainer = null;
    target.backToEventsView = null;
    target.mAvatarImageView = null;
    target.profileSettingsButton = null;
    target.poweredByBrivivelContainer = null;
    target.loginLabel = null;
  }
}
