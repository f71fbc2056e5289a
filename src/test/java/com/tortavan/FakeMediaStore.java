/*
 * Stands in for the phone's media provider in tests. insert stores a copy of the given values
 * under a new numeric id and returns the uri with that id appended. openFile opens the file
 * media-<id> in dir. update and delete act on the row named by the uri's last segment. Tests read
 * rows directly to check what the app wrote.
 */
package com.tortavan;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The phone's gallery (MediaStore) in tests: rows by id, each with its values and file. */
public class FakeMediaStore extends ContentProvider {
    /**
     * Keeps insertion order, so the first value is the first insert. It is static so tests can
     * read it without the provider instance.
     */
    static final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    static File dir;
    /**
     * onCreate does not reset this counter, so ids keep rising across providers within one run.
     */
    private static long next = 1;

    static File fileOf(long id) { return new File(dir, "media-" + id); }

    @Override public boolean onCreate() { rows.clear(); return true; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        long id = next++;
        rows.put(id, new ContentValues(values));
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(Long.parseLong(uri.getLastPathSegment())),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
        // An unknown id updates nothing and returns 0. Otherwise the given values are merged into
        // the row, and keys not given keep their old values.
        ContentValues row = rows.get(Long.parseLong(uri.getLastPathSegment()));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override public int delete(Uri uri, String where, String[] args) {
        return rows.remove(Long.parseLong(uri.getLastPathSegment())) != null ? 1 : 0;
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
}
