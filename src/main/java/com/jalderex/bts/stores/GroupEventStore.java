/*
 * Keeps the list of GroupEvents, one per body region name, each holding its events in order. The
 * list is restored from a JSON cache file at construction, replaced by a web-service fetch on
 * reload, and extended locally through addEvent. Every local add and every successful fetch
 * rewrites the cache. Observers are notified when a list is loaded, fetched or cleared. The query
 * helpers search the list by region name or scan all events for the earliest and latest attempt
 * dates.
 */
package com.jalderex.bts.stores;

import android.content.Context;
import android.os.AsyncTask;

import com.jalderex.bts.StretchWebService;
import com.jalderex.bts.model.BodyRegion;
import com.jalderex.bts.model.Event;
import com.jalderex.bts.model.GroupEvent;
import com.jalderex.bts.utils.GSONSupport;
import com.jalderex.bts.utils.Thunk;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupEventStore extends Observable {

    private static final String CACHE_FILENAME = "groupevents.json";
    private static final Logger sLogger = LoggerFactory.getLogger(GroupEventStore.class);

    private static GroupEventStore sInstance;
    private Context mContext;

    private boolean mIsLoaded = false;
    /**
     * Starts empty so queries work before any load. Load, fetch and clear replace the list as a
     * whole rather than editing it.
     */
    private ArrayList<GroupEvent> mGroupEvents = new ArrayList<GroupEvent>();

    private GroupEventStore(Context context) {
        mContext = context;

        loadFromCache();
    }

    // Accessors

    public ArrayList<GroupEvent> getGroupEvents() {
        // Returns the live list, not a copy, so a caller's changes also change what the store
        // saves next.
        return mGroupEvents;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    // Methods

    public static GroupEventStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GroupEventStore(context);
        }

        return sInstance;
    }

    /**
     * Marks the store unloaded and fetches off the main thread, where the regime ID picks which
     * events the service returns. The results land in ReloadTask.onPostExecute.
     */
    public void reload(int regimeID, Thunk<ArrayList<GroupEvent>> callback) {
        mIsLoaded = false;
        new ReloadTask(regimeID, callback).execute();
    }

    /**
     * Matching is by region name only. The identifier is used to make a new GroupEvent when none
     * matches and is passed on to addEvent. Each call writes the whole list to the cache.
     */
    public void addEvent(String bodyRegionName, int bodyRegionIdentifier, Event event) {

        GroupEvent groupEvent = findGroupEvent(bodyRegionName);

        // If we don't have an event for this, add it to our array
        if (groupEvent == null) {
            groupEvent = new GroupEvent(bodyRegionIdentifier, bodyRegionName);
            mGroupEvents.add(groupEvent);
        }

        groupEvent.addEvent(bodyRegionIdentifier, event);
        saveToCache();
    }

    // Storage

    private void loadFromCache() {
        try {
            GroupEvent[] eventArray = GSONSupport.fromFile(mContext, CACHE_FILENAME, GroupEvent[].class);

            if (eventArray != null) {
                mGroupEvents = new ArrayList<GroupEvent>(Arrays.asList(eventArray));

                mIsLoaded = true;
                notifyObservers();
            }

        } catch (JsonSyntaxException exception) {
            sLogger.error("exception restoring from JSON", exception);
        }
    }

    private void saveToCache() {
        GSONSupport.toFile(mContext, CACHE_FILENAME, mGroupEvents.toArray());
    }

    // Query Helpers

    public Event latestAttempt(String bodyRegionName) {
        GroupEvent groupEvent = findGroupEvent(bodyRegionName);

        if (groupEvent == null || groupEvent.getEvents().isEmpty()) {
            return null;
        } else {
            return groupEvent.getEvents().get(groupEvent.getEvents().size() - 1);
        }
    }

    public GroupEvent findGroupEvent(BodyRegion bodyRegion) {
        return findGroupEvent(bodyRegion.getName());
    }

    /**
     * A linear scan that returns the first GroupEvent whose name equals the given one, or null.
     */
    private GroupEvent findGroupEvent(String bodyRegionName) {
        GroupEvent result = null;
        for (GroupEvent groupEvent : mGroupEvents) {
            if (groupEvent.getBodyRegionName().equals(bodyRegionName)) {
                result = groupEvent;
                break;
            }
        }

        return result;
    }

    public Date getStartDate() {
        // Starts at the largest possible date so any event is earlier. With no events, this
        // sentinel itself is returned.
        Date date = new Date(Long.MAX_VALUE);

        for (GroupEvent groupEvent : mGroupEvents) {
            for (Event event: groupEvent.getEvents()) {
                if (event.getAttemptDate().getTime() < date.getTime()) {
                    date = event.getAttemptDate();
                }
            }
        }

        return date;
    }

    public Date getEndDate() {
        // Mirrors getStartDate by starting at the epoch (time 0), which is what comes back when
        // there are no events.
        Date date = new Date(0);

        for (GroupEvent groupEvent : mGroupEvents) {
            for (Event event: groupEvent.getEvents()) {
                if (event.getAttemptDate().getTime() > date.getTime()) {
                    date = event.getAttemptDate();
                }
            }
        }

        return date;
    }

    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }

    public void clear() {
        mContext.deleteFile(CACHE_FILENAME);
        mGroupEvents = new ArrayList<>();

        mIsLoaded = false;
        notifyObservers();
    }

    private class ReloadTask extends AsyncTask<Void, Void, ArrayList<GroupEvent>> {

        private Thunk<ArrayList<GroupEvent>> mCallback;
        private int mRegimeID;

        private ReloadTask(int regimeID, Thunk<ArrayList<GroupEvent>> callback) {
            super();
            mCallback = callback;
            mRegimeID = regimeID;
        }

        @Override
        protected ArrayList<GroupEvent> doInBackground(Void... params) {
            ArrayList<GroupEvent> groupEvents = null;

            try {
                groupEvents = StretchWebService.getInstance(mContext).getGroupEvents(mRegimeID);
            } catch(Exception exception) {
                sLogger.error("exception loading group events from service", exception);
            }

            return groupEvents;
        }

        @Override
        protected void onPostExecute(ArrayList<GroupEvent> result) {
            if (result != null) {
                mGroupEvents = result;

                mIsLoaded = true;
                notifyObservers();

                saveToCache();
            }

            if (mCallback != null) {
                mCallback.execute(mGroupEvents);
            }
        }
    }
}
