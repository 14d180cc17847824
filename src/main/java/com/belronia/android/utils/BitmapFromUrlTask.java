/*
 * Loads an image from a URL off the main thread and puts it into an ImageView, using a memory
 * cache through PictureUseCase. onPreExecute, on the main thread, gets the PictureUseCase from the
 * activity. It cancels the task if the view already shows this URL, or shows a cached bitmap and
 * cancels. doInBackground checks again, downloads the bytes, confirms they decode, writes them to
 * a cache file and returns a copy compressed to at most 1024 pixels per side. onPostExecute passes
 * that bitmap to updateImageView, which rounds it if asked, caches it, shows it and tags the view
 * with the URL. The view and the activity are held only through weak references.
 */
package com.belronia.android.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.belronia.android.R;
import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.common.anim.AnimationUtils;
import com.belronia.android.common.picture.PictureUseCase;
import com.belronia.android.party.events.EventsUseCase;
import com.belronia.android.server.endpoint.BelroNiaClient;
import com.belronia.android.ui.base.BaseActivity;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;

import timber.log.Timber;

public class BitmapFromUrlTask extends AsyncTask<Void, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;
    private final String url;
    private final WeakReference<BaseActivity> activityWeakReference;
    private final boolean useCache;
    private final boolean rounded;
    /**
     * Set in onPreExecute and read again in doInBackground, so a view that already shows this URL
     * is never fetched twice.
     */
    private boolean alreadyLoaded = false;
    /**
     * True when the bitmap came from the memory cache. updateImageView then shows it as it is,
     * because entries written there are already in their final rounded or plain form.
     */
    private boolean cached = false;
    private boolean fadeIn = true;
    private PictureUseCase pictureUseCase;
    private String cacheKey;

    /**
     * Uses the memory cache by default.
     */
    public BitmapFromUrlTask(BaseActivity activity, ImageView imageView, String url, boolean rounded) {
        this(activity, imageView, url, rounded, true);
    }

    private EventsUseCase getEvents() {
        return ((BelroNiaApplication) activityWeakReference.get().getApplicationContext()).getEvents();
    }

    /**
     * A null or empty URL counts as loaded, so nothing is fetched, and a null view counts as not
     * loaded. Otherwise the URL is compared with the R.id.loadedUrl tag that updateImageView
     * writes: a tag of "a.png" with a url of "a.png" gives true.
     */
    public static boolean imageUrlLoaded(ImageView imageView, String url) {
        if (url == null || url.isEmpty()) {
            return true;
        }
        if (imageView == null) {
            return false;
        }
        return url.equals(imageView.getTag(R.id.loadedUrl));
    }

    private void updateImageView(Bitmap bitmap) {
        try {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                if (cached) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    // The bitmap is rounded here on the main thread. It is then cached under the
                    // (url, rounded) pair, which is the same pair that later cache lookups use.
                    Bitmap image = rounded ? pictureUseCase.getRoundedShape(bitmap) : bitmap;
                    pictureUseCase.addBitmapToMemCache(url, rounded, image);
                    // When a cacheKey is set, the final bitmap is also cached under that key,
                    // without the rounded flag.
                    if (!Utils.isEmpty(cacheKey)) {
                        pictureUseCase.addBitmapToMemCache(cacheKey, image);
                    }
                    imageView.setImageBitmap(image);
                }

                if (fadeIn) {
                    AnimationUtils.applyFadeInAnimation(imageView);
                }

                // The tag lets imageUrlLoaded skip a later task for the same URL on this view.
                imageView.setTag(R.id.loadedUrl, url);
            }
        } catch (Throwable throwable) {
            getEvents().logError("updateImageView Error", throwable);
        }
    }

    public BaseActivity getActivity() {
        return activityWeakReference.get();
    }

    @Override
    protected void onPreExecute() {
        // pictureUseCase is assigned here and nowhere else, so doInBackground and updateImageView
        // both depend on this having run.
        pictureUseCase = getActivity().getBoundComponentRoot().getPictureUseCase();
        alreadyLoaded = imageUrlLoaded(imageViewReference.get(), url);
        if (alreadyLoaded) {
            // cancel(false) does not stop doInBackground from being called, which is why that
            // method checks alreadyLoaded again. As a cancelled task, it does not get
            // onPostExecute.
            cancel(false);
        } else if (useCache) {
            Bitmap cachedBitmap = pictureUseCase.getBitmapFromMemCache(url, rounded);
            if (cachedBitmap != null) {
                Timber.i("onPreExecute: image loaded from cache %s", url);
                cached = true;
                updateImageView(cachedBitmap);
                cancel(false);
            }
        }
    }

    /**
     * Must be set before the task finishes to take effect. An empty or null key adds no second
     * cache entry.
     */
    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    /**
     * When false, the image appears without the fade-in animation.
     */
    void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public BitmapFromUrlTask(BaseActivity activity,
                             ImageView imageView,
                             String url,
                             boolean rounded,
                             boolean useCache) {
        imageViewReference = new WeakReference<>(imageView);
        this.url = url;
        activityWeakReference = new WeakReference<>(activity);
        this.rounded = rounded;
        this.useCache = useCache;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        if (url == null) {
            Timber.e("doInBackground: invalid url");
            return null;
        }

        if (imageViewReference.get() == null) {
            Timber.e("doInBackground: invalid imageview");
            return null;
        }

        Activity activity = getActivity();
        // No download starts for an activity that is gone or finishing.
        if (activity == null || activity.isFinishing()) {
            return null;
        }

        if (alreadyLoaded) {
            Timber.w("doInBackground: image already loaded");
            return null;
        }

        // A second lookup picks up a bitmap cached since onPreExecute. Setting cached makes
        // updateImageView show it without re-rounding.
        if (useCache) {
            Bitmap cachedBitmap = pictureUseCase.getBitmapFromMemCache(url, rounded);
            if (cachedBitmap != null) {
                Timber.i("doInBackground: image loaded from cache %s", url);
                cached = true;
                return cachedBitmap;
            }
        }

        try {
            byte[] bytes;

            if (cached && !Utils.isDebug(activity)) {
                // if bitmap is cached and not in Debug mode use cache
                bytes = BelroNiaClient.getInstance().getCachedUrl(url, 86400000L);
            } else {
                bytes = BelroNiaClient.getInstance().getUrl(new URL(url));
            }

            // A missing or empty response returns null, and onPostExecute then leaves the view
            // unchanged.
            if (bytes == null || bytes.length <= 0) {
                return null;
            }

            // Decoding here only confirms that the bytes form an image; the bitmap returned is the
            // compressed one read back from the file.
            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (decodedBitmap == null) {
                return null;
            }

            // The file name comes from url.hashCode(), so the same URL reuses the same cache file.
            // FileUtils adds an account prefix to it.
            File bitmapFile = FileUtils.writeStreamData(activity, bytes, "bitmap_" + url.hashCode());
            bitmapFile.deleteOnExit();
            Compressor compressor = new Compressor(activity);
            // Caps the returned bitmap at 1024 pixels in height and in width.
            compressor.setMaxHeight(1024);
            compressor.setMaxWidth(1024);

            return compressor.compressToBitmap(bitmapFile);
        } catch (Throwable e) {
            // Any failure in download, writing or compression ends in a null result.
            Timber.e(e, "unexpected error: %s", url);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap or a vanished activity leaves the view as it was.
        if (getActivity() != null && bitmap != null) {
            updateImageView(bitmap);
        }
    }
}
