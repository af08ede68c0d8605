// Stand-in for the maker's image helpers (not served here): sampled decoding of drawable
// resources, synchronously or off the UI thread.
package com.medio.myutilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.collection.LruCache;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class BitmapLoaderFromResource {
    private static final Executor EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "BitmapLoader");
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private BitmapLoaderFromResource() {
    }

    /**
     * Decodes the resource sampled down by the largest power of two that keeps it at least
     * reqWidth x reqHeight, in the given config. Null if it can't be decoded (e.g. an XML drawable).
     */
    public static Bitmap decodeSampledBitmapFromResourceMemOpt(Context context, Resources res, int resId,
                                                                int reqWidth, int reqHeight, Bitmap.Config config) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) return null;
            int sample = 1;
            while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight
                    && reqWidth > 0 && reqHeight > 0) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            options.inPreferredConfig = config;
            return BitmapFactory.decodeResource(res, resId, options);
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Decodes in the background, then on the main thread caches the bitmap under
     * String.valueOf(resId) and, if the view's ImageHolder tag still has the position it had at
     * this call, shows the bitmap and hides the holder's progress bar.
     */
    public static void loadBitmap(Context context, int resId, ImageView imageView, int width, int height,
                                  Bitmap.Config config, LruCache<String, Bitmap> cache) {
        Object tag = imageView.getTag();
        // Without an ImageHolder tag the bitmap is only cached.
        final int position = tag instanceof ImageHolder ? ((ImageHolder) tag).position : Integer.MIN_VALUE;
        final Resources res = context.getResources();
        EXECUTOR.execute(() -> {
            Bitmap bitmap = decodeSampledBitmapFromResourceMemOpt(context, res, resId, width, height, config);
            MAIN.post(() -> {
                if (bitmap != null && cache != null) cache.put(String.valueOf(resId), bitmap);
                Object current = imageView.getTag();
                if (current instanceof ImageHolder && ((ImageHolder) current).position == position) {
                    if (bitmap != null) imageView.setImageBitmap(bitmap);
                    ProgressBar progressBar = ((ImageHolder) current).progressBar;
                    if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
                }
            });
        });
    }
}
