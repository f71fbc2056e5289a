// Stand-in for MapLibre's LocationEngine interface.
package org.maplibre.android.location.engine;

import android.app.PendingIntent;
import android.os.Looper;

public interface LocationEngine {
    void getLastLocation(LocationEngineCallback<LocationEngineResult> callback);
    void requestLocationUpdates(LocationEngineRequest request,
                                LocationEngineCallback<LocationEngineResult> callback, Looper looper);
    void requestLocationUpdates(LocationEngineRequest request, PendingIntent pendingIntent);
    void removeLocationUpdates(LocationEngineCallback<LocationEngineResult> callback);
    void removeLocationUpdates(PendingIntent pendingIntent);
}
