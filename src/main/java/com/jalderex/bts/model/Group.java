package com.jalderex.bts.model;

import com.jalderex.bts.utils.Function;
import com.jalderex.bts.utils.JSONSupport;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of exercises for a body region, with start and end dates.
 * <p>
 * Groups are identified by a randomly generated UUID assigned when
 * parsed, which backs the {@link Group#hashCode()} and
 * {@link Group#equals(Object)} implementations.
 * </p>
 */
public class Group {
    private static final Logger sLogger = LoggerFactory.getLogger(Group.class);
    /**
     * The group's UUID -- used to determine equality.
     */
    private UUID mGroupIdentifier;
    /**
     * The group's body region.
     */
    private BodyRegion mBodyRegion;
    /**
     * An array of exercises for each group.
     */
    private ArrayList<Exercise> mExercises;
    /**
     * The date the group should start.
     */
    private Date mStartDate;
    /**
     * The date the group should transition to non-active.
     */
    private Date mEndDate;
    /**
     * The total duration of all exercises in the group.
     */
    private int mTotalDuration;

    /**
     * Initializes a group from the provided source.
     *
     * @param source A JSON object sourced from the group API.
     * @return An initialized {@link Group} instance.
     * @throws JSONException Thrown if unpacking the JSON yields an exception.
     */
    public static Group fromJSON(JSONObject source) throws JSONException {
        Group result = new Group();
        // The identity is random, so parsing the same JSON twice gives two groups that are not
        // equal.
        result.mGroupIdentifier = UUID.randomUUID();
        result.mBodyRegion = new BodyRegion(
                source.getInt("BodyRegionID"),
                source.optInt("SpecificBodyRegionID", -1),
                source.getString("BodyRegion"));
        result.mStartDate = JSONSupport.parseDate(source.getString("StartDate"));
        result.mEndDate = JSONSupport.parseDate(source.getString("EndDate"));
        result.mTotalDuration = source.getInt("TotalDuration");
        result.mExercises = JSONSupport.toArray(source.getJSONArray("Exercises"),
                new Function<Exercise, JSONObject>() {
                    @Override
                    public Exercise execute(JSONObject source) {
                        Exercise result = null;
                        try {
                            // An exercise that fails to parse is logged and turned into null here;
                            // whether it then ends up in the list depends on JSONSupport.toArray.
                            result = Exercise.fromJSON(source);
                        } catch (Exception ex) {
                            sLogger.error("exception parsing exercise", ex);
                        }
                        return result;
                    }
                });
        return result;
    }

    /**
     * Returns the identifier for this group.
     *
     * @return The identifier for this group.
     */
    public UUID getGroupIdentifier() {
        return mGroupIdentifier;
    }

    /**
     * Returns the group's body region.
     *
     * @return The group's body region.
     */
    public BodyRegion getBodyRegion() {
        return mBodyRegion;
    }

    /**
     * Returns a list of exercise instances.
     *
     * @return A list of exercise instances.
     */
    public ArrayList<Exercise> getExercises() {
        return mExercises;
    }

    /**
     * Returns the total duration of the series of exercises.
     *
     * @return The total duration of the series of exercises.
     */
    public int getTotalDuration() {
        return mTotalDuration;
    }

    /**
     * Returns the start date.
     *
     * @return The start date.
     */
    public Date getStartDate() {
        return mStartDate;
    }

    /**
     * Returns the end date.
     *
     * @return The end date.
     */
    public Date getEndDate() {
        return mEndDate;
    }

    @Override
    public int hashCode() {
        return mGroupIdentifier.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on the random UUID alone, which matches hashCode.
        return o instanceof Group && ((Group)o).getGroupIdentifier().equals(getGroupIdentifier());
    }
}
