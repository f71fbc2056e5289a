package com.tortavan;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;

/**
 * Route editing by waypoints. The first and last points are fixed, and every change rebuilds the
 * whole route.
 */
class RouteEditorOverlay {
    private final List<double[]> waypoints = new ArrayList<>();
    private MapLibreMap map;
    private RouteEngine engine;
    private RouteRenderer renderer;
    private float selectThresholdPx;
    /** Index of the currently-selected middle waypoint (0 and N-1 are fixed endpoints).
     *  -1 when nothing is selected. */
    private int selectedIndex = -1;

    void start(MapLibreMap map, RouteEngine engine, RouteRenderer renderer,
               double seedLat, double seedLng, double targetLat, double targetLng,
               float selectThresholdPx) {
        this.map = map;
        this.engine = engine;
        this.renderer = renderer;
        this.selectThresholdPx = selectThresholdPx;
        waypoints.clear();
        waypoints.add(new double[]{seedLat, seedLng});
        waypoints.add(new double[]{targetLat, targetLng});
        selectedIndex = -1;
        recomputeAll();
    }

    void stop() {
        selectedIndex = -1;
        // Only map is cleared; isActive depends on it, and the waypoints stay until the next
        // start.
        this.map = null;
    }

    boolean isActive() {
        return map != null;
    }

    /** Returns true if the tap was consumed by the editor. */
    boolean onMapClick(LatLng tap) {
        // While inactive, taps are left for other handlers.
        if (map == null) return false;
        List<LatLng> pts = new ArrayList<>();
        for (double[] wp : waypoints) pts.add(new LatLng(wp[0], wp[1]));
        int nearest = TrackEditorPanel.nearestPointIndex(tap, pts);
        // This is only a distance test in screen pixels; the endpoint exclusion follows in step 2.
        boolean nearMiddle = nearest >= 0
                && screenDistancePx(tap, waypoints.get(nearest)) < selectThresholdPx;

        // 1. A middle waypoint is already selected → REPOSITION it to the tap location and recompute.
        if (selectedIndex >= 0) {
            // Endpoints are never moved.
            if (selectedIndex != 0 && selectedIndex != waypoints.size() - 1) {
                waypoints.set(selectedIndex, new double[]{tap.getLatitude(), tap.getLongitude()});
                recomputeAll();
            }
            selectedIndex = -1;
            return true;
        }

        // 2. No selection; tapping a middle waypoint → SELECT it (for repositioning).
        if (nearMiddle && nearest != 0 && nearest != waypoints.size() - 1) {
            selectedIndex = nearest;
            return true;
        }

        // 3. Otherwise → INSERT a new waypoint before the nearest one (never before the start)
        // and recompute the whole route.
        int insertAt = nearest >= 0 ? nearest : waypoints.size() - 1;
        // Index 0 stays the start. E.g. [A,B,C] with nearest B gives [A,T,B,C]; nearest A also
        // inserts at 1.
        waypoints.add(Math.max(1, insertAt), new double[]{tap.getLatitude(), tap.getLongitude()});
        recomputeAll();
        return true;
    }

    /**
     * Projects both points to the screen, so the threshold is in pixels at any zoom.
     */
    private double screenDistancePx(LatLng tap, double[] candidate) {
        PointF tapPx = map.getProjection().toScreenLocation(tap);
        PointF candPx = map.getProjection().toScreenLocation(
                new LatLng(candidate[0], candidate[1]));
        return Math.hypot(tapPx.x - candPx.x, tapPx.y - candPx.y);
    }

    /**
     * N waypoints give N-1 legs, each routed separately and joined in order.
     */
    private void recomputeAll() {
        List<RouteEngine.Segment> all = new ArrayList<>();
        for (int i = 0; i < waypoints.size() - 1; i++) {
            double[] from = waypoints.get(i);
            double[] to = waypoints.get(i + 1);
            RouteEngine.HybridRoute leg = engine.findRoute(from[0], from[1], to[0], to[1]);
            all.addAll(leg.segments);
        }
        renderer.update(new RouteEngine.HybridRoute(all));
    }
}
