/*
 * Checks what the app uploads to KeenClient by reading the client's uploaded events for the
 * "brivivel-demo" key. Because the client outlives a single test, startServer uploads whatever is
 * still queued and records how many events exist, and uploaded() returns only those added after
 * that count. Tests launch the app with startApp, drive MainActivity through pause, stop and
 * restart, and compare the "action" of each event in order. awayFor shifts the stored stop time
 * back so the app sees time passed.
 */
package com.brivivel.android.app.activities;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brivivel.android.app.TestApplication;

import io.keen.client.android.KeenClient;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import server.StandInServer;

/**
 * The app's reports to Keen: queued while the app runs, uploaded when a screen stops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AnalyticsTest {

    private StandInServer mServer;
    /**
     * Offset into the uploaded list; events before it belong to earlier tests.
     */
    private int mUploadedBefore;

    @Before
    public void startServer() throws IOException {
        mServer = StandInServer.startForApp();
        // what earlier tests of this process left queued goes first
        KeenClient.client().upload(null);
        // Counted after the flush, so earlier queued events are not taken as this test's.
        mUploadedBefore = uploadedEvents().size();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void installSessionAndFeatureReportsAreUploadedWhenTheAppStops() throws IOException {
        saveServersConfigVersion(data -> { });
        ActivityController<MainActivity> main = startApp();
        openMenu(main.get(), "Speakers");
        // Picking a feature only queues its event; nothing is uploaded while the screen runs.
        assertEquals(Collections.emptyList(), uploaded());

        main.pause().stop();

        List<Map<String, Object>> uploaded = uploaded();
        // The third event, with action "root", is the Speakers pick.
        assertEquals(List.of("install", "session", "root"), actions(uploaded));
        Map<String, Object> feature = uploaded.get(2);
        assertEquals("f-speakers", feature.get("objectId"));
        assertEquals("speakers", feature.get("objectType"));
        assertEquals("Android", feature.get("platform"));
        assertEquals("", feature.get("event"));
    }

    @Test
    public void installIsReportedOnTheFirstRunOnly() {
        startApp().pause().stop();
        // Back to back, the second launch adds neither an install nor a session.
        startApp().pause().stop();

        assertEquals(List.of("install", "session"), actions(uploaded()));
    }

    @Test
    public void aSessionStartsAfterMoreThanTenSecondsAway() {
        ActivityController<MainActivity> main = startApp();
        main.pause().stop();
        // A stop and immediate restart stays in the same session.
        main.restart().resume().pause().stop();
        assertEquals(List.of("install", "session"), actions(uploaded()));

        // 10_001 ms is one millisecond past the ten seconds, so the next restart opens a new
        // session.
        awayFor(main.get(), 10_001);
        main.restart().resume();
        // a second screen started while the session runs is part of it
        Robolectric.buildActivity(MainActivity.class, new Intent(main.get().getIntent())).setup().pause().stop();

        // Exactly one more session: the second MainActivity added none.
        assertEquals(List.of("install", "session", "session"), actions(uploaded()));
    }

    @Test
    public void pickingAFeatureReportsItButNotTheMenusOwnEntries() {
        ActivityController<MainActivity> main = startApp();
        for (String name : List.of("Timeline", "People", "About")) {
            openMenu(main.get(), name);
        }
        main.pause().stop();

        // the timeline reports its own view
        List<Map<String, Object>> uploaded = uploaded();
        // Timeline adds its own "view" event, About a "root" event, People nothing.
        assertEquals(List.of("install", "session", "view", "root"), actions(uploaded));
        assertEquals("timeline", uploaded.get(2).get("target"));
        assertEquals("f-about", uploaded.get(3).get("objectId"));
    }

    // helpers //

    /** The launcher, followed to MainActivity as Screens.startApp does, whose lifecycle the test then drives. */
    private static ActivityController<MainActivity> startApp() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertTrue(next != null && MainActivity.class.getName().equals(next.getComponent().getClassName()));
        // The splash is stopped and destroyed before MainActivity is built from the intent it
        // started.
        splash.pause().stop().destroy();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        waitUntil("the start screen", () -> content(main.get()) != null);
        return main;
    }

    /**
     * Robolectric's System.currentTimeMillis() is the real clock: the time away is taken off the
     * stop time the app stored.
     */
    private static void awayFor(Context context, long millis) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored stop the current time is the base; e.g. a stop at T with 10_001 stores T
        // - 10_001.
        long stop = preferences.getLong("last_activity_stop", System.currentTimeMillis());
        preferences.edit().putLong("last_activity_stop", stop - millis).apply();
    }

    private static List<Map<String, Object>> uploadedEvents() {
        List<Map<String, Object>> events = KeenClient.client().getUploadedEvents().get("brivivel-demo");
        // Null when nothing was uploaded for the key; a fresh list keeps the subList in uploaded()
        // valid.
        return events != null ? events : new ArrayList<>();
    }

    /** The events this test's app uploaded. */
    private List<Map<String, Object>> uploaded() {
        List<Map<String, Object>> events = uploadedEvents();
        // E.g. 5 events before the test and 8 now gives the last 3.
        return events.subList(mUploadedBefore, events.size());
    }

    private static List<Object> actions(List<Map<String, Object>> events) {
        List<Object> actions = new ArrayList<>();
        for (Map<String, Object> event : events) {
            // Null for an event without an "action" field.
            actions.add(event.get("action"));
        }
        return actions;
    }
}
