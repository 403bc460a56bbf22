/*
 * Resolves a content or file Uri to a filesystem path or byte size, and a File to its extension
 * and MIME type. For content Uris it reads one column from the first row of a provider query. Any
 * failure, and any other scheme, yields null or 0.
 */
package com.naver.glink.android.sdk.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileUtils {

    public static String getFilePath(Context context, Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            // Only providers that expose a "_data" column yield a path; for others the column
            // lookup throws, and the empty catch turns that into null.
            final String column = "_data";
            final String[] projection = {column};

            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    final int columnIndex = cursor.getColumnIndexOrThrow(column);
                    if (cursor.moveToFirst()) {
                        return cursor.getString(columnIndex);
                    }
                }
            } catch (Exception e) {
            } finally {
                // The finally block closes the cursor on every path, including the early return
                // inside the try.
                if (cursor != null) {
                    cursor.close();
                }
            }

            return null;
        }

        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    public static long getFileSize(Context context, Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            final String column = "_size";
            final String[] projection = {column};

            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    final int columnIndex = cursor.getColumnIndexOrThrow(column);
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(columnIndex);
                    }
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return 0;
        }

        if ("file".equalsIgnoreCase(uri.getScheme())) {
            File file = new File(uri.getPath());
            // File.length returns 0 when the file does not exist.
            return file.length();
        }

        return 0;
    }

    public static String getExtension(File file) {
        if (file == null) {
            return "";
        }

        String filename = file.getName();
        if (filename == null) {
            return "";
        }

        int dotIndex = filename.lastIndexOf(".");
        // dotIndex <= 0 covers names with no dot and names whose only dot is the first character,
        // such as ".nomedia"; a trailing dot also gives "", while "a.tar.gz" gives "gz".
        return (dotIndex <= 0 || filename.endsWith(".")) ? "" : filename.substring(dotIndex + 1);
    }

    public static String getMimeType(File file) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file));
        // An unknown or empty extension falls back to the generic binary type.
        return TextUtils.isEmpty(mimeType) ? "application/octet-stream" : mimeType;
    }
}
