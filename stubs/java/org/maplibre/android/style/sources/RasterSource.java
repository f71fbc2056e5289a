// Stand-in for MapLibre's RasterSource: a raster tile source by its tile URL.
package org.maplibre.android.style.sources;

public class RasterSource extends Source {
    private final String tiles;

    public RasterSource(String id, String tiles) {
        super(id);
        this.tiles = tiles;
    }

    /** The tile URL template. */
    public String getTiles() { return tiles; }
}
