// Stand-in for appcompat-v7's ActionBarActivity (not served by any registry): hands on to the platform's action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * A {@link FragmentActivity} whose support action bar is the platform action bar of its window.
 * Options-menu invalidation is support-v4's own {@code supportInvalidateOptionsMenu()}.
 */
public class ActionBarActivity extends FragmentActivity {

    private ActionBar mSupportActionBar;

    /**
     * Returns the action bar of this activity's window, or null when the window has none.
     */
    public ActionBar getSupportActionBar() {
        final android.app.ActionBar platformActionBar = getActionBar();
        if (platformActionBar == null) {
            return null;
        }
        if (mSupportActionBar == null || !mSupportActionBar.wraps(platformActionBar)) {
            mSupportActionBar = new ActionBar(platformActionBar);
        }
        return mSupportActionBar;
    }
}
