// Stand-in for Google Play services' GoogleCloudMessaging (not served by any registry): registration ids are made and kept on this device; no push server is reached.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    /** Message type of a push that carries data for the app. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    /** Extra of a received push intent naming its message type; absent for plain data pushes. */
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static final String PREFS_NAME = "com.google.android.gms.gcm";
    private static final String KEY_REGISTRATION_ID = "registration_id:";

    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Registers this device for pushes from the given senders and returns its registration id.
     * The id is made here once per sender list and kept, so later calls return the same id.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender ids given");
        }
        // This stub never throws IOException, while GCM's register throws it when the service
        // cannot be reached.
        final String key = KEY_REGISTRATION_ID + TextUtils.join(",", senderIds);
        final SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        synchronized (GoogleCloudMessaging.class) {
            String registrationId = prefs.getString(key, null);
            if (registrationId == null) {
                registrationId = UUID.randomUUID().toString();
                prefs.edit().putString(key, registrationId).commit();
            }
            return registrationId;
        }
    }

    /**
     * Returns the message type of a received push intent: the one it names, or
     * {@link #MESSAGE_TYPE_MESSAGE} for a plain data push.
     */
    public String getMessageType(Intent intent) {
        final String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
