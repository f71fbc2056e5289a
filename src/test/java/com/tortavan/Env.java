package com.tortavan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The device around the app in tests: location permission granted, TrackingService bound as the
 * system binds it, GPS fixes through ShadowLocationManager, taps on the map.
 */
final class Env {
    static final double LAT = 55.75, LON = 37.60;
    static final String ADMIN = "admin@tortavan.test";
    /** ApiClient reads the server once, so one app-server stand-in serves the whole run. */
    private static final int SERVER_PORT;
    static {
        String set = System.getProperty("tortavan.server");
        SERVER_PORT = set != null ? Integer.parseInt(set.substring(set.lastIndexOf(':') + 1)) : StubServer.freePort();
        System.setProperty("tortavan.server", "http://127.0.0.1:" + SERVER_PORT);
    }
    private static StubServer backend;
    private static TrackingService service;
    private static ActivityController<MainActivity> current;

    private Env() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static TrackingService service() {
        if (service == null || service.getApplication() != app()) {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            service = Robolectric.buildService(TrackingService.class).create().get();
            shadowOf(app()).setComponentNameAndServiceForBindService(
                    new ComponentName(app(), TrackingService.class), service.onBind(null));
        }
        return service;
    }

    /** The app-server stand-in (stubs/server), started on first use. */
    static synchronized StubServer backend() throws Exception {
        if (backend == null) {
            backend = new StubServer("stubs/server/server.py", SERVER_PORT, "/rooms", "--admin", ADMIN, "--test-clock");
            Runtime.getRuntime().addShutdownHook(new Thread(backend::close));
        }
        return backend;
    }

    /** Starts MainActivity with the service bound. */
    static ActivityController<MainActivity> start() {
        service();
        try {
            // FileProvider caches its roots statically; each test has a new data folder.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        current = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // The position arrow subscribes on its own thread; fixes wait for it, as on a device.
        await(() -> gpsListeners() == 2);
        return current;
    }

    /** Closes the Activity as leaving the app does, and starts it again. */
    static int gpsListeners() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        return shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
    }

    static MainActivity restart() {
        current.pause().stop().destroy();
        await(() -> gpsListeners() == 1);
        return start().get();
    }

    /** A GPS fix metres north and east of (LAT, LON). */
    static void fix(double northM, double eastM) {
        idle(Duration.ofMillis(2100)); // the service asks for a fix every 2 s at most
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT + northM / 111_320.0);
        l.setLongitude(LON + eastM / (111_320.0 * Math.cos(Math.toRadians(LAT))));
        l.setAccuracy(5);
        l.setAltitude(150);
        l.setTime(1_700_000_000_000L + SystemClock.elapsedRealtime());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    static LatLng at(double northM, double eastM) {
        return new LatLng(LAT + northM / 111_320.0, LON + eastM / (111_320.0 * Math.cos(Math.toRadians(LAT))));
    }

    /**
     * The "+" button at a place. A point's createdAt (its millisecond) is its identity for gates and
     * routes; a person can't tap twice in one millisecond, so neither does this.
     */
    static MainActivity.CPOverlay addPoint(MainActivity a, double northM, double eastM) {
        try { Thread.sleep(2); } catch (InterruptedException e) { throw new AssertionError(e); }
        look(a, at(northM, eastM), 17);
        Ui.byDescription(a.root, "Добавить точку").performClick();
        return a.cpOverlays.get(a.cpOverlays.size() - 1);
    }

    static void look(MainActivity a, LatLng where, double zoom) {
        a.map.moveCamera(CameraUpdateFactory.newLatLngZoom(where, zoom));
    }

    /** A finger tap on the map view at a place. */
    static void tapMap(MainActivity a, LatLng where) {
        PointF p = a.map.getProjection().toScreenLocation(where);
        long t = SystemClock.uptimeMillis();
        a.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        a.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Lets background work finish and its results reach the main thread. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Lets time pass for the service: the looper's clock moves on, and since the service reads the
     * JVM's wall clock, which Robolectric does not move, the wall-clock stamp it keeps in the named
     * field is moved back by the same amount.
     */
    static void passWallClock(String field, Duration d) {
        try {
            java.lang.reflect.Field f = TrackingService.class.getDeclaredField(field);
            f.setAccessible(true);
            f.setLong(service(), f.getLong(service()) - d.toMillis());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle(d);
    }

    static void idle(Duration d) { shadowOf(android.os.Looper.getMainLooper()).idleFor(d); }
}
