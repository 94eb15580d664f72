/*
 * Serves assets that the download library has already stored to other apps, read-only.
 * getUriForAsset builds a URI from an asset's version and name. openFile and query turn such a URI
 * back into the stored file: they split it into its two path segments and ask APDL for the path
 * stored under that name and version. getType works from the name alone. insert, delete and update
 * all throw, so the provider never changes what APDL holds.
 */
package com.garsatro.apdk.networking;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.util.ActionHelper;
import com.garsatro.downloadlibrary.APDL;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Read-only provider for assets the download library has stored, so other apps can open or
 * receive them through a content URI with a read grant. URIs have the form
 * content://&lt;package&gt;.assets/&lt;version&gt;/&lt;asset name&gt;.
 */
public class AssetContentProvider extends ContentProvider {

    /**
     * Log tag; warnings are only written when Log.isLoggable allows WARN for it.
     */
    private static final String TAG = "AssetContentProvider";

    /** Appended to the application package name to give the authority. */
    public static final String AUTHORITY_SUFFIX = ".assets";

    /**
     * The authority is built from the application's package name each time, so the URIs built here
     * and the ones the provider accepts follow the running package.
     */
    public static String getAuthority() {
        return Application.getInstance().getPackageName() + AUTHORITY_SUFFIX;
    }

    public static Uri getUriForAsset(String assetName, int version) {
        return new Uri.Builder()
                .scheme("content")
                .authority(getAuthority())
                .appendPath(Integer.toString(version))
                .appendPath(assetName)
                .build();
    }

    /**
     * Stored file of an asset URI, or null when the URI is malformed or the asset isn't stored.
     */
    private static File getStoredFile(Uri uri) {
        // getPathSegments returns decoded segments, so the name handed to APDL matches what
        // getUriForAsset was given.
        List<String> segments = uri.getPathSegments();
        // Any other segment count, such as a URI with no version or with extra segments, is
        // treated as not stored.
        if (segments.size() != 2) return null;
        int version;
        try {
            // A version segment that is not a decimal int, for example "v3", makes the lookup
            // return null instead of throwing.
            version = Integer.parseInt(segments.get(0));
        } catch (NumberFormatException e) {
            return null;
        }
        String path = APDL.getInstance().getStoredAssetPath(segments.get(1), version);
        // An empty or null path from APDL means the asset is not stored.
        if (TextUtils.isEmpty(path)) return null;
        File file = new File(path);
        // isFile rejects both missing paths and directories.
        return file.isFile() ? file : null;
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up, because every lookup is made at request time.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is allowed; "w", "rw" or "rwt" throw SecurityException before
        // any lookup.
        if (mode == null || !mode.equals("r")) {
            throw new SecurityException("Assets are read-only: " + uri);
        }
        File file = getStoredFile(uri);
        if (file == null) {
            if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, "No stored asset for " + uri);
            // Callers get FileNotFoundException both for malformed URIs and for assets that are
            // not stored.
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The MIME type comes from the asset name alone, without touching storage, so it is
        // answered even for an asset that is not stored.
        return ActionHelper.getMimeType(uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getStoredFile(uri);
        // Unknown or malformed URIs give a null cursor rather than an empty one.
        if (file == null) return null;
        if (projection == null) {
            // With no projection given, the cursor offers the two columns receiving apps use for a
            // shared file: display name and size in bytes.
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        Object[] row = new Object[projection.length];
        // Columns other than the two known ones stay null. For example, the projection {SIZE,
        // "other"} yields {file length, null}.
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = uri.getLastPathSegment();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = file.length();
            }
        }
        // The cursor always holds exactly one row, for the single asset the URI names.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are rejected, like in delete and update, so the provider only ever reads.
        throw new UnsupportedOperationException("Assets are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Assets are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Assets are read-only");
    }
}
