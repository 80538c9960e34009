package com.brivivel.android.app.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.brivivel.android.app.providers.SocialProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

import timber.log.Timber;

/**
 * Class for registering GCM with current device.
 */
public class GcmUtils {
    //Sender _id from Google API Console.
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static boolean checkPlayServices(Activity activity) {
        // Any result other than SUCCESS returns false; only recoverable errors show the resolution
        // dialog.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Timber.d("This device is not supported.");
            }
            return false;
        }
        return true;
    }

    public static void attemptToRegisterGCM(Activity activity, SocialProvider socialProvider) {

        // Registration is skipped entirely without a usable Play Services install.
        if (checkPlayServices(activity)) {

            /** Attempt to get Registration ID */
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());

            /**
             * Get data about previously successfully registration from shared preferences
             * If data is not found = registration ID is empty
             */
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // The stored id is read but its value is discarded, so registration runs on every
            // call.
            getRegistrationId(activity, prefs);

            // GCM registration runs on the io scheduler and its id is then subscribed on the
            // server. A failure at either step retries the whole chain up to three more times, and
            // the wait is abandoned after ten minutes.
            registerGCMObservable(gcm).flatMap(socialProvider::deviceSubscribe)
                    .retry(3)
                    .timeout(10, TimeUnit.MINUTES)
                    .subscribe(id -> saveRegistration(prefs, activity, id),
                            GcmUtils::logRegistrationError);

        } else {
            Timber.i("No valid Google Play Services APK found.");
        }
    }

    /**
     * The app version is stored next to the id so a later read can reject an id saved by another
     * build.
     */
    private static void saveRegistration(SharedPreferences prefs, Activity activity, String id) {
        prefs.edit()
                .putInt(PROPERTY_APP_VERSION, getAppVersion(activity))
                .putString(PROPERTY_REG_ID, id)
                .commit();
    }

    private static void logRegistrationError(Throwable e) {
        Timber.e(e, "Can not register GCM");
    }

    private static Observable<String> registerGCMObservable(GoogleCloudMessaging gcm) {
        return Async.fromCallable(() -> registerWithGcm(gcm), Schedulers.io());
    }

    /**
     * The checked IOException is wrapped so it reaches the observable's error path and triggers
     * the retry.
     */
    private static String registerWithGcm(GoogleCloudMessaging gcm) {
        try {
            return gcm.register(GcmUtils.SENDER_ID);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /*
  * Get GCM id from shared preferences.
  * */
    private static String getRegistrationId(Context context, SharedPreferences preferences) {
        // An empty string means no usable registration, both when none is stored and when it
        // belongs to another version.
        final String registrationId = preferences.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Timber.d("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        final int registeredVersion = preferences.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        final int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Timber.d("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // The version code is what distinguishes installs for the registration check.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
