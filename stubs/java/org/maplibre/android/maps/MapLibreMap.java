// Stand-in for MapLibre's MapLibreMap: holds the camera, the style and the listeners; camera
// changes and taps that its MapView reports reach the listeners as the real map's would.
package org.maplibre.android.maps;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;

public class MapLibreMap {
    public interface OnMapClickListener { boolean onMapClick(LatLng point); }
    public interface OnMapLongClickListener { boolean onMapLongClick(LatLng point); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 2;
        int REASON_API_ANIMATION = 3;
        void onCameraMoveStarted(int reason);
    }

    private final MapView view;
    private final Projection projection = new Projection(this);
    private CameraPosition camera = new CameraPosition(new LatLng(55.751244, 37.618423), 10, 0, 0);
    private Style style;
    private final List<Style.OnStyleLoaded> pendingStyle = new ArrayList<>();
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> moveListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private final List<OnCameraMoveStartedListener> moveStartedListeners = new ArrayList<>();

    MapLibreMap(MapView view) { this.view = view; }

    public int getWidth() { return view.getWidth(); }
    public int getHeight() { return view.getHeight(); }

    public Projection getProjection() { return projection; }
    public CameraPosition getCameraPosition() { return camera; }

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded onLoaded) {
        style = new Style(builder.getJson());
        List<Style.OnStyleLoaded> waiting = new ArrayList<>(pendingStyle);
        pendingStyle.clear();
        if (onLoaded != null) onLoaded.onStyleLoaded(style);
        for (Style.OnStyleLoaded l : waiting) l.onStyleLoaded(style);
        view.invalidate();
    }

    public Style getStyle() { return style; }

    public void getStyle(Style.OnStyleLoaded onLoaded) {
        if (style != null) onLoaded.onStyleLoaded(style);
        else pendingStyle.add(onLoaded);
    }

    public void moveCamera(CameraUpdate update) { move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION); }
    public void easeCamera(CameraUpdate update, int durationMs) { moveCamera(update); }
    public void animateCamera(CameraUpdate update) { moveCamera(update); }
    public void animateCamera(CameraUpdate update, int durationMs) { moveCamera(update); }

    void move(CameraUpdate update, int reason) {
        for (OnCameraMoveStartedListener l : new ArrayList<>(moveStartedListeners)) l.onCameraMoveStarted(reason);
        camera = update.apply(camera);
        for (OnCameraMoveListener l : new ArrayList<>(moveListeners)) l.onCameraMove();
        for (OnCameraIdleListener l : new ArrayList<>(idleListeners)) l.onCameraIdle();
        view.invalidate();
    }

    boolean click(LatLng point) {
        for (OnMapClickListener l : new ArrayList<>(clickListeners)) if (l.onMapClick(point)) return true;
        return false;
    }

    boolean longClick(LatLng point) {
        for (OnMapLongClickListener l : new ArrayList<>(longClickListeners)) if (l.onMapLongClick(point)) return true;
        return false;
    }

    public void addOnMapClickListener(OnMapClickListener l) { clickListeners.add(l); }
    public void removeOnMapClickListener(OnMapClickListener l) { clickListeners.remove(l); }
    public void addOnMapLongClickListener(OnMapLongClickListener l) { longClickListeners.add(l); }
    public void addOnCameraMoveListener(OnCameraMoveListener l) { moveListeners.add(l); }
    public void removeOnCameraMoveListener(OnCameraMoveListener l) { moveListeners.remove(l); }
    public void addOnCameraIdleListener(OnCameraIdleListener l) { idleListeners.add(l); }
    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { moveStartedListeners.add(l); }
}
