/*
 * Keeps inserted rows in a list and maps each row to a real file under the shared storage root, so
 * code writing through the ContentResolver ends up with bytes on disk that tests can read back.
 * Rows gain an _id on insert, openFile maps that id back to the file, and update merges columns
 * into the row. query filters by id or by folder, computing size and modification time from the
 * file itself. The entry points that touch rows are synchronized, so rows may be used from several
 * threads.
 */
package app.transfer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for MediaStore's Downloads table (authority "media"): rows in memory, bytes in the
 * public folder the row's relative_path names, as on a device.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Row i holds _id i+1, since ids come from the list size and rows are never removed.
     */
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The parent of Downloads is the storage root, so relative_path "X/" and name "a.txt" give
     * root/X/a.txt. This relies on insert having added the trailing slash.
     */
    private static File fileOf(ContentValues r) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile(),
                r.getAsString("relative_path") + r.getAsString("_display_name"));
    }

    /**
     * Linear search by _id. An unknown id surfaces as FileNotFoundException, which openFile passes
     * on and update turns into 0 rows.
     */
    private ContentValues row(Uri uri) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        for (ContentValues r : rows) if (r.getAsLong("_id") == id) return r;
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues r = new ContentValues(values);
        String rel = r.getAsString("relative_path");
        // Ensures a trailing slash, e.g. "Movies" becomes "Movies/", so fileOf can concatenate
        // directly and the query's folder comparisons match.
        r.put("relative_path", rel.endsWith("/") ? rel : rel + "/");
        // The new row's position counted from 1, the same number as the id in the returned Uri.
        r.put("_id", (long) rows.size() + 1);
        rows.add(r);
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, rows.size());
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileOf(row(uri));
        // Creates the folder on first open, since nothing else creates it.
        f.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String sel, String[] args) {
        try {
            row(uri).putAll(values);
            return 1;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public int delete(Uri uri, String sel, String[] args) {
        return 0;
    }

    /** By id, or the published rows whose relative_path is args[0], args[1] or under args[0]. */
    @Override
    public synchronized Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(proj);
        // A numeric last segment, e.g. .../3, means a single-row lookup; anything else is a folder
        // listing.
        boolean byId = uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
        for (ContentValues r : rows) {
            String rel = r.getAsString("relative_path");
            if (byId) {
                if (r.getAsLong("_id") != ContentUris.parseId(uri)) continue;
            } else if (r.getAsInteger("is_pending") == 1
                    || (args != null && !rel.equals(args[0]) && !rel.equals(args[1]) && !rel.startsWith(args[0] + "/"))) {
                // Listings need is_pending on every row, because it is unboxed for each one.
                continue;
            }
            Object[] v = new Object[proj.length];
            for (int i = 0; i < proj.length; i++) {
                switch (proj[i]) {
                    // Size and date are read from the file on each query, so they reflect bytes
                    // written through openFile after the row was made; date_modified is in
                    // seconds, e.g. 5500 ms becomes 5.
                    case "_size": v[i] = fileOf(r).length(); break;
                    case "date_modified": v[i] = fileOf(r).lastModified() / 1000L; break;
                    default: v[i] = r.get(proj[i]);
                }
            }
            c.addRow(v);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
