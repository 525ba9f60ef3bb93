package com.zalrebex.wisp.screens.images;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.zalrebex.zangi.core.util.AppInitializer;

import java.io.File;

/**
 * Shows image files (thumbnails, avatars) in ImageViews: each file is read and scaled to the
 * loader's size off the main thread and kept in a small memory cache; the view shows a default
 * drawable until then and when there is no file.
 */
public class ImageLoader {
    private static final int CACHE_SIZE = 64;

    private final Context context;
    private final int imageSize;
    private final int defaultRes;
    private final LruCache<String, Bitmap> cache = new LruCache<>(CACHE_SIZE);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object pauseLock = new Object();
    private boolean pauseWork;
    private volatile boolean closed;

    /**
     * A loader for a list that pauses loading while it is flung: when the activity is destroyed,
     * paused and pending loads are dropped, so they hold no background thread.
     */
    public static ImageLoader create(FragmentActivity activity, int imageSize, int defaultRes) {
        final ImageLoader loader = new ImageLoader(activity, imageSize, defaultRes);
        activity.getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            public void onDestroy() {
                loader.closed = true;
                loader.setPauseWork(false);
                loader.cache.evictAll();
            }
        });
        return loader;
    }

    /**
     * defaultRes (a drawable, 0 for none) is shown when a load names no default of its own.
     */
    public ImageLoader(Context context, int imageSize, int defaultRes) {
        this.context = context;
        this.imageSize = imageSize;
        this.defaultRes = defaultRes;
    }

    /**
     * While paused, files are not read; loads wait until it is lifted.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseLock) {
            this.pauseWork = pauseWork;
            if (!pauseWork) {
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * Shows the image file at path (null for none) in view, with defaultRes, else the loader's
     * default, until it is read. A later load into the same view wins over an earlier one.
     */
    public void loadImage(final String path, final ImageView view, int defaultRes) {
        Bitmap cached = path == null ? null : cache.get(path);
        view.setTag(path);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        int res = defaultRes != 0 ? defaultRes : this.defaultRes;
        if (res != 0) {
            view.setImageDrawable(ContextCompat.getDrawable(context, res));
        }
        if (path == null) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (pauseLock) {
                    while (pauseWork && !closed) {
                        try {
                            pauseLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                if (closed || !new File(path).isFile()) {
                    return;
                }
                final Bitmap bitmap = AppInitializer.decodeBitmap(path, imageSize);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && !closed) {
                            cache.put(path, bitmap);
                            if (path.equals(view.getTag())) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Forgets the image read from path, so the next load reads the file again.
     */
    public void removeFromCache(String path) {
        cache.remove(path);
    }
}
