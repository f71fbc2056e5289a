// Stand-in for MapLibre's LatLng (the MapLibre Android SDK is a native renderer that cannot load on the JVM).
package org.maplibre.android.geometry;

public class LatLng {
    private double latitude, longitude, altitude;

    public LatLng() {}

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLng(double latitude, double longitude, double altitude) {
        this(latitude, longitude);
        this.altitude = altitude;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getAltitude() { return altitude; }
    /**
     * Unlike MapLibre's LatLng, which throws IllegalArgumentException for a NaN or out-of-range
     * latitude, these setters and constructors accept any value.
     */
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }

    /** Great-circle distance in metres (haversine, mean Earth radius). */
    public double distanceTo(LatLng o) {
        double p1 = Math.toRadians(latitude), p2 = Math.toRadians(o.latitude);
        double dp = p2 - p1, dl = Math.toRadians(o.longitude - longitude);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    @Override public boolean equals(Object o) {
        return o instanceof LatLng && ((LatLng) o).latitude == latitude
                && ((LatLng) o).longitude == longitude && ((LatLng) o).altitude == altitude;
    }

    @Override public int hashCode() { return Double.hashCode(latitude) * 31 + Double.hashCode(longitude); }

    @Override public String toString() { return "LatLng[" + latitude + ", " + longitude + "]"; }
}
