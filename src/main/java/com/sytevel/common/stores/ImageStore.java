package com.sytevel.common.stores;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.sytevel.trace.lib.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image helpers: the shared Universal Image Loader set-up and the downscaling of a picked photo.
 */
public class ImageStore {
    private static final int DISK_CACHE_SIZE = 50 * 1024 * 1024;

    /**
     * Sets up the ImageLoader singleton the adapters use. Only the first call configures it; later
     * calls return at once, so every screen can call this before loading images.
     */
    public static synchronized void setupImageLoader(Context context) {
        ImageLoader imageLoader = ImageLoader.getInstance();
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
     * Decodes the image at uri so that it fits in maxWidth x maxHeight, keeping its aspect ratio
     * and turning it upright by its EXIF orientation. Smaller images keep their size. Returns null
     * when the image cannot be read.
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
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }

            int orientation = readOrientation(resolver, uri);
            boolean sideways = orientation == ExifInterface.ORIENTATION_ROTATE_90
                    || orientation == ExifInterface.ORIENTATION_ROTATE_270;
            // The limits apply to the upright image, so a sideways photo swaps them for decoding.
            int boxWidth = sideways ? maxHeight : maxWidth;
            int boxHeight = sideways ? maxWidth : maxHeight;

            // The largest power-of-two subsampling that still leaves at least the target size.
            int sampleSize = 1;
            while (bounds.outWidth / (sampleSize * 2) >= boxWidth && bounds.outHeight / (sampleSize * 2) >= boxHeight) {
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

            float scale = Math.min(1f, Math.min((float) boxWidth / bitmap.getWidth(), (float) boxHeight / bitmap.getHeight()));
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }

            if (matrix.isIdentity()) {
                return bitmap;
            }
            Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            return scaled;
        } catch (Exception e) {
            Log.warn("ImageStore: cannot scale " + uri + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Reading EXIF from a stream needs API 24. Older devices, and images without EXIF, count as
     * upright.
     */
    private static int readOrientation(ContentResolver resolver, Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
        InputStream in = null;
        try {
            in = resolver.openInputStream(uri);
            ExifInterface exif = new ExifInterface(in);
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            return ExifInterface.ORIENTATION_NORMAL;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
