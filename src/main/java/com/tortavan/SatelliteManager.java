/*
 * Keeps .mbtiles tile packs in a "satellite" folder under the app's external files directory, or
 * under the cache directory when that is unavailable. Each pack has an enabled flag in
 * SharedPreferences, keyed by a prefix plus the full file name. list rescans the folder on every
 * call, and getEnabledFiles and nextAreaName build on it. delete drops the flag and then the file.
 * readZoomRange opens a pack read-only to get its zoom range.
 */
package com.tortavan;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Manages MBTiles files in the app's "satellite" files directory (cache dir as fallback). */
class SatelliteManager {

    private static final String PREFS = "satellite_prefs";
    private static final String KEY_ENABLED_PREFIX = "enabled_";

    private final File dir;
    private final SharedPreferences prefs;

    SatelliteManager(Context ctx) {
        File d = ctx.getExternalFilesDir("satellite");
        // getExternalFilesDir returns null when shared storage is unavailable, in which case the
        // cache directory is used instead.
        this.dir = d != null ? d : new File(ctx.getCacheDir(), "satellite");
        this.dir.mkdirs();
        this.prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Lists all .mbtiles files with enabled flag. */
    List<SatelliteArea> list() {
        List<SatelliteArea> result = new ArrayList<>();
        // listFiles returns null if the directory cannot be read, which gives an empty list.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".mbtiles"));
        if (files == null) return result;
        for (File f : files) {
            String name = f.getName().replace(".mbtiles", "");
            // Files without a stored flag default to enabled, so a newly placed pack is used right
            // away.
            boolean enabled = prefs.getBoolean(KEY_ENABLED_PREFIX + f.getName(), true);
            result.add(new SatelliteArea(f, name, f.length(), enabled));
        }
        return result;
    }

    void delete(SatelliteArea area) {
        prefs.edit().remove(KEY_ENABLED_PREFIX + area.file.getName()).apply();
        //noinspection ResultOfMethodCallIgnored
        area.file.delete();
    }

    void setEnabled(SatelliteArea area, boolean enabled) {
        prefs.edit().putBoolean(KEY_ENABLED_PREFIX + area.file.getName(), enabled).apply();
    }

    /** Returns MBTiles files whose "enabled" flag is set. */
    List<File> getEnabledFiles() {
        List<File> result = new ArrayList<>();
        for (SatelliteArea a : list()) {
            if (a.enabled) result.add(a.file);
        }
        return result;
    }

    /** Generates the suggested download-area name: «Область N». */
    String nextAreaName() {
        List<SatelliteArea> existing = list();
        // Returns the first unused "Область N" counting from 1; with "Область 1" and "Область 3"
        // present, the result is "Область 2".
        int n = 1;
        String base = "Область ";
        while (true) {
            String candidate = base + n;
            boolean taken = false;
            for (SatelliteArea a : existing) if (a.name.equals(candidate)) { taken = true; break; }
            if (!taken) return candidate;
            n++;
        }
    }

    /** File for a new area — adds .mbtiles and sanitizes the name. */
    File newAreaFile(String name) {
        // Java's \w matches only ASCII word characters here, so Cyrillic letters are listed
        // separately. Every other character, such as a slash, becomes "_", so "a/b" becomes "a_b".
        String safe = name.replaceAll("[^\\w\\-а-яА-ЯёЁ ]", "_");
        return new File(dir, safe + ".mbtiles");
    }

    /** Reads minzoom and maxzoom from metadata (read-only). Returns {minZ, maxZ}, default {0, 22}. */
    static int[] readZoomRange(File f) {
        // Defaults apply when a key is absent. Any failure (unreadable file, no metadata table,
        // non-numeric value) is swallowed, keeping the defaults plus any value parsed before the
        // failure.
        int[] range = {0, 22};
        try (SQLiteDatabase db =
                     SQLiteDatabase.openDatabase(
                             f.getPath(), null,
                             SQLiteDatabase.OPEN_READONLY)) {
            try (Cursor c = db.rawQuery(
                    "SELECT name, value FROM metadata WHERE name IN ('minzoom','maxzoom')", null)) {
                while (c.moveToNext()) {
                    String key = c.getString(0);
                    int val = Integer.parseInt(c.getString(1));
                    if ("minzoom".equals(key)) range[0] = val;
                    if ("maxzoom".equals(key)) range[1] = val;
                }
            }
        } catch (Exception ignore) {}
        return range;
    }
}
