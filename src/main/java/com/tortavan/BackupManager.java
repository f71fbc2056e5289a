/*
 * Packs app data into an uncompressed ZIP backup and reads it back under size and ratio limits.
 * writeBackup stores a manifest, the collections and checkpoints JSON, per-track GPX bytes copied
 * from AppStorage, and a track-state map rekeyed from file name to track id. readBackup picks
 * those entries out by name and parses them into a ParsedBackup. It rejects the archive unless
 * every required part and the matching format version are present. Both directions share the
 * private helpers putEntry and readAll.
 */
package com.tortavan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ZIP бэкапа: manifest.json + collections.json + checkpoints.json + tracks_state.json
 * + tracks/<id>.gpx (сырые байты GPX). Все записи пишутся STORED, без сжатия.
 */
class BackupManager {
    /**
     * Written into manifest.json; readBackup accepts only an exact match, so backups carrying any
     * other value are rejected.
     */
    static final int FORMAT_VERSION = 1;
    /**
     * Per-entry cap on decompressed bytes when reading; writing passes no limit.
     */
    private static final long MAX_ENTRY_BYTES = 100L * 1024 * 1024;
    /**
     * The ratio check starts only once more than 20 MiB has been decompressed in total. Past that
     * point it fails when decompressed bytes exceed 200 times the bytes pulled from the source.
     * For example, 25 MiB out after 100 KiB in fails, because 100 KiB × 200 is about 19.5 MiB.
     */
    private static final long BOMB_CHECK_FLOOR = 20L * 1024 * 1024;
    private static final long BOMB_RATIO = 200;

    /**
     * Result of readBackup; trackGpx maps a track id taken from the entry name to raw GPX bytes
     * and may be empty.
     */
    static class ParsedBackup {
        int formatVersion;
        JSONArray collections;
        JSONArray checkpoints;
        JSONObject tracksState;
        Map<String, byte[]> trackGpx = new HashMap<>();
    }

