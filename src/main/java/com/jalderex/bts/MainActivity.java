/*
 * Works as the launcher: with no cached credentials it hands over to LoginActivity at once, and
 * otherwise it builds three tabs whose fragments TabListener keeps. Every resume starts the audit
 * event publisher, which onPause stops, and runs one background task. The first resume of an
 * instance signs in with the cached credentials, and later resumes only check the session. A
 * successful sign-in feeds refresh, which brings the stores up to date, and a lost session falls
 * back to a new sign-in. mSignedIn is the state that onResume and SignInTask share.
 */
package com.jalderex.bts;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.jalderex.bts.model.AmbientContext;
import com.jalderex.bts.model.Provider;
import com.jalderex.bts.model.Regime;
import com.jalderex.bts.stores.AuditEventStore;
import com.jalderex.bts.stores.ClientStore;
import com.jalderex.bts.stores.GroupEventStore;
import com.jalderex.bts.stores.ImageStore;
import com.jalderex.bts.stores.PainScaleStore;
import com.jalderex.bts.stores.ProviderStore;
import com.jalderex.bts.stores.RegimeStore;
import com.jalderex.bts.utils.Thunk;

import java.util.Date;

/**
 * The launcher and main screen: the schedule, progress and contact tabs over the stores' cached
 * data, refreshed from the web service in the background whenever the screen comes to the front.
 */
public class MainActivity extends ActionBarActivity {

    /**
     * Only a successful SignInTask sets this, and a new instance starts with false, so its first
     * resume always signs in rather than checking the session.
     */
    private boolean mSignedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The early return skips setContentView and the tabs, because showSignIn has already
        // finished this activity.
        if (!AuthenticationController.getInstance(this).hasCachedCredentials()) {
            showSignIn();
            return;
        }

        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Each tab gets its own TabListener, which holds the fragment class to show for that tab.
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_schedule).setTabListener(new TabListener(ScheduleFragment.class)));
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_progress).setTabListener(new TabListener(ProgressFragment.class)));
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_contact).setTabListener(new TabListener(ContactFragment.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starting the publisher here and stopping it in onPause means audit events are only
        // published while this screen is in front.
        AuditEventPublisher.getInstance(this).start();

        if (mSignedIn) {
            // A session that was already signed in only needs the lighter check; a full sign-in
            // runs only when the check reports the session as lost.
            new CheckAuthenticationTask().execute();
        } else {
            new SignInTask().execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AuditEventPublisher.getInstance(this).stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_instructions:
                startActivity(new Intent(this, ExtraInstructionsActivity.class));
                return true;
            case R.id.action_sign_out:
                signOut();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSignIn() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Clears the credentials and every store that this method knows of before going back to
     * sign-in, so that a later sign-in starts from empty caches.
     */
    private void signOut() {
        AuthenticationController.getInstance(this).clear();
        ClientStore.getInstance(this).clear();
        RegimeStore.getInstance(this).clear();
        ProviderStore.getInstance(this).clear();
        PainScaleStore.getInstance(this).clear();
        GroupEventStore.getInstance(this).clear();
        AuditEventStore.getInstance(this).clear();
        ImageStore.getInstance(this).clear();
        showSignIn();
    }

    /**
     * Brings the stores up to date after a sign-in; the tabs follow them as their observers.
     */
    private void refresh(AuthenticationResponse response) {
        ClientStore.getInstance(this).setClient(response.getClient());

        // Pending attempts go up, and the group events are reloaded after them, once the regime
        // is current.
        if (regimeNeedsUpdate(response.getCurrentRegimeIdentifier(), response.getLastUpdate())) {
            // reloadRegime starts the upload itself once the new regime arrives, so the upload
            // runs in exactly one of the two branches.
            reloadRegime();
        } else {
            GroupEventUploader.attemptSyncInBackground(this);
        }

        ProviderStore providerStore = ProviderStore.getInstance(this);
        // The provider is reloaded when it has never been loaded or when the theme changed after
        // the stored copy; the cached logo is removed before the reload.
        if (!providerStore.isLoaded() || providerStore.needsUpdate(response.getLastThemeUpdate())) {
            ImageStore.getInstance(this).removeProviderLogo();
            providerStore.reload(new Thunk<Provider>() {
                @Override
                public void execute(Provider provider) {
                    // the tabs observe the store, so there is nothing more to do
                }
            });
        }

        // Unlike the regime and the provider, the pain scales are reloaded on every successful
        // sign-in.
        PainScaleStore.getInstance(this).reload();
    }

    private boolean regimeNeedsUpdate(int regimeIdentifier, Date lastUpdate) {
        RegimeStore regimeStore = RegimeStore.getInstance(this);
        // True when nothing is loaded yet or when the store reports its regime as outdated for
        // this identifier and update date.
        return !regimeStore.isLoaded() || regimeStore.needsUpdate(regimeIdentifier, lastUpdate);
    }

    private void reloadRegime() {
        RegimeStore.getInstance(this).reload(new Thunk<Regime>() {
            @Override
            public void execute(Regime regime) {
                // Runs once the regime has loaded: it preloads that regime's images and then
                // uploads pending attempts.
                new ImagePreloadTask(ImageStore.getInstance(MainActivity.this), regime).execute();
                GroupEventUploader.attemptSyncInBackground(MainActivity.this);
            }
        });
    }

    private class SignInTask extends AsyncTask<Void, Void, AuthenticationResponse> {
        @Override
        protected AuthenticationResponse doInBackground(Void... unused) {
            return AuthenticationController.getInstance(MainActivity.this).authenticateWithCachedCredentials();
        }

        @Override
        protected void onPostExecute(AuthenticationResponse response) {
            // A failed sign-in leaves mSignedIn false and changes nothing on screen, so the next
            // resume tries a full sign-in again.
            if (response.isAuthenticated()) {
                mSignedIn = true;
                refresh(response);
            }
        }
    }

    private class CheckAuthenticationTask extends AsyncTask<Void, Void, AmbientContext> {
        @Override
        protected AmbientContext doInBackground(Void... unused) {
            return AuthenticationController.getInstance(MainActivity.this).checkAuthenticated();
        }

        @Override
        protected void onPostExecute(AmbientContext ambientContext) {
            // A lost session leads to a full sign-in, which refreshes everything; a live session
            // only has its regime checked, not the provider or the pain scales.
            if (!ambientContext.isAuthenticated()) {
                new SignInTask().execute();
            } else if (regimeNeedsUpdate(ambientContext.getCurrentRegimeId(), ambientContext.getLastUpdate())) {
                reloadRegime();
            }
        }
    }

    /**
     * Keeps one fragment per tab, detached while another tab is showing.
     */
    private class TabListener implements ActionBar.TabListener {
        /**
         * The class name also serves as the fragment's tag, which is how the select and unselect
         * callbacks find the same fragment again.
         */
        private Class<? extends Fragment> mFragmentClass;

        private TabListener(Class<? extends Fragment> fragmentClass) {
            mFragmentClass = fragmentClass;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(mFragmentClass.getName());
            // The first selection of a tab creates and adds its fragment; later selections
            // re-attach the fragment found by its tag.
            if (fragment == null) {
                transaction.add(R.id.main_container, Fragment.instantiate(MainActivity.this, mFragmentClass.getName()), mFragmentClass.getName());
            } else {
                transaction.attach(fragment);
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(mFragmentClass.getName());
            if (fragment != null) {
                // Detaching the fragment tears down its views but keeps the fragment in the
                // manager, so it can be found and attached again.
                transaction.detach(fragment);
            }
        }

        /**
         * Selecting the tab that is already showing does nothing.
         */
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
        }
    }
}
