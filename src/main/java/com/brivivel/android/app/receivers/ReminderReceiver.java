/*
 * Schedules and cancels session reminders through AlarmManager and turns each delivered alarm into
 * a notification. setAlarm packs the session's ids, name and lead time into a broadcast aimed at
 * this receiver, timed to fire that many minutes before the session starts. onReceive reads those
 * extras back and posts a notification that opens the session in a modal activity. Alarms are told
 * apart by the session id placed as the intent's category, so cancel must rebuild the intent
 * through the same helper to reach the same alarm.
 */
package com.brivivel.android.app.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.fragments.guide.SessionFragment;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Fixed notification id; the per-session tag in notify is what keeps reminders for different
     * sessions apart.
     */
    private static final int REMINDER_ID = 465;
    private static final String SESSION_ID = "sessionId";
    private static final String SESSION_NAME = "sessionName";
    private static final String APP_ID = "appId";
    private static final String EVENT_ID = "eventId";
    private static final String REMINDER_MIN = "reminder_in_minutes";

    private static final String BRIVIVEL_REMINDER_ACTION = "BRIVIVEL.REMINDER_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String appId = intent.getStringExtra(APP_ID);
        final String eventId = intent.getStringExtra(EVENT_ID);
        // Expects the sessionId extra, which setAlarm always puts; its hash also serves as the
        // request code below.
        final String sessionId = intent.getStringExtra(SESSION_ID);
        final String sessionName = intent.getStringExtra(SESSION_NAME);
        // Falls back to 10 minutes when the extra is absent.
        final int reminderInMinutes = intent.getIntExtra(REMINDER_MIN, 10);

        final SessionFragment fragment = SessionFragment.newInstance(sessionId);
        final Intent modalIntent = ModalEventActivity.intent(context, appId, eventId, fragment);
        // One request code a session, so each reminder keeps its own session's extras.
        final PendingIntent contentIntent = PendingIntent.getActivity(context,
                sessionId.hashCode(),
                modalIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // With a session named Keynote and 15 minutes this reads "Keynote in 15 minutes.", used as
        // both the short and the expanded text.
        final String text = String.format("%s in %d minutes.", sessionName, reminderInMinutes);
        notify(context, sessionId, text, text, contentIntent);
    }

    /**
     * Posts a notification titled with the app name that plays the default notification sound,
     * applies the platform defaults and dismisses itself when tapped.
     */
    private void notify(Context context, String id, String text, String description, PendingIntent contentIntent) {
        final Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final Notification n = new NotificationCompat.Builder(context)
                .setSound(ringtone)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(contentIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();

        final NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Tag and id together identify the notification, so a second reminder for the same session
        // replaces the first while other sessions keep theirs.
        manager.notify("reminder_" + id, REMINDER_ID, n);
    }

    public static void setAlarm(Context context,
                                String appId,
                                String eventId,
                                String sessionId,
                                String sessionName,
                                Date sessionStart,
                                int reminderInMinutes) {

        // For a session starting at 10:00 with a 15 minute lead, the alarm time is 9:45; if that
        // moment has already passed, nothing is scheduled.
        final long reminderTime = sessionStart.getTime()
                - TimeUnit.MINUTES.toMillis(reminderInMinutes);
        if (reminderTime > System.currentTimeMillis()) {

            // Extras do not take part in matching pending intents, so the category from the helper
            // is what separates one session's alarm from another's despite the shared request code
            // 0.
            final Intent intent = createReminderIntent(context, sessionId);
            intent.putExtra(SESSION_ID, sessionId);
            intent.putExtra(SESSION_NAME, sessionName);
            intent.putExtra(APP_ID, appId);
            intent.putExtra(EVENT_ID, eventId);
            intent.putExtra(REMINDER_MIN, reminderInMinutes);

            // FLAG_UPDATE_CURRENT keeps an existing pending intent for the session but swaps in
            // these extras, so setting again updates the name and lead time and replaces the
            // earlier alarm.
            final PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                    Context.ALARM_SERVICE);

            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device to deliver the
            // broadcast.
            alarmManager.set(AlarmManager.RTC_WAKEUP, reminderTime, pIntent);
        }
    }

    /**
     * Cancels one session's alarm by building an intent equal in action, component and category to
     * the one setAlarm used.
     */
    public static void cancel(Context context, final String sessionId) {
        final Intent intent = createReminderIntent(context, sessionId);

        final PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);

        alarmManager.cancel(pIntent);
    }

    private static Intent createReminderIntent(Context context, final String sessionId) {
        final Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(BRIVIVEL_REMINDER_ACTION);
        intent.addCategory(sessionId);
        return intent;
    }
}
