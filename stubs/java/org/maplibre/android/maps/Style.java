// Stand-in for MapLibre's Style: its JSON, sources and layers by id, layers in drawing order.
package org.maplibre.android.maps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

public class Style {
    private final String json;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();

    Style(String json) { this.json = json; }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        String json = "{}";

        public Builder fromJson(String styleJson) {
            json = styleJson;
            return this;
        }

        public String getJson() { return json; }
    }

    public String getJson() { return json; }
    public boolean isFullyLoaded() { return true; }

    public Source getSource(String id) { return sources.get(id); }
    public List<Source> getSources() { return new ArrayList<>(sources.values()); }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId()))
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        sources.put(source.getId(), source);
    }

    public boolean removeSource(String id) { return sources.remove(id) != null; }

    public Layer getLayer(String id) {
        for (Layer l : layers) if (l.getId().equals(id)) return l;
        return null;
    }

    public List<Layer> getLayers() { return new ArrayList<>(layers); }

    public void addLayer(Layer layer) { addLayerAt(layer, layers.size()); }

    public void addLayerBelow(Layer layer, String below) {
        Layer b = getLayer(below);
        addLayerAt(layer, b == null ? layers.size() : layers.indexOf(b));
    }

    public void addLayerAbove(Layer layer, String above) {
        Layer a = getLayer(above);
        addLayerAt(layer, a == null ? layers.size() : layers.indexOf(a) + 1);
    }

    public void addLayerAt(Layer layer, int index) {
        if (getLayer(layer.getId()) != null)
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        layers.add(Math.max(0, Math.min(index, layers.size())), layer);
    }

    public boolean removeLayer(String id) { return layers.remove(getLayer(id)); }
    public boolean removeLayer(Layer layer) { return layers.remove(layer); }
}
