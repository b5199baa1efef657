/*
 * Keeps the single Regime schedule for the app, loaded from a private JSON cache when first
 * created and replaced from the web service by reload, with alarms kept in step. getInstance
 * reschedules alarms for the cached regime once, and each reload removes the alarms of the regime
 * held when reload began and schedules those of whatever regime the fetch leaves in place. Each
 * fetch result is audited before being applied. Observers hear of loads, clears and completed
 * groups through notifyObservers, which always sets the changed flag.
 */
package com.jalderex.bts.stores;

import android.content.Context;
import android.os.AsyncTask;

import com.jalderex.bts.AlarmController;
import com.jalderex.bts.StretchWebService;
import com.jalderex.bts.model.AuditEvent;
import com.jalderex.bts.model.Regime;
import com.jalderex.bts.model.ScheduledGroup;
import com.jalderex.bts.utils.GSONSupport;
import com.jalderex.bts.utils.Thunk;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegimeStore extends Observable {
    private static final Logger sLogger = LoggerFactory.getLogger(RegimeStore.class);

    private static final String CACHE_FILENAME = "regime.json";

    private static RegimeStore sInstance;

    private Context mContext;

    private Regime mRegime = new Regime();

    private boolean mIsLoaded = false;

    private static final boolean TEST_NOTIFICATIONS = false;

    private RegimeStore(Context context) {
        mContext = context;

        loadFromCache();
    }

    public Regime getRegime() {
        return mRegime;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public static RegimeStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RegimeStore(context);
            // Runs only when the singleton is first built, clearing and rescheduling alarms so
            // they match the regime read from the cache.
            sInstance.refreshNotifications();
        }

        return sInstance;
    }

    public void reload(final Thunk<Regime> callback) {
        mIsLoaded = false;

        // Captured before the fetch so its alarms can still be removed after ReloadTask replaces
        // mRegime.
        final Regime oldRegime = mRegime;

        new ReloadTask(new Thunk<Regime>() {
            @Override
            public void execute(Regime newRegime) {
                // newRegime is the store's regime after the fetch; on failure it is the unchanged
                // regime, so its alarms are just removed and scheduled again.
                maintainNotifications(oldRegime, newRegime);

                if (callback != null) {
                    callback.execute(newRegime);
                }
            }
        }).execute();
    }

    private void loadFromCache() {
        try {
            Regime regime = GSONSupport.fromFile(mContext, CACHE_FILENAME, Regime.class);

            if (regime != null) {
                mRegime = regime;

                mIsLoaded = true;
                notifyObservers();
            }
        }
        catch (JsonSyntaxException ex) {
            sLogger.error("exception restoring from JSON", ex);
        }
    }

    private void saveToCache() {
        GSONSupport.toFile(mContext, CACHE_FILENAME, mRegime);
    }

    /**
     * Writes the current regime to the cache on a background thread, without notifying observers.
     */
    public void save() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                saveToCache();

                return null;
            }
        }.execute();
    }

    private class ReloadTask extends AsyncTask<Void, Void, Regime> {

        private Thunk<Regime> mCallback;

        private ReloadTask(Thunk<Regime> callback) {
            mCallback = callback;
        }

        @Override
        protected Regime doInBackground(Void... params) {
            Regime regime = null;

            try {
                regime = StretchWebService.getInstance(mContext).getRegime();
            } catch (Exception ex) {
                sLogger.error("exception loading regime from service", ex);
            }

            return regime;
        }

        @Override
        protected void onPostExecute(Regime regime) {
            // Audit runs before mRegime changes so it can compare the regime being replaced with
            // the new one; a null regime is recorded as a failed download.
            audit(mRegime, regime);

            if (regime != null) {
                mRegime = regime;

                mIsLoaded = true;
                notifyObservers();

                saveToCache();
            }

            mCallback.execute(mRegime);
        }
    }

    /**
     * Linear search returning the first group with a matching identifier, or null when none
     * matches.
     */
    public ScheduledGroup findScheduledGroup(UUID scheduledGroupIdentifier) {
        List<ScheduledGroup> scheduledGroups = getRegime().getScheduledGroups();

        ScheduledGroup result = null;

        for (ScheduledGroup scheduledGroup : scheduledGroups) {
            if (scheduledGroup.getIdentifier().equals(scheduledGroupIdentifier)) {
                result = scheduledGroup;
                break;
            }
        }

        return result;
    }

    private void refreshNotifications() {
        // Passing the same regime as old and new removes and then reschedules its alarms.
        maintainNotifications(mRegime, mRegime);
    }

    private void maintainNotifications(Regime oldRegime, Regime newRegime) {
        AlarmController.removeScheduledAlarms(mContext, oldRegime);
        AlarmController.scheduleAlarms(mContext, newRegime);
    }

    @Override
    public void notifyObservers(Object data) {
        // always report a change so that observers are notified on every update
        setChanged();
        super.notifyObservers(data);
    }

    public void markScheduledGroupCompleted(ScheduledGroup scheduledGroup) {
        // Changes the group in memory and notifies observers; the cache file is not rewritten
        // here, save writes it.
        scheduledGroup.markCompleted();
        notifyObservers();
    }

    public boolean needsUpdate(int currentRegimeIdentifier, Date lastUpdate) {
        // True when the given date is strictly after the stored one or the identifiers differ;
        // e.g. identifier 5 against a stored 5 with equal dates gives false.
        boolean result = lastUpdate.after(getRegime().getLastUpdate()) || currentRegimeIdentifier != getRegime().getRegimeIdentifier();

        sLogger.debug(String.format("regime store regime ID = %d, current regime ID = %d, needs update? %s", getRegime().getRegimeIdentifier(), currentRegimeIdentifier, result));

        return result;
    }

    public void clear() {
        mContext.deleteFile(CACHE_FILENAME);

        mRegime = new Regime();

        mIsLoaded = false;
        notifyObservers();
    }

    private void audit(Regime oldRegime, Regime regime) {
        AuditEventStore store = AuditEventStore.getInstance(mContext);

        // Both events share one timestamp and one success flag, which is true only when the
        // service returned a regime.
        boolean wasSuccessful = (regime != null);
        Date now = new Date();

        // The replaced or updated event is recorded only when a new regime arrived; it carries the
        // old identifier, while RegimeDownloaded carries the new one.
        if (oldRegime != null && regime != null) {
            String regimeEvent;

            // Differing identifiers mean a different regime; the same identifier means new content
            // for the same one.
            if (oldRegime.getRegimeIdentifier() != regime.getRegimeIdentifier()) {
                regimeEvent = "RegimeReplaced";
            }
            else {
                regimeEvent = "RegimeUpdated";
            }

            List<String> regimeContext = new ArrayList<>();
            regimeContext.add(String.valueOf(oldRegime.getRegimeIdentifier()));

            AuditEvent regimeEventObj = new AuditEvent(regimeEvent, regimeContext, now, wasSuccessful);
            store.addAuditEvent(regimeEventObj);
        }

        // record the download attempt
        List<String> regimeContext = new ArrayList<>();

        // On failure the download event has an empty context list.
        if (regime != null) {
            regimeContext.add(String.valueOf(regime.getRegimeIdentifier()));
        }

        AuditEvent regimeEventObj = new AuditEvent("RegimeDownloaded", regimeContext, now, wasSuccessful);
        store.addAuditEvent(regimeEventObj);
    }

}
