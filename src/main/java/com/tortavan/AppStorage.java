/*
 * Routes reads, writes, listing and metadata queries for bare file names to one of two backends:
 * plain java.io files in the app's own directories, or children of a Storage Access Framework tree
 * whose URI comes from settings. The constructor picks the mode once, falling back to INTERNAL
 * when the stored URI is empty, fails to parse or is not writable, and no method here changes it
 * later. Every operation branches on mode first. In SAF mode each lookup goes through
 * findSafChild, which turns lookup errors into null, so callers see "not found" rather than an
 * exception.
 */
package com.tortavan;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Унифицированный доступ к файлам приложения.
 * В INTERNAL-режиме метаданные лежат в {@code getFilesDir()}, а .gpx-треки — в подпапке {@code tracks}
 * внешнего каталога приложения.
 * В SAF-режиме все файлы лежат прямо в выбранной пользователем директории через {@link DocumentFile}.
 */
class AppStorage {

    enum Mode { INTERNAL, SAF }

    private final Context ctx;
    private final AppSettings settings;
    private final File metadataInternalDir;
    // INTERNAL-режим: отдельная папка "tracks" внутри файлового каталога приложения.
    private final File tracksInternalDir;

    private Mode mode;
    private Uri safRootUri;            // Tree URI корневой директории из настроек (или null)
    private DocumentFile safRoot;      // DocumentFile от tree URI

    AppStorage(Context ctx, AppSettings settings) {
        this.ctx = ctx.getApplicationContext();
        this.settings = settings;
        this.metadataInternalDir = this.ctx.getFilesDir();
        // INTERNAL tracks живёт в /sdcard/Android/data/<pkg>/files/tracks/
        File extRoot = this.ctx.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not mounted, so tracks then go
        // under the private files directory instead.
        this.tracksInternalDir = (extRoot != null)
                ? new File(extRoot, "tracks")
                : new File(this.ctx.getFilesDir(), "tracks");
        // The mkdirs result is ignored; if the directory is still missing, listFiles later returns
        // null, and listGpxNames handles that as an empty list.
        if (!this.tracksInternalDir.exists()) this.tracksInternalDir.mkdirs();

        String stored = settings.storageUri();
        if (stored == null || stored.isEmpty()) {
            this.mode = Mode.INTERNAL;
        } else {
            try {
                this.safRootUri = Uri.parse(stored);
                this.safRoot = DocumentFile.fromTreeUri(this.ctx, this.safRootUri);
                // A tree that resolves but cannot be written, such as a read-only grant, is
                // treated like no tree at all, so the app never ends up in a mode where openWrite
                // fails on every call.
                if (this.safRoot != null && this.safRoot.canWrite()) {
                    this.mode = Mode.SAF;
                } else {
                    this.mode = Mode.INTERNAL;
                }
            } catch (Exception e) {
                // This covers a malformed stored string or a revoked permission; the stored URI is
                // kept in safRootUri but ignored, since mode is INTERNAL.
                this.mode = Mode.INTERNAL;
            }
        }
    }

    Mode mode() { return mode; }
    /**
     * INTERNAL is assumed always usable, while SAF checks again because the chosen folder can be
     * deleted or its grant revoked after construction.
     */
    boolean isAvailable() {
        if (mode == Mode.INTERNAL) return true;
        try {
            return safRoot != null && safRoot.exists() && safRoot.canWrite();
        } catch (Exception e) {
            return false;
        }
    }
    String displayPath() {
        if (mode == Mode.INTERNAL) return "Внутреннее хранилище";
        if (safRootUri == null) return "?";
        String embedded = safRootUri.getLastPathSegment();
        if (embedded == null) return safRootUri.toString();
        // Получим имя корня: tree persisted URI обычно вида primary:Documents/ForestAudit
        int colon = embedded.indexOf(':');
        // The volume prefix is dropped, so "primary:Documents/ForestAudit" is shown as
        // "/Documents/ForestAudit"; a segment without a colon is shown whole after the slash.
        if (colon >= 0) embedded = embedded.substring(colon + 1);
        return "/" + embedded;
    }

    // ──────────────────────── Имена и пути ────────────────────────

