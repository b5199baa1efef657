package com.jalderex.bts.model;

import com.jalderex.bts.utils.JSONSupport;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class capturing event metadata for submission to the
 * server on completion.
 */
public class Event {
    /**
     * A representation of the date/time an attempt started.
     */
    private Date mAttemptDate;
    /**
     * The pain scale ranking at the time of start.
     */
    private int mPainScaleRanking;
    /**
     * The pain scale identifier.
     */
    private int mPainScaleIdentifier;
    /**
     * Flags whether the event has been successfully submitted.
     */
    private boolean mSubmitted;

    /**
     * Creates a new event for the provided parameters.
     *
     * @param attemptDate The date the event started.
     * @param painScale The representative pain scale.
     */
    public Event(Date attemptDate, PainScale painScale) {
        // The pain scale cannot be null here, because its ranking and identifier are read at once;
        // a new event always starts unsubmitted.
        this(attemptDate, painScale.getRanking(), painScale.getIdentifier(), false);
    }

    /**
     * Sets the properties directly and initializes the submission flag.
     *
     * @param attemptDate The date the event started.
     * @param painScaleRanking The pain scale ranking.
     * @param painScaleIdentifier The pain scale identifier.
     * @param submitted Whether the event has been submitted.
     */
    private Event(Date attemptDate,
                  int painScaleRanking,
                  int painScaleIdentifier,
                  boolean submitted) {
        mAttemptDate = attemptDate;
        mPainScaleRanking = painScaleRanking;
        mPainScaleIdentifier = painScaleIdentifier;
        mSubmitted = submitted;
    }

    /**
     * Returns the date of the attempt.
     *
     * @return The date of the attempt.
     */
    public Date getAttemptDate() {
        return mAttemptDate;
    }

    /**
     * Returns the pain scale ranking.
     *
     * @return The current pain scale ranking.
     */
    public int getPainScaleRanking() {
        return mPainScaleRanking;
    }

    /**
     * A flag indicating whether this event has been successfully submitted.
     *
     * @return Whether this event has been successfully submitted.
     */
    public boolean isSubmitted() {
        return mSubmitted;
    }

    /**
     * Creates an already submitted event from existing JSON.
     *
     * @param source A JSON object containing properties matching the expected schema.
     * @return An event described by the provided JSON data.
     * @throws JSONException Thrown if unpacking the JSON yields an exception.
     */
    public static Event fromJSON(JSONObject source) throws JSONException {
        // Events loaded from JSON count as already submitted and carry -1 for the pain scale
        // identifier, since the source gives none.
        return new Event(JSONSupport.parseDate(source.getString("AttemptDate")),
                source.getInt("PainScaleRanking"), -1, true);
    }

    /**
     * Returns the identifier of the pain scale when the event was initialized.
     *
     * @return The pain scale identifier.
     */
    public int getPainScaleIdentifier() {
        return mPainScaleIdentifier;
    }
}
