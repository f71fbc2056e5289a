// Stand-in for MapLibre's LocationEngineRequest.
package org.maplibre.android.location.engine;

public final class LocationEngineRequest {
    private final long interval;
    private final float displacement;

    private LocationEngineRequest(long interval, float displacement) {
        this.interval = interval;
        this.displacement = displacement;
    }

    public long getInterval() { return interval; }
    public float getDisplacement() { return displacement; }

    public static final class Builder {
        private final long interval;
        private float displacement;

        public Builder(long interval) { this.interval = interval; }

        public Builder setDisplacement(float displacement) {
            this.displacement = displacement;
            return this;
        }

        public LocationEngineRequest build() { return new LocationEngineRequest(interval, displacement); }
    }
}
