// Stand-in for MapLibre's Property constants.
package org.maplibre.android.style.layers;

public final class Property {
    private Property() {}
    public static final String VISIBLE = "visible";
    public static final String NONE = "none";
}
