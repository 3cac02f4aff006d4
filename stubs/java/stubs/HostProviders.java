/*
 * Stand-ins for the host's content providers that Robolectric lacks: MediaStore's media provider
 * (insert, open for writing, update, delete, kept in a folder of its own) and a documents provider
 * that serves the files a user picks (display name, size, type, open for reading).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Media stores each inserted row's values and a new temp file under one id uri in shared static
 * maps, so insert must come before openFile, update or delete on that uri; Picked treats a uri's
 * path as a local file path.
 */
public final class HostProviders {
    private HostProviders() {}

    private abstract static class Base extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Media keeps this null answer to query, whereas MediaStore's provider returns a cursor
         * over its rows.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }

    public static final class Media extends Base {
        static final Map<Uri, ContentValues> rows = new ConcurrentHashMap<>();
        static final Map<Uri, File> files = new ConcurrentHashMap<>();
        private static final AtomicLong ids = new AtomicLong();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            try {
                Uri row = ContentUris.withAppendedId(uri, ids.incrementAndGet());
                rows.put(row, new ContentValues(values));
                files.put(row, Files.createTempFile("media-", "").toFile());
                Host.print("media", "insert " + row + " " + values);
                return row;
            } catch (Exception error) {
                return null;
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = files.get(uri);
            if (file == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            // Selection and arguments are ignored here, unlike MediaStore, which filters rows by
            // them.
            ContentValues row = rows.get(uri);
            if (row == null) return 0;
            row.putAll(values);
            Host.print("media", "stored " + uri + " " + row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/"
                    + row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + " " + row.getAsString(MediaStore.MediaColumns.MIME_TYPE)
                    + " " + files.get(uri).length() + " bytes, pending " + row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] arguments) {
            File file = files.remove(uri);
            if (rows.remove(uri) == null) return 0;
            file.delete();
            Host.print("media", "delete " + uri);
            return 1;
        }
    }

    public static final class Picked extends Base {
        static final String AUTHORITY = "stubs.picked";

        public static Uri uri(File file) {
            return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
        }

        private static File file(Uri uri) {
            return new File(uri.getPath());
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
            File file = file(uri);
            MatrixCursor cursor = new MatrixCursor(columns);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                row.add(OpenableColumns.DISPLAY_NAME.equals(column) ? file.getName()
                        : OpenableColumns.SIZE.equals(column) ? (Object) file.length() : null);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return URLConnection.guessContentTypeFromName(file(uri).getName());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
