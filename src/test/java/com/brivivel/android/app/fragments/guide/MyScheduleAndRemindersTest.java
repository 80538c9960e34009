package com.brivivel.android.app.fragments.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.model.briefcase.ScheduleBriefcase;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Session;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Issue 7, job 2: adding sessions to my schedule with a reminder, and the reminder itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MyScheduleAndRemindersTest {

    private static final String KEYNOTE = "Opening keynote: Apps by the lake";

    @Test
    public void aSessionAddedWithAReminderNotifiesBeforeItStartsAndTheNotificationOpensIt() throws Exception {
        MainActivity main = startApp();
        LocalDate tomorrow = LocalDate.now(ZoneId.of("Europe/Amsterdam")).plusDays(1);
        moveKeynoteTo(main, tomorrow);
        tap(reminderText(main, "Schedule"));

        longPress(reminderText(main, KEYNOTE));
        tap(reminderText(main, "15 min"));

        ScheduleBriefcase saved = keynoteEntry(main);
        assertEquals(15, saved.attrs.reminder);
        assertFalse(saved.isBriefcaseHidden());
        assertNotNull(reminderText(main, KEYNOTE).getCompoundDrawables()[0]);
        // 10:00 at the event (Europe/Amsterdam), less 15 minutes.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(tomorrow.atTime(9, 45).atZone(ZoneId.of("Europe/Amsterdam")).toInstant().toEpochMilli(),
                alarm.triggerAtTime);

        alarm.operation.send();
        idle();
        List<Notification> shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(KEYNOTE + " in 15 minutes.", shadowOf(shown.get(0)).getContentText().toString());

        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        ModalEventActivity modal = Robolectric.buildActivity(ModalEventActivity.class, open).setup().get();
        idle();
        assertTrue(modal.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SessionFragment);
        assertEquals(KEYNOTE, ((TextView) modal.findViewById(R.id.title_text_view)).getText().toString());
    }

    @Test
    public void removingTheSessionHidesItsEntryAndCancelsTheReminder() {
        MainActivity main = startApp();
        moveKeynoteTo(main, LocalDate.now(ZoneId.of("Europe/Amsterdam")).plusDays(1));
        tap(reminderText(main, "Schedule"));
        ListView day = listOf(reminderText(main, KEYNOTE));
        Object shownList = day.getAdapter();
        longPress(reminderText(main, KEYNOTE));
        tap(reminderText(main, "30 min"));
        // Each change of my schedule builds the day's list again (in the background).
        for (int i = 0; i < 50 && day.getAdapter() == shownList; i++) {
            idle();
        }
        assertNotNull(alarms().getNextScheduledAlarm());

        longPress(reminderText(main, KEYNOTE));
        tap(reminderText(main, "Yes"));

        assertTrue(keynoteEntry(main).isBriefcaseHidden());
        assertNull(alarms().getNextScheduledAlarm());
        assertNull(reminderText(main, KEYNOTE).getCompoundDrawables()[0]);
    }

    @Test
    public void noAlertOrASessionAlreadyBegunIsKeptWithoutAReminder() {
        MainActivity main = startApp();
        moveKeynoteTo(main, LocalDate.now(ZoneId.of("Europe/Amsterdam")).plusDays(1));
        tap(reminderText(main, "Schedule"));

        longPress(reminderText(main, KEYNOTE));
        tap(reminderText(main, "No alert"));
        assertEquals(0, keynoteEntry(main).attrs.reminder);
        assertNull(alarms().getNextScheduledAlarm());

        // The rest of the shipped schedule (September 2025) has already begun.
        tap(main.findViewById(R.id.next_button));
        longPress(reminderText(main, "Web apps that feel native"));
        tap(reminderText(main, "1 hour"));
        assertEquals(2, main.getBriefcaseHelper().getBriefcasesByType(ScheduleBriefcase.class).size());
        assertNull(alarms().getNextScheduledAlarm());
    }

    private static ListView listOf(View row) {
        View view = row;
        while (!(view instanceof ListView)) {
            view = (View) view.getParent();
        }
        return (ListView) view;
    }

    /** Gives the keynote a start of 10:00 on the given day, written as the config writes times. */
    private static void moveKeynoteTo(MainActivity main, LocalDate day) {
        AppStageConfig config = main.getHoustonProvider().getApplicationConfig().toBlocking().first();
        ScheduleFeature schedule = config.data.getFeaturesByClass(ScheduleFeature.class).get(0);
        Session keynote = schedule.days.get(0).sessions.get(0);
        keynote.startTime = new Date(day.atTime(LocalTime.of(10, 0)).toInstant(ZoneOffset.UTC).toEpochMilli());
        keynote.endTime = new Date(keynote.startTime.getTime() + 3600000L);
    }

    private static ScheduleBriefcase keynoteEntry(MainActivity main) {
        for (ScheduleBriefcase entry : main.getBriefcaseHelper().getBriefcasesByType(ScheduleBriefcase.class)) {
            if ("s-opening".equals(entry.attrs.session)) {
                return entry;
            }
        }
        throw new AssertionError("no schedule entry for the keynote");
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static MainActivity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** Runs the main looper (crossfades and the panes' one-second pauses included) and lets loads finish. */
    private static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static TextView reminderText(MainActivity main, String text) {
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

    private static void longPress(View view) {
        View v = view;
        while (!v.isLongClickable()) {
            v = (View) v.getParent();
        }
        v.performLongClick();
        idle();
    }
}
