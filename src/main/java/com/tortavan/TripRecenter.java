package com.tortavan;

/**
 * The idle auto-recenter timer: after the user pans or zooms while the host
 * is active, wait ten seconds with no further gesture, then recenter on the
 * position arrow. A new gesture restarts the timer, so continuous panning
 * keeps pushing the snap out and the map never jumps under active
 * exploration.
 *
 * <p>The gesture flag keeps the reaction to the actual idle edge rather than
 * every camera callback.
 */
final class TripRecenter {

    /** How long the chart stays free after the last gesture. */
    static final long DELAY_MS = 10_000;

    /** The scheduling calls this policy needs. */
    interface Scheduler {
        void postDelayed(Runnable task, long delayMs);
        void cancel(Runnable task);
    }

    interface Host {
        /** The gate that makes the timer inert when false. */
        boolean halfActive();
        /** Snap the chart to the arrow. Called only on a real recenter. */
        void recenter();
    }

    private final Scheduler scheduler;
    private final Host host;
    private boolean gestureMoving;
    /** Mirrors the timer being armed. */
    private boolean pending;

    private final Runnable fire = new Runnable() {
        @Override public void run() {
            // Cleared first, so pending() reads false even when the gate below blocks the
            // recenter.
            pending = false;
            // The gate is checked again when the timer fires, because the host may have gone
            // inactive during the ten seconds.
            if (host.halfActive()) host.recenter();
        }
    };

    TripRecenter(Scheduler scheduler, Host host) {
        this.scheduler = scheduler;
        this.host = host;
    }

    /** A user gesture began: mark the camera as moved and re-arm the timer. */
    void onGestureStart() {
        // While inactive, a gesture neither sets the flag nor arms the timer.
        if (!host.halfActive()) return;
        gestureMoving = true;
        restart();
    }

    /** The camera came to rest. Restart the timer only if a gesture moved it. */
    void onCameraIdle() {
        if (!gestureMoving) return;
        gestureMoving = false;
        // The flag is cleared even when inactive, so a later idle without a gesture does not
        // re-arm.
        if (host.halfActive()) restart();
    }

    /** Arm (or re-arm) the ten-second snap-back. */
    void restart() {
        if (!host.halfActive()) return;
        // Cancelling first keeps at most one fire queued, so repeated restarts push the deadline
        // out instead of stacking snaps.
        scheduler.cancel(fire);
        scheduler.postDelayed(fire, DELAY_MS);
        pending = true;
    }

    /** Disarm the timer and clear the gesture flag. */
    void cancel() {
        scheduler.cancel(fire);
        gestureMoving = false;
        pending = false;
    }

    /** True while a snap-back is scheduled. */
    boolean pending() { return pending; }
}
