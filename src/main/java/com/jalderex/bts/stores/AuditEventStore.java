/*
 * Keeps a set of audit events in memory, restored at construction from a JSON file in app-private
 * storage and written back only when save() is called. Callers add and remove events under the
 * instance lock, take snapshots with getCurrentEvents, and persist them with save. The clear
 * method empties both the set and the file. A single shared instance comes from getInstance.
 */
package com.jalderex.bts.stores;

import android.content.Context;

import com.jalderex.bts.model.AuditEvent;
import com.jalderex.bts.utils.GSONSupport;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditEventStore {

    private static final String CACHE_FILENAME = "auditevents.json";
    private static final Logger sLogger = LoggerFactory.getLogger(AuditEventStore.class);

    private static AuditEventStore sInstance;
    private Context mContext;
    /**
     * A HashSet, so an event equal to one already held is not added a second time.
     */
    private HashSet<AuditEvent> mAuditEvents;


    public AuditEventStore(Context context) {
        mContext = context;

        try {
            Type storageType = new TypeToken<HashSet<AuditEvent>>() {}.getType();
            // A null result falls back to an empty set below, and unparsable JSON does the same in
            // the catch.
            mAuditEvents = GSONSupport.fromFile(mContext, CACHE_FILENAME, storageType);
            if (mAuditEvents == null) {
                mAuditEvents = new HashSet<>();
            }

        } catch (JsonSyntaxException exception) {
            sLogger.error("exception restoring from JSON", exception);
            mAuditEvents = new HashSet<>();
        }
    }

    public static AuditEventStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AuditEventStore(context);
        }

        return sInstance;
    }

    public synchronized void addAuditEvent(AuditEvent auditEvent) {
        mAuditEvents.add(auditEvent);
    }

    /**
     * Returns a copy, so a caller can loop over it and call removeEvent without changing the set
     * it is iterating.
     */
    public synchronized Set<AuditEvent> getCurrentEvents() {
        return new HashSet<>(mAuditEvents);
    }

    public synchronized void removeEvent(AuditEvent auditEvent) {
        mAuditEvents.remove(auditEvent);
    }

    /**
     * The add and remove methods change only memory, so their changes are lost if the process ends
     * before this runs.
     */
    public synchronized void save() {
        GSONSupport.toFile(mContext, CACHE_FILENAME, mAuditEvents);
    }

    /**
     * Synchronized like the other mutators; the in-memory set is replaced before the file is
     * deleted.
     */
    public synchronized void clear() {
        mAuditEvents = new HashSet<>();
        mContext.deleteFile(CACHE_FILENAME);
    }

}
