// Stand-in for Keen IO's Android client KeenClient (not served by any registry): queues analytics events and hands them on at upload; no Keen server is reached.
package io.keen.client.android;

import android.content.Context;
import android.text.TextUtils;

import io.keen.client.android.exceptions.KeenException;
import io.keen.client.android.exceptions.KeenInitializationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One shared client, set up by {@link #initialize}. Events added to a collection wait in a queue
 * with the global properties merged in; {@link #upload} hands every queued event on (here: to
 * the uploaded list, as no Keen server is reached) and then calls back.
 */
public class KeenClient {

    private static KeenClient sClient;

    private final String mProjectId;
    private Map<String, Object> mGlobalProperties = Collections.emptyMap();
    /** Collection name to its events, in the order they were added. */
    private final Map<String, List<Map<String, Object>>> mQueue = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> mUploaded = new LinkedHashMap<>();

    private KeenClient(String projectId) {
        mProjectId = projectId;
    }

    /**
     * Sets up the shared client for a project. The read key is only needed for queries, which
     * this client does not make.
     *
     * @throws KeenInitializationException when a context, project id or write key is missing
     */
    public static synchronized void initialize(Context context, String projectId, String writeKey,
                                               String readKey) throws KeenInitializationException {
        if (context == null) {
            throw new KeenInitializationException("Android Context cannot be null");
        }
        if (TextUtils.isEmpty(projectId)) {
            throw new KeenInitializationException("Invalid project id specified: " + projectId);
        }
        if (TextUtils.isEmpty(writeKey)) {
            throw new KeenInitializationException("Invalid write key specified: " + writeKey);
        }
        if (sClient == null || !sClient.mProjectId.equals(projectId)) {
            sClient = new KeenClient(projectId);
        }
    }

    /**
     * @throws IllegalStateException when {@link #initialize} has not succeeded yet
     */
    public static synchronized KeenClient client() {
        if (sClient == null) {
            throw new IllegalStateException("Please call KeenClient.initialize() before requesting the client");
        }
        return sClient;
    }

    /**
     * Properties added to every event added from now on; an event's own value wins.
     */
    public synchronized void setGlobalProperties(Map<String, Object> globalProperties) {
        mGlobalProperties = globalProperties == null
                ? Collections.<String, Object>emptyMap()
                : new HashMap<>(globalProperties);
    }

    /**
     * Queues an event for the named collection until the next {@link #upload}.
     *
     * @throws KeenException when the collection name or the event is missing
     */
    public synchronized void addEvent(String eventCollection, Map<String, Object> event) throws KeenException {
        if (TextUtils.isEmpty(eventCollection)) {
            throw new KeenException("You must specify a non-null, non-empty event collection: " + eventCollection);
        }
        if (event == null) {
            throw new KeenException("You must specify a non-null event");
        }
        final Map<String, Object> queued = new HashMap<>(mGlobalProperties);
        queued.putAll(event);
        List<Map<String, Object>> events = mQueue.get(eventCollection);
        if (events == null) {
            events = new ArrayList<>();
            mQueue.put(eventCollection, events);
        }
        events.add(queued);
    }

    /**
     * Hands every queued event on, empties the queue, then calls back (when a callback is given).
     */
    public void upload(UploadFinishedCallback callback) {
        synchronized (this) {
            for (Map.Entry<String, List<Map<String, Object>>> entry : mQueue.entrySet()) {
                List<Map<String, Object>> uploaded = mUploaded.get(entry.getKey());
                if (uploaded == null) {
                    uploaded = new ArrayList<>();
                    mUploaded.put(entry.getKey(), uploaded);
                }
                // Every event counts as sent here; the real client keeps events whose upload fails
                // for a later try.
                uploaded.addAll(entry.getValue());
            }
            mQueue.clear();
        }
        if (callback != null) {
            callback.callback();
        }
    }

    /**
     * The events handed on by {@link #upload} so far, by collection (stand-in accessor for tests).
     */
    public synchronized Map<String, List<Map<String, Object>>> getUploadedEvents() {
        final Map<String, List<Map<String, Object>>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> entry : mUploaded.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }
}
