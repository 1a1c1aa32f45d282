/*
 * Serves generated PDF receipts to other apps as read-only content URIs. create writes the bytes
 * to a temporary file in a cache subdirectory and returns a content URI whose single path segment
 * is that file's name. openFile, query and discard map a URI back to a file through receipt, which
 * accepts only a strict name pattern and files younger than one hour. Expired files are purged
 * each time a new receipt is created, and insert, delete and update are refused.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public final class ReceiptPdfProvider extends ContentProvider {
    private static final String DISPLAY_NAME = "Potvrda-o-naplacenoj-kazni.pdf";
    /**
     * Files older than this are treated as gone by every lookup and are deleted by removeExpired.
     */
    private static final long FILE_LIFETIME = TimeUnit.HOURS.toMillis(1);

    private static File directory(Context context) {
        return new File(context.getCacheDir(), "shared-receipts");
    }

    /**
     * Returns null unless the URI has exactly one path segment named receipt-<digits>.pdf, so
     * names with separators and other cache files cannot be reached; a matching name that is
     * missing or stale also yields null.
     */
    private static File receipt(Context context, Uri uri) {
        if (uri.getPathSegments().size() != 1) {
            return null;
        }
        String name = uri.getLastPathSegment();
        if (name == null || !name.matches("receipt-[0-9]+[.]pdf")) {
            return null;
        }
        File source = new File(directory(context), name);
        return source.isFile() && isFresh(source) ? source : null;
    }

    private static boolean isFresh(File source) {
        // Example: with the one-hour lifetime, a file modified 59 minutes ago passes and one
        // modified 61 minutes ago fails.
        return source.lastModified() >= System.currentTimeMillis() - FILE_LIFETIME;
    }

    static void removeExpired(Context context) {
        // listFiles gives null when the directory does not exist yet or cannot be read, and then
        // there is nothing to remove.
        File[] files = directory(context).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!isFresh(file)) {
                file.delete();
            }
        }
    }

    static Uri create(Context context, byte[] pdf) throws IOException {
        File directory = directory(context);
        // mkdirs returns false both on failure and when the directory already exists, so the
        // isDirectory check tells the two apart.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Missing share cache.");
        }
        removeExpired(context);
        // The prefix and suffix match the name pattern that receipt checks, so the returned URI
        // resolves back to this file.
        File temporary = File.createTempFile("receipt-", ".pdf", directory);
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(pdf);
        } catch (IOException exception) {
            // A partly written file is removed so that a truncated receipt is never served.
            temporary.delete();
            throw exception;
        }
        // The URI reaches this provider only if the package name plus ".receipts" is the authority
        // it is registered under.
        return new Uri.Builder()
                .scheme("content")
                .authority(context.getPackageName() + ".receipts")
                .appendPath(temporary.getName())
                .build();
    }

    static void discard(Context context, Uri uri) {
        File source = receipt(context, uri);
        if (source != null) {
            source.delete();
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/pdf";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File source = receipt(getContext(), uri);
        // Any mode other than plain "r" is rejected, as is a missing or expired file.
        if (!"r".equals(mode) || source == null) {
            throw new FileNotFoundException("Receipt unavailable.");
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
        // Without a projection, the cursor offers the display name and size columns that callers
        // use to describe a shared file.
        String[] columns = projection == null
                ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        File source = receipt(getContext(), uri);
        // An unknown or expired receipt yields an empty cursor rather than an error.
        if (source == null) {
            return cursor;
        }
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            switch (column) {
                // Every receipt is shown under the same fixed name rather than its temporary file
                // name.
                case OpenableColumns.DISPLAY_NAME -> row.add(DISPLAY_NAME);
                case OpenableColumns.SIZE -> row.add(source.length());
                // Unrecognised requested columns get null so the row width matches the column
                // count.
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
