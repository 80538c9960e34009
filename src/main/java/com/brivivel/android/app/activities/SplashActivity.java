/*
 * Shows a splash image, then opens the next screen once two things have happened: the splash delay
 * has elapsed while the activity is resumed, and the first application config has arrived.
 * Whichever of the two finishes last calls run(), with mConfigLoaded and mSplashTimedOut acting as
 * the handshake. run() checks the app's password protection and opens the next screen either
 * directly or after an access dialog. On creation the activity also attempts GCM registration and
 * reports the install on the first run only.
 */
package com.brivivel.android.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.BrivivelApplication;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.fragments.eventbrite.EventbriteLoginFragment;
import com.brivivel.android.app.gcm.GcmUtils;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.AppInfo;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.squareup.picasso.Picasso;

import dagger.ObjectGraph;

import javax.inject.Inject;

import rx.Subscription;

import timber.log.Timber;

public class SplashActivity extends ActionBarActivity implements Runnable {

    /**
     * Key in the default shared preferences that marks the install as already reported.
     */
    protected static final String FIRST_RUN = "firstRun";

    /**
     * Minimum time in milliseconds the splash stays up, counted again from each onResume.
     */
    private static final int SPLASH_SCREEN_TIMEOUT = 2000;
    private static final String MESSAGE_BODY = "I'm having trouble logging in, please help me get access to the %s app";
    /**
     * Key in the injected preferences that holds the last accepted password.
     */
    private static final String PREF_PASS = "password_for_app";

    @Inject
    HoustonProvider mHoustonProvider;
    @Inject
    SocialProvider mSocialProvider;
    @Inject
    KeenHelper mKeenHelper;
    @Inject
    AppMetadataHelper mAppMetadataHelper;

    @Inject @ForApplication
    SharedPreferences mPreferences;
    private Subscription mConfigSubscription;

    private String mAppId;
    /**
     * Set only from the config, when a ticketing login is required before the app opens.
     */
    private boolean eventbriteRequired;
    private String eventbriteEventId;
    /**
     * Both flags start false; the config path sets mConfigLoaded, and run() sets mSplashTimedOut
     * when it fires too early, so the later of the two calls run().
     */
    private boolean mConfigLoaded;
    private boolean mSplashTimedOut;

    private Handler mHandler = new Handler();

    @InjectView(R.id.splash_image_view)
    ImageView splashImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ButterKnife.inject(this);

        mAppId = getString(R.string.builder_app_id);

        // Dependencies must be injected before mAppMetadataHelper and the providers are used
        // below; the graph is looked up by the app id read just above.
        ObjectGraph og = BrivivelApplication.getApp(this).getObjectGraph(mAppId).plus(new BrivivelActivityModule(null));
        og.inject(this);

        String splashUrl = mAppMetadataHelper.getSplashUrl();
        Timber.d("splash url = %s", splashUrl);

        // The bundled splash drawable shows while the image loads and stays in place if the URL
        // fails.
        Picasso.with(this).load(splashUrl).fit().error(R.drawable.splash).placeholder(R.drawable.splash).into(splashImageView);

        // Only the first config emission is handled; later updates do not reach onConfigLoaded.
        mConfigSubscription = mHoustonProvider.getApplicationConfig()
                .first()
                .subscribe(this::onConfigLoaded);

        GcmUtils.attemptToRegisterGCM(this, mSocialProvider);

