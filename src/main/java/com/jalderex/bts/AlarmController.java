/*
 * Turns a regime's scheduled groups into AlarmManager alarms that broadcast to
 * NotificationPublisher, and cancels them again. Both public methods fetch the regime's groups
 * bucketed by date as of now and handle one alarm per bucket. An alarm is identified by a data URI
 * of the bucket's comma-joined UUIDs. Cancelling therefore finds an alarm only when the bucket
 * yields the same UUIDs in the same order as when it was scheduled.
 */
package com.jalderex.bts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.jalderex.bts.model.Regime;
import com.jalderex.bts.model.ScheduledGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmController
{
    private static final Logger sLogger = LoggerFactory.getLogger(AlarmController.class);

    public static void removeScheduledAlarms(Context context, Regime regime)
    {
        sLogger.debug("removing scheduled alarms for regime {}", regime);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Date now = new Date();
        Collection<List<ScheduledGroup>> groupedScheduledGroups = regime.getScheduledGroupsGroupedByDate(now);

        for (List<ScheduledGroup> scheduledGroups : groupedScheduledGroups) {
            removeScheduledAlarm(context, alarmManager, scheduledGroups);
        }
    }

    public static void scheduleAlarms(Context context, Regime regime)
    {
        sLogger.debug("scheduling alarms for regime {}", regime);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Date now = new Date();
        Collection<List<ScheduledGroup>> groupedScheduledGroups = regime.getScheduledGroupsGroupedByDate(now);

        for (List<ScheduledGroup> scheduledGroups : groupedScheduledGroups) {
            scheduleAlarm(context, alarmManager, scheduledGroups);
        }
    }

    private static void removeScheduledAlarm(Context context, AlarmManager alarmManager, List<ScheduledGroup> scheduledGroups)
    {
        sLogger.debug("removing alarm for {}", TextUtils.join(",", getIdentifiers(scheduledGroups)));

        // No handle is stored: AlarmManager matches by an equal Intent, so rebuilding it from the
        // same groups finds the earlier alarm.
        PendingIntent pendingIntent = buildPendingIntent(context, scheduledGroups);
        alarmManager.cancel(pendingIntent);
    }

    private static void scheduleAlarm(Context context, AlarmManager alarmManager, List<ScheduledGroup> scheduledGroups)
    {
        // The alarm fires at the first group's date, so the list must not be empty.
        Date alarmDate = scheduledGroups.get(0).getScheduledDate();
        sLogger.debug("scheduling alarm for {}: {}", alarmDate.toString(), TextUtils.join(",", getIdentifiers(scheduledGroups)));

        PendingIntent pendingIntent = buildPendingIntent(context, scheduledGroups);

        // RTC_WAKEUP uses wall-clock milliseconds and wakes the device if it is asleep at that
        // time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmDate.getTime(), pendingIntent);
    }

    private static PendingIntent buildPendingIntent(Context context, List<ScheduledGroup> scheduledGroups)
    {
        Intent intent = new Intent(context, NotificationPublisher.class);

        String identifiers = TextUtils.join(",", getIdentifiers(scheduledGroups));
        // Intent equality includes the data URI, so despite the shared request code 0 each
        // distinct identifier set gets its own PendingIntent and alarm; e.g. "A,B" and "C" stay
        // separate.
        Uri uri = Uri.fromParts("bts-scheduled-groups", identifiers, null);
        intent.setData(uri);

        // With FLAG_UPDATE_CURRENT a matching PendingIntent is reused, so scheduling the same
        // groups again replaces the earlier alarm rather than adding another.
        return PendingIntent.getBroadcast(context, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static List<UUID> getIdentifiers(List<ScheduledGroup> scheduledGroups)
    {
        ArrayList<UUID> identifiers = new ArrayList<>(scheduledGroups.size());
        for (ScheduledGroup scheduledGroup : scheduledGroups) {
            identifiers.add(scheduledGroup.getIdentifier());
        }

        return identifiers;
    }
}
