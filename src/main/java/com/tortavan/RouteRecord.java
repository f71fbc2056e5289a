/*
 * Holds one saved route's metadata and its ordered points, derives distance, taken count and
 * traversal time from them, and converts the record to and from a JSON object. toJson writes every
 * field, and fromJson reads them back, throwing JSONException when a required key is missing. A
 * null gpxFileName is omitted from the JSON and an absent or empty one reads back as null. A null
 * title is written as an empty string, so a round trip turns a null title into "".
 */
package com.tortavan;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Saved route (GPX session). */
class RouteRecord {

    /**
     * One waypoint with coordinates in degrees; takenAt stays 0 until the point is taken.
     */
    static class Point {
        long createdAt;
        String title;
        double lat, lon;
        long takenAt;         // 0 = не пройдена, >0 = время взятия
    }

    String id;
    long savedAt;
    long routeStartMs;        // <= 0 = no traversal time
    String status;
    String gpxFileName;       // null = no file
    List<Point> points = new ArrayList<>();

    /** Length of linestring in metres. */
    float totalDistanceM() {
        // Sums the legs between consecutive points; with fewer than two points the loop never runs
        // and the result is 0.
        float total = 0;
        float[] r = new float[1];
        for (int i = 1; i < points.size(); i++) {
            Point a = points.get(i - 1), b = points.get(i);
            // distanceBetween measures on the WGS84 ellipsoid and writes the leg length into r[0],
            // so one array is reused for every leg.
            Location.distanceBetween(a.lat, a.lon, b.lat, b.lon, r);
            total += r[0];
        }
        return total;
    }

    int takenCount() {
        // Only a strictly positive takenAt counts, so 0 and any negative value both mean not
        // taken.
        int n = 0; for (Point p : points) if (p.takenAt > 0) n++; return n;
    }

    /** Real traversal time: max(point.takenAt) − routeStartMs. */
    long totalTimeMs() {
        // Example: routeStartMs 1000 and takenAt values 0, 4000 and 2500 give a max of 4000, so
        // the result is 3000; with no taken point, or none later than the start, the result is 0.
        if (routeStartMs <= 0) return 0;
        long max = 0;
        for (Point p : points) if (p.takenAt > max) max = p.takenAt;
        return max > routeStartMs ? max - routeStartMs : 0;
    }

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("savedAt", savedAt);
        o.put("routeStartMs", routeStartMs);
        o.put("status", status);
        if (gpxFileName != null) o.put("gpxFileName", gpxFileName);
        JSONArray pts = new JSONArray();
        for (Point p : points) {
            JSONObject pj = new JSONObject();
            pj.put("createdAt", p.createdAt);
            // A null title is stored as "", and fromJson reads a missing title as "", so title is
            // never null after loading.
            pj.put("title", p.title != null ? p.title : "");
            pj.put("lat", p.lat);
            pj.put("lon", p.lon);
            pj.put("takenAt", p.takenAt);
            pts.put(pj);
        }
        o.put("points", pts);
        return o;
    }

    static RouteRecord fromJson(JSONObject o) throws JSONException {
        RouteRecord r = new RouteRecord();
        r.id = o.getString("id");
        r.savedAt = o.getLong("savedAt");
        r.routeStartMs = o.getLong("routeStartMs");
        r.status = o.getString("status");
        // A missing key and an empty string both become null, matching toJson, which omits the key
        // when the name is null.
        String fn = o.optString("gpxFileName", "");
        r.gpxFileName = fn.isEmpty() ? null : fn;
        // A missing points array leaves the list empty, but each present point must have
        // createdAt, lat, lon and takenAt or fromJson throws.
        JSONArray pts = o.optJSONArray("points");
        if (pts != null) {
            for (int i = 0; i < pts.length(); i++) {
                JSONObject pj = pts.getJSONObject(i);
                Point p = new Point();
                p.createdAt = pj.getLong("createdAt");
                p.title = pj.optString("title", "");
                p.lat = pj.getDouble("lat");
                p.lon = pj.getDouble("lon");
                p.takenAt = pj.getLong("takenAt");
                r.points.add(p);
            }
        }
        return r;
    }
}
