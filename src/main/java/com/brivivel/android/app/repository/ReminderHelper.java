/*
 * Reconciles per-session reminder alarms with the schedule briefcase entries.
 * updateReminderNotifications snapshots the entries, waits for the first application config and
 * hands both to updateAlarms. For each entry with a session id, updateAlarms either cancels its
 * alarm through ReminderReceiver or sets it once findSession has found the session in a schedule
 * feature. When the alarm is set, realStart supplies its time.
 */
package com.brivivel.android.app.repository;

import android.content.Context;
import android.text.TextUtils;

import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.model.briefcase.ScheduleBriefcase;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.receivers.ReminderReceiver;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

/**
 * Keeps the session reminder alarms in step with the schedule entries of the briefcase.
 */
@Singleton
public class ReminderHelper {

    private final Context mContext;
    private final BriefcaseHelper mBriefcaseHelper;
    private final HoustonProvider mHoustonProvider;
    private final String mAppId;
    private final String mEventId;

    @Inject
    public ReminderHelper(Context context,
                          BriefcaseHelper briefcaseHelper,
                          HoustonProvider houstonProvider,
                          @AppId String appId,
                          @EventId String eventId) {
        mContext = context;
        mBriefcaseHelper = briefcaseHelper;
        mHoustonProvider = houstonProvider;
        mAppId = appId;
        mEventId = eventId;
    }

    /**
     * Sets an alarm for every shown schedule entry with a reminder and cancels the alarms of the
     * others (removed entries, no reminder, or sessions missing from the current config).
     */
    public void updateReminderNotifications() {
        // Entries are read synchronously now, before the config arrives, so the alarms match the
        // briefcase as it stood at this call.
        final List<ScheduleBriefcase> entries = mBriefcaseHelper.getBriefcasesByType(ScheduleBriefcase.class);
        // first() handles only the first config emitted, so a later config does not rerun the
        // update; a failure is only logged.
        mHoustonProvider.getApplicationConfig()
                .first()
                .subscribe(config -> updateAlarms(config, entries),
                        ex -> Timber.e(ex, "can not update reminders"));
    }

    private void updateAlarms(AppStageConfig config, List<ScheduleBriefcase> entries) {
        // A missing config or data yields no schedules, so every entry with an active reminder
        // reaches the cancel branch below.
        final List<ScheduleFeature> schedules = (config != null && config.data != null)
                ? config.data.getFeaturesByClass(ScheduleFeature.class)
                : Collections.<ScheduleFeature>emptyList();

        for (ScheduleBriefcase entry : entries) {
            final String sessionId = entry.attrs != null ? entry.attrs.session : null;
            // An entry without a session id has no alarm key, so its alarm is neither set nor
            // cancelled.
            if (sessionId == null) {
                continue;
            }
            if (entry.isBriefcaseHidden() || entry.attrs.reminder <= 0) {
                ReminderReceiver.cancel(mContext, sessionId);
                continue;
            }

            ScheduleFeature schedule = null;
            Session session = null;
            for (ScheduleFeature feature : schedules) {
                // session is overwritten for each feature, so when no feature matches it ends
                // null.
                session = findSession(feature, sessionId);
                if (session != null) {
                    // schedule is set only together with session, so realStart always receives the
                    // feature that holds the session.
                    schedule = feature;
                    break;
                }
            }

            if (session == null || session.startTime == null) {
                ReminderReceiver.cancel(mContext, sessionId);
            } else {
                ReminderReceiver.setAlarm(mContext, mAppId, mEventId, sessionId, session.title,
                        realStart(session.startTime, schedule), entry.attrs.reminder);
            }
        }
    }

    private static Session findSession(ScheduleFeature feature, String sessionId) {
        if (feature.days == null) {
            return null;
        }
        for (Day day : feature.days) {
            if (day.sessions == null) {
                continue;
            }
            for (Session session : day.sessions) {
                // Comparing from the known id lets sessions with a null id simply not match.
                if (sessionId.equals(session.id)) {
                    return session;
                }
            }
        }
        return null;
    }

    /**
     * Session times hold the event's local wall-clock time written as UTC (screens show them with
     * FORMAT_UTC). The real start is that wall-clock time in the schedule's time zone, or in the
     * device's zone when the schedule names none.
     */
    private static Date realStart(Date wallClockStart, ScheduleFeature schedule) {
        final String zoneId = schedule.settings != null ? schedule.settings.timeZone : null;
        // TimeZone.getTimeZone returns GMT for an id it does not know.
        final TimeZone zone = TextUtils.isEmpty(zoneId)
                ? TimeZone.getDefault()
                : TimeZone.getTimeZone(zoneId);
        final long wallClock = wallClockStart.getTime();
        // Subtracting the zone's offset turns wall-clock time into real time: 10:00 stored as UTC,
        // in a zone of UTC+2 (offset 7,200,000 ms), gives 08:00 UTC, which is 10:00 there.
        return new Date(wallClock - zone.getOffset(wallClock));
    }
}
