/*
 * Describes one provider premise: the same five contact strings as ProviderContact plus opening
 * and closing values and a map position. fromJSON parses them all in one pass, and the getters
 * then expose them read-only.
 */
package com.jalderex.bts.model;

import com.jalderex.bts.utils.JSONSupport;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderPremise {
    private String mEmail;
    private String mLandLine;
    private String mMainContact;
    private String mMobile;
    private String mWebSiteURL;

    /**
     * Opening and closing values are stored as the ints received. Nothing here checks their range
     * or that OpensAt comes before ClosesAt.
     */
    private int mClosesAt;
    private double mLatitude;
    private double mLongitude;
    private int mOpensAt;

    /**
     * The contact strings go through JSONSupport.getNullableString. The hours use getInt, so a
     * missing or non-numeric ClosesAt or OpensAt throws JSONException and the whole premise fails
     * to parse.
     */
    public static ProviderPremise fromJSON(JSONObject object) throws JSONException {
        ProviderPremise premise = new ProviderPremise();
        premise.mEmail = JSONSupport.getNullableString(object, "Email");
        premise.mLandLine = JSONSupport.getNullableString(object, "LandLine");
        premise.mMainContact = JSONSupport.getNullableString(object, "MainContact");
        premise.mMobile = JSONSupport.getNullableString(object, "Mobile");
        premise.mWebSiteURL = JSONSupport.getNullableString(object, "WebSiteURL");

        premise.mClosesAt = object.getInt("ClosesAt");
        // Coordinates are optional: optDouble turns a missing or non-numeric Latitude or Longitude
        // into 0.0. Callers cannot tell that default apart from a real position at zero.
        premise.mLatitude = object.optDouble("Latitude", 0.0);
        premise.mLongitude = object.optDouble("Longitude", 0.0);
        premise.mOpensAt = object.getInt("OpensAt");

        return premise;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getLandLine() {
        return mLandLine;
    }

    public String getMainContact() {
        return mMainContact;
    }

    public String getMobile() {
        return mMobile;
    }

    public String getWebSiteURL() {
        return mWebSiteURL;
    }

    public int getClosesAt() {
        return mClosesAt;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public int getOpensAt() {
        return mOpensAt;
    }
}
