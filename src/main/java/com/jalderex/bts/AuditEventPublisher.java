/*
 * Periodically uploads stored audit events to the web service on a timer driven by a Handler. Once
 * started, a runnable checks the AuditEventStore every DELAY_MILLIS. If events are waiting and no
 * upload is in progress, it sets mUploading and starts an AsyncTask chain: first re-authenticate
 * with cached credentials if the session has lapsed, then submit each event. Events that submit
 * successfully are removed and the store is saved; the rest stay for a later tick. Both tasks
 * clear mUploading when they end, which lets a later tick start a new upload.
 */
package com.jalderex.bts;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.jalderex.bts.model.AuditEvent;
import com.jalderex.bts.stores.AuditEventStore;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditEventPublisher
{
    private static final Logger sLogger = LoggerFactory.getLogger(AuditEventPublisher.class);

    /**
     * 3,600,000 ms / 360 = 10,000 ms, so the store is checked every ten seconds.
     */
    private static final long DELAY_MILLIS = (60 * 60 * 1000) / 360;
    private static AuditEventPublisher sInstance;

    private Context mContext;
    private Runnable mRunnable;
    private Handler mHandler;
    private boolean mRunning;
    private boolean mUploading;

    private AuditEventPublisher(Context context)
    {
        mContext = context;

        mRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                publishAuditEvents();
            }
        };
    }

    public static AuditEventPublisher getInstance(Context context)
    {
        // Only the first caller's context is kept; contexts passed later are ignored.
        if (null == sInstance)
            sInstance = new AuditEventPublisher(context);
        return sInstance;
    }

    public void start()
    {
        if (!mRunning) {
            sLogger.debug("starting audit event publisher");
            mRunning = true;
            // The Handler binds to the looper of the thread that calls start(), so the runnable
            // and its reposting run on that thread.
            mHandler = new Handler();
            mHandler.postDelayed(mRunnable, DELAY_MILLIS);
        }
    }

    public void stop()
    {
        if (mRunning) {
            sLogger.debug("stopping audit event publisher");
            mRunning = false;
            // Removes only the pending tick; an upload task already running still finishes and
            // clears mUploading.
            mHandler.removeCallbacks(mRunnable);
        }
    }

    private void publishAuditEvents()
    {
        sLogger.debug("checking for pending audit events");

        Set<AuditEvent> auditEvents = AuditEventStore.getInstance(mContext).getCurrentEvents();

        // Skipping while an upload runs keeps overlapping tasks from submitting the same events
        // twice.
        if (!mUploading && auditEvents.size() > 0) {
            mUploading = true;
            publishAuditEvents(auditEvents);
        }

        // Reposting on every run keeps the timer going whether or not an upload started.
        mHandler.postDelayed(mRunnable, DELAY_MILLIS);
    }

    private void publishAuditEvents(Set<AuditEvent> auditEvents)
    {
        if (!AuthenticationController.getInstance(mContext).isAuthenticated())
            new BackgroundAuthenticationTask(auditEvents).execute();
        else
            new PublishAuditEventsTask(auditEvents).execute();
    }

    private class BackgroundAuthenticationTask extends AsyncTask<Void, Void, AuthenticationResponse>
    {
        private Set<AuditEvent> mAuditEvents;

        private BackgroundAuthenticationTask(Set<AuditEvent> auditEvents)
        {
            mAuditEvents = auditEvents;
        }

        @Override
        protected AuthenticationResponse doInBackground(Void... unused)
        {
            return AuthenticationController.getInstance(mContext).authenticateWithCachedCredentials();
        }

        @Override
        protected void onPostExecute(AuthenticationResponse authenticationResponse)
        {
            if (authenticationResponse.isAuthenticated())
                new PublishAuditEventsTask(mAuditEvents).execute();
            else
                mUploading = false;
        }
    }

    private class PublishAuditEventsTask extends AsyncTask<Void, Void, Void>
    {
        private AuditEventStore mStore;
        private Set<AuditEvent> mAuditEvents;

        private PublishAuditEventsTask(Set<AuditEvent> auditEvents)
        {
            mStore = AuditEventStore.getInstance(mContext);
            mAuditEvents = auditEvents;
        }

        @Override
        protected Void doInBackground(Void... unused)
        {
            StretchWebService webService = StretchWebService.getInstance(mContext);
            for (AuditEvent auditEvent : mAuditEvents) {
                boolean submitSucceeded = false;
                try {
                    sLogger.info("submitting audit event: " + auditEvent);
                    submitSucceeded = webService.submitAuditEvent(auditEvent.getType(),
                            auditEvent.getContext(),
                            auditEvent.getDate(),
                            auditEvent.isSuccessful());
                }
                catch (Exception ex) {
                    sLogger.error("exception submitting audit event", ex);
                }

                // A failed or throwing submission leaves the event in the store for a later
                // attempt.
                if (submitSucceeded)
                    mStore.removeEvent(auditEvent);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused)
        {
            mUploading = false;
            // Runs on the main thread after all submissions and persists the removals made above.
            mStore.save();
        }
    }
}
