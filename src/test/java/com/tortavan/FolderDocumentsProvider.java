/*
 * Serves one temporary folder through the documents protocol, so tests can exercise code that
 * works through DocumentsContract. install creates the folder, registers the provider and grants
 * the app read and write access to the tree and to its root document. After that, query, openFile
 * and call map document ids to files under dir. Ids are flat: "root" is the folder itself and any
 * other id is "root/" plus a file name, so only direct children are listed, created or renamed.
 */
package com.tortavan;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.Robolectric;

/**
 * The device's documents provider in tests: the documents protocol (queries, openFile and the
 * create, delete and rename calls that DocumentsContract makes) over a temporary folder, registered
 * with Robolectric. (The framework's DocumentsProvider can't be used: Robolectric queries
 * providers in the pre-O form, which it refuses.) Document ids are "root" and "root/<name>".
 */
public class FolderDocumentsProvider extends ContentProvider {
    static final String AUTHORITY = "com.tortavan.test.documents";
    /**
     * This is the folder behind the "root" document. install sets it, and it is static so the
     * instance Robolectric creates sees it.
     */
    static File dir;

    /** Registers the provider over a new folder and returns the tree that the picker hands back. */
    static Uri install() throws IOException {
        dir = Files.createTempDirectory("picked").toFile();
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY);
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
        // The grant is made on both the tree uri and the root's document uri under it, so access
        // through either form is allowed.
        int rw = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        Env.app().grantUriPermission(Env.app().getPackageName(), tree, rw);
        Env.app().grantUriPermission(Env.app().getPackageName(), DocumentsContract.buildDocumentUriUsingTree(tree, "root"), rw);
        return tree;
    }

    private static File file(String id) {
        // For example, "root/a.gpx" maps to dir/a.gpx, and "root" maps to dir itself.
        return id.equals("root") ? dir : new File(dir, id.substring("root/".length()));
    }

    private static Uri uri(String id) {
        // Every returned document uri is built under the root tree, the same form install hands
        // out.
        return DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root"), id);
    }

    /**
     * Adds one row for id, with values read from the file at call time. Every document allows
     * write, delete and rename. Directories also report the directory mime type and allow creating
     * children. Size and last-modified come from the file.
     */
    private static void row(MatrixCursor c, String id) {
        File f = file(id);
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                        | Document.FLAG_SUPPORTS_RENAME | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0))
                .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // With no projection, the cursor carries the six columns that row fills. With a
        // projection, MatrixCursor keeps only the requested columns and drops the rest.
        MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE,
                Document.COLUMN_LAST_MODIFIED});
        String id = DocumentsContract.getDocumentId(uri);
        // A children query lists the id's folder, with each entry given as "root/<name>". list
        // returns null when the id is not a directory, which leaves the cursor empty. Any other
        // query gives one row if the file exists and none if it does not.
        if (uri.getPath().endsWith("/children")) {
            String[] names = file(id).list();
            if (names != null) for (String n : names) row(c, "root/" + n);
        } else if (file(id).exists()) {
            row(c, id);
        }
        return c;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        // The document uri the call acts on arrives under the "uri" key.
        Uri doc = extras.getParcelable("uri");
        String id = DocumentsContract.getDocumentId(doc);
        Bundle out = new Bundle();
        switch (method) {
            case "android:createDocument": {
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                try {
                    // The file is made directly in dir, as ids are flat. An existing name or an
                    // I/O error returns null, so no uri is handed back.
                    if (!new File(dir, name).createNewFile()) return null;
                } catch (IOException e) {
                    return null;
                }
                out.putParcelable("uri", uri("root/" + name));
                return out;
            }
            case "android:deleteDocument":
                // Returns an empty bundle whether or not the file was removed.
                file(id).delete();
                return out;
            case "android:renameDocument": {
                String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
                // The file keeps to dir under its new name, and the returned uri names the new id
                // "root/<name>".
                file(id).renameTo(new File(dir, name));
                out.putParcelable("uri", uri("root/" + name));
                return out;
            }
            default:
                // Unknown methods return null.
                return null;
        }
    }

    /**
     * Plain provider inserts, deletes and updates do nothing; only call changes files.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
}
