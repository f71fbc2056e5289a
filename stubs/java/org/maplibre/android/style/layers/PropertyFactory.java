// Stand-in for MapLibre's PropertyFactory: each factory names its style-spec property.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public final class PropertyFactory {
    private PropertyFactory() {}

    private static <T> PropertyValue<T> p(String name, T value) { return new PropertyValue<>(name, value); }

    public static PropertyValue<String> visibility(String v) { return p("visibility", v); }
    public static PropertyValue<Integer> lineColor(int v) { return p("line-color", v); }
    public static PropertyValue<Float> lineWidth(float v) { return p("line-width", v); }
    public static PropertyValue<Float> lineOpacity(float v) { return p("line-opacity", v); }
    public static PropertyValue<String> lineCap(String v) { return p("line-cap", v); }
    public static PropertyValue<String> lineJoin(String v) { return p("line-join", v); }
    public static PropertyValue<Float[]> lineDasharray(Float[] v) { return p("line-dasharray", v); }
    public static PropertyValue<Float> circleRadius(float v) { return p("circle-radius", v); }
    public static PropertyValue<Expression> circleRadius(Expression v) { return p("circle-radius", v); }
    public static PropertyValue<Integer> circleColor(int v) { return p("circle-color", v); }
    public static PropertyValue<Expression> circleColor(Expression v) { return p("circle-color", v); }
    public static PropertyValue<Float> circleOpacity(float v) { return p("circle-opacity", v); }
    public static PropertyValue<Integer> circleStrokeColor(int v) { return p("circle-stroke-color", v); }
    public static PropertyValue<Expression> circleStrokeColor(Expression v) { return p("circle-stroke-color", v); }
    public static PropertyValue<Float> circleStrokeWidth(float v) { return p("circle-stroke-width", v); }
    public static PropertyValue<String> circlePitchAlignment(String v) { return p("circle-pitch-alignment", v); }
    public static PropertyValue<Expression> circleSortKey(Expression v) { return p("circle-sort-key", v); }
    public static PropertyValue<Expression> symbolSortKey(Expression v) { return p("symbol-sort-key", v); }
    public static PropertyValue<Expression> textField(Expression v) { return p("text-field", v); }
    public static PropertyValue<String[]> textFont(String[] v) { return p("text-font", v); }
    public static PropertyValue<Float> textSize(float v) { return p("text-size", v); }
    public static PropertyValue<Expression> textSize(Expression v) { return p("text-size", v); }
    public static PropertyValue<Expression> textColor(Expression v) { return p("text-color", v); }
    public static PropertyValue<Expression> textHaloColor(Expression v) { return p("text-halo-color", v); }
    public static PropertyValue<Float> textHaloWidth(float v) { return p("text-halo-width", v); }
    public static PropertyValue<String> textAnchor(String v) { return p("text-anchor", v); }
    public static PropertyValue<Boolean> textAllowOverlap(boolean v) { return p("text-allow-overlap", v); }
    public static PropertyValue<Boolean> textIgnorePlacement(boolean v) { return p("text-ignore-placement", v); }
    public static PropertyValue<Float> rasterOpacity(float v) { return p("raster-opacity", v); }
}
