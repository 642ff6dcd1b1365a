/*
 * Resolves a picked file's Uri to a local path. File Uris and Uris without a scheme give their
 * path directly; content Uris are looked up in the MediaStore DATA column and, when that yields
 * nothing, copied into the app cache directory. Any other scheme gives null, as does a content Uri
 * for which both steps fail.
 */
package com.dorsator.sdk.ui.webview.jsjava;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the uri of a picked image into a file path that can be uploaded.
 */
public class UriResolver {

    public static String resolve(Context ctx, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri without a scheme is taken as a plain path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return null;
        }

        //先查媒体库路径
        String path = queryDataColumn(ctx, uri);
        if (path != null) {
            return path;
        }
        //没有路径时复制到缓存目录
        return copyToCache(ctx, uri);
    }

    private static String queryDataColumn(Context ctx, Uri uri) {
        Cursor cursor = null;
        try {
            // Asks only for the DATA column; a provider that throws or returns no row leads to
            // null and so to the cache copy.
            cursor = ctx.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex returns -1 when the cursor lacks the column.
                if (column >= 0) {
                    String path = cursor.getString(column);
                    if (path != null && path.length() > 0) {
                        return path;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String copyToCache(Context ctx, Uri uri) {
        ContentResolver resolver = ctx.getContentResolver();
        // The extension is added only when the provider reports a MIME type that MimeTypeMap
        // knows, e.g. image/jpeg gives upload_<millis>.jpg.
        String name = "upload_" + System.currentTimeMillis();
        try {
            String type = resolver.getType(uri);
            String ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (ext != null) {
                name = name + "." + ext;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        File file = new File(ctx.getCacheDir(), name);
        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;
        try {
            in = resolver.openInputStream(uri);
            // Returning here is harmless because the output file has not been created yet.
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            copied = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed on every path; closeQuietly skips one that was never opened.
            closeQuietly(in);
            closeQuietly(out);
        }

        // The partial file is removed, so a failed copy never returns a truncated file.
        if (!copied) {
            file.delete();
            return null;
        }
        return file.getAbsolutePath();
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
