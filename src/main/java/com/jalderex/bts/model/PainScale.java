package com.jalderex.bts.model;

import com.jalderex.bts.utils.JSONSupport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple model object representing the downloaded pain scale definitions.
 */
public class PainScale {
    /**
     * The identifier for this scale.
     */
    private int mIdentifier;
    /**
     * The scale value.
     */
    private int mRanking;
    /**
     * A textual description of the scale value.
     */
    private String mDescription;

    /**
     * Simple initializer.
     *
     * @param identifier  The identifier for this scale.
     * @param ranking     The scale value.
     * @param description A textual description of the scale value.
     */
    private PainScale(int identifier, int ranking, String description) {
        mIdentifier = identifier;
        mRanking = ranking;
        mDescription = description;
    }

    /**
     * Returns a generated pain scale from a raw JSON pain scale definition.
     *
     * @param source The JSON dictionary source.
     * @return A complete {@link PainScale} instance.
     * @throws JSONException Thrown if unpacking the JSON yields an exception.
     */
    public static PainScale fromJSON(JSONObject source) throws JSONException {
        int identifier = source.getInt("Identifier");
        int ranking = source.getInt("Ranking");
        // Description is the only optional field; a missing identifier or ranking throws.
        String description = JSONSupport.getNullableString(source, "Description");
        return new PainScale(identifier, ranking, description);
    }

    /**
     * Returns the identifier of the pain scale.
     *
     * @return The identifier for this scale.
     */
    public int getIdentifier() {
        return mIdentifier;
    }

    /**
     * Returns the pain scale ranking.
     *
     * @return The pain scale ranking.
     */
    public int getRanking() {
        return mRanking;
    }

    /**
     * Returns a description of the pain scale.
     *
     * @return A description of the pain scale.
     */
    public String getDescription() {
        return mDescription;
    }
}