    static void writeBackup(File dst, AppStorage storage, JSONArray collectionsJson, JSONArray checkpointsJson,
                            JSONObject tracksStateByFileName) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dst))) {
            putEntry(zos, "manifest.json", ("{\"formatVersion\":" + FORMAT_VERSION + "}").getBytes(StandardCharsets.UTF_8));
            putEntry(zos, "collections.json", collectionsJson.toString().getBytes(StandardCharsets.UTF_8));
            putEntry(zos, "checkpoints.json", checkpointsJson.toString().getBytes(StandardCharsets.UTF_8));

            // The input is keyed by storage file name, but the backup keys the same objects by
            // their "id" field, so the file name itself is not stored.
            JSONObject stateById = new JSONObject();
            List<String> fileNames = new ArrayList<>();
            Iterator<String> it = tracksStateByFileName.keys();
            while (it.hasNext()) fileNames.add(it.next());
            // Entries that are not objects or lack a non-empty id are skipped entirely, with
            // neither state nor GPX written.
            for (String fileName : fileNames) {
                JSONObject o = tracksStateByFileName.optJSONObject(fileName);
                if (o == null) continue;
                String trackId = o.optString("id", "");
                if (trackId.isEmpty()) continue;
                try { stateById.put(trackId, o); } catch (JSONException ignored) { continue; }
                // A missing track file still keeps its state; only the GPX entry is left out.
                if (storage.exists(fileName)) {
                    try (InputStream in = storage.openRead(fileName)) {
                        putEntry(zos, "tracks/" + trackId + ".gpx", readAll(in, Long.MAX_VALUE));
                    }
                }
            }
            // Written after all GPX entries; readBackup matches entries by name, so their order
            // does not matter.
            putEntry(zos, "tracks_state.json", stateById.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static ParsedBackup readBackup(InputStream zipIn) throws IOException {
        ParsedBackup r = new ParsedBackup();
        boolean sawManifest = false;
        long totalRead = 0;
        // Wraps the raw source so the ratio check can compare decompressed bytes with bytes
        // actually consumed.
        CountingInputStream counting = new CountingInputStream(zipIn);
        try (ZipInputStream zis = new ZipInputStream(counting)) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                String name = e.getName();
                if (name.equals("manifest.json")) {
                    byte[] b = readAll(zis, MAX_ENTRY_BYTES);
                    totalRead += b.length;
                    JSONObject m = new JSONObject(new String(b, StandardCharsets.UTF_8));
                    r.formatVersion = m.optInt("formatVersion", 0);
                    sawManifest = true;
                } else if (name.equals("collections.json")) {
                    byte[] b = readAll(zis, MAX_ENTRY_BYTES); totalRead += b.length;
                    r.collections = new JSONArray(new String(b, StandardCharsets.UTF_8));
                } else if (name.equals("checkpoints.json")) {
                    byte[] b = readAll(zis, MAX_ENTRY_BYTES); totalRead += b.length;
                    r.checkpoints = new JSONArray(new String(b, StandardCharsets.UTF_8));
                } else if (name.equals("tracks_state.json")) {
                    byte[] b = readAll(zis, MAX_ENTRY_BYTES); totalRead += b.length;
                    r.tracksState = new JSONObject(new String(b, StandardCharsets.UTF_8));
                } else if (name.startsWith("tracks/") && name.toLowerCase(Locale.US).endsWith(".gpx")) {
                    String trackId = name.substring("tracks/".length(), name.length() - 4);
                    byte[] b = readAll(zis, MAX_ENTRY_BYTES); totalRead += b.length;
                    r.trackGpx.put(trackId, b);
                }
                // Checked after each entry against the running total over all recognised entries
                // so far.
                if (totalRead > BOMB_CHECK_FLOOR && totalRead > counting.count * BOMB_RATIO)
                    throw new IOException("Файл бэкапа выглядит повреждённым (аномальная степень сжатия)");
                zis.closeEntry();
            }
        } catch (JSONException | java.io.EOFException | java.util.zip.ZipException je) {
            throw new IOException("Повреждённый файл бэкапа", je);
        }
        // The two arrays and tracksState are required, but no GPX entry is.
        if (!sawManifest || r.formatVersion != FORMAT_VERSION || r.collections == null || r.checkpoints == null || r.tracksState == null)
            throw new IOException("Это не похоже на бэкап TortaVan (или неподдерживаемая версия формата)");
        return r;
    }

    /**
     * Counts bytes returned by the wrapped stream; read calls that hit end of stream add nothing.
     */
    private static class CountingInputStream extends FilterInputStream {
        long count;
        CountingInputStream(InputStream in) { super(in); count = 0; }
        @Override public int read() throws IOException { int b = super.read(); if (b >= 0) count++; return b; }
        @Override public int read(byte[] b, int off, int len) throws IOException { int n = super.read(b, off, len); if (n > 0) count += n; return n; }
    }

    /**
     * STORED entries need size, compressed size and CRC set before putNextEntry, otherwise
     * ZipOutputStream throws. For stored data the two sizes are equal.
     */
    private static void putEntry(ZipOutputStream zos, String name, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setMethod(ZipEntry.STORED);
        e.setSize(data.length);
        e.setCompressedSize(data.length);
        CRC32 crc = new CRC32(); crc.update(data);
        e.setCrc(crc.getValue());
        zos.putNextEntry(e);
        zos.write(data);
        zos.closeEntry();
    }

    /**
     * Reads until read returns 0 or -1. It fails as soon as the running total passes maxBytes,
     * before buffering the overflowing chunk. Long.MAX_VALUE in effect disables the cap.
     */
    private static byte[] readAll(InputStream in, long maxBytes) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        long total = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            total += n;
            if (total > maxBytes) throw new IOException("Файл бэкапа слишком большой");
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

}
