/*
 * Converts between an image's pixel frame and latitude/longitude using a flat local approximation
 * around a reference point on a spherical Earth. cornersFromTransform places the four image
 * corners through pointFromTransform. That method centres, scales, flips and rotates a pixel
 * offset into east/north metres and hands it to fromLocalMeters. toLocalMeters is the inverse
 * projection and also backs the distance helper.
 */
package com.tortavan;

final class PhotoOverlayGeoreferencer {

    /**
     * Mean spherical radius used by both projection directions, so they invert each other exactly
     * for the same origin.
     */
    private static final double EARTH_RADIUS_M = 6_371_000.0;

    private PhotoOverlayGeoreferencer() {}

    static final class Corners {
        final double topLeftLat, topLeftLon;
        final double topRightLat, topRightLon;
        final double bottomRightLat, bottomRightLon;
        final double bottomLeftLat, bottomLeftLon;

        Corners(double topLeftLat, double topLeftLon,
                double topRightLat, double topRightLon,
                double bottomRightLat, double bottomRightLon,
                double bottomLeftLat, double bottomLeftLon) {
            this.topLeftLat = topLeftLat;
            this.topLeftLon = topLeftLon;
            this.topRightLat = topRightLat;
            this.topRightLon = topRightLon;
            this.bottomRightLat = bottomRightLat;
            this.bottomRightLon = bottomRightLon;
            this.bottomLeftLat = bottomLeftLat;
            this.bottomLeftLon = bottomLeftLon;
        }
    }

    /**
     * Pixel corners (0,0), (w,0), (w,h) and (0,h) map to top-left, top-right, bottom-right and
     * bottom-left, matching the corner order of the overlay model.
     */
    static Corners cornersFromTransform(double centerLat, double centerLon,
                                        double rotationDeg, double metersPerPixel,
                                        int imageWidth, int imageHeight) {
        double[] tl = pointFromTransform(centerLat, centerLon, rotationDeg,
                metersPerPixel, 0.0, 0.0, imageWidth, imageHeight);
        double[] tr = pointFromTransform(centerLat, centerLon, rotationDeg,
                metersPerPixel, imageWidth, 0.0, imageWidth, imageHeight);
        double[] br = pointFromTransform(centerLat, centerLon, rotationDeg,
                metersPerPixel, imageWidth, imageHeight, imageWidth, imageHeight);
        double[] bl = pointFromTransform(centerLat, centerLon, rotationDeg,
                metersPerPixel, 0.0, imageHeight, imageWidth, imageHeight);
        return new Corners(tl[0], tl[1], tr[0], tr[1], br[0], br[1], bl[0], bl[1]);
    }

    static double[] pointFromTransform(double centerLat, double centerLon,
                                       double rotationDeg, double metersPerPixel,
                                       double px, double py,
                                       int imageWidth, int imageHeight) {
        // Offset from the image centre, so the centre pixel maps exactly to centerLat/centerLon.
        // For a 200x100 image, pixel (0,0) gives dx -100 and dy -50.
        double dxPix = px - imageWidth  / 2.0;
        double dyPix = py - imageHeight / 2.0;
        // image Y grows downward, so north is the negative Y axis.
        double eastM  =  dxPix * metersPerPixel;
        double northM = -dyPix * metersPerPixel;
        double rad = Math.toRadians(rotationDeg);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        // Standard counter-clockwise rotation, so a positive angle turns east toward north. With
        // the example at 2 m per pixel, (east -200, north 100) rotated by 90 degrees gives (east
        // -100, north -200).
        double rEast  = eastM * cos - northM * sin;
        double rNorth = eastM * sin + northM * cos;
        return fromLocalMeters(rEast, rNorth, centerLat, centerLon);
    }

    static double[] toLocalMeters(double lat, double lon, double lat0, double lon0) {
        // Longitude degrees are scaled by cos(lat0) because meridians converge, so one degree of
        // longitude spans fewer metres away from the equator.
        double x = Math.toRadians(lon - lon0)
                * Math.cos(Math.toRadians(lat0)) * EARTH_RADIUS_M;
        double y = Math.toRadians(lat - lat0) * EARTH_RADIUS_M;
        return new double[] { x, y };
    }

    static double[] fromLocalMeters(double x, double y, double lat0, double lon0) {
        double lat = lat0 + Math.toDegrees(y / EARTH_RADIUS_M);
        // Exact inverse of toLocalMeters for the same origin. Dividing by cos(lat0) means one
        // metre east spans more degrees at higher latitudes.
        double lon = lon0 + Math.toDegrees(x / (EARTH_RADIUS_M * Math.cos(Math.toRadians(lat0))));
        return new double[] { lat, lon };
    }

    /** Equirectangular approximation of the distance; accurate for short distances. */
    static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        // Projects the second point into metres around the first, so the longitude scale uses
        // lat1.
        double[] m = toLocalMeters(lat2, lon2, lat1, lon1);
        return Math.hypot(m[0], m[1]);
    }
}
