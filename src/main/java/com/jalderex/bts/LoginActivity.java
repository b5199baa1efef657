/*
 * Takes a username and password, authenticates them on a worker thread through
 * AuthenticationController, and handles the response back on the UI thread. A successful sign-in
 * opens MainActivity and finishes this screen; any other response leaves the user here with a
 * message that explains the refusal.
 */
package com.jalderex.bts;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The sign-in screen: a good sign-in opens the main screen, any other answer shows its message.
 */
public class LoginActivity extends ActionBarActivity {

    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    private TextView mMessageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mUsernameEditText = (EditText) findViewById(R.id.username_edit_text);
        mPasswordEditText = (EditText) findViewById(R.id.password_edit_text);
        mMessageTextView = (TextView) findViewById(R.id.sign_in_message_text_view);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old message is cleared first so that an earlier refusal does not stay on
                // screen while the new attempt runs.
                mMessageTextView.setText(null);
                // The text is read on the UI thread and passed as task parameters, username first
                // and password second, which is the order doInBackground indexes them in.
                new SignInTask().execute(mUsernameEditText.getText().toString(), mPasswordEditText.getText().toString());
            }
        });
    }

    private void handleAuthenticationResponse(AuthenticationResponse response) {
        // The checks run in this order, so a response that is both obsolete and blocked shows the
        // upgrade message, and anything that matches no flag is reported as wrong credentials.
        if (response.isAuthenticated()) {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes the sign-in screen from the back stack, so Back from the main
            // screen does not return here.
            finish();
        } else if (response.isAppObsolete()) {
            mMessageTextView.setText(response.getAppUpgradeMessage());
        } else if (response.isUserBlocked()) {
            mMessageTextView.setText(R.string.sign_in_user_blocked);
        } else if (response.isProviderBlocked()) {
            mMessageTextView.setText(R.string.sign_in_provider_blocked);
        } else {
            mMessageTextView.setText(R.string.sign_in_wrong_credentials);
        }
    }

    private class SignInTask extends AsyncTask<String, Void, AuthenticationResponse> {
        @Override
        protected AuthenticationResponse doInBackground(String... credentials) {
            // Runs on a worker thread because authenticate talks to the web service;
            // credentials[0] is the username and credentials[1] the password.
            return AuthenticationController.getInstance(LoginActivity.this).authenticate(credentials[0], credentials[1]);
        }

        @Override
        protected void onPostExecute(AuthenticationResponse response) {
            // onPostExecute runs on the UI thread, so the handler can start activities and set the
            // message text.
            handleAuthenticationResponse(response);
        }
    }
}