        attemptReportInstall();
    }

    private void onConfigLoaded(AppStageConfig conf) {
        // A ticketing login is needed only for a single-event social app whose ticketing settings
        // exist and require login; the event id is kept for openNextActivity.
        if (conf.data.isSingle() && mAppMetadataHelper.isSocial() &&
                ((AppConfigDetails)conf.data).ticketing != null && ((AppConfigDetails)conf.data).ticketing.settingsRequireLogin) {
            eventbriteRequired = true;
            eventbriteEventId = ((AppConfigDetails)conf.data).ticketing.eventId;
        }

        Log.d("splash activity", "config loaded");
        mConfigLoaded = true;
        // The timer already fired and deferred, so navigation proceeds now instead of waiting for
        // another tick.
        if (mSplashTimedOut) {
            run();
        }
    }

    private void attemptReportInstall() {
        // Reads the default shared preferences rather than the injected mPreferences.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean firstRun = sharedPreferences.getBoolean(FIRST_RUN, true);

        if (firstRun) {
            mKeenHelper.reportInstall();
            // The flag is written right after reporting, so later launches skip the report.
            sharedPreferences.edit().putBoolean(FIRST_RUN, false).apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The delay restarts on every resume, so returning to the splash waits the full timeout
        // again.
        mHandler.postDelayed(this, SPLASH_SCREEN_TIMEOUT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes every pending callback on this handler, so a paused splash does not navigate
        // while in the background.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void run() {
        // the next screen depends on the config: a config slower than the splash is waited for
        if (!mConfigLoaded) {
            mSplashTimedOut = true;
            return;
        }
        // The app proceeds with no dialog when there are no settings, when protection is off, or
        // when the stored password equals the configured one.
        AppInfo.Settings settings = mAppMetadataHelper.getAppSettings();
        if (settings == null || !settings.passwordProtection ||
                TextUtils.equals(settings.password, mPreferences.getString(PREF_PASS, ""))) {
            openNextActivity();
        } else {
            showAccessCodeDialog(settings);
        }
    }

    private void showAccessCodeDialog(AppInfo.Settings settings) {
        final EditText passwordText = new EditText(this);
        passwordText.setMaxLines(1);
        passwordText.setSingleLine(true);
        passwordText.setHint(R.string.password);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText usernameText;
        // The username field is added only when a help email is configured, and only then is the
        // username checked.
        if (!TextUtils.isEmpty(settings.email)) {
            usernameText = new EditText(this);
            usernameText.setMaxLines(1);
            usernameText.setSingleLine(true);
            usernameText.setHint(getString(R.string.username));
        } else {
            usernameText = null;
        }
        if (usernameText != null) {
            layout.addView(usernameText);
        }
        layout.addView(passwordText);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.login))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isUsernameOk = true;
                        if (usernameText != null) {
                            isUsernameOk = TextUtils.equals(settings.username, usernameText.getText().toString());
                        }

                        // Both the username, when shown, and the password must match the settings
                        // exactly for the app to open.
                        if (isUsernameOk && TextUtils.equals(settings.password, passwordText.getText().toString())) {
                            dialog.dismiss();
                            // remember the accepted password so the dialog is skipped next time
                            mPreferences.edit().putString(PREF_PASS, passwordText.getText().toString()).apply();
                            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                            openNextActivity();
                        } else {
                            Toast.makeText(SplashActivity.this, usernameText != null ? R.string.toast_login_failed_psw_usn : R.string.toast_login_failed_psw,
                                    Toast.LENGTH_LONG).
                                    show();
                            // After a failed attempt a fresh dialog with empty fields is built for
                            // another try.
                            showAccessCodeDialog(settings);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the dialog, or cancelling it with back, closes the splash
                        // without opening the app.
                        finish();
                    }
                })
                .setNeutralButton("Help", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Help opens a chooser for an email to the configured address, with the
                        // app name in both the subject and the body.
                        String appName = mAppMetadataHelper.getApplicationName();
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/html");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{settings.email});
                        i.putExtra(Intent.EXTRA_SUBJECT, appName + " app login");
                        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(String.format(MESSAGE_BODY, appName)));
                        startActivity(Intent.createChooser(i, "Send Email"));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .create();
        // If showing the dialog throws, the stack trace is printed and no dialog appears, which
        // leaves the splash on screen.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void openNextActivity() {
        Intent intent;

        if (eventbriteRequired) {
            // The login fragment gets the app id prefixed with "s_" and the event id kept from the
            // config.
            intent = ModalEventActivity.intent(this, mAppId, null, EventbriteLoginFragment.newInstance("s_" + mAppId, eventbriteEventId));
        } else {
            intent = new Intent(this, MainActivity.class);
            BaseAppActivity.putArgs(intent, mAppId, null);
        }

        startActivity(intent);

        // Finishing removes the splash from the back stack, so pressing back on the next screen
        // does not return here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the config subscription in case the config had not arrived before the activity
        // was destroyed.
        mConfigSubscription.unsubscribe();
    }
}
