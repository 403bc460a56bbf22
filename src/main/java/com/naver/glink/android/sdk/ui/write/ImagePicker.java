package com.naver.glink.android.sdk.ui.write;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Brings picked images into the SDK's image cache directory, where they can be edited and
 * uploaded: images are copied or re-encoded in the background and the callback gets the cached
 * file on the main thread. When an image cannot be read, the callback gets the address it was
 * given, which lies outside the cache.
 */
public class ImagePicker {
    private static final String TAG = "ImagePicker";
    private static final String CACHE_DIR_NAME = "glink_images";
    /**
     * Longest side of an image prepared for an article; the attach server takes images 1280 wide.
     */
    private static final int MAX_ARTICLE_IMAGE_SIZE = 1280;
    private static final int ARTICLE_IMAGE_QUALITY = 90;

    /**
     * Both methods are empty by default, so a caller overrides only the one its call reports
     * through.
     */
    public static abstract class PickCallback {
        /**
         * {@link #loadImage}: the picked image, as a file in the cache.
         */
        public void onPicked(Uri imageUri) {
        }

        /**
         * {@link #compressImage}: the image prepared for upload.
         */
        public void onImageReady(Uri compressedFile) {
        }
    }

    /**
     * Copies the image into the cache, re-encoded at the given JPEG quality (animated GIFs are
     * copied as they are).
     *
     * @param downscale whether an image larger than the article size is made smaller
     */
    public static void loadImage(Activity activity, final Uri uri, final PickCallback callback,
                                 int quality, boolean downscale) {
        // Moves the result to onPicked. On failure it is still the address given, not a cache
        // file.
        prepare(activity, uri, quality, downscale, new PickCallback() {
            @Override
            public void onImageReady(Uri file) {
                callback.onPicked(file);
            }
        });
    }

    /**
     * Prepares an image for an article: at most {@value #MAX_ARTICLE_IMAGE_SIZE} pixels on its
     * longest side.
     */
    public static void compressImage(Activity activity, Uri uri, PickCallback callback) {
        prepare(activity, uri, ARTICLE_IMAGE_QUALITY, true, callback);
    }

    public static File getImageCacheDir(Context context) {
        return new File(context.getCacheDir(), CACHE_DIR_NAME);
    }

    public static boolean isInCache(Context context, Uri uri) {
        // A file URI counts as cached when its path lies under the cache directory.
        return context != null && uri != null && uri.getPath() != null
                && "file".equalsIgnoreCase(uri.getScheme())
                && uri.getPath().startsWith(getImageCacheDir(context).getPath());
    }

    /**
     * Deletes every image the picker has cached.
     */
    public static void clearCache(Context context) {
        if (context == null) {
            return;
        }
        File[] files = getImageCacheDir(context).listFiles();
        // listFiles gives null when the directory does not exist yet.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.delete()) {
                Log.d(TAG, "could not delete " + file);
            }
        }
    }

    private static void prepare(Activity activity, final Uri uri, final int quality, final boolean downscale,
                                final PickCallback callback) {
        // No background work: the callback runs at once, on this thread, with the address as
        // given, null included. The callback itself must not be null.
        if (activity == null || uri == null) {
            callback.onImageReady(uri);
            return;
        }
        // The application context keeps the task from holding on to the activity.
        final Context context = activity.getApplicationContext();
        new AsyncTask<Void, Void, Uri>() {
            @Override
            protected Uri doInBackground(Void... params) {
                try {
                    return Uri.fromFile(writeToCache(context, uri, quality, downscale));
                } catch (IOException | RuntimeException e) {
                    Log.d(TAG, "could not prepare " + uri + ": " + e);
                    return uri;
                }
            }

            @Override
            protected void onPostExecute(Uri result) {
                // Runs on the main thread.
                callback.onImageReady(result);
            }
        }.execute();
    }

    private static File writeToCache(Context context, Uri uri, int quality, boolean downscale) throws IOException {
        File dir = getImageCacheDir(context);
        // mkdirs can fail after another thread created the directory, so isDirectory is checked
        // first.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("no cache directory " + dir);
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The size is read from its own stream, because a stream cannot be read twice; the pixels
        // are decoded from a second one.
        InputStream in = open(context, uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not an image: " + uri);
        }

        // The time and the address hash keep names apart, so cached files do not overwrite each
        // other.
        String name = "img_" + System.currentTimeMillis() + "_" + Math.abs(uri.hashCode());
        // An animated image would lose its frames when re-encoded, so it is copied unchanged.
        if ("image/gif".equals(bounds.outMimeType)) {
            File target = new File(dir, name + ".gif");
            copy(context, uri, target);
            return target;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        // Decodes at a power-of-two reduction that still stays at or above the target size.
        while (downscale && longest / (options.inSampleSize * 2) >= MAX_ARTICLE_IMAGE_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        in = open(context, uri);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("could not decode " + uri);
        }

        // 2500×1875 scales by 0.512 to 1280×960. Each side is kept at 1 px or more.
        if (downscale && Math.max(bitmap.getWidth(), bitmap.getHeight()) > MAX_ARTICLE_IMAGE_SIZE) {
            float scale = (float) MAX_ARTICLE_IMAGE_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap can hand back the same bitmap, which must not be recycled while
            // still in use.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }

        File target = new File(dir, name + ".jpg");
        OutputStream out = new FileOutputStream(target);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            out.close();
            // Recycled even when writing fails; the bitmap is not used after this.
            bitmap.recycle();
        }
        return target;
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        // openInputStream can give null, so null is turned into an IOException.
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("could not open " + uri);
        }
        return in;
    }

    private static void copy(Context context, Uri uri, File target) throws IOException {
        InputStream in = open(context, uri);
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
