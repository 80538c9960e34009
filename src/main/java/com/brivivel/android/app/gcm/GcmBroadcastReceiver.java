package com.brivivel.android.app.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM push and hands it to {@link GcmIntentService}, keeping the device awake until
 * the service calls {@link #completeWakefulIntent(Intent)}.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An explicit component sends the push to this app's GcmIntentService only, whatever other
        // receivers match the intent.
        final ComponentName service = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(service));
        // GCM delivers pushes as ordered broadcasts; the result tells it the push was taken.
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }
}
