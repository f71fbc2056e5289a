// Stand-in for MapLibre's Style: its JSON, sources and layers by id, layers in drawing order.
// No tiles are fetched or drawn.
package org.maplibre.android.maps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.style.layers.BackgroundLayer;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyValue;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.android.style.sources.VectorSource;

public class Style {
    private final String json;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();

    /** Sources and layers of the style JSON, layers in its order, layout and paint as properties. */
    Style(String json) {
        this.json = json;
        try {
            JSONObject style = new JSONObject(json);
            JSONObject srcs = style.optJSONObject("sources");
            if (srcs != null) {
                for (java.util.Iterator<String> it = srcs.keys(); it.hasNext(); ) {
                    String id = it.next();
                    JSONObject src = srcs.getJSONObject(id);
                    JSONArray tiles = src.optJSONArray("tiles");
                    String type = src.optString("type");
                    addSource("raster".equals(type) ? new RasterSource(id, tiles != null ? tiles.optString(0) : src.optString("url"))
                            : "geojson".equals(type) ? new GeoJsonSource(id) : new VectorSource(id, src.optString("url")));
                }
            }
            JSONArray ls = style.optJSONArray("layers");
            for (int i = 0; ls != null && i < ls.length(); i++) {
                JSONObject l = ls.getJSONObject(i);
                String id = l.getString("id"), source = l.optString("source");
                String type = l.optString("type");
                Layer layer = "line".equals(type) ? new LineLayer(id, source) : "symbol".equals(type) ? new SymbolLayer(id, source)
                        : "raster".equals(type) ? new RasterLayer(id, source) : "circle".equals(type) ? new CircleLayer(id, source)
                        : "background".equals(type) ? new BackgroundLayer(id, source) : new FillLayer(id, source);
                for (String part : new String[]{"layout", "paint"}) {
                    JSONObject props = l.optJSONObject(part);
                    if (props == null) continue;
                    for (java.util.Iterator<String> it = props.keys(); it.hasNext(); ) {
                        String k = it.next();
                        Object v = props.get(k);
                        layer.setProperties(new PropertyValue<>(k, v instanceof Double ? (Object) ((Double) v).floatValue() : v));
                    }
                }
                addLayer(layer);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid style JSON", e);
        }
    }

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
