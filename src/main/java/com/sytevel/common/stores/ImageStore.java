/*
 * Two independent static helpers that share no state. setupImageLoader must run before any
 * ImageLoader call, which is why other classes call it just before loading. scaleImage reads the
 * stream from the ContentResolver twice: the first pass reads only the size, and the second
 * decodes with a power-of-two subsample. A final matrix scale then brings the result inside the
 * bounds. Any failure on the way gives null rather than an exception.
 */
package com.sytevel.common.stores;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.sytevel.trace.lib.Log;

import java.io.InputStream;

/**
 * Image helpers: the shared Universal Image Loader set-up and the downscaling of a picked photo.
 */
public class ImageStore {
    /**
     * 50 MiB, that is 52,428,800 bytes of disk cache.
     */
    private static final int DISK_CACHE_SIZE = 50 * 1024 * 1024;

    /**
     * Sets up the ImageLoader singleton the adapters use. Only the first call configures it; later
     * calls return at once, so every screen can call this before loading images.
     */
    public static synchronized void setupImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The synchronized method and this check together keep two screens from initialising the
        // singleton twice.
        if (imageLoader.isInited()) {
            return;
        }

        // Images are kept in memory and on disk, so list rows scrolled back into view do not
        // download again. RGB_565 halves the memory of avatars and session sheets.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The application context is used so the loader does not hold on to the calling screen.
        // Loads run below normal thread priority, and each image is kept in memory at one size
        // only. Disk files are named by an MD5 of the URL. With LIFO order, the most recently
        // queued request, usually a row just scrolled in, is served first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(options)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(DISK_CACHE_SIZE)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        imageLoader.init(config);
    }

    /**
     * Decodes the image at uri so that it fits in maxWidth x maxHeight, keeping its aspect ratio.
     * Smaller images keep their size. Returns null when the image cannot be read.
     */
    public static Bitmap scaleImage(Context context, Uri uri, int maxWidth, int maxHeight) {
        ContentResolver resolver = context.getContentResolver();
        try {
            // First pass reads only the size, so a large photo is never decoded whole.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = resolver.openInputStream(uri);
            try {
                BitmapFactory.decodeStream(in, null, bounds);
            } finally {
                in.close();
            }
            // A stream that is not a readable image leaves the bounds at zero or below, so null is
            // returned without a second decode.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }

            // The largest power-of-two subsampling that still leaves at least the target size.
            int sampleSize = 1;
            // A 4000x3000 photo with a 1000x750 target doubles to 2, then to 4 (1000x750 still
            // fits), and stops at 8 (500 < 1000). A 3000x2000 photo with an 800x800 target stops
            // at 2, because 3000/4 = 750 is below 800.
            while (bounds.outWidth / (sampleSize * 2) >= maxWidth && bounds.outHeight / (sampleSize * 2) >= maxHeight) {
                sampleSize *= 2;
            }

            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sampleSize;
            in = resolver.openInputStream(uri);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in, null, decode);
            } finally {
                in.close();
            }
            if (bitmap == null) {
                return null;
            }

            // Continuing the 3000x2000 case, the decoded image is 1500x1000, so scale =
            // min(800/1500, 800/1000) ≈ 0.533, giving about 800x533. The outer min(1f, …) keeps
            // images that already fit from being enlarged.
            float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
            if (scale == 1f) {
                return bitmap;
            }
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can hand back the same bitmap, so the source is recycled only when a
            // new one was made.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            return scaled;
        } catch (Exception e) {
            Log.warn("ImageStore: cannot scale " + uri + ": " + e.getMessage());
            return null;
        }
    }
}
