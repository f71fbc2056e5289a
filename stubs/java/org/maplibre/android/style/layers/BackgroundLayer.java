// Stand-in for MapLibre's BackgroundLayer.
package org.maplibre.android.style.layers;

public class BackgroundLayer extends Layer {
    public BackgroundLayer(String id, String sourceId) { super(id, sourceId); }
}
