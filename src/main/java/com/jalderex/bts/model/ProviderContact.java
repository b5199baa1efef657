/*
 * Holds a provider's contact details as five strings, built once by fromJSON and then only read
 * through getters. No setter exists, so the values stay as they were parsed.
 */
package com.jalderex.bts.model;

import com.jalderex.bts.utils.JSONSupport;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderContact {
    private String mEmail;
    private String mLandLine;
    private String mMainContact;
    private String mMobile;
    private String mWebSiteURL;

    /**
     * Each field is read through JSONSupport.getNullableString under the key that matches its
     * name. A JSONException from that helper reaches the caller, and no partly filled contact is
     * returned.
     */
    public static ProviderContact fromJSON(JSONObject object) throws JSONException {
        ProviderContact contact = new ProviderContact();
        contact.mEmail = JSONSupport.getNullableString(object, "Email");
        contact.mLandLine = JSONSupport.getNullableString(object, "LandLine");
        contact.mMainContact = JSONSupport.getNullableString(object, "MainContact");
        contact.mMobile = JSONSupport.getNullableString(object, "Mobile");
        contact.mWebSiteURL = JSONSupport.getNullableString(object, "WebSiteURL");
        return contact;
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
}
