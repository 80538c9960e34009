/*
 * Checks adding sessions to my schedule with a reminder, the alarm the reminder sets, the
 * notification it posts and the session that notification opens, as well as removal and the cases
 * that set no alarm. startWithSessionsOn moves the first sessions to a chosen day before the app
 * starts, so the alarm times can be worked out from the event's zone. choose performs one schedule
 * change and waits for the day's list to be rebuilt, and the remaining helpers read the saved
 * ScheduleBriefcase and the Robolectric shadows of the alarm and notification services.
 */
package com.brivivel.android.app.fragments.guide;

import static com.brivivel.android.app.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseActivity;
import com.brivivel.android.app.model.briefcase.ScheduleBriefcase;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Issue 7, job 2: adding sessions to my schedule with a reminder, and the reminder itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MyScheduleAndRemindersTest {

    private static final String KEYNOTE = "Opening keynote: Apps by the lake";

    private static final String OFFLINE = "Offline first in practice";

    /**
     * The zone in which the app reads session times. The expected alarm instants are computed in
     * it.
     */
    private static final ZoneId EVENT_ZONE = ZoneId.of("Europe/Amsterdam");

    @Test
    public void aSessionAddedWithAReminderNotifiesBeforeItStartsAndTheNotificationOpensIt() throws Exception {
        // Tomorrow in the event's zone, so the moved sessions have not begun whatever the current
        // time.
        final LocalDate tomorrow = LocalDate.now(EVENT_ZONE).plusDays(1);
        final MainActivity main = startWithSessionsOn(tomorrow, 2);
        tap(shown(main, "Schedule"));

        choose(main, KEYNOTE, "15 min");

        final ScheduleBriefcase saved = keynoteEntry(main);
        assertEquals(15, saved.attrs.reminder);
        assertFalse(saved.isBriefcaseHidden());
        shown(main, KEYNOTE, MyScheduleAndRemindersTest::marked);
        // 10:00 at the event (Europe/Amsterdam), less 15 minutes.
        waitUntil("the reminder's alarm", () -> alarms().peekNextScheduledAlarm() != null);
        // The session is stored at 10:00 and read as 10:00 in the event's zone. Less the 15-minute
        // reminder, the alarm must fire at 9:45 there.
        assertEquals(tomorrow.atTime(9, 45).atZone(EVENT_ZONE).toInstant().toEpochMilli(),
                alarms().peekNextScheduledAlarm().triggerAtTime);

        // A second session, at 11:00, reminded an hour before: each reminder opens its own session.
        choose(main, OFFLINE, "1 hour");
        waitUntil("the second alarm", () -> alarms().getScheduledAlarms().size() == 2);
        // Sending each alarm's PendingIntent fires it at once instead of waiting for its trigger
        // time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarm.operation.send();
        }
        waitUntil("both notifications", () -> notifications().getAllNotifications().size() == 2);
        // The second session starts at 11:00 and its "1 hour" choice reads as 60 minutes in the
        // text. Each notification must open its own session, not whichever was added last.
        assertEquals(KEYNOTE, sessionOpenedBy(KEYNOTE + " in 15 minutes."));
        assertEquals(OFFLINE, sessionOpenedBy(OFFLINE + " in 60 minutes."));
    }

    @Test
    public void removingTheSessionHidesItsEntryAndCancelsTheReminder() throws IOException {
        final MainActivity main = startWithSessionsOn(LocalDate.now(EVENT_ZONE).plusDays(1), 1);
        tap(shown(main, "Schedule"));
        choose(main, KEYNOTE, "30 min");
        shown(main, KEYNOTE, MyScheduleAndRemindersTest::marked);
        waitUntil("the reminder's alarm", () -> alarms().peekNextScheduledAlarm() != null);

        // The "Yes" choice in the row removes the session. Its entry must become hidden rather
        // than disappear, its alarm must be cancelled, and the mark must go.
        choose(main, KEYNOTE, "Yes");

        waitUntil("the keynote's entry hidden", () -> keynoteEntry(main).isBriefcaseHidden());
        waitUntil("the alarm cancelled", () -> alarms().peekNextScheduledAlarm() == null);
        shown(main, KEYNOTE, title -> !marked(title));
    }

    @Test
    public void noAlertOrASessionAlreadyBegunIsKeptWithoutAReminder() throws IOException {
        final MainActivity main = startWithSessionsOn(LocalDate.now(EVENT_ZONE).plusDays(1), 1);
        tap(shown(main, "Schedule"));

        choose(main, KEYNOTE, "No alert");
        // "No alert" keeps the session with a reminder of 0 and sets no alarm.
        assertEquals(0, keynoteEntry(main).attrs.reminder);
        assertNull(alarms().peekNextScheduledAlarm());

        // The rest of the shipped schedule (September 2025) has already begun.
        tap(main.findViewById(R.id.next_button));
        choose(main, "Web apps that feel native", "1 hour");
        assertEquals(2, main.getBriefcaseHelper().getBriefcasesByType(ScheduleBriefcase.class).size());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    /**
     * Starts the app with the first sessions of the first day (the keynote, then the next) moved to
     * the day, from 10:00 an hour apart, written as the config writes times.
     */
    private static MainActivity startWithSessionsOn(LocalDate day, int sessions) throws IOException {
        saveServersConfigVersion(data -> {
            final JsonNode firstDay = feature(data, "f-schedule").path("days").get(0).path("sessions");
            for (int i = 0; i < sessions; i++) {
                // The day's 10+i o'clock is encoded as if it were UTC, because the config stores
                // the event's wall-clock time that way; the app reads it back in the event zone.
                // Each session lasts 3600000 ms, one hour, so with i = 1 the second session runs
                // from 11:00 to 12:00.
                final long start = day.atTime(10 + i, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
                ((ObjectNode) firstDay.get(i)).put("startTime", start).put("endTime", start + 3600000L);
            }
        });
        return startApp();
    }

    /** Whether the session's title shows the mark of a session in my schedule. */
    private static boolean marked(TextView title) {
        // The mark is a left compound drawable on the title.
        return title.getCompoundDrawables()[0] != null;
    }

    /**
     * Long-presses the session, picks the choice in its row and waits until its day's list is built
     * again, as each change of my schedule builds it (in the background).
     */
    private static void choose(MainActivity main, String session, String choice) {
        View view = shown(main, session);
        longPress(view);
        // Climbs from the session's text to its day's ListView, so the session must be shown
        // inside one.
        while (!(view instanceof ListView)) {
            view = (View) view.getParent();
        }
        final ListView day = (ListView) view;
        // Kept by reference: the wait ends only once the list holds a different adapter object,
        // which shows the background rebuild has finished.
        final Object shownList = day.getAdapter();
        tap(shown(day, choice));
        waitUntil("the day's list built again", () -> day.getAdapter() != shownList);
    }

    /**
     * Picks the entry whose session is "s-opening", the keynote's id.
     */
    private static ScheduleBriefcase keynoteEntry(MainActivity main) {
        return saved(main, ScheduleBriefcase.class, entry -> "s-opening".equals(entry.attrs.session));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Taps the notification with the text, as a user does, and gives the title of the session that opens. */
    private static String sessionOpenedBy(String text) {
        Notification tapped = null;
        // Checks all notifications for one with exactly this content text; if several match, the
        // last one wins.
        for (Notification notification : notifications().getAllNotifications()) {
            tapped = text.equals(shadowOf(notification).getContentText().toString()) ? notification : tapped;
        }
        assertNotNull("no notification " + text, tapped);
        // Starts the intent saved in the notification's content PendingIntent as a new activity,
        // then waits for the session screen to fill in its title.
        final BaseActivity opened = start(shadowOf(tapped.contentIntent).getSavedIntent());
        content(opened, SessionFragment.class);
        final TextView title = (TextView) opened.findViewById(R.id.title_text_view);
        waitUntil("the session's title", () -> title.length() > 0);
        return title.getText().toString();
    }
}
