/*
 * Both display and displayWithListener go to load. load first checks the memory cache of the
 * ImageLoaderConfig and, on a miss, starts a task on AsyncTask's shared thread pool. The task
 * calls the subclass's loadBitmap off the main thread, applies the listener and wraps the result
 * as a BitmapDrawable. It then caches the drawable and shows it only if the ImageView still
 * carries the same source tag. Until addImageCache is called there is no config, so every display
 * loads afresh.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.photozoompage.imageloader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

/**
 * Loads images for image views off the main thread, through a memory cache. Subclasses say how
 * an image is loaded ({@link #loadBitmap}); a listener may adjust the bitmap before it is shown.
 */
public abstract class ImageLoaderBase {
    /** The resources drawables are made with. */
    protected final Resources resources;
    /**
     * Null until addImageCache; every cache read and write checks for null first.
     */
    private ImageLoaderConfig config;
    private boolean fadeInEnabled = true;

    protected ImageLoaderBase(Context context) {
        this.resources = context.getResources();
    }

    /** Changes a loaded bitmap before it is shown. */
    public interface ImageLoadListener {
        Bitmap onLoaded(Bitmap bitmap);
    }

    /** Cuts the bitmap's edges: the given share (in percent) of each side. */
    public static class CropImageListener implements ImageLoadListener {
        private final int percent;

        public CropImageListener(int percent) {
            this.percent = percent;
        }

        @Override
        public Bitmap onLoaded(Bitmap bitmap) {
            // Example: at 10%, a 1000x800 bitmap gives dx 100 and dy 80, so the result is 800x640
            // starting at (100,80).
            int dx = bitmap.getWidth() * percent / 100;
            int dy = bitmap.getHeight() * percent / 100;
            // At 50% or more nothing would remain, so the bitmap comes back uncropped.
            if (dx * 2 >= bitmap.getWidth() || dy * 2 >= bitmap.getHeight()) {
                return bitmap;
            }
            return Bitmap.createBitmap(bitmap, dx, dy, bitmap.getWidth() - 2 * dx, bitmap.getHeight() - 2 * dy);
        }
    }

    public abstract Bitmap loadBitmap(Object source, boolean reload);

    /**
     * Each call builds a new config from the builder, so anything cached earlier is gone.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageLoaderConfig.ImageLoaderConfigBuilder builder) {
        config = builder.build();
    }

    /** Whether an image loaded off the main thread fades in when it is shown. */
    public void setFadeInEnabled(boolean enabled) {
        this.fadeInEnabled = enabled;
    }

    public ImageLoaderConfig getConfig() {
        return config;
    }

    public String getCacheKey(String uri) {
        return uri;
    }

    public void display(Object source, ImageView imageView, Object options) {
        load(source, imageView, null);
    }

    public void displayWithListener(String uri, ImageView imageView, ImageLoadListener listener) {
        load(uri, imageView, listener);
    }

    private void load(final Object source, final ImageView imageView, final ImageLoadListener listener) {
        // Listener loads get a null key, so they neither read nor fill the cache.
        final String key = listener == null ? getCacheKey(String.valueOf(source)) : null;
        BitmapDrawable cached = config != null && key != null ? config.getDrawable(key) : null;
        if (cached != null) {
            // The tag is set on a cache hit too, so an older task still running for this view sees
            // a different source and leaves the view alone.
            imageView.setTag(source);
            imageView.setImageDrawable(cached);
            return;
        }
        // Tagged before the task starts; onPostExecute compares the view's tag with this source.
        imageView.setTag(source);
        new AsyncTask<Void, Void, BitmapDrawable>() {
            @Override
            protected BitmapDrawable doInBackground(Void... params) {
                // From here reload is always false.
                Bitmap bitmap = loadBitmap(source, false);
                if (bitmap != null && listener != null) {
                    bitmap = listener.onLoaded(bitmap);
                }
                return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
            }

            @Override
            protected void onPostExecute(BitmapDrawable drawable) {
                if (drawable == null) {
                    // A failed load leaves the view as it was.
                    return;
                }
                // The drawable is cached even if the view has moved on to another source, so a
                // later display of this source is a cache hit.
                if (config != null && key != null) {
                    config.putDrawable(key, drawable);
                }
                // Compared with equals, so a reused view that now shows another source keeps its
                // image.
                if (source.equals(imageView.getTag())) {
                    imageView.setImageDrawable(drawable);
                    if (fadeInEnabled) {
                        // The fade goes from transparent to opaque over 200 ms, and only for loads
                        // done off the main thread, never on a cache hit.
                        imageView.setAlpha(0F);
                        imageView.animate().alpha(1F).setDuration(200L);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
