/*
 * Sends analytics events to the Keen client. The static initializeKeen sets the client up from
 * string resources, sets platform and build global properties and flips a shared static flag. Each
 * report method passes alternating key/value strings to sendReport, which merges them over
 * per-call defaults (event id and stored profile id) and adds the event to the collection named by
 * the injected appId. If initializeKeen has not succeeded, for example because it threw
 * KeenInitializationException, every report is silently dropped.
 */
package com.brivivel.android.app.keen;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.model.features.base.Feature;

import io.keen.client.android.KeenClient;
import io.keen.client.android.exceptions.KeenException;
import io.keen.client.android.exceptions.KeenInitializationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

@Singleton
public class KeenHelper {

    private static final String ACTION = "action";
    private static final String OBJECT_ID = "objectId";
    private static final String OBJECT_TYPE = "objectType";
    private static final String TARGET = "target";
    private static final String OWNER = "owner";
    /**
     * Static because initializeKeen is static while reports run on the injected instance. It is
     * set only after both initialization and the global properties succeed.
     */
    private static boolean isActive = false;

    @ForApplication
    @Inject SharedPreferences prefs;
    @AppId @Inject String appId;
    @EventId @Inject String eventId;

    public static void initializeKeen(Context context) {
        try {
            KeenClient.initialize(
                    context,
                    context.getString(R.string.keen_project_id),
                    context.getString(R.string.keen_write_key),
                    context.getString(R.string.keen_read_key));

            // Global properties are set once on the shared client here, not in each event map.
            KeenClient.client().setGlobalProperties(new HashMap<String, Object>() {
                {
                    put("platform", "Android");
                    put("build", "2.0.22");
                }
            });

            isActive = true;
        } catch (KeenInitializationException e) {
            Timber.e(e, "Keen initialization error");
        }
    }

    /**
     * Built fresh for every report, so a changed eventId or stored profileId shows up in the next
     * event. Missing values become empty strings, not null.
     */
    private Map<String, Object> getDynamicDefaults() {
        Map<String, Object> map = new HashMap<>(8);

        map.put("event", (eventId != null) ? eventId : "");
        map.put("profile", prefs.getString("profileId", ""));

        return map;
    }

    /**
     * Reads params as pairs, with the key at an even index and its value right after it. Callers
     * must pass an even count: with an odd one, params[i + 1] runs past the end and throws.
     * Example: reportFavorite("a1", 3) yields action=favorite, objectId=a1, reminder=3, plus event
     * and profile.
     */
    private void sendReport(String... params) {
        if (isActive) {
            Map<String, Object> map = getDynamicDefaults();

            // Pairs are put after the defaults, so a caller key named "event" or "profile"
            // replaces the default value.
            for (int i = 0; i < params.length; i += 2) {
                final String key = params[i];
                final String val = params[i + 1];
                map.put(key, val);
            }

            try {
                KeenClient.client().addEvent(appId, map);
            } catch (KeenException e) {
                Timber.e(e, "Keen.io addEvent error. params: %s", Arrays.toString(params));
            }
        }
    }

    public void reportInstall() {
        sendReport(ACTION, "install");
    }

    public void reportSession() {
        sendReport(ACTION, "session");
    }

    /**
     * Reads f.id and f.type directly, so f must not be null.
     */
    public void reportFeature(Feature f) {
        sendReport(ACTION, "root",
                OBJECT_ID, f.id,
                OBJECT_TYPE, f.type);
    }

    public void reportObjectDetails(String featureId, String type, String id) {
        sendReport(ACTION, "details",
                OBJECT_ID, id,
                OBJECT_TYPE, type,
                "parentId", featureId);
    }

    /**
     * Every value travels as a string, so the int reminder is converted first.
     */
    public void reportFavorite(String id, int reminder) {
        sendReport(ACTION, "favorite",
                OBJECT_ID, id,
                "reminder", Integer.toString(reminder));
    }

    public void reportProfileCreated() {
        sendReport(ACTION, "profile");
    }

    public void reportMadePost(String postId) {
        sendReport(ACTION, "post",
                OBJECT_ID, postId);
    }

    public void reportMadePhoto(String photoId) {
        sendReport(ACTION, "photo",
                OBJECT_ID, photoId);
    }

    public void reportChatSend(String msgId) {
        sendReport(ACTION, "chat",
                OBJECT_ID, msgId);
    }

    public void reportLike(String likeId) {
        sendReport(ACTION, "like",
                OBJECT_ID, likeId);
    }

    public void reportReply(String replyId) {
        sendReport(ACTION, "reply",
                OBJECT_ID, replyId);
    }

    public void reportCheckin(String id, boolean isFirstTimeCheckIn) {
        sendReport(ACTION, "checkin",
                OBJECT_ID, id,
                "firstTime", Boolean.toString(isFirstTimeCheckIn));
    }

    public void reportCheckout(String id) {
        sendReport(ACTION, "checkout",
                OBJECT_ID, id);
    }

    public void reportViewTimeline() {
        sendReport(ACTION, "view",
                TARGET, "timeline");
    }

    /**
     * All three view reports share action "view" and differ by target: timeline alone, activity
     * with an owner, or content with an owner and a content id.
     */
    public void reportViewActivityScreenOf(String ownerId) {
        sendReport(ACTION, "view",
                TARGET, "activity",
                OWNER, ownerId);
    }

    public void reportViewContentScreenOf(String ownerId, String contentId) {
        sendReport(ACTION, "view",
                TARGET, "content",
                OWNER, ownerId,
                "content", contentId);
    }
}
