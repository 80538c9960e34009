// Stand-in for Google Play services' GooglePlayServicesUtil (not served by any registry): the stand-in services are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * The stand-in services ship with the app, so they are always there.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * No result of the stand-in can be resolved by the user.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /**
     * Returns null: there is no dialog for errors the user cannot resolve.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
