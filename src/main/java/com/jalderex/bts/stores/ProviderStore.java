/*
 * Holds one Provider for the app in a lazily created singleton, seeded from a private JSON cache
 * file when constructed and refreshed from the web service on request. reload fetches on an
 * AsyncTask background thread and, back on the UI thread, replaces the provider, notifies
 * observers and rewrites the cache only if the fetch returned one; otherwise the old provider
 * stays. clear deletes the cache and resets to an empty Provider.
 */
package com.jalderex.bts.stores;

import android.content.Context;
import android.os.AsyncTask;

import com.jalderex.bts.StretchWebService;
import com.jalderex.bts.model.Provider;
import com.jalderex.bts.utils.GSONSupport;
import com.jalderex.bts.utils.Thunk;
import com.google.gson.JsonSyntaxException;

import java.util.Date;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProviderStore extends Observable {
    private static final Logger sLogger = LoggerFactory.getLogger(ProviderStore.class);

    private static final String CACHE_FILENAME = "provider.json";

    /**
     * Built on the first getInstance call; Contexts passed in later calls are ignored.
     */
    private static ProviderStore sInstance;

    private Context mContext;

    private Provider mProvider = new Provider();

    /**
     * Set by a cache or service load; reload clears it until a fetch succeeds.
     */
    private boolean mIsLoaded = false;

    private ProviderStore(Context context) {
        mContext = context;

        loadFromCache();
    }

    public Provider getProvider() {
        return mProvider;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public static ProviderStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ProviderStore(context);
        }

        return sInstance;
    }

    public void reload(Thunk<Provider> callback) {
        mIsLoaded = false;

        new ReloadTask(callback).execute();
    }

    private void loadFromCache() {
        try {
            Provider provider = GSONSupport.fromFile(mContext, CACHE_FILENAME, Provider.class);

            if (provider != null) {
                mProvider = provider;

                mIsLoaded = true;
                notifyObservers();
            }
        }
        catch (JsonSyntaxException ex) {
            sLogger.error("exception restoring from JSON", ex);
        }
    }

    private void saveToCache() {
        GSONSupport.toFile(mContext, CACHE_FILENAME, mProvider);
    }

    private class ReloadTask extends AsyncTask<Void, Void, Provider> {

        private Thunk<Provider> mCallback;

        private ReloadTask(Thunk<Provider> callback) {
            mCallback = callback;
        }

        @Override
        protected Provider doInBackground(Void... params) {
            Provider provider = null;

            try {
                // Any failure is logged and becomes null, so onPostExecute keeps the current
                // provider.
                provider = StretchWebService.getInstance(mContext).getProvider();
            } catch (Exception ex) {
                sLogger.error("exception loading provider from service", ex);
            }

            return provider;
        }

        @Override
        protected void onPostExecute(Provider provider) {
            if (provider != null) {
                mProvider = provider;
                mIsLoaded = true;
                notifyObservers();

                saveToCache();
            }

            // Called whether or not the fetch succeeded; after a failure it gets the previous
            // provider and isLoaded stays false.
            mCallback.execute(mProvider);
        }
    }

    /**
     * Every update counts as a change: notifyObservers does nothing unless the changed flag is
     * set, so it is set here.
     */
    @Override
    public void notifyObservers(Object data) {
        setChanged();
        // Observable's no-argument notifyObservers delegates to this method, so bare
        // notifyObservers() calls also set the flag.
        super.notifyObservers(data);
    }

    public boolean needsUpdate(Date lastThemeUpdate) {
        // Example: a theme date with no provider date gives true, a theme date later than the
        // provider's gives true, and a null theme date gives false.
        return lastThemeUpdate != null &&
               (getProvider().getLastUpdate() == null || lastThemeUpdate.compareTo(getProvider().getLastUpdate()) > 0);
    }

    public void clear() {
        mContext.deleteFile(CACHE_FILENAME);

        mProvider = new Provider();

        mIsLoaded = false;
        notifyObservers();
    }
}
