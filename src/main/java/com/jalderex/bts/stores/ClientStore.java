/*
 * Holds the one current Client, restored from a JSON file at construction and rewritten on every
 * non-null setClient. It extends Observable so views can watch for changes: loading, setting or
 * clearing the client marks the store changed and notifies observers. The isLoaded method tells
 * whether a client is held.
 */
package com.jalderex.bts.stores;

import android.content.Context;

import com.jalderex.bts.model.Client;
import com.jalderex.bts.utils.GSONSupport;
import com.google.gson.JsonSyntaxException;

import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientStore extends Observable {

    private static final String CACHE_FILENAME = "client.json";
    private static final Logger sLogger = LoggerFactory.getLogger(ClientStore.class);

    private static ClientStore sInstance;
    private Context mContext;
    private Client mClient;
    private boolean mIsLoaded = false;

    public ClientStore(Context context) {
        mContext = context;
        try {
            Client client = GSONSupport.fromFile(mContext, CACHE_FILENAME, Client.class);

            if (client != null) {
                mClient = client;

                mIsLoaded = true;
                notifyObservers();
            }

        } catch (JsonSyntaxException exception) {
            sLogger.error("exception restoring from JSON", exception);
        }
    }

    public static ClientStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ClientStore(context);
        }

        return sInstance;
    }

    public Client getClient() {
        return mClient;
    }

    /**
     * A null client is ignored, so nothing is changed, notified or written. Observers run before
     * the file is written.
     */
    public void setClient(Client client) {
        if (client != null) {
            mClient = client;

            mIsLoaded = true;
            notifyObservers();

            GSONSupport.toFile(mContext, CACHE_FILENAME, mClient);
        }
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * java.util.Observable notifies only after setChanged, so setting the flag here lets every
     * plain notifyObservers() call reach observers, since that call forwards here with null data.
     */
    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }

    /**
     * The file goes first and then memory, so observers already see no client and isLoaded false.
     */
    public void clear() {
        mContext.deleteFile(CACHE_FILENAME);
        mClient = null;

        mIsLoaded = false;
        notifyObservers();
    }
}
