/*
 * Draws a hybrid route on a MapLibre map as two GeoJSON sources, each with a line layer: segments
 * of type 0 as solid blue lines, all others as dashed orange lines. show stores the map, creates
 * the sources and layers once per style, and fills them. update only replaces source data and does
 * nothing before show or after hide. hide removes the layers and sources and clears the map
 * reference. All style work runs inside map.getStyle callbacks.
 */
package com.tortavan;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

class RouteRenderer {
    private static final String SRC_ROAD = "route-road";
    private static final String SRC_DIRECT = "route-direct";
    private static final String LAYER_ROAD = "route-road-layer";
    private static final String LAYER_DIRECT = "route-direct-layer";
    // Road segments — blue; direct segments — orange.
    private static final int COLOR_ROAD = Color.rgb(10, 132, 255);
    private static final int COLOR_DIRECT = Color.rgb(255, 149, 0);
    private MapLibreMap map;

    void show(MapLibreMap map, RouteEngine.HybridRoute route) {
        this.map = map;
        map.getStyle(style -> {
            // Only the road source is checked because both sources and both layers are always
            // added together in this block.
            if (style.getSource(SRC_ROAD) == null) {
                // Sources start empty — filled by applyRoute.
                style.addSource(new GeoJsonSource(SRC_ROAD));
                style.addSource(new GeoJsonSource(SRC_DIRECT));
                // Road segments — solid.
                LineLayer road = new LineLayer(LAYER_ROAD, SRC_ROAD);
                road.setProperties(
                        PropertyFactory.lineColor(COLOR_ROAD),
                        PropertyFactory.lineWidth(4f),
                        PropertyFactory.lineCap("round"),
                        PropertyFactory.lineJoin("round"));
                style.addLayer(road);
                // Direct connections — dashed.
                LineLayer direct = new LineLayer(LAYER_DIRECT, SRC_DIRECT);
                direct.setProperties(
                        PropertyFactory.lineColor(COLOR_DIRECT),
                        PropertyFactory.lineWidth(4f),
                        PropertyFactory.lineDasharray(
                                new Float[]{2f, 2f}),
                        PropertyFactory.lineCap("round"),
                        PropertyFactory.lineJoin("round"));
                style.addLayer(direct);
            }
            applyRoute(style, route);
        });
    }

    /**
     * Re-render without creating/removing the layers — only update the sources.
     */
    void update(RouteEngine.HybridRoute route) {
        if (map == null) return;
        map.getStyle(style -> applyRoute(style, route));
    }

    private void applyRoute(Style style, RouteEngine.HybridRoute route) {
        List<Feature> road = new ArrayList<>();
        List<Feature> direct = new ArrayList<>();
        // Type 0 goes to the road source and any other type goes to the direct source; each call
        // rebuilds both collections from scratch, so an empty route clears both lines.
        for (RouteEngine.Segment seg : route.segments) {
            List<Point> pts = new ArrayList<>();
            // GeoJSON takes longitude first, so the [lat, lon] pair is swapped here.
            for (double[] p : seg.points) pts.add(Point.fromLngLat(p[1], p[0])); // points are [lat, lon]
            // A LineString needs at least two positions, so segments with zero or one point are
            // dropped instead of being passed to fromLngLats.
            if (pts.size() < 2) continue;
            Feature f = Feature.fromGeometry(LineString.fromLngLats(pts));
            if (seg.type == 0) road.add(f);
            else direct.add(f);
        }
        GeoJsonSource rs = (GeoJsonSource) style.getSource(SRC_ROAD);
        GeoJsonSource ds = (GeoJsonSource) style.getSource(SRC_DIRECT);
        // The null checks let a callback that runs after the sources were removed do nothing.
        if (rs != null) rs.setGeoJson(FeatureCollection.fromFeatures(road));
        if (ds != null) ds.setGeoJson(FeatureCollection.fromFeatures(direct));
    }

    void hide() {
        if (map == null) return;
        map.getStyle(style -> {
            // Layers are removed before their sources, because a source still referenced by a
            // layer cannot be removed.
            if (style.getLayer(LAYER_ROAD) != null) style.removeLayer(LAYER_ROAD);
            if (style.getLayer(LAYER_DIRECT) != null) style.removeLayer(LAYER_DIRECT);
            if (style.getSource(SRC_ROAD) != null) style.removeSource(SRC_ROAD);
            if (style.getSource(SRC_DIRECT) != null) style.removeSource(SRC_DIRECT);
        });
        // The map reference is cleared right away, so any update after this returns early even
        // while the queued removal is still pending.
        map = null;
    }
}
