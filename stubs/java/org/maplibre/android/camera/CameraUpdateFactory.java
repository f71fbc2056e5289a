// Stand-in for MapLibre's CameraUpdateFactory.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(LatLng target, double zoom) {
        return c -> new CameraPosition(target, zoom, c.tilt, c.bearing);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return c -> new CameraPosition(target, c.zoom, c.tilt, c.bearing);
    }

    public static CameraUpdate zoomTo(double zoom) {
        return c -> new CameraPosition(c.target, zoom, c.tilt, c.bearing);
    }

    public static CameraUpdate bearingTo(double bearing) {
        return c -> new CameraPosition(c.target, c.zoom, c.tilt, bearing);
    }
}
