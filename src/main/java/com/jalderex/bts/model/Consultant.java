package com.jalderex.bts.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The provider's consultant who looks after the client, built only through fromJSON.
 */
public class Consultant {
    private String mFirstName;
    private String mLastName;

    public static Consultant fromJSON(JSONObject source) throws JSONException {
        Consultant consultant = new Consultant();
        consultant.mFirstName = source.getString("FirstName");
        consultant.mLastName = source.getString("LastName");
        return consultant;
    }

    public String getFullName() {
        return mFirstName + " " + mLastName;
    }
}
