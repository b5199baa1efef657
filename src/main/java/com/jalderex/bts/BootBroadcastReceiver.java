/*
 * Reacts to the boot-completed broadcast by obtaining the RegimeStore instance; any other
 * broadcast is only logged.
 */
package com.jalderex.bts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalderex.bts.stores.RegimeStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootBroadcastReceiver extends BroadcastReceiver
{
    private static Logger sLogger = LoggerFactory.getLogger(BootBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent)
    {
        sLogger.debug("received intent");
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            maintainNotifications(context);
        }
    }

    private void maintainNotifications(Context context)
    {
        sLogger.debug("maintaining notifications");
        // The returned store is discarded, so the call matters only for what getInstance does when
        // it creates or fetches the instance.
        RegimeStore.getInstance(context);
    }
}
