/*
 * Holds the pain scales sorted by ranking, along with the lowest and highest, restored from a JSON
 * cache at construction and refreshed from the web service on reload. Both paths go through
 * setPainScales, which sorts the scales, sets the minimum and maximum, marks the store loaded and
 * notifies observers. A successful fetch also rewrites the cache. getClosestPainScale picks the
 * scale whose ranking is nearest to a given value.
 */
package com.jalderex.bts.stores;

import android.content.Context;
import android.os.AsyncTask;

import com.jalderex.bts.StretchWebService;
import com.jalderex.bts.model.PainScale;
import com.jalderex.bts.utils.GSONSupport;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PainScaleStore extends Observable {

    private static final String CACHE_FILENAME = "painScales.json";
    private static final Logger sLogger = LoggerFactory.getLogger(PainScaleStore.class);

    private static PainScaleStore sInstance;

    /**
     * Null until loaded and again after clear. While set, it is kept in ascending ranking order.
     */
    private PainScale[] mPainScales;

    private Context mContext;
    private boolean mIsLoaded = false;
    private PainScale mMinimum;
    private PainScale mMaximum;

    // Creation

    private PainScaleStore(Context context) {
        mContext = context;

        loadFromCache();
    }

    // Accessors

    public PainScale[] getPainScales() {
        return mPainScales;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    // Creation

    public static PainScaleStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PainScaleStore(context);
        }

        return sInstance;
    }

    /**
     * Only clears the loaded flag, so the held scales stay readable until a fetch succeeds.
     */
    public void reload() {
        mIsLoaded = false;
        new ReloadTask().execute();
    }

    // Storage

    private void loadFromCache() {
        try {
            PainScale[] painScales = GSONSupport.fromFile(mContext, CACHE_FILENAME, PainScale[].class);

            if (painScales != null) {
                setPainScales(painScales);
            }
        } catch (JsonSyntaxException exception) {
            sLogger.error("exception restoring from JSON", exception);
        }
    }

    private void saveToCache() {
        GSONSupport.toFile(mContext, CACHE_FILENAME, mPainScales);
    }

    // Observable

    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }

    public void clear() {
        mContext.deleteFile(CACHE_FILENAME);
        mPainScales = null;

        mIsLoaded = false;
        notifyObservers();
    }

    // Storage

    private class ReloadTask extends AsyncTask<Void, Void, PainScale[]> {
        @Override
        protected PainScale[] doInBackground(Void... params) {
            PainScale[] painScales = null;

            try {
                // Any exception here, including one from the service call, yields null, so
                // onPostExecute leaves the current scales in place.
                painScales = StretchWebService.getInstance(mContext).getPainScales().toArray(new PainScale[0]);
            } catch(Exception exception) {
                sLogger.error("exception loading pain scales from service", exception);
            }

            return painScales;
        }

        @Override
        protected void onPostExecute(PainScale[] painScales) {
            // An empty list keeps the scales already held, as a failed fetch does.
            if (painScales != null && painScales.length > 0) {
                setPainScales(painScales);
                saveToCache();
            }
        }
    }

    // Helpers

    private void setPainScales(PainScale[] painScales) {
        // Sorts the passed array in place by ascending ranking, so its first and last elements are
        // the minimum and maximum. For example, rankings 7, 0, 3 become 0, 3, 7.
        Arrays.sort(painScales, new Comparator<PainScale>() {
            @Override
            public int compare(PainScale lhs, PainScale rhs) {
                return (lhs.getRanking() - rhs.getRanking());
            }
        });

        mPainScales = painScales;
        // An empty array would throw here; the reload passes on only a list with a scale.
        mMinimum = painScales[0];
        mMaximum = painScales[painScales.length - 1];

        mIsLoaded = true;
        notifyObservers();
    }

    public PainScale getMinimum() {
        return mMinimum;
    }

    public PainScale getMaximum() {
        return mMaximum;
    }

    /**
     * Requires loaded scales. It works on a copy so that mPainScales keeps its ranking order, then
     * sorts the copy by distance from the given ranking. The sort is stable and the copy starts in
     * ascending order, so a tie goes to the lower ranking. For rankings 0, 4, 6, 10 and a request
     * of 5, both 4 and 6 are 1 away, and 4 is returned.
     */
    public PainScale getClosestPainScale(final int ranking) {
        PainScale[] values = Arrays.copyOf(mPainScales, mPainScales.length);

        Arrays.sort(values, new Comparator<PainScale>() {
            public int compare(PainScale lhs, PainScale rhs) {
                float lhsValue = Math.abs(lhs.getRanking() - ranking);
                float rhsValue = Math.abs(rhs.getRanking() - ranking);

                if (lhsValue > rhsValue) {
                    return 1;
                } else if (lhsValue < rhsValue) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        return values[0];
    }
}
