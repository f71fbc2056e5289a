package com.tortavan;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.maplibre.android.location.engine.LocationEngine;
import org.maplibre.android.location.engine.LocationEngineCallback;
import org.maplibre.android.location.engine.LocationEngineRequest;
import org.maplibre.android.location.engine.LocationEngineResult;

/**
 * LocationEngine на {@link android.location.LocationManager} с собственным фоновым потоком.
 *
 * Обновления GPS приходят на фоновый {@link HandlerThread}, а {@code onSuccess}/{@code onFailure}
 * колбэков постятся на главный поток.
 *
 * Перед отдачей локации применяется заглушка bearing ({@link com.tortavan.BearingFreeze}): когда
 * она сообщает, что bearing чипа недоверенный, подставляется последний хороший bearing.
 */
class CursorLocationEngine implements LocationEngine {

    /** Колбэк: заглушка bearing перешла known↔unknown. */
    interface BearingKnownListener {
        void onBearingKnownChanged(boolean known);
    }

    private final LocationManager locationManager;
    private final HandlerThread thread = new HandlerThread("CursorLocationEngine");
    private final Handler bgHandler;
    /**
     * All onSuccess and onFailure calls, and bearing notifications, are delivered through this
     * main-thread handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Listeners are keyed by the caller's callback, so removeLocationUpdates can find the listener
     * it has to unregister.
     */
    private final Map<LocationEngineCallback<LocationEngineResult>, LocationListener> listeners =
            new ConcurrentHashMap<>();
    private final BearingKnownListener bearingKnownListener;
    /** Состояние заглушки bearing; обновляется в фоновом потоке (applyBearingFreeze). */
    private com.tortavan.BearingFreeze.State bearingState = com.tortavan.BearingFreeze.INITIAL;
    /**
     * null means nothing has been reported yet, so the first result always notifies.
     */
    private Boolean lastNotifiedKnown = null;

    CursorLocationEngine(Context ctx, BearingKnownListener bearingKnownListener) {
        this.bearingKnownListener = bearingKnownListener;
        locationManager = (LocationManager)
                ctx.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        thread.start();
        bgHandler = new Handler(thread.getLooper());
    }

    /** Ends the background thread when the screen that made the engine is destroyed. */
    void quit() {
        thread.quitSafely();
    }

    /** Отдаёт последнюю известную GPS-локацию из кэша LocationManager. */
    @SuppressWarnings("MissingPermission")
    @Override
    public void getLastLocation(LocationEngineCallback<LocationEngineResult> callback) {
        // This runs on the background thread so that applyBearingFreeze never touches bearingState
        // from another thread.
        bgHandler.post(() -> {
            try {
                Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (loc != null) {
                    final LocationEngineResult result =
                            LocationEngineResult.create(applyBearingFreeze(loc));
                    // The result is built before posting, so the callback receives the location
                    // with the bearing already corrected.
                    mainHandler.post(() -> callback.onSuccess(result));
                } else {
                    mainHandler.post(() -> callback.onFailure(
                            new Exception("нет последней известной GPS-локации")));
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // Разрешения может пока не быть.
                mainHandler.post(() -> callback.onFailure(e));
            }
        });
    }

    /**
     * Подписывается на обновления GPS. {@code looper} игнорируется — колбэки всегда на фоновом
     * HandlerThread. Минимальный интервал/смещение из запроса берутся как есть.
     */
    @SuppressWarnings("MissingPermission")
    @Override
    public void requestLocationUpdates(LocationEngineRequest request,
                                       LocationEngineCallback<LocationEngineResult> callback,
                                       Looper looper) {
        bgHandler.post(() -> {
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location loc) {
                    final LocationEngineResult result =
                            LocationEngineResult.create(applyBearingFreeze(loc));
                    mainHandler.post(() -> callback.onSuccess(result));
                }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                @Override public void onProviderEnabled(String provider) {}
                @Override public void onProviderDisabled(String provider) {}
            };
            try {
                // Passing the background looper makes onLocationChanged run on the same thread
                // that owns the bearing state.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        request.getInterval(),
                        request.getDisplacement(),
                        listener,
                        thread.getLooper());
                // The listener is stored only after a successful subscription, so a failed request
                // leaves nothing to remove.
                listeners.put(callback, listener);
            } catch (SecurityException | IllegalArgumentException e) {
                mainHandler.post(() -> callback.onFailure(e));
            }
        });
    }

    @Override
    public void requestLocationUpdates(LocationEngineRequest request, PendingIntent pendingIntent) {
        // Подписка через PendingIntent не поддерживается.
    }

    @Override
    public void removeLocationUpdates(LocationEngineCallback<LocationEngineResult> callback) {
        // The removal is posted to the same handler, so it runs after any pending request for the
        // same callback.
        bgHandler.post(() -> {
            LocationListener listener = listeners.remove(callback);
            if (listener != null) {
                locationManager.removeUpdates(listener);
            }
        });
    }

    @Override
    public void removeLocationUpdates(PendingIntent pendingIntent) {
    }

    /**
     * Применяет заглушку bearing ({@link com.tortavan.BearingFreeze}): при недоверенном bearing
     * чипа подставляет последний хороший bearing и сообщает о смене known/unknown.
     */
    private Location applyBearingFreeze(Location loc) {
        // A field the fix does not have is passed as 0f with its has-flag set to false.
        final com.tortavan.BearingFreeze.Result r = com.tortavan.BearingFreeze.apply(
                bearingState,
                loc.hasBearing(), loc.hasBearing() ? loc.getBearing() : 0f,
                loc.hasSpeed(), loc.hasSpeed() ? loc.getSpeed() : 0f,
                loc.hasSpeedAccuracy(),
                loc.hasSpeedAccuracy() ? loc.getSpeedAccuracyMetersPerSecond() : 0f);
        bearingState = r.state;
        if (r.useLastGoodBearing) {
            // This changes the Location object that was passed in.
            loc.setBearing(bearingState.lastGoodBearing);
        }
        notifyBearingKnown(r.known);
        return loc;
    }

    private void notifyBearingKnown(boolean known) {
        if (bearingKnownListener == null) return;
        // Boolean and boolean compare by value here. Only a change, or the first result, is
        // reported.
        if (lastNotifiedKnown != null && lastNotifiedKnown == known) return; // только на смене
        lastNotifiedKnown = known;
        mainHandler.post(() -> bearingKnownListener.onBearingKnownChanged(known));
    }
}
