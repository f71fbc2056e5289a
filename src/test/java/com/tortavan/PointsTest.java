/*
 * Robolectric tests that drive MainActivity through the map and its menus to check checkpoint
 * behaviour. They cover entry, centre and exit toasts with the taken flag and its colour,
 * two-point gates with a crossing direction, and deleting a collection with its points and tracks.
 * They also cover new-point defaults and hiding single points or whole folders. Each test starts a
 * fresh activity, adds points and feeds location fixes through Env. It then reads the map's
 * GeoJSON sources, the saved checkpoints.json file and the tracking service, confirming the state
 * reached each place it is kept.
 */
package com.tortavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PointsTest {

    /**
     * Reads the checkpoint list as saved in the app's files directory, so assertions check the
     * persisted copy and not only the in-memory overlays.
     */
    private static String checkpointsJson() throws Exception {
        return new String(Files.readAllBytes(new File(Env.app().getFilesDir(), "checkpoints.json").toPath()),
                StandardCharsets.UTF_8);
    }

    @Test
    public void drivingIntoAPointGivesTheEntryAlertAndLeavesItTaken() throws Exception {
        MainActivity a = Env.start().get();
        // Both settings are set before the point exists; the asserts below expect the new point to
        // get title 1 and a 30-meter radius.
        a.settings.setNewPointRadiusEnabled(true);
        a.settings.setTakenColorEnabled(true);
        MainActivity.CPOverlay p = Env.addPoint(a, 0, 0);
        assertEquals("1", p.data.title);
        assertEquals(30, p.data.radiusMeters);
        // The point shows up twice on the map: once in the point source and once in a separate
        // radius source, one feature in each.
        GeoJsonSource src = (GeoJsonSource) a.map.getStyle().getSource("cp-src");
        assertEquals(1, src.querySourceFeatures(null).size());
        assertEquals(1, ((GeoJsonSource) a.map.getStyle().getSource("cp-radius-src")).querySourceFeatures(null).size());

        // The first fix gives a previous position; the entry toast is expected only after the
        // second, which moves closer to the point.
        Env.fix(-100, 0);
        Env.fix(-20, 0);
        assertEquals("Точка «1»: вход", ShadowToast.getTextOfLatestToast());
        assertTrue(p.data.taken);
        // The taken flag must be saved too, not just set in memory: the first object in the JSON
        // file carries it.
        assertTrue(new JSONArray(checkpointsJson()).getJSONObject(0).getBoolean("taken"));
        String drawn = src.querySourceFeatures(null).get(0).getStringProperty("color");
        // The drawn colour is the taken colour as six hex digits; the mask drops the alpha byte,
        // so for example 0xFF00FF00 becomes #00FF00.
        assertEquals(String.format("#%06X", a.settings.takenColor() & 0xFFFFFF), drawn);
        // A fix still nearer the point gives a separate centre toast, and a fix far past it on the
        // other side gives the exit toast.
        Env.fix(-5, 0);
        assertEquals("Точка «1»: центр", ShadowToast.getTextOfLatestToast());
        Env.fix(60, 0);
        assertEquals("Точка «1»: выход", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGateReportsCorrectAndWrongWayCrossings() {
        MainActivity a = Env.start().get();
        MainActivity.CPOverlay west = Env.addPoint(a, 0, -20);
        Env.addPoint(a, 0, 20);
        Env.tapMap(a, Env.at(0, -20));
        Ui.tap("Створ с точкой");
        Ui.tap("Точка 2");
        Ui.tap("Проезд справа");
        // After the gate is set up, the west point refers to its mate by the mate's creation time,
        // not by index or title.
        assertEquals(west.data.gateMateCreatedAt, a.cpOverlays.get(1).data.createdAt);

        // The gate joins the points at -20 and 20 on the other axis; moving from -30 to 30 crosses
        // the line between them.
        Env.fix(-30, 0);
        Env.fix(30, 0);       // south to north: the approach from the right of 1→2
        assertEquals("Створ пройден: 1 – 2", ShadowToast.getTextOfLatestToast());
        // Crossing straight back gives the wrong-way toast, so direction is judged on each
        // crossing, not once per gate.
        Env.fix(-30, 0);
        assertEquals("Створ пройден не в ту сторону: 1 – 2", ShadowToast.getTextOfLatestToast());

        // Breaking the gate from the other point also clears the reference held by the west point,
        // leaving zero.
        Env.tapMap(a, Env.at(0, 20));
        Ui.tap("Разорвать створ");
        assertEquals(0, west.data.gateMateCreatedAt);
    }

    @Test
    public void deletingACollectionWithItemsRemovesItsPointsAndUnsharedTracks() throws Exception {
        MainActivity a = Env.start().get();
        Ui.menu(a, "Коллекции", "Новая коллекция");
        ((android.widget.EditText) Ui.dialog().getCurrentFocus()).setText("Лес");
        Ui.tap("Готово");
        // The new collection is the only one, hence index 0.
        CollectionInfo forest = a.collections.getCollections().get(0);
        MainActivity.CPOverlay inForest = Env.addPoint(a, 0, 0);
        Env.addPoint(a, 100, 0);
        // Only the first point moves into the collection; the one at 100 stays outside and must
        // survive the delete.
        a.collections.moveToCollection(inForest, forest.id);
        // Recording is toggled around two fixes so a saved track exists that can be moved into the
        // collection.
        Ui.byDescription(a.root, "Запись").performClick();
        Env.fix(0, 0);
        Env.fix(50, 0);
        Ui.byDescription(a.root, "Запись").performClick();
        Ui.tap("Остановить и сохранить");
        MainActivity.TrackInfo track = a.trackInfos.get(0);
        a.showTrackSheet(track);
        Ui.tap("Переместить в коллекцию");
        Ui.tap("Лес");
        assertEquals(forest.id, track.collectionId);

        // A second start restores the collection, both points and the track's folder.
        MainActivity b = Env.restart();
        assertEquals("Лес", b.collections.getCollections().get(0).name);
        assertEquals(2, b.cpOverlays.size());
        assertEquals(forest.id, b.cpOverlays.get(0).data.collectionId);
        assertEquals(forest.id, b.trackInfos.get(0).collectionId);

        // Deleting with contents is checked in memory, in the track file, in checkpoints.json and
        // in the tracking service, so every copy must drop the point and track together.
        Ui.menu(b, "Коллекции", "Лес", "Удалить вместе с содержимым");
        Ui.tap("Удалить");
        assertEquals(1, b.cpOverlays.size());
        assertEquals("2", b.cpOverlays.get(0).data.title);
        assertTrue(b.trackInfos.isEmpty());
        assertFalse(new File(new File(Env.app().getExternalFilesDir(null), "tracks"), track.fileName).exists());
        assertEquals(1, new JSONArray(checkpointsJson()).length());
        assertEquals(1, Env.service().getCheckpoints().size());
    }

    @Test
    public void newPointSettingsReachANewPointAndAHiddenPointComesBack() {
        MainActivity a = Env.start().get();
        // After these two toggles a new point is expected to have exit alerts on and entry alerts
        // off.
        Ui.menu(a, "Точки и оповещения", "Оповещение о выходе");
        Ui.menu(a, "Точки и оповещения", "Оповещение о входе");
        Ui.menu(a, "Точки и оповещения", "Размер новых точек", "150%");
        MainActivity.CPOverlay p = Env.addPoint(a, 0, 0);
        assertTrue(p.data.alertExit);
        assertFalse(p.data.alertEntry);
        GeoJsonSource src = (GeoJsonSource) a.map.getStyle().getSource("cp-src");
        // The 150% choice reaches the feature as a scale of 1.5, and the circle layer multiplies a
        // base radius of 8 by it, so this point is drawn at radius 12.
        assertEquals(1.5, src.querySourceFeatures(null).get(0).getNumberProperty("scale").doubleValue(), 1e-6);
        assertEquals("[\"*\",[\"literal\",8],[\"get\",\"scale\"]]",
                a.map.getStyle().getLayer("cp-circles").getProperty("circle-radius").value.toString());

        Env.tapMap(a, Env.at(0, 0));
        // Hiding removes the feature from the source entirely; showing it from the hidden-points
        // menu brings it back and clears the hidden flag.
        Ui.tap("Скрыть");
        assertTrue(src.querySourceFeatures(null).isEmpty());
        Ui.menu(a, "Точки и оповещения", "Скрытые точки", "Показать точку 1");
        assertEquals(1, src.querySourceFeatures(null).size());
        assertFalse(p.data.hidden);
    }

    @Test
    public void theRecordButtonCanBeHidden() {
        MainActivity a = Env.start().get();
        // This toggle removes the record button from the view tree while the menu button stays.
        Ui.menu(a, "Кнопки и курсор", "Кнопка записи");
        assertTrue(Ui.byDescription(a.root, "Запись") == null);
        assertTrue(Ui.byDescription(a.root, "Меню") != null);
    }

    @Test
    public void aHiddenFolderHidesItsPointsFromTheMapAndTaps() {
        MainActivity a = Env.start().get();
        CollectionInfo c = a.collections.createCollection("Скрытая");
        MainActivity.CPOverlay p = Env.addPoint(a, 0, 0);
        a.collections.moveToCollection(p, c.id);
        a.showCollectionSheet(c);
        // A hidden folder empties the point source. A tap at the point's position then returns
        // false, so it is not handled as a point tap.
        Ui.tap("Скрыть папку");
        GeoJsonSource src = (GeoJsonSource) a.map.getStyle().getSource("cp-src");
        assertTrue(src.querySourceFeatures(null).isEmpty());
        assertFalse(a.onMapClick(Env.at(0, 0)));
    }
}
