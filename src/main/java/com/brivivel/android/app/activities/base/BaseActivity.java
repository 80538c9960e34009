/*
 * Hosts one main content fragment in R.id.content_frame and keeps mContent pointing at it through
 * fragment swaps, back presses and saved state. Every switchContent overload ends in
 * switchFragment, which tags each fragment so that onBackPressed can find the fragment that shows
 * again and refresh the action bar title and notification icon for it. onStart and onStop share
 * two timestamps in the default SharedPreferences to decide when a new Keen session begins, and
 * onStop uploads queued Keen events. Subclasses can react to swaps through onContentSwitched and
 * can block closing through canExit.
 */
package com.brivivel.android.app.activities.base;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.slidingmenu.NotificationCenterFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.ui.Source;

import io.keen.client.android.KeenClient;
import io.keen.client.android.UploadFinishedCallback;

import java.util.UUID;

import javax.inject.Inject;

import timber.log.Timber;

public class BaseActivity extends ActionBarActivity {

    private static final String SAVE_STATE_CONTENT_KEY = "SAVE_STATE_CONTENT_KEY";
    private static final String CURRENT_FRAGMENT_TAG = "CURRENT_FRAGMENT_TAG";

    /**
     * The fragment last given to switchFragment or found again by onBackPressed;
     * onSaveInstanceState and onCreate store and restore it through the FragmentManager so it
     * survives recreation.
     */
    protected BaseFragment mContent;

    /**
     * Nothing in this class injects it, so it stays null unless a subclass injects the activity;
     * onStart checks for null before reporting a session.
     */
    @Inject KeenHelper mKeenHelper;

    /**
     * Changed only when a NotificationCenterFragment sits in the right drawer, and the options
     * menu is rebuilt after each change.
     */
    protected boolean mShowNotificationIcon = false;
    protected boolean mHasNewNotifications = false;

    /**
     * Points to timestamp (millis) when this activity was stopped last time.
     */
    protected static final String LAST_ACTIVITY_STOP = "last_activity_stop";

