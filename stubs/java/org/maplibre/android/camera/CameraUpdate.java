// Stand-in for MapLibre's CameraUpdate: turns a camera into the next one.
package org.maplibre.android.camera;

public interface CameraUpdate {
    CameraPosition apply(CameraPosition current);
}
