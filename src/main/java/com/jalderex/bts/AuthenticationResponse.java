/*
 * Result of a login call, built either from the service's JSON by fromJSON or as a failure by
 * error(); with no setters, its fields are fixed once built. A response made with the plain
 * constructor, as AuthenticationController does when a call throws, has every flag false and a
 * regime identifier of 0. Its dates, client and message are null.
 */
package com.jalderex.bts;

import com.jalderex.bts.model.Client;
import com.jalderex.bts.utils.JSONSupport;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationResponse
{
    private boolean mSuccess;
    private boolean mAuthenticated;
    private boolean mProviderBlocked;
    private boolean mUserBlocked;
    private boolean mAppObsolete;
    private int mCurrentRegimeIdentifier;
    private String mAppUpgradeMessage;
    private Date mLastUpdate;
    private Date mLastThemeUpdate;
    private Client mClient;

    public boolean isSuccess()
    {
        return mSuccess;
    }

    public boolean isAuthenticated()
    {
        return mAuthenticated;
    }

    public boolean isProviderBlocked()
    {
        return mProviderBlocked;
    }

    public boolean isUserBlocked()
    {
        return mUserBlocked;
    }

    public boolean isAppObsolete()
    {
        return mAppObsolete;
    }

    public int getCurrentRegimeIdentifier()
    {
        return mCurrentRegimeIdentifier;
    }

    public String getAppUpgradeMessage()
    {
        return mAppUpgradeMessage;
    }

    public Client getClient()
    {
        return mClient;
    }

    public Date getLastUpdate()
    {
        return mLastUpdate;
    }

    public Date getLastThemeUpdate()
    {
        return mLastThemeUpdate;
    }

    /**
     * Every key is required: getBoolean, getInt and getString throw JSONException when a key is
     * absent, so one missing field fails the whole parse.
     */
    public static AuthenticationResponse fromJSON(JSONObject json) throws JSONException
    {
        AuthenticationResponse response = new AuthenticationResponse();
        response.mSuccess = json.getBoolean("Success");
        response.mAuthenticated = json.getBoolean("Authenticated");
        response.mProviderBlocked = json.getBoolean("ProviderBlocked");
        response.mUserBlocked = json.getBoolean("UserBlocked");
        response.mAppObsolete = json.getBoolean("AppObsolete");
        response.mCurrentRegimeIdentifier = json.getInt("CurrentRegimeId");
        response.mLastUpdate = JSONSupport.parseDate(json.getString("LastUpdate"));
        response.mLastThemeUpdate = JSONSupport.parseDate(json.getString("LastThemeUpdate"));
        response.mAppUpgradeMessage = json.getString("AppUpgradeMessage");

        String clientName = json.getString("ClientName");
        String clientSurname = json.getString("ClientSurname");
        String subscriberName = json.getString("SubscriberName");
        // The Client gets the same two timestamps, re-parsed from the same JSON strings, together
        // with the three name fields.
        Date lastThemeUpdate = JSONSupport.parseDate(json.getString("LastThemeUpdate"));
        Date lastUpdate = JSONSupport.parseDate(json.getString("LastUpdate"));
        response.mClient = new Client(clientName, clientSurname, lastThemeUpdate, lastUpdate, subscriberName);

        return response;
    }

    /**
     * Only mSuccess is set, and it is already false by default, so the result equals a freshly
     * constructed response.
     */
    public static AuthenticationResponse error()
    {
        AuthenticationResponse response = new AuthenticationResponse();
        response.mSuccess = false;

        return response;
    }
}
