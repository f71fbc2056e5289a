/*
 * Keeps saved routes as JSON files, one per record id, in a "routes" folder under the app's
 * external files directory. save writes a record's JSON as UTF-8, creating the folder first;
 * loadAll reads every .json file back, silently skips any that fail to read or parse, and sorts
 * the records newest savedAt first; delete removes a record's file by id.
 */
package com.tortavan;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

class RouteManager {
    private static File routesDir(Context ctx) {
        return new File(ctx.getExternalFilesDir(null), "routes");
    }

    static String newId() {
        // Ids have one-second resolution, so two records created in the same second share a file
        // name and the later save replaces the earlier file.
        return "route-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
    }

    /** False when the record could not be written. */
    static boolean save(Context ctx, RouteRecord record) {
        try {
            File dir = routesDir(ctx);
            if (!dir.exists()) dir.mkdirs();
            Files.write(new File(dir, record.id + ".json").toPath(),
                    record.toJson().toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static List<RouteRecord> loadAll(Context ctx) {
        List<RouteRecord> list = new ArrayList<>();
        File dir = routesDir(ctx);
        if (!dir.exists()) return list;
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        // listFiles returns null when the folder cannot be listed.
        if (files == null) return list;
        for (File f : files) {
            try {
                String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                list.add(RouteRecord.fromJson(new JSONObject(json)));
            } catch (Exception ignored) {}
        }
        // b is compared before a, so the order is descending: savedAt 200 comes before 100.
        Collections.sort(list, (a, b) -> Long.compare(b.savedAt, a.savedAt));
        return list;
    }

    static void delete(Context ctx, RouteRecord record) {
        new File(routesDir(ctx), record.id + ".json").delete();
    }

    static File findGpxFile(Context ctx, RouteRecord record) {
        if (record.gpxFileName == null) return null;
        // AppStorage keeps tracks in the app's files folder when there is no external one.
        File ext = ctx.getExternalFilesDir(null);
        File f = new File(new File(ext != null ? ext : ctx.getFilesDir(), "tracks"), record.gpxFileName);
        return f.exists() ? f : null;
    }
}
