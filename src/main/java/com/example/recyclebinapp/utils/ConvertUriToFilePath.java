/*
 * Resolves a picked file's URI to a filesystem path, or null. getPathFromUri sorts the URI by
 * scheme and by whether a documents provider made it. For primary external storage it builds the
 * path itself. Otherwise it hands a MediaStore content URI, with an optional _id selection, to
 * getDataColumn, which reads the DATA column of the first matching row.
 */
package com.example.recyclebinapp.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked file's URI (file://, a MediaStore or documents content:// URI) into its path.
 * Returns null when no path can be found.
 */
public class ConvertUriToFilePath {

    public static String getPathFromUri(Context context, Uri uri) {
        if (context == null || uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme())) return null;
        // A content URI that no documents provider made, such as a MediaStore item URI, is queried
        // as it stands, with no selection.
        if (!DocumentsContract.isDocumentUri(context, uri)) {
            return getDataColumn(context, uri, null, null);
        }
        String docId = DocumentsContract.getDocumentId(uri);
        // A document id has the form type:rest. For example "primary:DCIM/a.jpg" splits into
        // "primary" and "DCIM/a.jpg", and "image:42" splits into "image" and "42".
        String[] split = docId.split(":");
        switch (uri.getAuthority()) {
            case "com.android.externalstorage.documents":
                // Only the primary volume is mapped, so "primary:DCIM/a.jpg" gives the external
                // storage path plus "/DCIM/a.jpg". Any other volume gives null.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    return Environment.getExternalStorageDirectory().getPath() + "/" + split[1];
                }
                return null;
            case "com.android.providers.media.documents":
                Uri contentUri;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Files.getContentUri("external");
                }
                // The id after the colon selects the row, so "image:42" queries the images table
                // with _id=42.
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            default:
                return null;
        }
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        // try-with-resources closes the cursor on every path. No matching row gives null. A
        // missing DATA column makes getColumnIndexOrThrow throw, and the catch turns that into
        // null too.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
