// Stand-in for Android's media provider, which Robolectric lacks. Registered for authority "media"
// by Launch and the tests, not by the app. At each query its rows are the real files under the
// external storage folder, in an SQLite table that the query runs on.
package media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT,"
                + " _size INTEGER, date_modified INTEGER, duration INTEGER)");
        // Rebuilt from disk at every query, so nothing persists and ids hold only within one
        // query; Android's provider keeps its own database.
        addFiles(db, Environment.getExternalStorageDirectory());
        // The images, video and audio URIs keep their own MIME family; the files URI keeps all.
        List<String> segments = uri.getPathSegments();
        String family = segments.contains("images") ? "image/" : segments.contains("video") ? "video/"
                : segments.contains("audio") ? "audio/" : null;
        List<String> args = new ArrayList<>();
        if (family != null) {
            args.add(family + "%");
            selection = "mime_type LIKE ?" + (selection == null ? "" : " AND (" + selection + ")");
        }
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        Cursor rows = db.query("files", projection, selection, args.toArray(new String[0]), null, null, sortOrder);
        MatrixCursor copy = new MatrixCursor(rows.getColumnNames());
        while (rows.moveToNext()) {
            Object[] row = new Object[rows.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rows.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) rows.getLong(i) : rows.getString(i);
            }
            copy.addRow(row);
        }
        rows.close();
        db.close();
        return copy;
    }

    private static void addFiles(SQLiteDatabase db, File folder) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(db, file);
                continue;
            }
            String name = file.getName();
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            ContentValues row = new ContentValues();
            row.put("_data", file.getAbsolutePath());
            row.put("mime_type", mime);
            row.put("_size", file.length());
            row.put("date_modified", file.lastModified() / 1000);
            // Only videos get a duration here; Android's media store also records one for audio
            // files.
            row.put("duration", mime != null && mime.startsWith("video/") ? duration(file) : 0);
            db.insert("files", null, row);
        }
    }

    private static long duration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Long.parseLong(value);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; Android's media provider answers with a MIME type for its URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Android's media provider accepts inserts, updates and deletes; this stub throws on all
        // three.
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
}
