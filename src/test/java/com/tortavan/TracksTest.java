/*
 * Drives the map app's track features end to end under Robolectric. It covers recording fixes into
 * a GPX file and drawing the track as a "track-<id>" style layer. It then hides, cuts, trims and
 * restyles that track through its sheet and editor, imports GPX files into collections, and checks
 * the recording service's auto-stop and GPS-step filters. Most tests start with recordTrack, which
 * feeds fixes 30 m apart between two taps of the record button and saves, so each begins from one
 * track with a known number of points. State that must outlive the activity is checked through
 * Env.restart and by reading the tracks folder. The last test calls the static GPX writer and
 * parser directly.
 */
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

    /**
     * Saved tracks are read back from this folder, so counts of its files show what was written or
     * deleted.
     */
    private static File tracksDir() { return new File(Env.app().getExternalFilesDir(null), "tracks"); }

    /**
     * The first tap starts recording and the second opens the recording dialog, whose
     * stop-and-save entry ends it; with fixes 30 m apart, points=4 gives a track 90 m long.
     */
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
        // One recording gives exactly one file.
        File[] files = tracksDir().listFiles();
        assertEquals(1, files.length);
        String gpx = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // Splitting on the point tag gives one more piece than there are tags: four trkpt give
        // five pieces, hence the minus one.
        assertEquals(4, gpx.split("<trkpt").length - 1);
        assertTrue(gpx.contains("version=\"1.1\""));
        MainActivity.TrackInfo ti = a.trackInfos.get(0);
        Layer line = a.map.getStyle().getLayer("track-" + ti.id);
        assertNotNull(line);
        // A freshly recorded track's line takes its colour from the settings.
        assertEquals(a.settings.trackColor(), line.getProperty("line-color").value);

        // Hide it from its sheet, then start again: the track and its state come back.
        a.showTrackSheet(ti);
        // Hiding removes the layer from the style, yet after a restart the track must still come
        // back, with visible false.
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
        // Five fixes lie at 0, 30, 60, 90 and 120 m, and the stretch marked from 30 to 90 m is cut
        // out, leaving two pieces that the asserts find with two points each.
        MainActivity a = recordTrack(5);
        String first = a.trackInfos.get(0).fileName;
        Env.look(a, Env.at(60, 0), 18);
        Env.tapMap(a, Env.at(60, 0));          // the track's middle: opens its sheet
        Ui.tap("Редактировать");
        Ui.byText(a.root, "Вырезать").performClick();
        Ui.byText(a.root, "Отметить начало участка").performClick();
        Env.tapMap(a, Env.at(30, 0));
        // After the first tap the editor asks for the end of the stretch, which shows that it has
        // taken the start.
        assertNotNull(Ui.byText(a.root, "Тапните на треке — конец участка"));
        Env.tapMap(a, Env.at(90, 0));
        Ui.byText(a.root, "Сохранить").performClick();
        // Saving finishes asynchronously, so the test waits until both pieces are listed.
        Env.await(() -> a.trackInfos.size() == 2);
        List<String> names = Arrays.asList(tracksDir().list());
        assertEquals(2, names.size());
        // Both pieces are new files, and the uncut track's file is deleted, so the folder holds
        // two names and neither is the old one.
        assertFalse(names.contains(first));
        assertEquals(2, a.trackInfos.get(0).points.size());
        assertEquals(2, a.trackInfos.get(1).points.size());
    }

    /**
     * Depth-first search for the first shown RangeSeekBar; isShown skips sliders inside hidden
     * views, so after a tab switch the visible one is found.
     */
    private static RangeSeekBar slider(android.view.View v) {
        if (v instanceof RangeSeekBar && v.isShown()) return (RangeSeekBar) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                RangeSeekBar f = slider(((android.view.ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Sends a down, one move and an up at mid-height, all stamped with the same time, which the
     * slider reads as a drag from fromX to toX.
     */
    private static void drag(android.view.View v, float fromX, float toX) {
        long t = android.os.SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, fromX, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, toX, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void theTrimSurvivesTheTabAndCutsFollowIt() {
        // Six points at 0 to 150 m.
        MainActivity a = recordTrack(6);
        Env.look(a, Env.at(75, 0), 18);
        Env.tapMap(a, Env.at(75, 0));
        Ui.tap("Редактировать");
        TrackEditorPanel p = a.trackEditor;
        p.cuts.add(new int[]{3, 5});                       // a cut between the 4th and 6th points
        RangeSeekBar s = slider(a.root);
        // The slider's bar is inset by 11 dp at each end, so 0.2 of the inner width is 30 m of the
        // 150 m track: the second point, index 1.
        float pad = 11f * a.getResources().getDisplayMetrics().density;
        drag(s, pad, pad + (s.getWidth() - 2 * pad) * 0.2f);   // the start moves to the 2nd point
        assertEquals(1, p.trimStartIdx);
        // Cuts are stored relative to the trimmed start, so moving the start by one point turns
        // the cut {3, 5} into one starting at 2.
        assertEquals(2, p.cuts.get(0)[0]);                 // the same points, counted from the new start
        // Leaving the trim tab and coming back rebuilds the slider, which must take its start from
        // the kept trimStartIdx: cumDistKm[1], about 0.03 km.
        Ui.byText(a.root, "Сглаживание").performClick();
        Ui.byText(a.root, "Обрезка").performClick();
        s = slider(a.root);
        assertEquals(p.cumDistKm[1], s.getStartKm(), 1e-4);
        // A one-pixel drag from the end handle must move only the end, so trimStartIdx stays 1.
        drag(s, s.getWidth() - pad, s.getWidth() - pad - 1);  // a touch of the end keeps the start
        assertEquals(1, p.trimStartIdx);
    }

    @Test
    public void theEditorSavesTheTrackItHasOpen() {
        // Two tracks are recorded: the first with 4 points, the second with 6 points at offset
        // 500.
        MainActivity a = recordTrack(4);
        MainActivity.TrackInfo first = a.trackInfos.get(0);
        Ui.byDescription(a.root, "Запись").performClick();
        for (int i = 0; i < 6; i++) Env.fix(i * 30, 500);
        Ui.byDescription(a.root, "Запись").performClick();
        // Six fixes 30 m apart cover 5 × 30 = 150 m, shown as 0.15 км; the elapsed seconds vary,
        // so the pattern accepts any.
        assertTrue(Ui.dialogTitle(), Ui.dialogTitle().matches("Запись · 0:00:\\d\\d · 0\\.15 км · точек: 6"));
        Ui.tap("Остановить и сохранить");
        // The editor is opened and cancelled on the first track, so the save below must act on the
        // track open at that time, not on the one opened earlier.
        a.showTrackSheet(first);
        Ui.tap("Редактировать");
        Ui.byText(a.root, "Отмена").performClick();
        MainActivity.TrackInfo second = a.trackInfos.get(1);
        a.showTrackSheet(second);
        Ui.tap("Редактировать");
        RangeSeekBar s = slider(a.root);
        float pad = 11f * a.getResources().getDisplayMetrics().density;
        // Trims the start to index 1, so the saved track keeps 5 of its 6 points.
        drag(s, pad, pad + (s.getWidth() - 2 * pad) * 0.2f);
        Ui.byText(a.root, "Сохранить").performClick();
        // The save replaces the second track with a new TrackInfo, so the old object leaves the
        // list while the first stays.
        Env.await(() -> !a.trackInfos.contains(second));
        assertEquals(2, a.trackInfos.size());
        assertTrue(a.trackInfos.contains(first));
        assertEquals(5, a.trackInfos.get(1).points.size());
    }

    @Test
    public void aTracksLookSurvivesARestartAndTheDefaultsComeFromTheSettings() {
        MainActivity a = recordTrack(2);
        MainActivity.TrackInfo ti = a.trackInfos.get(0);
        a.showTrackSheet(ti);
        Ui.tap("Вид трека");
        Ui.tap("Толщина");
        // A width of 7 dp chosen on the sheet is stored on the track itself.
        Ui.tap("7 dp");
        a.showTrackSheet(ti);
        Ui.tap("Вид трека");
        Ui.tap("Линия");
        // The dotted line style is stored as styleLineStyle 2 and drawn with the dash array {0.5,
        // 2}.
        Ui.tap("Точки");
        // Opacity comes from the recording settings, not from the track, and still reaches this
        // track's layer as 0.5.
        Ui.menu(a, "Настройки записи", "Прозрачность трека", "50%");
        Layer line = a.map.getStyle().getLayer("track-" + ti.id);
        assertEquals(7f, line.getProperty("line-width").value);
        assertEquals(0.5f, line.getProperty("line-opacity").value);
        assertTrue(Arrays.equals(new Float[]{0.5f, 2f}, (Float[]) line.getProperty("line-dasharray").value));
        // After the restart, width and line style come back from saved state.
        MainActivity b = Env.restart();
        assertEquals(7, b.trackInfos.get(0).styleWidth);
        assertEquals(2, b.trackInfos.get(0).styleLineStyle);
        b.showTrackSheet(b.trackInfos.get(0));
        Ui.tap("Вид трека");
        Ui.tap("Толщина");
        // The default entry stores -1, so the track follows the width from the settings.
        Ui.tap("По умолчанию");
        assertEquals(-1, b.trackInfos.get(0).styleWidth);
    }

    /**
     * Writes content to a temp file under the given name, then plays the system picker: it checks
     * that the menu asks for ACTION_OPEN_DOCUMENT and answers RESULT_OK with the file's Uri. The
     * name matters because the collection is named after it.
     */
    private static void importFile(MainActivity a, String name, String content) throws Exception {
        File f = new File(Files.createTempDirectory("import").toFile(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Ui.menu(a, "Треки", "Импорт GPX");
        org.robolectric.shadows.ShadowActivity.IntentForResult asked =
                org.robolectric.Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        org.robolectric.Shadows.shadowOf(a).receiveResult(asked.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(f)));
    }

    @Test
    public void anImportedGpxLandsInTheCollectionOfItsNameAndOtherFilesAreRefused() throws Exception {
        MainActivity a = Env.start().get();
        // Two waypoints, one named and one not, plus one track segment of two points.
        String gpx = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><wpt lat=\"55.75\" lon=\"37.6\"><name>Родник</name></wpt>"
                + "<wpt lat=\"55.76\" lon=\"37.6\"/><trk><name>t</name><trkseg><trkpt lat=\"55.75\" lon=\"37.6\"/>"
                + "<trkpt lat=\"55.76\" lon=\"37.61\"/></trkseg></trk></gpx>";
        importFile(a, "Лесной_поход.gpx", gpx);
        // Importing the same file twice reuses the collection named after the file, with the
        // underscore turned into a space, and gives the second track a _2 suffix.
        importFile(a, "Лесной_поход.gpx", gpx);
        assertEquals(1, a.collections.getCollections().size());
        String col = a.collections.getCollections().get(0).id;
        assertEquals("Лесной поход", a.collections.getCollections().get(0).name);
        assertEquals(2, a.trackInfos.size());
        assertEquals(Arrays.asList("Лесной_поход", "Лесной_поход_2"), Arrays.asList(a.trackInfos.get(0).name, a.trackInfos.get(1).name));
        // Four checkpoint overlays result, two waypoints from each import, all in that collection,
        // and the service holds the same four.
        assertEquals(4, a.cpOverlays.size());
        for (MainActivity.CPOverlay co : a.cpOverlays) assertEquals(col, co.data.collectionId);
        assertEquals(col, a.trackInfos.get(1).collectionId);
        assertEquals("Родник", a.cpOverlays.get(0).data.title);
        assertEquals(2, tracksDir().list().length);
        assertEquals(4, Env.service().getCheckpoints().size());

        // Refused files show a toast and add nothing: text that is not GPX, and a GPX without any
        // point.
        importFile(a, "notes.gpx", "просто текст");
        assertEquals("Это не GPX-файл", ShadowToast.getTextOfLatestToast());
        importFile(a, "empty.gpx", "<gpx version=\"1.1\"></gpx>");
        assertEquals("В файле нет точек", ShadowToast.getTextOfLatestToast());
        assertEquals(4, a.cpOverlays.size());
        assertEquals(1, a.collections.getCollections().size());
    }

    @Test
    public void autoStopEndsASilentRecordingAndSavesIt() {
        MainActivity a = Env.start().get();
        a.settings.setAutoStopMinutes(5);
        Ui.byDescription(a.root, "Запись").performClick();
        Env.fix(0, 0);
        Env.fix(40, 0);
        Env.fix(80, 0);
        // Moves the clock 6 minutes past the last track point, beyond the 5-minute limit, which
        // stops recording and saves the track with a toast naming it.
        Env.passWallClock("lastTrackPointMs", Duration.ofMinutes(6));
        assertFalse(Env.service().isRecording());
        assertEquals("Трек сохранён: " + a.trackInfos.get(0).name, ShadowToast.getTextOfLatestToast());
        assertEquals(1, tracksDir().list().length);
    }

    @Test
    public void gpsStepDropsFixesCloserThanTheSetting() {
        MainActivity a = Env.start().get();
        // With a 20 m step, the fix at 10 m is 10 m from the kept start and is dropped, while the
        // fix at 25 m is kept, giving 2. Measured from the dropped fix, 15 m would have dropped it
        // too, so the distance counts from the last kept point.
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
        // The NaN elevation and the zero time must come back from the round trip as NaN and 0.
        List<Double> eles = new ArrayList<>(Arrays.asList(120.5, Double.NaN));
        List<Long> times = new ArrayList<>(Arrays.asList(0L, 1_700_000_000_000L));
        // The ampersand in the name must be escaped in the written file for the parser to read it.
        String gpx = MainActivity.segmentGpx("A & B", pts, eles, times);
        MainActivity.TrackInfo t = MainActivity.parseGpx(
                new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)), "x", 0, "x.gpx");
        assertEquals(55.2, t.points.get(1).getLatitude(), 1e-7);
        assertEquals(120.5, t.eles.get(0), 1e-9);
        assertTrue(t.eles.get(1).isNaN());
        assertEquals(0L, (long) t.times.get(0));
        assertEquals(1_700_000_000_000L, (long) t.times.get(1));
        try {
            // A GPX without points throws IOException; reaching the next line fails the test.
            MainActivity.parseGpx(new ByteArrayInputStream("<gpx/>".getBytes()), "x", 0, "x.gpx");
            throw new AssertionError("a GPX without points must not parse");
        } catch (java.io.IOException expected) {}
    }
}
