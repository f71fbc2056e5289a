// Stand-in for MapLibre's Projection: Web Mercator with 512-px tiles, at the map view's size,
// turned by the camera's bearing around the view's centre.
package org.maplibre.android.maps;

import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

public class Projection {
    private static final double MAX_LAT = 85.05112878;
    private final MapLibreMap map;

    Projection(MapLibreMap map) { this.map = map; }

    static double worldSize(double zoom) { return 512.0 * Math.pow(2, zoom); }

    static double[] toWorld(LatLng ll, double size) {
        double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, ll.getLatitude()));
        double s = Math.sin(Math.toRadians(lat));
        double x = (ll.getLongitude() + 180.0) / 360.0 * size;
        double y = (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size;
        return new double[]{x, y};
    }

    static LatLng fromWorld(double x, double y, double size) {
        double lon = x / size * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * y / size;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lon);
    }

    public PointF toScreenLocation(LatLng ll) {
        CameraPosition c = map.getCameraPosition();
        double size = worldSize(c.zoom);
        double[] p = toWorld(ll, size), o = toWorld(c.target, size);
        double dx = p[0] - o[0], dy = p[1] - o[1];
        if (dx > size / 2) dx -= size; else if (dx < -size / 2) dx += size;
        double b = Math.toRadians(-c.bearing);
        double rx = dx * Math.cos(b) - dy * Math.sin(b), ry = dx * Math.sin(b) + dy * Math.cos(b);
        return new PointF((float) (map.getWidth() / 2.0 + rx), (float) (map.getHeight() / 2.0 + ry));
    }

    public LatLng fromScreenLocation(PointF pt) {
        CameraPosition c = map.getCameraPosition();
        double size = worldSize(c.zoom);
        double rx = pt.x - map.getWidth() / 2.0, ry = pt.y - map.getHeight() / 2.0;
        double b = Math.toRadians(c.bearing);
        double dx = rx * Math.cos(b) - ry * Math.sin(b), dy = rx * Math.sin(b) + ry * Math.cos(b);
        double[] o = toWorld(c.target, size);
        return fromWorld(o[0] + dx, o[1] + dy, size);
    }

    /** Metres that one screen pixel covers at a latitude, at the current zoom. */
    public double getMetersPerPixelAtLatitude(double latitude) {
        return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * 6378137.0
                / worldSize(map.getCameraPosition().zoom);
    }
}
