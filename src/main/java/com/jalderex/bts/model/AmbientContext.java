package com.jalderex.bts.model;

import java.util.Date;

/**
 * A model object representing the current state of the application.
 * <p>
 * Ambient context, in this instance, includes both whether a user is
 * authenticated as well as the currently active regime for this session (if
 * any), along with the date this information was last updated.
 * </p>
 */
public class AmbientContext {
    /**
     * A boolean indicating whether the user is currently authenticated.
     */
    private boolean mIsAuthenticated;
    /**
     * The current regime active for this user.
     */
    private final int mCurrentRegimeId;
    /**
     * The date that this information was last updated.
     */
    private Date mLastUpdate;

    /**
     * Creates a context by direct assignment of its properties.
     *
     * @param isAuthenticated Whether the user is authenticated.
     * @param currentRegimeId The current regime active for this session.
     * @param lastUpdate      The date this ambient context was last updated.
     */
    public AmbientContext(boolean isAuthenticated, int currentRegimeId, Date lastUpdate) {
        // The date is stored as given, with no copy, so any later change made through that
        // reference shows up here as well.
        mIsAuthenticated = isAuthenticated;
        mCurrentRegimeId = currentRegimeId;
        mLastUpdate = lastUpdate;
    }

    /**
     * Returns an initialized but empty {@link AmbientContext}.
     *
     * @return An empty {@link AmbientContext} instance.
     */
    public static AmbientContext empty() {
        // The empty context is unauthenticated, uses -1 to mean that no regime is set, and has an
        // epoch date, so any real update is later than it.
        return new AmbientContext(false, -1, new Date(0L));
    }

    /**
     * Returns whether the user is authenticated.
     *
     * @return A boolean value indicating whether the user is authenticated.
     */
    public boolean isAuthenticated() {
        return mIsAuthenticated;
    }

    /**
     * Returns the current regime active for this session.
     *
     * @return The integer identifer of the current regime.
     */
    public int getCurrentRegimeId() {
        return mCurrentRegimeId;
    }

    /**
     * Returns the date this was last updated.
     *
     * @return The last update date for this ambient context.
     */
    public Date getLastUpdate() {
        return mLastUpdate;
    }
}
