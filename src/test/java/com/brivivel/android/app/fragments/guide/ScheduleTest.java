package com.brivivel.android.app.fragments.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.fragments.ScheduleFilteredByTracksFragment;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Issue 7, job 1: the schedule of the shipped config, from the guide dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ScheduleTest {

    private static final int MENU_TRACKS_OR_DONE = 1;

    @Test
    public void theScheduleShowsADayPerPageAndASessionOpensWithItsSpeakersAndDocuments() {
        MainActivity main = startApp();
        tap(scheduleText(main, "Schedule"));

        assertEquals("September 23, 2025", ((TextView) main.findViewById(R.id.pager_navigator)
                .findViewById(R.id.title_text_view)).getText().toString());
        assertNotNull(scheduleText(main, "08.00 AM"));
        assertNotNull(scheduleText(main, "Type that reads well on small screens"));
        tap(scheduleText(main, "Opening keynote: Apps by the lake"));

        assertTrue(content(main) instanceof SessionFragment);
        assertNotNull(scheduleText(main, "8:00\u202fAM - 9:00\u202fAM"));
        tap(scheduleText(main, "Speakers"));
        assertNotNull(scheduleText(main, "Ada Lindqvist"));
        tap(scheduleText(main, "Documents"));
        tap(scheduleText(main, "opening-keynote.pdf"));

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/lakeside-summit/files/opening-keynote.pdf", opened.getDataString());
    }

    @Test
    public void timesFollowTheDevices24HourSettingAndStayInTheEventsOwnTime() {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.TIME_12_24, "24");
        TimeZone deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            MainActivity main = startApp();
            tap(scheduleText(main, "Schedule"));

            assertNotNull(scheduleText(main, "09.00"));
            assertNotNull(scheduleText(main, "08:00 - 09:00"));
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void theTracksFilterKeepsAllExclusiveAndShowsOnlyTheChosenTracksSessions() {
        MainActivity main = startApp();
        tap(scheduleText(main, "Schedule"));
        shadowOf(main).clickMenuItem(MENU_TRACKS_OR_DONE);
        idle();

        tap(scheduleText(main, "Web"));
        assertFalse(checkBoxOf(main, "All").isChecked());
        tap(scheduleText(main, "All"));
        assertFalse(checkBoxOf(main, "Web").isChecked());
        tap(scheduleText(main, "Design"));
        assertFalse(checkBoxOf(main, "All").isChecked());
        shadowOf(main).clickMenuItem(MENU_TRACKS_OR_DONE);
        idle();

        assertTrue(content(main) instanceof ScheduleFilteredByTracksFragment);
        assertNotNull(scheduleText(main, "Type that reads well on small screens"));
        assertNotNull(scheduleText(main, "Accessible by default"));
        assertNull(find(main.findViewById(R.id.content_frame), "Offline first in practice"));
    }

    @Test
    public void aSessionWithoutFilesHasNoDocumentsTab() {
        MainActivity main = startApp();
        tap(scheduleText(main, "Schedule"));
        tap(scheduleText(main, "Offline first in practice"));

        assertEquals(View.VISIBLE, main.findViewById(R.id.speakers_text_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.documents_text_view).getVisibility());
    }

    private static MainActivity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    private static Object content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Runs the main looper while the pages load their sessions on background threads. */
    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The shown text in the content area, waited for while the day pages load in the background. */
    private static TextView scheduleText(MainActivity main, String text) {
        for (int i = 0; i < 100; i++) {
            TextView view = find(main.findViewById(R.id.content_frame), text);
            if (view != null) {
                return view;
            }
            idle();
        }
        throw new AssertionError("not shown: " + text);
    }

    private static TextView find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view as a finger would: its clickable ancestor, or its row in a list or grid. */
    private static void tap(View view) {
        View v = view;
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        }
        idle();
    }

    private static CheckBox checkBoxOf(MainActivity main, String track) {
        return (CheckBox) ((View) scheduleText(main, track).getParent()).findViewById(R.id.check_box);
    }
}
