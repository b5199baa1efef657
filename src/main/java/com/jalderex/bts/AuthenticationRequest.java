/*
 * Immutable holder for one login attempt: the username, the password, and whether the attempt came
 * from an explicit authenticate call (true) or from cached credentials (false).
 */
package com.jalderex.bts;

public class AuthenticationRequest
{
    private String mUsername;
    private String mPassword;
    private boolean mManualAttempt;

    public AuthenticationRequest(String username, String password, boolean manualAttempt)
    {
        mUsername = username;
        mPassword = password;
        mManualAttempt = manualAttempt;
    }

    public String getUsername()
    {
        return mUsername;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public boolean isManualAttempt()
    {
        return mManualAttempt;
    }
}
