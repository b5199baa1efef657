/*
 * Pairs a Group with one scheduled Date and a completion flag, identified by a UUID created at
 * construction.
 */
package com.jalderex.bts.model;

import java.util.Date;
import java.util.UUID;

public class ScheduledGroup {
    /**
     * Random per instance, so identity belongs to the object, not to its group or date.
     */
    private UUID mIdentifier = UUID.randomUUID();
    private Group mGroup;
    private Date mScheduledDate;
    private boolean mCompleted;

    public ScheduledGroup(Group group, Date scheduledDate) {
        mGroup = group;
        mScheduledDate = scheduledDate;
    }

    public UUID getIdentifier() {
        return mIdentifier;
    }

    public Group getGroup() {
        return mGroup;
    }

    public Date getScheduledDate() {
        return mScheduledDate;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    /**
     * Completion is one-way; no method clears the flag.
     */
    public void markCompleted() {
        mCompleted = true;
    }
}