    private File resolveInternal(String displayName) {
        // .gpx → tracks/, всё остальное → корень files/
        if (displayName.toLowerCase(Locale.US).endsWith(".gpx"))
            return new File(tracksInternalDir, displayName);
        // The extension check ignores case, so "Walk.GPX" goes to tracks while "index.json" stays
        // in the files root; rename therefore moves a file between the two directories when the
        // extension changes.
        return new File(metadataInternalDir, displayName);
    }

    InputStream openRead(String displayName) throws IOException {
        if (mode == Mode.INTERNAL) return new FileInputStream(resolveInternal(displayName));
        DocumentFile f = findSafChild(displayName);
        if (f == null) throw new IOException("Not found: " + displayName);
        InputStream in = ctx.getContentResolver().openInputStream(f.getUri());
        if (in == null) throw new IOException("Cannot open: " + displayName);
        return in;
    }

    OutputStream openWrite(String displayName) throws IOException {
        if (mode == Mode.INTERNAL) return new FileOutputStream(resolveInternal(displayName));
        DocumentFile f = findSafChild(displayName);
        if (f == null) {
            // safRoot is non-null here, because SAF mode is only set after the constructor checks
            // it.
            f = safRoot.createFile("application/octet-stream", displayName);
            if (f == null) throw new IOException("Cannot create: " + displayName);
        }
        // Mode "wt" truncates an existing document, so a shorter write leaves no tail of the old
        // content, matching what FileOutputStream does in INTERNAL mode.
        OutputStream out = ctx.getContentResolver().openOutputStream(f.getUri(), "wt");
        if (out == null) throw new IOException("Cannot open for write: " + displayName);
        return out;
    }

    List<String> listGpxNames() {
        if (mode == Mode.INTERNAL) {
            File[] files = tracksInternalDir.listFiles((dir, name) ->
                    name.toLowerCase(Locale.US).endsWith(".gpx"));
            if (files == null) return new ArrayList<>();
            Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
            List<String> out = new ArrayList<>(files.length);
            for (File f : files) out.add(f.getName());
            return out;
        }
        List<String> out = new ArrayList<>();
        // Querying the children provider for the display name column alone avoids building a
        // DocumentFile for each child.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri,
                DocumentsContract.getTreeDocumentId(safRootUri));
        try (Cursor c = ctx.getContentResolver().query(children,
                new String[]{ DocumentsContract.Document.COLUMN_DISPLAY_NAME },
                null, null, null)) {
            if (c != null) {
                while (c.moveToNext()) {
                    String name = c.getString(0);
                    if (name != null && name.toLowerCase(Locale.US).endsWith(".gpx")) out.add(name);
                }
            }
        } catch (Exception ignored) { }
        // String ordering is case-sensitive by code point, so "Zeta.gpx" sorts before "alpha.gpx"
        // in both modes.
        Collections.sort(out);
        return out;
    }

    boolean exists(String displayName) {
        if (mode == Mode.INTERNAL) return resolveInternal(displayName).exists();
        return findSafChild(displayName) != null;
    }

    long sizeOf(String displayName) {
        if (mode == Mode.INTERNAL) {
            File f = resolveInternal(displayName);
            // A missing file reports 0, the same as an empty one, so callers cannot tell them
            // apart by size alone.
            return f.exists() ? f.length() : 0;
        }
        DocumentFile f = findSafChild(displayName);
        return f != null ? f.length() : 0;
    }

    long lastModifiedOf(String displayName) {
        if (mode == Mode.INTERNAL) {
            File f = resolveInternal(displayName);
            return f.exists() ? f.lastModified() : 0;
        }
        DocumentFile f = findSafChild(displayName);
        return f != null ? f.lastModified() : 0;
    }

    boolean delete(String displayName) {
        if (mode == Mode.INTERNAL) return resolveInternal(displayName).delete();
        DocumentFile f = findSafChild(displayName);
        return f != null && f.delete();
    }

    boolean rename(String oldName, String newName) {
        if (mode == Mode.INTERNAL) {
            File src = resolveInternal(oldName);
            File dst = resolveInternal(newName);
            return src.renameTo(dst);
        }
        DocumentFile f = findSafChild(oldName);
        return f != null && f.renameTo(newName);
    }

    private DocumentFile findSafChild(String displayName) {
        if (safRoot == null) return null;
        // findFile lists the tree's children and returns the first name match, so each call costs
        // a scan of the whole folder.
        try { return safRoot.findFile(displayName); }
        catch (Exception ignored) { return null; }
    }
}
