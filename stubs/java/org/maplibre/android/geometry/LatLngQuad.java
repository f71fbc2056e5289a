// Stand-in for MapLibre's LatLngQuad: the four corners of an image source.
package org.maplibre.android.geometry;

public class LatLngQuad {
    private final LatLng topLeft, topRight, bottomRight, bottomLeft;

    public LatLngQuad(LatLng topLeft, LatLng topRight, LatLng bottomRight, LatLng bottomLeft) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomRight = bottomRight;
        this.bottomLeft = bottomLeft;
    }

    public LatLng getTopLeft() { return topLeft; }
    public LatLng getTopRight() { return topRight; }
    public LatLng getBottomRight() { return bottomRight; }
    public LatLng getBottomLeft() { return bottomLeft; }
}
