package com.tortavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.style.layers.Layer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    private static File tracksDir() { return new File(Env.app().getExternalFilesDir(null), "tracks"); }

    private static MainActivity recordTrack(int points) {
        MainActivity a = Env.start().get();
        Ui.byDescription(a.root, "Запись").performClick();
        for (int i = 0; i < points; i++) Env.fix(i * 30, 0);
        Ui.byDescription(a.root, "Запись").performClick();
        Ui.tap("Остановить и сохранить");
        return a;
    }

    @Test
    public void recordingSavesGpxDrawsItAndReloadsWithState() throws Exception {
        MainActivity a = recordTrack(4);
        File[] files = tracksDir().listFiles();
        assertEquals(1, files.length);
        String gpx = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertEquals(4, gpx.split("<trkpt").length - 1);
        assertTrue(gpx.contains("version=\"1.1\""));
        MainActivity.TrackInfo ti = a.trackInfos.get(0);
        Layer line = a.map.getStyle().getLayer("track-" + ti.id);
        assertNotNull(line);
        assertEquals(a.settings.trackColor(), line.getProperty("line-color").value);

        // Hide it from its sheet, then start again: the track and its state come back.
        a.showTrackSheet(ti);
        Ui.tap("Скрыть");
        assertNull(a.map.getStyle().getLayer("track-" + ti.id));
        MainActivity b = Env.restart();
        assertEquals(1, b.trackInfos.size());
        MainActivity.TrackInfo back = b.trackInfos.get(0);
        assertEquals(ti.id, back.id);
        assertFalse(back.visible);
        assertEquals(4, back.points.size());
        assertEquals(150, back.eles.get(0), 0.5);
    }

    @Test
    public void cuttingAStretchSavesTwoFilesAndRemovesTheFirst() {
        MainActivity a = recordTrack(5);
        String first = a.trackInfos.get(0).fileName;
        Env.look(a, Env.at(60, 0), 18);
        Env.tapMap(a, Env.at(60, 0));          // the track's middle: opens its sheet
        Ui.tap("Редактировать");
        Ui.byText(a.root, "Вырезать").performClick();
        Ui.byText(a.root, "Отметить начало участка").performClick();
        Env.tapMap(a, Env.at(30, 0));
        assertNotNull(Ui.byText(a.root, "Тапните на треке — конец участка"));
        Env.tapMap(a, Env.at(90, 0));
        Ui.byText(a.root, "Сохранить").performClick();
        Env.await(() -> a.trackInfos.size() == 2);
        List<String> names = Arrays.asList(tracksDir().list());
        assertEquals(2, names.size());
        assertFalse(names.contains(first));
        assertEquals(2, a.trackInfos.get(0).points.size());
        assertEquals(2, a.trackInfos.get(1).points.size());
    }

    private static RangeSeekBar slider(android.view.View v) {
        if (v instanceof RangeSeekBar && v.isShown()) return (RangeSeekBar) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                RangeSeekBar f = slider(((android.view.ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }

    private static void drag(android.view.View v, float fromX, float toX) {
        long t = android.os.SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, fromX, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, toX, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void theTrimSurvivesTheTabAndCutsFollowIt() {
        MainActivity a = recordTrack(6);
        Env.look(a, Env.at(75, 0), 18);
        Env.tapMap(a, Env.at(75, 0));
        Ui.tap("Редактировать");
        TrackEditorPanel p = a.trackEditor;
        p.cuts.add(new int[]{3, 5});                       // a cut between the 4th and 6th points
        RangeSeekBar s = slider(a.root);
        float pad = 11f * a.getResources().getDisplayMetrics().density;
        drag(s, pad, pad + (s.getWidth() - 2 * pad) * 0.2f);   // the start moves to the 2nd point
        assertEquals(1, p.trimStartIdx);
        assertEquals(2, p.cuts.get(0)[0]);                 // the same points, counted from the new start
        Ui.byText(a.root, "Сглаживание").performClick();
        Ui.byText(a.root, "Обрезка").performClick();
        s = slider(a.root);
        assertEquals(p.cumDistKm[1], s.getStartKm(), 1e-4);
        drag(s, s.getWidth() - pad, s.getWidth() - pad - 1);  // a touch of the end keeps the start
        assertEquals(1, p.trimStartIdx);
    }

    @Test
    public void autoStopEndsASilentRecordingAndSavesIt() {
        MainActivity a = Env.start().get();
        a.settings.setAutoStopMinutes(5);
        Ui.byDescription(a.root, "Запись").performClick();
        Env.fix(0, 0);
        Env.fix(40, 0);
        Env.fix(80, 0);
        Env.passWallClock("lastTrackPointMs", Duration.ofMinutes(6));
        assertFalse(Env.service().isRecording());
        assertEquals("Трек сохранён: " + a.trackInfos.get(0).name, ShadowToast.getTextOfLatestToast());
        assertEquals(1, tracksDir().list().length);
    }

    @Test
    public void gpsStepDropsFixesCloserThanTheSetting() {
        MainActivity a = Env.start().get();
        Ui.menu(a, "Настройки записи", "Шаг точки GPS", "20 м");
        Ui.byDescription(a.root, "Запись").performClick();
        Env.fix(0, 0);
        Env.fix(10, 0);
        Env.fix(25, 0);
        assertEquals(2, Env.service().getTrackSize());
    }

    @Test
    public void gpxRoundTripKeepsMissingElevationAndTimeMissing() throws Exception {
        List<LatLng> pts = Arrays.asList(new LatLng(55.1, 37.1), new LatLng(55.2, 37.2));
        List<Double> eles = new ArrayList<>(Arrays.asList(120.5, Double.NaN));
        List<Long> times = new ArrayList<>(Arrays.asList(0L, 1_700_000_000_000L));
        String gpx = MainActivity.segmentGpx("A & B", pts, eles, times);
        MainActivity.TrackInfo t = MainActivity.parseGpx(
                new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)), "x", 0, "x.gpx");
        assertEquals(55.2, t.points.get(1).getLatitude(), 1e-7);
        assertEquals(120.5, t.eles.get(0), 1e-9);
        assertTrue(t.eles.get(1).isNaN());
        assertEquals(0L, (long) t.times.get(0));
        assertEquals(1_700_000_000_000L, (long) t.times.get(1));
        try {
            MainActivity.parseGpx(new ByteArrayInputStream("<gpx/>".getBytes()), "x", 0, "x.gpx");
            throw new AssertionError("a GPX without points must not parse");
        } catch (java.io.IOException expected) {}
    }
}
