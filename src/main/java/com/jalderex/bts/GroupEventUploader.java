/*
 * Uploads the pending pain-scale events of each stored group event to the web service, tagged with
 * the current regime and the group's body region identifier. attemptSync does the network work on
 * the calling thread, and attemptSyncInBackground wraps it in an AsyncTask. The store is reloaded
 * for the regime only after a pass in which no submission threw.
 */
package com.jalderex.bts;

import android.content.Context;
import android.os.AsyncTask;

import com.jalderex.bts.model.Event;
import com.jalderex.bts.model.GroupEvent;
import com.jalderex.bts.model.Regime;
import com.jalderex.bts.stores.GroupEventStore;
import com.jalderex.bts.stores.RegimeStore;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupEventUploader {
    private static Logger sLogger = LoggerFactory.getLogger(GroupEventUploader.class);

    /**
     * Runs attemptSync off the main thread.
     */
    public static void attemptSyncInBackground(final Context context)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... unused)
            {
                new GroupEventUploader().attemptSync(context);
                return null;
            }
        }.execute();
    }

    /**
     * A regime must be present in RegimeStore, because its identifier is read for every submission
     * and for the reload.
     */
    public void attemptSync(Context context)
    {
        GroupEventStore eventStore = GroupEventStore.getInstance(context);
        Regime regime = RegimeStore.getInstance(context).getRegime();
        StretchWebService webService = StretchWebService.getInstance(context);
        boolean success = true;

        for (GroupEvent groupEvent : eventStore.getGroupEvents())
        {
            ArrayList<Event> pendingEvents = groupEvent.getPendingEvents();
            for (Event event : pendingEvents)
            {
                sLogger.debug(String.format( "uploading attempt for region %s(%d) with value %d (id = %d) on date %s",
                        groupEvent.getBodyRegionName(),
                        groupEvent.getBodyRegionIdentifier(),
                        event.getPainScaleRanking(),
                        event.getPainScaleIdentifier(),
                        event.getAttemptDate().toString()));

                try
                {
                    webService.submitEvent(regime.getRegimeIdentifier(), groupEvent.getBodyRegionIdentifier(),
                            event);
                }catch ( Exception ex)
                {
                    sLogger.error("error uploading result", ex);
                    success = false;
                }
            }
        }
        // If even one submission threw, the reload is skipped and the store stays as it was before
        // the pass.
        if(success)
        {
            // reload the event store
            eventStore.reload(regime.getRegimeIdentifier(), null);
        }
    }

}
