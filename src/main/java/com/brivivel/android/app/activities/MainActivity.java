/*
 * Main screen that hides the studio tool container and, unless the stage is an event, needs a
 * second back press within two seconds before it exits.
 */
package com.brivivel.android.app.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.brivivel.android.app.R;

public class MainActivity extends BaseMainActivity {

    private Toast mExitToast;
    private boolean mCanExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.studio_tool_container).setVisibility(View.GONE);
    }

    @Override
    protected boolean canExit() {
        boolean result = true;
        // Example: a first press at 0 s shows the toast and returns false, a press at 1.5 s
        // returns true, and a press at 2.5 s, after the reset, starts over. Event apps exit on the
        // first press.
        if (mCanExit || mIsEvent) {
            if (mExitToast != null) {
                mExitToast.cancel();
            }
        } else {
            mCanExit = true;
            if (mExitToast == null) {
                mExitToast = Toast.makeText(this, "Press again to exit", Toast.LENGTH_LONG);
            }
            mExitToast.show();
            result = false;

            new Handler().postDelayed(this::resetCanExit, 2000);
        }

        return result;
    }

    private void resetCanExit() {
        this.mCanExit = false;
    }
}
