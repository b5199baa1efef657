package com.jalderex.bts.model;

import com.jalderex.bts.utils.JSONSupport;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fully sequenced exercise object.
 * <p>
 * The exercise includes image identifiers, a video identifier, timing
 * information and a list of instruction steps.
 * </p>
 */
public class Exercise {
    /**
     * The integer identifier of the exercise.
     */
    private int mID;
    /**
     * The canonicalized integer identifier of the exercise.
     */
    private int mCanonicalExerciseID;
    /**
     * A complete list of image identifiers.
     */
    private ArrayList<Integer> mImageIDs;
    /**
     * An identifier associated with playing video.
     */
    private int mVideoID;
    /**
     * The duration of the exercise.
     */
    private int mDuration;
    /**
     * The pause period between exercises.
     */
    private int mPausePeriod;
    /**
     * The number of post-pause repetitions.
     */
    private int mPostPauseRepetitions;
    /**
     * The rehab cycle repetitions.
     */
    private int mRepetitions;
    /**
     * A string list of sequenced instructions.
     */
    private ArrayList<String> mSteps;

    /**
     * Creates an exercise from the provided source.
     *
     * @param source A JSON object describing the exercise.
     * @return An initialized {@link Exercise} instance.
     * @throws JSONException Thrown if unpacking the JSON yields an exception.
     */
    public static Exercise fromJSON(JSONObject source) throws JSONException {
        // Any missing or mistyped key throws, so no exercise is built from partial data.
        Exercise result = new Exercise();
        result.mID = source.getInt("Id");
        result.mCanonicalExerciseID = source.getInt("CanonicalExerciseId");
        // Image identifiers come from the "ExerciseIdentifiers" key, not from a key named after
        // images.
        result.mImageIDs = JSONSupport.toIntArray(source.getJSONArray("ExerciseIdentifiers"));
        result.mVideoID = source.getInt("VideoId");
        result.mDuration = source.getInt("Duration");
        result.mPausePeriod = source.getInt("PausePeriod");
        result.mPostPauseRepetitions = source.getInt("PostPauseReps");
        result.mRepetitions = source.getInt("Repetitions");
        result.mSteps = JSONSupport.toStringArray(source.getJSONArray("Steps"));
        return result;
    }

    /**
     * Returns the exercise integer identifier.
     *
     * @return The exercise integer identifier.
     */
    public int getID() {
        return mID;
    }

    /**
     * Returns the canonical exercise integer identifier.
     *
     * @return The canonical exercise integer identifier.
     */
    public int getCanonicalExerciseID() {
        return mCanonicalExerciseID;
    }

    /**
     * Returns an array of integer identifiers referencing images.
     *
     * @return An array of integer identifiers referring to images.
     */
    public ArrayList<Integer> getImageIDs() {
        return mImageIDs;
    }

    /**
     * The exercise-specific video identifier.
     *
     * @return The video integer identifier.
     */
    public int getVideoID() {
        return mVideoID;
    }

    /**
     * Returns the duration required to run this exercise.
     *
     * @return The duration of the exercise.
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * The rehab cycle pause duration between exercise instantiation.
     *
     * @return The pause duration following each exercise.
     */
    public int getPausePeriod() {
        return mPausePeriod;
    }

    /**
     * The number of repetitions following the pause.
     *
     * @return The number of post-pause exercise repetitions.
     */
    public int getPostPauseRepetitions() {
        return mPostPauseRepetitions;
    }

    /**
     * The rehab cycle repetitions required for completion.
     *
     * @return The rehab cycle repetitions required for completion.
     */
    public int getRepetitions() {
        return mRepetitions;
    }

    /**
     * Returns a list of steps for exercise execution.
     *
     * @return A list of steps for exercise execution.
     */
    public ArrayList<String> getSteps() {
        return mSteps;
    }

    /**
     * Identity is the numeric ID alone, so copies parsed separately compare equal and fit with
     * hashCode.
     */
    @Override
    public int hashCode() {
        return mID;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Exercise && ((Exercise)o).getID() == getID();
    }
}
