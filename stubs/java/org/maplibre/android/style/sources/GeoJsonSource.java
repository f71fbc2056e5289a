// Stand-in for MapLibre's GeoJsonSource: holds the data last set.
package org.maplibre.android.style.sources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

public class GeoJsonSource extends Source {
    private volatile FeatureCollection data = FeatureCollection.fromFeatures(new ArrayList<>());

    public GeoJsonSource(String id) { super(id); }

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        setGeoJson(features);
    }

    public void setGeoJson(FeatureCollection features) { data = features; }

    public void setGeoJson(Feature feature) { data = FeatureCollection.fromFeature(feature); }

    /** The features of the data last set (the filter is not applied by this stand-in). */
    public List<Feature> querySourceFeatures(org.maplibre.android.style.expressions.Expression filter) {
        List<Feature> fs = data.features();
        return fs == null ? Collections.emptyList() : new ArrayList<>(fs);
    }
}
