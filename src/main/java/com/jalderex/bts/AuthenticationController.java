/*
 * Singleton that logs in through StretchWebService, keeps the credentials that last succeeded in
 * the default SharedPreferences, and judges whether the session is still live. A login counts as
 * live for two minutes after the last successful request. That timestamp is moved by authenticate
 * and also by every observation the web service publishes, since the controller registers itself
 * as an observer on construction. Each authentication attempt, manual or cached, is recorded in
 * AuditEventStore for later upload.
 */
package com.jalderex.bts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalderex.bts.model.AmbientContext;
import com.jalderex.bts.model.AuditEvent;
import com.jalderex.bts.stores.AuditEventStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationController implements Observer
{
    private static final Logger sLogger = LoggerFactory.getLogger(AuthenticationController.class);

    private static final String PREFERENCES_USERNAME = "Username";
    private static final String PREFERENCES_PASSWORD = "Password";
    private static final long TIMEOUT_MILLISECONDS = 2 * 60 * 1000;

    private static AuthenticationController sInstance;

    private Context mContext;
    private String mUsername;
    private String mPassword;
    /**
     * The epoch start means no successful request yet, which makes isAuthenticated() return false.
     */
    private Date mLastSuccessfulRequest = new Date(0);

    private AuthenticationController(Context context)
    {
        mContext = context;
        StretchWebService.getInstance(context).addObserver(this);
        loadCachedCredentials();
    }

    public static AuthenticationController getInstance(Context context)
    {
        if (null == sInstance)
            sInstance = new AuthenticationController(context);
        return sInstance;
    }

    private void loadCachedCredentials()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The fields serve as defaults, so on first run, while both are still null, missing keys
        // leave them null.
        mUsername = preferences.getString(PREFERENCES_USERNAME, mUsername);
        mPassword = preferences.getString(PREFERENCES_PASSWORD, mPassword);
    }

    private void cacheCredentials(String username, String password)
    {
        mUsername = username;
        mPassword = password;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // commit() writes synchronously, so the credentials are on disk before authenticate
        // returns.
        preferences.edit().putString(PREFERENCES_USERNAME, username).putString(PREFERENCES_PASSWORD, password).commit();
    }

    public AuthenticationResponse authenticate(String username, String password)
    {
        return authenticate(username, password, true);
    }

    public AuthenticationResponse authenticateWithCachedCredentials()
    {
        return authenticate(mUsername, mPassword, false);
    }

    private AuthenticationResponse authenticate(String username, String password, boolean isManualAttempt)
    {
        // If the call throws, this all-default response is returned, so the attempt is reported
        // and audited as not authenticated.
        AuthenticationResponse response = new AuthenticationResponse();

        AuthenticationRequest authenticationRequest = new AuthenticationRequest(username, password, isManualAttempt);

        try {
            response = StretchWebService.getInstance(mContext).authenticate(authenticationRequest);
            if (response.isAuthenticated()) {
                mLastSuccessfulRequest = new Date();
                // Only credentials that just succeeded are cached; a failed attempt keeps the
                // previously cached pair.
                cacheCredentials(username, password);
            }
            else {
                // A rejected login ends any live session at once.
                mLastSuccessfulRequest = new Date(0);
            }
        }
        catch (Exception ex) {
            sLogger.error("exception authenticating", ex);
        }

        // The attempt is audited every time, including when the call threw.
        auditAuthenticationResponse(response);

        return response;
    }

    public AmbientContext checkAuthenticated()
    {
        // Returned unchanged if the web service call throws.
        AmbientContext ambientContext = AmbientContext.empty();

        try {
            ambientContext = StretchWebService.getInstance(mContext).checkAuthenticated();
        }
        catch (Exception ex) {
            sLogger.error("exception checking for authentication", ex);
        }

        return ambientContext;
    }

    public boolean hasCachedCredentials()
    {
        // Checks the in-memory fields, which setUsername and setPassword change without touching
        // the stored copy.
        return (mUsername != null && mPassword != null);
    }

    public boolean isAuthenticated()
    {
        long timeDiffMilliseconds = new Date().getTime() - mLastSuccessfulRequest.getTime();
        // E.g. a request 90 seconds ago gives 90,000 < 120,000 and returns true; from 120 seconds
        // on it returns false.
        return (timeDiffMilliseconds < TIMEOUT_MILLISECONDS);
    }

    public String getUsername()
    {
        return mUsername;
    }

    public void setUsername(String username)
    {
        mUsername = username;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public void setPassword(String password)
    {
        mPassword = password;
    }

    private void auditAuthenticationResponse(AuthenticationResponse response)
    {
        AuditEventStore store = AuditEventStore.getInstance(mContext);
        Date auditDate = new Date();

        AuditEvent appLoginEvent = new AuditEvent("AppLogin", new ArrayList<>(), auditDate, response.isAuthenticated());
        store.addAuditEvent(appLoginEvent);

        String eventFlag = null;
        // ProviderBlocked wins when both flags are set, so at most one blocked event is added, and
        // it is always marked unsuccessful.
        if (response.isProviderBlocked())
            eventFlag = "ProviderBlocked";
        else if (response.isUserBlocked())
            eventFlag = "UserBlocked";

        if (eventFlag != null) {
            AuditEvent blockedEvent = new AuditEvent(eventFlag, new ArrayList<>(), auditDate, false);
            store.addAuditEvent(blockedEvent);
        }
    }

    public void clear()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // clear() empties the whole default preferences file, not only the two credential keys.
        preferences.edit().clear().commit();

        mUsername = null;
        mPassword = null;
        mLastSuccessfulRequest = new Date(0);
    }

    @Override
    public void update(Observable observable, Object data)
    {
        if (observable instanceof StretchWebService) {
            StretchWebService.WebServiceObservation webServiceObservation = (StretchWebService.WebServiceObservation)data;
            // Any published web service result resets the session clock: success restarts the
            // two-minute window and failure ends it.
            mLastSuccessfulRequest = webServiceObservation.wasSuccessful() ? new Date() : new Date(0);
            sLogger.debug("set last successful request to " + mLastSuccessfulRequest.toString());
        }
    }
}
