package com.jalderex.bts.model;

/**
 * A client-defined rehab goal, represented by its text and a
 * completion flag.
 */
public class Goal {
    /**
     * The goal's text.
     */
    private String mName;
    /**
     * Whether this goal has been completed.
     */
    private boolean mIsComplete;

    /**
     * Initializes a complete field and the goal's name.
     *
     * @param name The goal name.
     */
    public Goal(String name) {
        mName = name;
        // A new goal always starts incomplete.
        mIsComplete = false;
    }

    /**
     * Returns the goal's name.
     *
     * @return The goal's name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns whether this goal was completed.
     *
     * @return Whether this goal was completed.
     */
    public boolean isComplete() {
        return mIsComplete;
    }

    /**
     * Sets whether this goal has been completed.
     *
     * @param isComplete Whether to flag this goal as complete.
     */
    public void setComplete(boolean isComplete) {
        mIsComplete = isComplete;
    }
}
