/*
 * Serves a downloaded update APK to the system installer as a read-only content URI. AppUpdates
 * writes the verified file to <cacheDir>/app-updates/update-<UUID>.apk and opens the installer with
 * content://<package>.updates/<file name>; update maps such a URI back to that file only when its
 * single path segment has the download's name form. insert, delete and update are refused.
 */
package hr.syvevio.cuvar.tablet;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class AppUpdateProvider extends ContentProvider {

    /**
     * Returns null unless the URI has exactly one path segment named update-<UUID>.apk, so names
     * with separators and other cache files cannot be reached; a missing file also yields null.
     */
    private static File update(Context context, Uri uri) {
        if (uri.getPathSegments().size() != 1) {
            return null;
        }
        String name = uri.getLastPathSegment();
        if (name == null || !name.matches("update-[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}[.]apk")) {
            return null;
        }
        File source = new File(new File(context.getCacheDir(), AppUpdates.CACHE_DIRECTORY), name);
        return source.isFile() ? source : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return AppUpdates.APK_TYPE;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File source = update(getContext(), uri);
        // Any mode other than plain "r" is rejected, as is a missing file.
        if (!"r".equals(mode) || source == null) {
            throw new FileNotFoundException("Update unavailable.");
        }
        return ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArguments,
            String sortOrder
    ) {
        String[] columns = projection == null
                ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        File source = update(getContext(), uri);
        // An unknown update yields an empty cursor rather than an error.
        if (source == null) {
            return cursor;
        }
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            switch (column) {
                case OpenableColumns.DISPLAY_NAME -> row.add(source.getName());
                case OpenableColumns.SIZE -> row.add(source.length());
                default -> row.add(null);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArguments
    ) {
        throw new UnsupportedOperationException();
    }
}
