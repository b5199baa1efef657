/*
 * Turns an alarm broadcast into a single reminder notification. The identifiers in the alarm are
 * looked up in RegimeStore, and only the scheduled groups that are still found are kept, together
 * with their body region names. When at least one group remains, the notification lists those
 * region names, and tapping it opens ScheduledGroupActivity for those groups.
 */
package com.jalderex.bts;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.jalderex.bts.model.ScheduledGroup;
import com.jalderex.bts.stores.RegimeStore;

import java.util.ArrayList;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives AlarmController's alarms and posts a reminder that opens the alarm's scheduled groups.
 */
public class NotificationPublisher extends BroadcastReceiver
{
    private static final Logger sLogger = LoggerFactory.getLogger(NotificationPublisher.class);
    /**
     * A fixed id means each new reminder replaces the one already shown rather than adding a
     * second.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // AlarmController writes the identifiers comma-separated into the data URI.
        String identifiers = intent.getData().getSchemeSpecificPart();
        sLogger.debug("received alarm for {}", identifiers);

        RegimeStore regimeStore = RegimeStore.getInstance(context);
        ArrayList<UUID> groupIdentifiers = new ArrayList<>();
        ArrayList<String> regionNames = new ArrayList<>();
        // For example, "a,b" gives two lookups; an identifier with no matching group is skipped,
        // and text that is not a UUID makes UUID.fromString throw.
        for (String identifier : identifiers.split(",")) {
            ScheduledGroup scheduledGroup = regimeStore.findScheduledGroup(UUID.fromString(identifier));
            if (scheduledGroup != null) {
                groupIdentifiers.add(scheduledGroup.getIdentifier());
                regionNames.add(scheduledGroup.getGroup().getBodyRegion().getName());
            }
        }

        // An alarm left over from a replaced regime names no group that still exists.
        if (groupIdentifiers.isEmpty())
            return;

        Intent groupIntent = new Intent(context, ScheduledGroupActivity.class);
        // The flag is needed because the activity is started from a receiver's context rather than
        // from an activity.
        groupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        groupIntent.putExtra(ScheduledGroupActivity.EXTRA_SCHEDULED_GROUP_IDENTIFIERS,
                groupIdentifiers.toArray(new UUID[groupIdentifiers.size()]));
        // With request code 0 and FLAG_UPDATE_CURRENT the same PendingIntent is reused, and its
        // extras are replaced by this alarm's identifiers.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, groupIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(TextUtils.join(", ", regionNames))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
