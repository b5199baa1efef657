package com.jalderex.bts.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Records significant events.
 * Each audit event carries a type, optional context, a date and a
 * success flag. A UUID is generated at creation time and is used to
 * determine equality.
 */
public class AuditEvent {
    /**
     * An unique identifier for this event, used for equality and hashing.
     */
    private UUID mIdentifier = UUID.randomUUID();
    /**
     * The type of this event.
     */
    private String mType;
    /**
     * The contextual information specifying this event.
     */
    private List<String> mContext;
    /**
     * The date this event was considered to have occurred.
     */
    private Date mDate;
    /**
     * A flag indicating whether this event was successful.
     */
    private boolean mSuccessful;

    /**
     * Initializes an event with no context and an event date.
     *
     * @param type       The type of the audit event.
     * @param date       The date of the audit event.
     * @param successful Whether the audit event was successful.
     */
    public AuditEvent(String type, Date date, boolean successful) {
        // Each event created this way gets its own new, modifiable, empty context list.
        this(type, new ArrayList<String>(), date, successful);
    }

    /**
     * Default initializer sets the event and its context.
     *
     * @param type The event type.
     * @param context The event context.
     * @param date The date associated with the event.
     * @param successful Whether the event was successful.
     */
    public AuditEvent(String type, List<String> context, Date date, boolean successful) {
        mType = type;
        // The list is stored as given, so the caller and this event share it.
        mContext = context;
        mDate = date;
        mSuccessful = successful;
    }

    /**
     * Returns the identifier for this event.
     *
     * @return The identifier for this event.
     */
    public UUID getIdentifier() {
        return mIdentifier;
    }

    /**
     * Returns the type of this event.
     *
     * @return The type of this event.
     */
    public String getType() {
        return mType;
    }

    /**
     * Returns the context of this event.
     *
     * @return The context of this event. May be an empty list.
     */
    public List<String> getContext() {
        return mContext;
    }

    /**
     * Returns the date associated with this event.
     *
     * @return The date associated with this event.
     */
    public Date getDate() {
        return mDate;
    }

    /**
     * Asked whether the event was successful.
     *
     * @return Whether the event was successful.
     */
    public boolean isSuccessful() {
        return mSuccessful;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AuditEvent that = (AuditEvent) o;
        // Equality depends only on the random identifier, so two events with identical fields are
        // still unequal.
        return !(mIdentifier != null ? !mIdentifier.equals(that.mIdentifier) : that.mIdentifier != null);

    }

    @Override
    public int hashCode() {
        // Matches equals: the hash comes only from the identifier, and 0 covers the null case.
        return mIdentifier != null ? mIdentifier.hashCode() : 0;
    }

    @Override
    public String toString() {
        return String.format("<CHAuditEvent: type=%s, context=%s, date=%s, successful=%s>",
                mType, mContext, mDate, mSuccessful);
    }
}