    /**
     * Points to timestamp (millis) when this activity was started last time.
     */
    protected static final String LAST_ACTIVITY_START = "last_activity_start";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Reads back the fragment that onSaveInstanceState stored under
            // SAVE_STATE_CONTENT_KEY; mContent stays null if none was saved.
            mContent = (BaseFragment) getSupportFragmentManager().getFragment(savedInstanceState, SAVE_STATE_CONTENT_KEY);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mContent != null) {
            getSupportFragmentManager().putFragment(outState, SAVE_STATE_CONTENT_KEY, mContent);
        }
    }

    public void switchContent(BaseFragment fragment) {
        switchContent(fragment, false, true);
    }

    public void switchContent(BaseFragment fragment, boolean clearBackStack, boolean addToBackStack) {
        switchContent(fragment, Source.FRAGMENT, clearBackStack, addToBackStack);
    }

    /**
     * Every Source value, through the FRAGMENT case or the default branch, leads to switchFragment
     * with the same flags.
     */
    public void switchContent(BaseFragment fragment, Source source, boolean clearBackStack, boolean addToBackStack) {

        switch (source) {
            case FRAGMENT:
            default:
                switchFragment(fragment, clearBackStack, addToBackStack);
        }
    }

    protected void switchFragment(final BaseFragment fragment,
                                  boolean clearBackStack, boolean addToBackStack) {
        if (clearBackStack) {
            clearBackStack();
        }
        mContent = fragment;
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        String tag;
        if (addToBackStack) {
            // A back stack entry gets a fresh UUID as both its entry name and its fragment tag, so
            // onBackPressed can find a fragment from the name of an entry; a fragment kept off the
            // back stack uses CURRENT_FRAGMENT_TAG, which onBackPressed looks up when the last
            // entry is popped.
            tag = UUID.randomUUID().toString();
        } else {
            tag = CURRENT_FRAGMENT_TAG;
        }
        if (addToBackStack)
            transaction.addToBackStack(tag);

        transaction.replace(R.id.content_frame, fragment, tag);
        // The subclass hook and the title and icon updates run before the commit, so the action
        // bar already shows the new fragment while the transaction is still pending.
        onContentSwitched(addToBackStack);

        updateNotificationIcon(fragment);
        setupTitle(fragment);

        // Lets the commit go through even after onSaveInstanceState, at the price that this change
        // may not be restored later.
        transaction.commitAllowingStateLoss();
    }

    public void setupTitle(final BaseFragment fragment) {
        final String title = fragment.getTitle(this);
        ActionBar ab = getSupportActionBar();
        // Falls back to R.string.app_name when the fragment gives no title.
        ab.setTitle(title != null ? title : getString(R.string.app_name));
    }


    private void clearBackStack() {
        final FragmentManager fm = getSupportFragmentManager();
        // popBackStack only queues a pop, so the count does not shrink during the loop and one pop
        // is queued per entry; with 3 entries, 3 pops are queued.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }

    protected void onContentSwitched(final boolean addToBackStack) {
    }

    @Override
    protected void onStart() {
        super.onStart();

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With nothing stored, lastStop defaults to Long.MIN_VALUE + 1, which is far in the past,
        // so notEmptyGap is true and the first start reports a session.
        long lastStart = sharedPreferences.getLong(LAST_ACTIVITY_START, Long.MIN_VALUE);
        long lastStop = sharedPreferences.getLong(LAST_ACTIVITY_STOP, Long.MIN_VALUE + 1);

        long current = System.currentTimeMillis();
        // The stored stop must be more than 10,000 ms old: a stop at 1,000,000 and a start at
        // 1,005,000 give 1,000,000 < 995,000, which is false, while a start at 1,020,000 gives
        // true.
        boolean notEmptyGap = lastStop < current - 10000L;
        boolean newActivity = lastStart > lastStop;

        // Storing Long.MAX_VALUE as the stop right after reporting keeps notEmptyGap false for any
        // start that comes before the next onStop writes a real time.
        if (mKeenHelper != null && (notEmptyGap || newActivity)) {
            Timber.d("Keen session started");

            // session boundary detection results in new session

            mKeenHelper.reportSession();
            // stop
            sharedPreferences.edit().putLong(LAST_ACTIVITY_STOP, Long.MAX_VALUE).apply();
            // start
            sharedPreferences.edit().putLong(LAST_ACTIVITY_START, System.currentTimeMillis()).apply();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // stop
        sharedPreferences.edit().putLong(LAST_ACTIVITY_STOP, System.currentTimeMillis()).apply();

        // Upload failures are only logged so onStop always finishes; the callback merely logs that
        // the upload ended.
        try {
            KeenClient.client().upload(new UploadFinishedCallback() {
                @Override
                public void callback() {
                    Timber.d("Keen upload finished");
                }
            });
        } catch (Exception e) {
            Timber.e(e, "Keen upload error");
        }
    }

    @Override
    public void onBackPressed() {
        // With one entry left, popping it returns to the fragment added without the back stack,
        // which is found by CURRENT_FRAGMENT_TAG.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            getSupportFragmentManager().popBackStack();
            mContent = (BaseFragment) getSupportFragmentManager().findFragmentByTag(CURRENT_FRAGMENT_TAG);

            if (mContent != null) {
                setupTitle(mContent);
                updateNotificationIcon(mContent);
            }
            onContentSwitched(false);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            // The pop is only queued, so the count still includes the top entry and count - 2 is
            // the entry that becomes the top; with 3 entries that is index 1, whose name is its
            // fragment's UUID tag.
            FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 2);

            String name = backStackEntry.getName();

            mContent = (BaseFragment) getSupportFragmentManager().findFragmentByTag(name);
            if (mContent != null) {
                setupTitle(mContent);
                updateNotificationIcon(mContent);
            }
        } else if (canExit()) {
            super.onBackPressed();
        }
    }

    /**
     * Subclasses return false to keep the activity open when back is pressed with an empty back
     * stack.
     */
    protected boolean canExit() {
        return true;
    }

    private void updateNotificationIcon(BaseFragment baseFragment) {

        boolean isNotificationMenuVisible = baseFragment.isNotificationMenuVisible();


        // The flag follows the fragment only when the right drawer holds a
        // NotificationCenterFragment; otherwise it keeps its old value.
        NotificationCenterFragment notificationCenterFragment = (NotificationCenterFragment)getSupportFragmentManager().findFragmentById(R.id.right_drawer);

        if (notificationCenterFragment != null) {

            mShowNotificationIcon = isNotificationMenuVisible;
            supportInvalidateOptionsMenu();

        }
    }

    /**
     * Stores whether new notifications exist and asks for the options menu to be rebuilt so it can
     * show the flag.
     */
    public void setHasNewNotifications(boolean show)
    {
        mHasNewNotifications = show;
        supportInvalidateOptionsMenu();
        supportInvalidateOptionsMenu();

    }
}
