// Stand-in for MapLibre's Layer: an id, its source, its filter and properties, held as set.
package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.maplibre.android.style.expressions.Expression;

public abstract class Layer {
    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();
    private Expression filter;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() { return id; }
    public String getSourceId() { return sourceId; }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> v : values) properties.put(v.name, v);
    }

    /** The value last set for a style-spec property name, or null. */
    public PropertyValue<?> getProperty(String name) { return properties.get(name); }

    public PropertyValue<String> getVisibility() {
        PropertyValue<?> v = properties.get("visibility");
        return new PropertyValue<>("visibility", v == null ? Property.VISIBLE : (String) v.value);
    }

    public void setFilter(Expression filter) { this.filter = filter; }
    public Expression getFilter() { return filter; }
}
