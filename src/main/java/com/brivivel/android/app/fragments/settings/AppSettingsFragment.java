/*
 * Loads the shared event badge settings layout and, on first creation only, adds two child panels:
 * a social panel in its non-badge mode with no badge id, and a profile settings panel.
 */
package com.brivivel.android.app.fragments.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;

public class AppSettingsFragment extends BaseAppFragment {

    public static AppSettingsFragment newInstance() {
        return new AppSettingsFragment();
    }

    @Override
    protected int getLayoutResource() {
        // This is the same layout resource that EventBadgeSettings uses.
        return R.layout.fragment_event_badge_settings;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        // After a restore, the child fragment manager re-creates the panels it already held, so
        // adding them again here would stack duplicates in each container.
        if (savedInstanceState == null) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            Bundle args = getArguments();

            Fragment f = new BadgePanelFragment();
            f.setArguments(args);

            transaction.add(R.id.social_settings_panel, SocialPanelFragment.newInstance(false, null));
            transaction.add(R.id.general_settings_panel, ProfileSettingsFragment.newInstance());

            transaction.commit();
        }
    }
}
