package com.naver.glink.android.sdk.ui.profile.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads the picked profile image for the editor and writes the edited one back to its file.
 */
class ProfileImageStore {
    /**
     * Tag for the debug log written when a save fails.
     */
    private static final String TAG = "ProfileImageStore";
    /**
     * Longest side the editor works on; larger images are decoded at a power-of-two reduction.
     */
    private static final int MAX_EDIT_SIZE = 2048;
    private static final int SAVE_QUALITY = 95;

    /**
     * @return the image, or null when the file is missing or not an image
     */
    static Bitmap loadBitmap(Activity activity, String imagePath) {
        // isFile is false for a missing path and for a directory, so both give null before any
        // decoding.
        if (activity == null || imagePath == null || !new File(imagePath).isFile()) {
            return null;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the size, no pixels, so a huge file costs nothing here.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bounds);
        // A file that is not an image leaves the size at zero or below.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles until the longest side fits: 5000 px tries 2 (2500, too big), then 4 (1250), so
        // it decodes with inSampleSize 4.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_EDIT_SIZE) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Writes the image as JPEG over the file at imagePath.
     */
    static void saveBitmap(String imagePath, Bitmap bitmap) {
        if (imagePath == null || bitmap == null) {
            return;
        }
        OutputStream out = null;
        try {
            // Opening truncates any existing file at this path before the new image is written.
            out = new FileOutputStream(imagePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, SAVE_QUALITY, out);
        } catch (IOException e) {
            // Only logged; the caller is not told that the save failed.
            Log.d(TAG, "could not save " + imagePath + ": " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
