package com.jalderex.bts.model;

/**
 * An anatomical region that can be treated or exercised.
 * The body region class provides the general and specific integer
 * identifiers as well as the region's name.
 */
public class BodyRegion {
    /**
     * The body region identifier.
     */
    private int mGeneralID;
    /**
     * The specific body region identifier, if and only if appropriate.
     */
    private int mSpecificID;
    /**
     * The name of the anatomical region.
     */
    private String mName;

    /**
     * Creates a new body region.
     *
     * @param generalID General body region identifier.
     * @param specificID Specific body region identifier.
     * @param name Anatomical region name.
     */
    public BodyRegion(int generalID, int specificID, String name) {
        mGeneralID = generalID;
        mSpecificID = specificID;
        mName = name;
    }

    /**
     * Returns the body region identifier.
     *
     * @return The body region identifier.
     */
    public int getGeneralID() {
        return mGeneralID;
    }

    /**
     * Returns the specific body region identifier.
     *
     * @return The specific body region identifier.
     */
    public int getSpecificID() {
        return mSpecificID;
    }

    /**
     * Returns the name of the anatomical region.
     *
     * @return The anatomical region's name.
     */
    public String getName() {
        return mName;
    }
}
