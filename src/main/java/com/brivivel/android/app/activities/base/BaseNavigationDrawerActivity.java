package com.brivivel.android.app.activities.base;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.slidingmenu.LeftMenuFragment;
import com.brivivel.android.app.fragments.slidingmenu.NotificationCenterFragment;

/**
 * Activity with the navigation drawers: the left menu on the left, the notification center on
 * the right and the content in between. The action bar's home button opens the left menu while
 * the content is a root screen and goes back while it is a stacked one. The notification icon,
 * shown when the content asks for it, opens the notification center and marks new notifications.
 */
public abstract class BaseNavigationDrawerActivity extends BaseAppActivity {

    protected DrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_drawer);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Rebuilds the menu so the notification icon and the drawer lock follow the
                // drawer's new state.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // The notification center opens only while its icon is shown.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // After a restore the fragment manager brings the drawers' fragments back by itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.left_drawer, new LeftMenuFragment())
                    .replace(R.id.right_drawer, new NotificationCenterFragment())
                    .commit();
            // The first content is switched in during onCreate, and it looks the notification
            // center up to decide on the icon.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // A restored activity shows the restored content's state.
        if (savedInstanceState != null) {
            // The icon is restored only when the notification center came back too, since the icon
            // opens it.
            if (mContent != null && getSupportFragmentManager().findFragmentById(R.id.right_drawer) != null) {
                mShowNotificationIcon = mContent.isNotificationMenuVisible();
            }
            // An empty back stack means root content, which gets the drawer indicator. Otherwise
            // the content gets the up arrow.
            mDrawerToggle.setDrawerIndicatorEnabled(
                    getSupportFragmentManager().getBackStackEntryCount() == 0);
            supportInvalidateOptionsMenu();
        }
        // Run after state restore so the indicator matches whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle has to hear configuration changes to redraw its indicator.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onContentSwitched(boolean addToBackStack) {
        super.onContentSwitched(addToBackStack);
        mDrawerLayout.closeDrawers();
        // Stacked content gets the up arrow, root content the drawer indicator.
        mDrawerToggle.setDrawerIndicatorEnabled(!addToBackStack);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notification_center, menu);
        // The item is always inflated. onPrepareOptionsMenu decides whether it is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem notificationItem = menu.findItem(R.id.action_notifications);
        if (notificationItem != null) {
            notificationItem.setVisible(mShowNotificationIcon);
            notificationItem.setIcon(mHasNewNotifications
                    ? R.drawable.ic_action_notifications_new
                    : R.drawable.ic_action_notifications);
        }
        // While the icon is hidden the right drawer is locked closed, so it cannot be swiped open
        // either.
        mDrawerLayout.setDrawerLockMode(mShowNotificationIcon
                ? DrawerLayout.LOCK_MODE_UNLOCKED
                : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home with the drawer indicator toggles the left menu.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_notifications:
                toggleNotificationCenter();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * An open drawer is closed first; back navigation comes after.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START) || mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    private void toggleNotificationCenter() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.closeDrawer(GravityCompat.END);
        } else {
            // The left menu is closed first, so at most one drawer is open at a time.
            mDrawerLayout.closeDrawer(GravityCompat.START);
            mDrawerLayout.openDrawer(GravityCompat.END);
        }
    }
}
