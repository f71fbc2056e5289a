// Stand-in for MapLibre's LocationEngineCallback.
package org.maplibre.android.location.engine;

public interface LocationEngineCallback<T> {
    void onSuccess(T result);
    void onFailure(Exception exception);
}
