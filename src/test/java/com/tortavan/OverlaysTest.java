/*
 * Robolectric tests of photo overlays, the colour picker, distance rings and the georeferencing
 * helpers, run through MainActivity's menus. An overlay is added by answering the image pick with
 * a generated 200×100 PNG. It is then checked both in the saved photo_overlays.json and in the
 * map's image source and raster layer. The colour test taps the hue and saturation-value views and
 * checks the colour on a recorded track's layer. The rings test reads the text drawn onto a canvas
 * shadow at two zooms.
 */
package com.tortavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLngQuad;
import org.maplibre.android.style.sources.ImageSource;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {

    /**
     * Returns the first overlay in the JSON array the app keeps in files/photo_overlays.json.
     */
    private static JSONObject savedOverlay() throws Exception {
        return new JSONArray(new String(Files.readAllBytes(new File(Env.app().getFilesDir(), "photo_overlays.json").toPath()),
                StandardCharsets.UTF_8)).getJSONObject(0);
    }

    private static void addOverlay(MainActivity a) throws Exception {
        Ui.menu(a, "Фото-карта", "Добавить фото-карту");
        // The menu entry starts a content pick. The test answers it with a file uri for a fresh
        // 200×100 PNG.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File img = File.createTempFile("scheme", ".png");
        try (FileOutputStream out = new FileOutputStream(img)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        // The result opens the overlay panel, and pressing "Сохранить" there stores the overlay.
        assertTrue(a.overlayPanel.isVisible());
        Ui.byText(a.root, "Сохранить").performClick();
    }

    @Test
    public void anOverlayIsAddedShownReopenedUnchangedHiddenAndDeleted() throws Exception {
        File stored = new File(Env.app().getFilesDir(), "photo_overlays.json");
        // Seeds a stored list whose only entry has just an id. The check below expects this file
        // to be moved to .bad byte for byte.
        Files.write(stored.toPath(), "[{\"id\":\"old\"}]".getBytes(StandardCharsets.UTF_8));
        MainActivity a = Env.start().get();
        addOverlay(a);
        // The file that could not be read is kept beside the new one.
        assertEquals("[{\"id\":\"old\"}]", new String(Files.readAllBytes(new File(stored + ".bad").toPath()), StandardCharsets.UTF_8));
        JSONObject o = savedOverlay();
        // A new overlay gets opacity 0.7, and its layer's raster-opacity matches. The image
        // source's corners match the saved ones, and the source keeps the picture's 200 px width.
        assertEquals(0.7, o.getDouble("opacity"), 1e-6);
        ImageSource src = (ImageSource) a.map.getStyle().getSource("overlay-" + o.getString("id"));
        LatLngQuad q = src.getCoordinates();
        assertEquals(o.getDouble("cornerTopLeftLat"), q.getTopLeft().getLatitude(), 1e-12);
        assertEquals(o.getDouble("cornerBottomRightLon"), q.getBottomRight().getLongitude(), 1e-12);
        assertEquals(200, src.getImage().getWidth());
        assertEquals(0.7f, a.map.getStyle().getLayer("overlay-" + o.getString("id")).getProperty("raster-opacity").value);

        // Turned by +30°, saved, reopened and saved unchanged: the corners stay where they were.
        PhotoOverlay p = a.overlays.getOverlays().get(0);
        // Gives corners for the 200×100 image centred on Env's point and turned 30°, which are
        // then written straight into the overlay.
        PhotoOverlayGeoreferencer.Corners c = PhotoOverlayGeoreferencer.cornersFromTransform(Env.LAT, Env.LON, 30, 2, 200, 100);
        p.cornerTopLeftLat = c.topLeftLat; p.cornerTopLeftLon = c.topLeftLon;
        p.cornerTopRightLat = c.topRightLat; p.cornerTopRightLon = c.topRightLon;
        p.cornerBottomRightLat = c.bottomRightLat; p.cornerBottomRightLon = c.bottomRightLon;
        p.cornerBottomLeftLat = c.bottomLeftLat; p.cornerBottomLeftLon = c.bottomLeftLon;
        // Saved directly through the manager. The editor is then opened and closed with no change.
        a.overlays.save(a.storage);
        Ui.menu(a, "Фото-карта", "Фото-карта 1", "Редактировать");
        assertNull(a.map.getStyle().getSource("overlay-" + p.id));     // the panel draws it meanwhile
        Ui.byText(a.root, "Сохранить").performClick();
        o = savedOverlay();
        // The saved corners must match those set above to within 1e-9 degrees.
        assertEquals(c.topRightLat, o.getDouble("cornerTopRightLat"), 1e-9);
        assertEquals(c.topRightLon, o.getDouble("cornerTopRightLon"), 1e-9);
        assertEquals(c.bottomLeftLat, o.getDouble("cornerBottomLeftLat"), 1e-9);

        Ui.menu(a, "Фото-карта", "Фото-карта 1", "Скрыть");
        assertFalse(savedOverlay().getBoolean("visible"));
        assertNull(a.map.getStyle().getSource("overlay-" + p.id));
        // Deleting asks for confirmation. Afterwards the list is empty and the image file is gone
        // from storage.
        Ui.menu(a, "Фото-карта", "Фото-карта 1", "Удалить");
        Ui.tap("Удалить");
        assertTrue(a.overlays.getOverlays().isEmpty());
        assertFalse(a.storage.exists(p.imageFileName));
    }

    /**
     * Sends a down and an up at the same spot and time: a tap with no movement.
     */
    private static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Depth-first search for the first view of the given class, the starting view included.
     * Returns null if none is found.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }

    @Test
    public void aPickedColourDrawsTheNextTrack() {
        MainActivity a = Env.start().get();
        Ui.menu(a, "Цвета", "Цвет трека");
        View dialog = Ui.dialog().getWindow().getDecorView();
        HueSliderView hue = find(dialog, HueSliderView.class);
        SVPickerView sv = find(dialog, SVPickerView.class);
        touch(hue, 0, hue.getHeight() / 3f);           // 120°: green
        touch(sv, sv.getWidth(), 0);                    // full saturation and value
        Ui.tap("Готово");
        // The expected colour is opaque pure green: hue 120° with full saturation and value.
        assertEquals(0xFF00FF00, a.settings.trackColor());
        // Records a track between two fixes, then stops and saves it. The new track's line layer
        // must carry the picked colour.
        Ui.byDescription(a.root, "Запись").performClick();
        Env.fix(0, 0);
        Env.fix(50, 0);
        Ui.byDescription(a.root, "Запись").performClick();
        Ui.tap("Остановить и сохранить");
        String id = "track-" + a.trackInfos.get(0).id;
        assertEquals(0xFF00FF00, a.map.getStyle().getLayer(id).getProperty("line-color").value);
    }

    private static ShadowLegacyCanvas drawn(DistanceRingsView v) {
        // Draws the view into a bitmap-backed canvas and returns the canvas's shadow, which
        // records each text drawn along with its position.
        Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(c);
        return Shadow.extract(c);
    }

    private static List<String> ringLabels(DistanceRingsView v) {
        ShadowLegacyCanvas sc = drawn(v);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < sc.getTextHistoryCount(); i++) out.add(sc.getDrawnTextEvent(i).text);
        return out;
    }

    @Test
    public void ringsShowWithTheSettingAndFollowTheCamera() {
        MainActivity a = Env.start().get();
        // The rings stay hidden until they are switched on in the menu.
        assertEquals(View.GONE, a.rings.getVisibility());
        Ui.menu(a, "Кольца расстояний", "Включить");
        assertEquals(View.VISIBLE, a.rings.getVisibility());
        a.map.moveCamera(CameraUpdateFactory.newLatLngZoom(Env.at(0, 0), 15));
        List<String> near = ringLabels(a.rings);
        assertEquals("100 м", near.get(0));
        assertEquals("—", near.get(1));                  // no speed, no time
        // Zooming out to 13 relabels the rings from the camera: the first becomes 500 м and the
        // fifth 2 км.
        a.map.moveCamera(CameraUpdateFactory.zoomTo(13));
        List<String> far = ringLabels(a.rings);
        assertNotEquals(near, far);
        assertEquals("500 м", far.get(0));
        assertEquals("2 км", far.get(4));
        // North up: the letter stands above the outer ring's time label and its box.
        ShadowLegacyCanvas sc = drawn(a.rings);
        int n = sc.getTextHistoryCount();
        // The height, in pixels, of an 11 sp label plus 3 dp of padding.
        float box = 11 * a.getResources().getDisplayMetrics().scaledDensity + 3 * a.getResources().getDisplayMetrics().density;
        assertEquals("С", sc.getDrawnTextEvent(n - 1).text);
        assertTrue(sc.getDrawnTextEvent(n - 1).y < sc.getDrawnTextEvent(n - 2).y - box);
        // 1500 m shows as 1.5 км, and 3900 s (65 minutes) shows as 1 ч 5 мин.
        assertEquals("1.5 км", DistanceRingsView.formatDistance(1500));
        assertEquals("1 ч 5 мин", DistanceRingsView.formatTime(3900));
    }

    @Test
    public void georeferencingAndManagerDefaults() throws Exception {
        // At 55° N, 37° E, with no rotation, the 100×100 image's top-left corner comes out 100 m
        // west and 100 m north of the centre. That matches 2 m per pixel: 100 px × 2 / 2 = 100.
        PhotoOverlayGeoreferencer.Corners c = PhotoOverlayGeoreferencer.cornersFromTransform(55, 37, 0, 2, 100, 100);
        double[] tl = PhotoOverlayGeoreferencer.toLocalMeters(c.topLeftLat, c.topLeftLon, 55, 37);
        assertEquals(-100, tl[0], 0.01);
        assertEquals(100, tl[1], 0.01);
        // Converting back recovers the corner's longitude to within 1e-9.
        double[] back = PhotoOverlayGeoreferencer.fromLocalMeters(tl[0], tl[1], 55, 37);
        assertEquals(c.topLeftLon, back[1], 1e-9);
        // JSON with no opacity or visible keys gets the defaults 0.7 and true. A one-item list
        // survives a round trip through the array string.
        PhotoOverlay o = PhotoOverlayManager.fromJson(new JSONObject(
                "{\"id\":\"x\",\"title\":\"t\",\"imageFileName\":\"f\",\"cornerTopLeftLat\":1,\"cornerTopLeftLon\":2,"
                + "\"cornerTopRightLat\":3,\"cornerTopRightLon\":4,\"cornerBottomRightLat\":5,\"cornerBottomRightLon\":6,"
                + "\"cornerBottomLeftLat\":7,\"cornerBottomLeftLon\":8}"));
        assertEquals(0.7f, o.opacity, 1e-6);
        assertTrue(o.visible);
        assertEquals(1, PhotoOverlayManager.fromJsonArrayString(PhotoOverlayManager.toJsonArrayString(List.of(o))).size());
    }
}
