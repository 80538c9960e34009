package com.brivivel.android.app.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.base.BaseFragment;

/**
 * Shows one screen of an app stage (and event) on its own, without the navigation drawer, e.g.
 * from a notification or from the bookmarks. The screen can open further screens; going back
 * from the first one closes the activity.
 */
public class ModalEventActivity extends BaseAppActivity {

    private static final String FRAGMENT_CLASS = "ModalEventActivity.FRAGMENT_CLASS";
    private static final String FRAGMENT_ARGS = "ModalEventActivity.FRAGMENT_ARGS";

    /**
     * The fragment travels as its class and arguments and is created again by the activity, so
     * it must be restorable from its arguments alone (as fragments made by newInstance are).
     */
    public static Intent intent(Context context, String appId, String eventId, BaseFragment fragment) {
        final Intent intent = new Intent(context, ModalEventActivity.class);
        BaseAppActivity.putArgs(intent, appId, eventId);
        // Fragment.instantiate needs a public no-argument constructor on this class.
        intent.putExtra(FRAGMENT_CLASS, fragment.getClass().getName());
        // The arguments may be null. The fragment is then recreated with no arguments.
        intent.putExtra(FRAGMENT_ARGS, fragment.getArguments());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modal_event);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After a restore the fragment manager brings the shown screens back by itself.
        if (savedInstanceState == null) {
            final Bundle extras = getIntent().getExtras();
            // The named class must extend BaseFragment, or this cast fails when the activity
            // starts.
            final BaseFragment fragment = (BaseFragment) Fragment.instantiate(this,
                    extras.getString(FRAGMENT_CLASS), extras.getBundle(FRAGMENT_ARGS));
            switchContent(fragment, true, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back. From the first screen it therefore closes the activity instead
            // of going to a parent.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
