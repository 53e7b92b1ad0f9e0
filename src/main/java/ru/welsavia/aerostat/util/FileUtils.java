/*
 * Wraps Android Uris as DocumentFile objects, checks the read and write grants held on a Uri, and
 * finds a Uri's display name. The tree-Uri test decides whether a Uri gets a tree view, a
 * single-document view or a plain file view. Uris that are not document Uris are treated as file
 * system paths.
 */
package ru.welsavia.aerostat.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.List;

public final class FileUtils {
    /**
     * True only for a path of at least two segments whose first segment is "tree". For example,
     * "/tree/abc" gives true, while "/tree" or "/document/abc" gives false.
     */
    public static boolean isTreeUri(Uri uri) {
        List<String> paths = uri.getPathSegments();
        return (paths.size() >= 2 && "tree".equals(paths.get(0)));
    }

    /**
     * The single-document view is built first only to learn whether the target is a directory. A
     * tree view is returned only for a directory reached through a tree Uri. Any other document
     * Uri gets a single view, and everything else is wrapped as a File built from the Uri path.
     */
    public static DocumentFile uriToDocumentFile(Uri uri, Context context) {
        DocumentFile doc = DocumentFile.fromSingleUri(context, uri);
        if (doc != null && doc.isDirectory() && isTreeUri(uri)) {
            return DocumentFile.fromTreeUri(context, uri);
        } else if (DocumentFile.isDocumentUri(context, uri)) {
            return DocumentFile.fromSingleUri(context, uri);
        } else {
            return DocumentFile.fromFile(new File(uri.getPath()));
        }
    }

    /**
     * For a non-tree Uri, the path is created as directories if it is missing. The method returns
     * null when the path neither exists nor can be created.
     */
    public static DocumentFile uriToTreeDocumentFile(Uri uri, Context context) {
        if (isTreeUri(uri)) {
            return DocumentFile.fromTreeUri(context, uri);
        } else {
            File file = new File(uri.getPath());
            if (file.exists() || file.mkdirs()) {
                return DocumentFile.fromFile(file);
            } else {
                return null;
            }
        }
    }

    /**
     * The permission check covers both the calling process and this app.
     */
    public static boolean canRead(Uri uri, Context context) {
        return (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean canWrite(Uri uri, Context context) {
        return (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean canReadAndWrite(Uri uri, Context context) {
        return canRead(uri, context) && canWrite(uri, context);
    }

    /**
     * File Uris skip the resolver and use the last path segment. For other Uris, the name comes
     * from the first row of the DISPLAY_NAME query. The method returns null when there is no row
     * or the query throws.
     */
    public static String getFileName(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getLastPathSegment();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

}
