/*
 * Serves bitmaps for numbered images, body-region images and the provider logo through three
 * layers: an in-memory LRU cache, files in an app-private Images directory, and the web service.
 * getImage checks memory first, then disk, then downloads into the directory, and caches any
 * decoded result in memory. Downloads go to a temporary file that is renamed into place, so
 * hasImage and the preload methods can rely on whether the file exists. Decoding downsamples large
 * images by powers of two toward a width limit, and clear wipes both the directory and the memory
 * cache.
 */
package com.jalderex.bts.stores;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.jalderex.bts.AuthenticationController;
import com.jalderex.bts.StretchWebService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageStore {

    private static final Logger sLogger = LoggerFactory.getLogger(ImageStore.class);
    private static final String CACHE_DIRECTORY = "Images";

    private static ImageStore sInstance;

    private Context mContext;
    private StretchWebService mWebService;
    private LruCache<String, Bitmap> mCache;
    /**
     * The target width in pixels for downsampling in loadBitmapFromFile. Height is not limited.
     */
    private final int MAX_WIDTH = 768;

    // Creation

    public ImageStore(Context context) {
        mContext = context;

        mWebService = StretchWebService.getInstance(context);
        mCache = createLruCache();

        createCacheDirectory();
    }

    public static ImageStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageStore(context);
        }

        return sInstance;
    }

    private void createCacheDirectory() {
        File cacheDirectory = mContext.getFileStreamPath(CACHE_DIRECTORY);
        if (!cacheDirectory.isDirectory()) {
            cacheDirectory.mkdir();
        }
    }

    private LruCache<String, Bitmap> createLruCache() {
        // The cache gets one eighth of the heap limit, counted in kilobytes. For a 64 MB heap that
        // is 65536 / 8 = 8192 KB.
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        return new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // On API 12 and above, each entry costs its bitmap size in KB. On older versions
                // the default sizeOf counts each entry as one, so the limit becomes a count of
                // entries.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
                        ? getByteCount(bitmap) : super.sizeOf(key, bitmap);
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
            private int getByteCount(Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    // Images

    public boolean hasImage(int imageID) {
        return getFile(getKey(getPath(imageID))).exists();
    }

    /**
     * Always downloads, even when the file already exists, and overwrites it on success. The
     * result is neither decoded nor put in the memory cache.
     */
    public void preloadImage(int imageID) {
        String path = getPath(imageID);
        File imageFile = getFile(getKey(path));

        fetchFromService(path, imageFile);
    }

    public Bitmap getImage(int imageID) {
        return getImage(getPath(imageID));
    }

    private String getPath(int imageID) {
        // For example, ID 5 gives the path Image/5, stored under the key Image_5.
        return String.format("Image/%d", imageID);
    }

    // Provider Logo

    public Bitmap getProviderLogo() {
        return getImage("Logo");
    }

    // Body Assets

    public boolean hasBodyImage(int bodyRegionGeneralID, int bodyRegionSpecificID) {
        String path = getBodyImagePath(bodyRegionGeneralID, bodyRegionSpecificID);
        return getFile(getKey(path)).exists();
    }

    public void preloadBodyImage(int bodyRegionGeneralID, int bodyRegionSpecificID) {
        String path = getBodyImagePath(bodyRegionGeneralID, bodyRegionSpecificID);
        File imageFile = getFile(getKey(path));

        // Preload the body map
        fetchFromService(path, imageFile);
    }

    public Bitmap getBodyImage(int bodyRegionGeneralID, int bodyRegionSpecificID) {
        return getImage(getBodyImagePath(bodyRegionGeneralID, bodyRegionSpecificID));
    }

    private String getBodyImagePath(int bodyRegionGeneralID, int bodyRegionSpecificID) {
        // A positive specific ID wins and is flagged False; otherwise the general ID is used and
        // flagged True. Specific 12 gives RegionImage/Default/Front/12/False, and specific 0 with
        // general 3 gives RegionImage/Default/Front/3/True.
        return String.format("RegionImage/Default/Front/%d/%s",
                bodyRegionSpecificID > 0 ? bodyRegionSpecificID : bodyRegionGeneralID,
                bodyRegionSpecificID > 0 ? "False" : "True");
    }

    // Retrieval

    private Bitmap getImage(String path) {
        String key = getKey(path);

        Bitmap imageData = mCache.get(key);
        // On a memory miss it tries disk. If the file is absent or fails to decode, which deletes
        // it, it falls back to the service.
        if (imageData == null) {
            File imageFile = getFile(key);
            if (imageFile.exists()) {
                imageData = loadBitmapFromFile(imageFile);
            }

            if (imageData == null) {
                imageData = loadFromService(path, imageFile);
            }

            if (imageData != null) {
                mCache.put(key, imageData);
            }
        }

        return imageData;
    }

    private String getKey(String path) {
        // Flattens the service path into a single file name inside the cache directory.
        return path.replace('/', '_');
    }

    private File getFile(String key) {
        File cacheDirectory = new File(mContext.getFilesDir(), CACHE_DIRECTORY);
        return new File(cacheDirectory, key);        
    }

    // Storage

    private Bitmap loadFromService(String path, File imageFile) {
        Bitmap imageData = null;

        boolean success = false;
        // Skips the network when not signed in, so the result is null and nothing is cached.
        if (AuthenticationController.getInstance(mContext).isAuthenticated()) {
            success = fetchFromService(path, imageFile);
        } else {
            sLogger.warn("not attempting to load image as we appear to be unauthenticated");
        }

        if (success) {
            imageData = loadBitmapFromFile(imageFile);
        }

        return imageData;
    }

    private boolean fetchFromService(String path, File imageFile) {
        boolean success = false;
        File tempFile = null;

        OutputStream stream = null;

        try {
            // The download is written to a temporary file in the cache directory and renamed over
            // imageFile only once loadImage reports success, so a partial download never appears
            // at the real path.
            tempFile = File.createTempFile(imageFile.getName(), "", mContext.getCacheDir());
            stream = new FileOutputStream(tempFile);

            success = mWebService.loadImage(path, stream);

        } catch (Exception exception) {
            sLogger.error("exception loading image", exception);

        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception exception) {
                    sLogger.error("exception closing stream", exception);
                }
            }
        }

        if (success) {
            // The result of the rename becomes the return value.
            success = tempFile.renameTo(imageFile);

        } else if (tempFile != null) {
            sLogger.error("unable to move image file into place");
            tempFile.delete();
        }

        return success;
    }

    private Bitmap loadBitmapFromFile(File file) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions into options, without allocating pixels, so
            // the sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.toString(), options);

            options.inSampleSize = calculateInSampleSize(options, MAX_WIDTH, 0);
            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFile(file.toString(), options);

            // A file that cannot be decoded is deleted, so the next getImage downloads it again.
            if (bitmap == null) {
                sLogger.warn("image from {} could not be decoded", file);
                file.delete();
            }
        } catch (OutOfMemoryError oom) {
            // Running out of memory is logged and yields null, but the file is kept.
            sLogger.warn("out of memory loading bitmap from file", oom);
        }

        return bitmap;
    }

    /**
     * Doubles the factor while both halved dimensions, divided by it, stay above the targets. With
     * requiredHeight 0 only the width matters. For a 3000x2000 image the halves are 1500 and 1000:
     * at 1, 1500 > 768, so the factor becomes 2; at 2, 750 is not above 768, so 2 is returned and
     * the decoded image is 1500 wide. A 600-wide image stays at 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth, int requiredHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        if (height > requiredHeight || width > requiredWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > requiredHeight && (halfWidth / inSampleSize) > requiredWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // Storage

    public void clear() {
        // Deletes and recreates the directory and swaps in a fresh memory cache, so no later
        // lookup finds any earlier image.
        File cacheDirectory = mContext.getFileStreamPath(CACHE_DIRECTORY);
        if (cacheDirectory.isDirectory()) {
            deleteRecursively(cacheDirectory);
        }

        createCacheDirectory();
        mCache = createLruCache();
    }

    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }

        file.delete();
    }

    // Removal

    public void removeProviderLogo() {
        removeImage("Logo");
    }

    /**
     * Drops the entry from both memory and disk, so the next lookup fetches it from the service
     * again.
     */
    private void removeImage(String path) {
        String key = getKey(path);
        mCache.remove(key);

        File imageFile = getFile(key);
        if (imageFile.exists()) {
            imageFile.delete();
        }
    }
}
