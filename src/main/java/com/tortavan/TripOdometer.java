package com.tortavan;

/**
 * The drive-distance accumulator behind the trip clock, with a road
 * correction.
 *
 * <p>Straight-line summing reads short of the odometer in practice: GPS noise
 * while stopped walks the position around (fake metres), and a line between
 * two samples cuts every bend (missed metres). Two rules, applied with each
 * accepted fix, address those directions:
 *
 * <ol>
 *   <li><b>Stationary gating.</b> While the fix says we're barely moving
 *       (below {@link #STOP_SPEED_MPS}) the segment is <em>not</em> summed and
 *       only the anchor's timestamp moves to the fix. Jitter near stops is
 *       discarded; real crawling still accumulates once speed climbs.</li>
 *   <li><b>The path-detour multiplier.</b> Summed segments multiply by
 *       {@code 1 + calibrationPercent/100} — the user's measured average road
 *       winding (46 → 1.46), the per-vehicle calibration.</li>
 * </ol>
 *
 * <p>Sanity rejections exist because a GPS walk-off would corrupt a drive
 * total: a single absurd implied speed, or an accuracy worse than
 * {@link #MAX_ACCURACY_M}, is dropped without summing and without moving the
 * anchor (so one outlier doesn't poison the next segment). An
 * <em>implied</em> speed is checked even with no speed reported.
 *
 * <p>Outputs are delta metres; the caller owns rounding and persistence.
 */
final class TripOdometer {

    /** Drop fixes worse than this horizontal accuracy. */
    static final float MAX_ACCURACY_M = 25f;
    /** Below this the vehicle is treated as stationary: segment not summed. */
    static final float STOP_SPEED_MPS = 0.56f;
    /** Implied-speed ceiling (m/s): a fix implying more than this off the
     *  last is a walk-off, not movement. */
    static final double MAX_SPEED_MPS = 70.0;

    private static final double EARTH_RADIUS_M = 6_371_000;

    private double calibrationPercent;
    private boolean hasAnchor;
    private double anchorLat, anchorLon;
    private long anchorTimeMs;

    /** Anchor timestamp the most recently summed segment started from. */
    private long lastDeltaFromMs;

    TripOdometer(double calibrationPercent) {
        this.calibrationPercent = calibrationPercent;
    }

    void setCalibrationPercent(double pct) { this.calibrationPercent = pct; }

    /** The anchor timestamp at {@code accept()}'s most recent non-zero return,
     *  i.e. the start of the interval that delta spans. */
    long lastDeltaFromMs() { return lastDeltaFromMs; }

    /** Forget the anchor — the next fix starts fresh instead of diffing a
     *  stale point. */
    void reset() { hasAnchor = false; }

    /**
     * Feed one fix. Returns the delta metres to add (0 when the fix is
     * stationary, the first of a run, or rejected as a jump).
     */
    double accept(double lat, double lon, float accuracyM,
                  float speedMps, boolean hasSpeed, long timeMs) {
        // This runs before the anchor check, so a noisy first fix never becomes the anchor.
        if (accuracyM > MAX_ACCURACY_M) return 0; // noisy fix: drop, keep anchor
        if (!hasAnchor) {
            setAnchor(lat, lon, timeMs);
            return 0;
        }
        // Stationary gate: don't sum GPS jitter while stopped.
        if (hasSpeed && speedMps < STOP_SPEED_MPS) {
            // Carry the real timestamp forward so a later segment's speed
            // (if any) is computed over the true elapsed interval, but add
            // nothing now.
            anchorTimeMs = timeMs;
            return 0;
        }
        // The anchor position is not moved while stationary. Any drift during a stop is measured
        // as one segment from the last summed fix once speed returns.
        double dist = haversine(anchorLat, anchorLon, lat, lon);
        long dtMs = timeMs - anchorTimeMs;
        // Walk-off guard. The implied speed must stay under MAX_SPEED_MPS and,
        // with a reported speed, under max(2× reported, reported + 10). With
        // no usable time gap, cap the plausible displacement only.
        boolean implausible;
        // Catches both duplicate timestamps and a clock that steps backwards.
        if (dtMs <= 0) implausible = dist > 25; // tighter than 1 Hz @ max
        else {
            double ms = dist / (dtMs / 1000.0);
            implausible = ms > MAX_SPEED_MPS
                    || (hasSpeed && ms > Math.max(speedMps * 2.0, speedMps + 10.0));
        }
        if (implausible) return 0;         // jump: drop, keep anchor

        // Captured before setAnchor overwrites anchorTimeMs.
        lastDeltaFromMs = anchorTimeMs;
        setAnchor(lat, lon, timeMs);
        // 100 m with calibrationPercent 46 returns 146 m.
        return dist * (1.0 + calibrationPercent / 100.0);
    }

    private void setAnchor(double lat, double lon, long timeMs) {
        hasAnchor = true;
        anchorLat = lat;
        anchorLon = lon;
        anchorTimeMs = timeMs;
    }

    /** Great-circle distance in metres. */
    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        // The clamp keeps rounding above 1 from making asin return NaN.
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
