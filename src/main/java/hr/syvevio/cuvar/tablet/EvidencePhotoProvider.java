package hr.syvevio.cuvar.tablet;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Serves camera capture files kept in the cache directory. */
public final class EvidencePhotoProvider extends ContentProvider {

    private static final String DIRECTORY = "camera-evidence";

    private static File directory(Context context) {
        return new File(context.getCacheDir(), DIRECTORY);
    }

    /**
     * Maps a name to an existing file only if it matches capture-<letters, digits or dashes>.jpg.
     * The pattern allows no slashes or extra dots, so a name cannot leave the directory; any other
     * name gives null.
     */
    static File outputFile(Context context, String name) {
        if (name == null || !name.matches("capture-[A-Za-z0-9-]+[.]jpg")) return null;
        File file = new File(directory(context), name);
        return file.isFile() ? file : null;
    }

    /**
     * createTempFile both picks a unique capture-…jpg name and creates the empty file, so
     * outputFile accepts it at once.
     */
    static Uri createOutput(Context context) throws IOException {
        File folder = directory(context);
        if (!folder.mkdirs() && !folder.isDirectory()) {
            throw new IOException("Camera cache unavailable");
        }
        File output = File.createTempFile("capture-", ".jpg", folder);
        return new Uri.Builder()
                .scheme("content")
                .authority(context.getPackageName() + ".camera")
                .appendPath(output.getName())
                .build();
    }

    /**
     * Removes captures modified more than 24 hours ago; files that fail outputFile's name check
     * are left in place.
     */
    static void removeExpired(Context context) {
        File[] files = directory(context).listFiles();
        if (files == null) return;
        long expiredBefore = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24);
        for (File file : files) {
            File candidate = outputFile(context, file.getName());
            if (candidate != null && candidate.lastModified() < expiredBefore) candidate.delete();
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = find(uri);
        if (file == null) throw new FileNotFoundException();
        int access;
        switch (mode) {
            case "r": access = ParcelFileDescriptor.MODE_READ_ONLY; break;
            case "w":
            case "wt":
                access = ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_TRUNCATE;
                break;
            case "rw": access = ParcelFileDescriptor.MODE_READ_WRITE; break;
            case "rwt":
                access = ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_TRUNCATE;
                break;
            default: throw new FileNotFoundException();
        }
        return ParcelFileDescriptor.open(file, access);
    }

    /**
     * Every URI reports image/jpeg, even one that names no file.
     */
    @Override public String getType(Uri uri) { return "image/jpeg"; }

    /**
     * Answers with one row. A null projection means display name and size, and unknown columns get
     * null; an unknown URI returns null rather than an empty cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String order) {
        File file = find(uri);
        if (file == null) return null;
        if (projection == null) projection = new String[] {"_display_name", "_size"};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            switch (column) {
                case "_display_name": row.add(file.getName()); break;
                case "_size": row.add(file.length()); break;
                default: row.add(null); break;
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Only a single path segment is accepted, so nested paths never reach outputFile.
     */
    private File find(Uri uri) {
        if (uri.getPathSegments().size() != 1) return null;
        return outputFile(getContext(), uri.getLastPathSegment());
    }
}
