// Stand-in for MapLibre's ImageSource: a picture placed on four corners, held as set.
package org.maplibre.android.style.sources;

import android.graphics.Bitmap;

import org.maplibre.android.geometry.LatLngQuad;

/**
 * Stores corners and bitmap only; MapLibre sends them to native rendering.
 */
public class ImageSource extends Source {
    private LatLngQuad coordinates;
    private Bitmap image;

    public ImageSource(String id, LatLngQuad coordinates, Bitmap image) {
        super(id);
        this.coordinates = coordinates;
        this.image = image;
    }

    public void setCoordinates(LatLngQuad coordinates) { this.coordinates = coordinates; }
    public LatLngQuad getCoordinates() { return coordinates; }
    public void setImage(Bitmap image) { this.image = image; }
    public Bitmap getImage() { return image; }
}
