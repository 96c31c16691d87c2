/*
 * Resolves a file, document or content Uri to a readable filesystem path. getPath first tries to
 * derive a real path: directly for file Uris, from the document id for external-storage and media
 * documents, or from the provider's "_data" column through getDataColumn. Whenever no path comes
 * out, or the one found cannot be read, copyToCache streams the content into a cache file and
 * returns that file's path instead. Both helpers query the ContentResolver on their own and turn
 * failures into null.
 */
package com.mivelix.anbao.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked content Uri (document, media or file Uri, Android 4.4 and later) into a file
 * path.
 */
public class GetPathFromUri4kitkat {

    /**
     * The file path behind the Uri. Where the provider gives no path (scoped storage), the content
     * is copied into the app's cache folder and that copy's path is returned. Null when the Uri
     * cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // A document id has the form "<kind>:<rest>". For example, "primary:DCIM/a.jpg" splits
            // into "primary" and "DCIM/a.jpg", which becomes the external storage root plus
            // "/DCIM/a.jpg". Only the primary volume is mapped; other volumes leave path null and
            // end in the copy.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                Uri contentUri = null;
                // For media documents the id is "<type>:<row id>", so "image:42" selects row 42 of
                // the images table. An unknown type leaves contentUri null, and the copy takes
                // over.
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null) {
                    path = getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }
            }
        } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            path = getDataColumn(context, uri, null, null);
        }
        // A path can be found yet still be unusable, so readability decides here and not just
        // null; the same check covers the "_data" result and the derived external-storage path.
        if (path == null || !new File(path).canRead()) {
            path = copyToCache(context, uri);
        }
        return path;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
        // Only the first row's "_data" value is used, and a cursor with no rows gives null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // Providers without a "_data" column end up here.
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        String name = null;
        // The display name gives the copy a recognisable name and extension. When the provider
        // offers none, or the query fails, a name of "file" plus the current millis is used.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            name = null;
        }
        if (name == null) {
            name = "file" + System.currentTimeMillis();
        }
        File file = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(),
                new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream; any open, read
            // or write failure gives null.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
