/*
 * Base class for loading an image into an ImageView in the background. A subclass supplies
 * loadImage, which runs off the main thread against the shared ImageStore, and onPostExecute then
 * sets the resulting bitmap on the UI thread.
 */
package com.jalderex.bts;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.jalderex.bts.stores.ImageStore;

public abstract class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
    private static final String LOG_TAG = "LoadImageTask";
    private Context mContext;
    private ImageView mImageView;

    public LoadImageTask(Context context, ImageView imageView)
    {
        mContext = context;
        mImageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        return loadImage(ImageStore.getInstance(mContext));
    }

    @Override
    protected void onPostExecute(Bitmap image)
    {
        // A null bitmap leaves the view showing whatever image it already had.
        if(image != null)
        {
            mImageView.setImageBitmap(image);
        }
    }

    /**
     * When called, will execute in a multi-threaded thread pool on API levels >= 11
     */
    public void executeInThreadPool()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The parallel pool lets several image loads run at once instead of one after another.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else{
            execute();
        }
    }

    protected abstract Bitmap loadImage(ImageStore store);
}
