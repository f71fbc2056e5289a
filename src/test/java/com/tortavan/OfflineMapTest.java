/*
 * Robolectric tests of the offline map, satellite area download, location cursor and related
 * helpers. They drive MainActivity through its menus with the shared Env and Ui helpers. One test
 * puts two empty region files in the maps folder and checks how the built style interleaves their
 * layers. Another downloads an area from a stub imagery server and fetches tiles back through the
 * app's local tile server. A third feeds GPS fixes to the cursor, and the last calls
 * BearingFreeze, OfflineStyleBuilder and SatelliteManager directly.
 */
package com.tortavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.RasterSource;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

    /**
     * Collects layer ids in the order the style lists them.
     */
    private static List<String> layerIds(MainActivity a) {
        List<String> ids = new ArrayList<>();
        for (Layer l : a.map.getStyle().getLayers()) ids.add(l.getId());
        return ids;
    }

    /**
     * Fetches url and writes the HTTP status into status[0]. The body is read only for 200, so 204
     * or an error gives an empty array. The connection is closed in every case.
     */
    private static byte[] get(String url, int[] status) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        status[0] = c.getResponseCode();
        try (InputStream in = status[0] == 200 ? c.getInputStream() : null) {
            return in == null ? new byte[0] : in.readAllBytes();
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void twoRegionsMakeTheStyleWithHiddenCategoriesGone() throws Exception {
        File maps = new File(Env.app().getExternalFilesDir(null), "maps");
        maps.mkdirs();
        // The files are empty because the checks look only at ids and sources named after them,
        // such as pm-alpha and pm-beta. beta is created before alpha, yet alpha's layers come
        // first below.
        new File(maps, "beta.pmtiles").createNewFile();
        new File(maps, "alpha.pmtiles").createNewFile();
        MainActivity a = Env.start().get();
        // With peak and spring hidden and overview mode showing bunker, beta/pois and
        // beta/pois_forest_rest are still expected to be visible.
        a.settings.setPoiHiddenCategories(new HashSet<>(Arrays.asList("peak", "spring")));
        a.settings.setPoiOverviewMode(true);
        a.settings.setPoiOverviewCategories(Collections.singleton("bunker"));
        Ui.menu(a, "Карта", "Офлайн-карта");
        assertTrue(a.settings.offlineMap());
        // Layers of the same kind from both regions sit side by side, alpha before beta, and the
        // satellite layer follows the last region layer. Only the first 16 ids are compared.
        assertEquals(Arrays.asList("background", "alpha/water", "beta/water", "alpha/roads", "beta/roads",
                "alpha/pois_forest", "alpha/pois_forest_rest", "beta/pois_forest", "beta/pois_forest_rest", "alpha/pois", "beta/pois",
                "alpha/places_city", "beta/places_city", "alpha/places_village", "beta/places_village", "satellite-layer"),
                layerIds(a).subList(0, 16));
        assertTrue(a.map.getStyle().getSource("pm-alpha") != null && a.map.getStyle().getSource("pm-beta") != null);
        assertEquals("visible", a.map.getStyle().getLayer("beta/pois").getVisibility().value);
        assertEquals("visible", a.map.getStyle().getLayer("beta/pois_forest_rest").getVisibility().value);
        assertTrue(a.map.getStyle().getLayer("rec-line") != null);      // the app's own layers come back on top
    }

    @Test
    public void aDownloadedAreaIsServedLocallyUntilSwitchedOff() throws Exception {
        // The stub serves tiles in {z}/{y}/{x} order. The tortavan.satellite property points the
        // app at it and is cleared in finally, so later tests use the default.
        try (StubServer imagery = new StubServer("stubs/imagery/server.py", "/tile/0/0/0")) {
            System.setProperty("tortavan.satellite", imagery.url("/tile/{z}/{y}/{x}"));
            MainActivity a = Env.start().get();
            // The view at zoom 15 is the area downloaded, and the pack's zoom range below is 15 to
            // 17.
            Env.look(a, Env.at(0, 0), 15);
            Ui.menu(a, "Спутник", "Скачать область");
            Ui.tap("Готово");
            // Waits until satServer is set before checking the toast and the pack.
            Env.await(() -> a.satServer != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Область скачана"));
            File pack = a.satellite.list().get(0).file;
            assertEquals("Область 1.mbtiles", pack.getName());
            assertArrayEquals(new int[]{15, 17}, SatelliteManager.readZoomRange(pack));
            Ui.menu(a, "Спутник");
            // Index 2 of the dialog texts is the area entry. The text doubles as the failure
            // message, so a mismatch shows what was there.
            assertTrue(Ui.dialogTexts().get(2), Ui.dialogTexts().get(2).startsWith("Область 1 · "));
            assertTrue(Ui.dialogTexts().get(2).endsWith("z15–17"));
            Ui.dialog().dismiss();

            String local = "http://127.0.0.1:" + a.satServer.port;
            // While the area is on, the satellite source points at the local server, which takes
            // {z}/{x}/{y}. The imagery url uses {z}/{y}/{x} instead.
            assertEquals(local + "/{z}/{x}/{y}", ((RasterSource) a.map.getStyle().getSource("satellite")).getTiles());
            // Zoom 16 lies inside the downloaded range. The tile x and y come from the app's own
            // tileX and tileY at Env's coordinates.
            int z = 16, x = MainActivity.tileX(Env.LON, z), y = MainActivity.tileY(Env.LAT, z);
            int[] status = new int[1];
            byte[] served = get(local + "/" + z + "/" + x + "/" + y, status);
            assertEquals(200, status[0]);
            // The served bytes must equal what the imagery server returns for the same tile, with
            // y and x put back into its order.
            assertArrayEquals(get(imagery.url("/tile/" + z + "/" + y + "/" + x), new int[1]), served);
            get(local + "/3/0/0", status);
            assertEquals(204, status[0]);

            // Reads the private server field by reflection, so after switching off the test can
            // tell that the socket was closed and not just the reference dropped.
            java.lang.reflect.Field socket = MbTilesServer.class.getDeclaredField("server");
            socket.setAccessible(true);
            java.net.ServerSocket listening = (java.net.ServerSocket) socket.get(a.satServer);
            Ui.menu(a, "Спутник", "Область 1", "Выключить");
            assertNull(a.satServer);
            assertEquals(imagery.url("/tile/{z}/{y}/{x}"), ((RasterSource) a.map.getStyle().getSource("satellite")).getTiles());
            assertTrue("the server must be stopped", listening.isClosed());
            // The next suggested area name follows on from the first.
            assertEquals("Область 2", a.satellite.nextAreaName());
        } finally {
            System.clearProperty("tortavan.satellite");
        }
    }

    /**
     * Builds a GPS fix at Env's coordinates with the given speed and bearing, stamped with the
     * current elapsed time. Before each fix is simulated, the clock is advanced by 2.1 s.
     */
    private static void fix(float speed, float bearing) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(Env.LAT);
        l.setLongitude(Env.LON);
        l.setAccuracy(5);
        l.setSpeed(speed);
        l.setBearing(bearing);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Env.idle(java.time.Duration.ofMillis(2100));
        shadowOf((LocationManager) Env.app().getSystemService(LocationManager.class)).simulateLocation(l);
    }

    /**
     * Returns the drawable resource the cursor image was created from, which tells the circle from
     * the arrow.
     */
    private static int icon(MainActivity a) { return shadowOf(a.cursor.getDrawable()).getCreatedFromResId(); }

    @Test
    public void theArrowKeepsTheLastGoodBearingAndTheCircleShowsUntilOneIsKnown() {
        MainActivity a = Env.start().get();
        // At 0.3 m/s, below the 0.6 m/s freeze point, no bearing is known yet and the circle
        // shows.
        fix(0.3f, 90);
        Env.await(() -> a.cursorFix != null);
        assertEquals(R.drawable.ic_cursor_circle, icon(a));
        // At 5 m/s the 45° bearing is taken, and the test waits for the icon to switch to the
        // arrow.
        fix(5f, 45);
        Env.await(() -> icon(a) == R.drawable.ic_cursor_arrow);
        assertEquals(45f, a.cursor.getRotation(), 0.01f);
        // Slowing to 0.3 m/s with a new bearing of 200° keeps the arrow, still turned to the last
        // good 45°.
        fix(0.3f, 200);
        Env.await(() -> a.cursorFix.getSpeed() < 1);
        assertEquals(R.drawable.ic_cursor_arrow, icon(a));
        assertEquals(45f, a.cursor.getRotation(), 0.01f);
    }

    @Test
    public void rules() throws Exception {
        // BearingFreeze: without speed accuracy it freezes at 0.6 m/s and thaws only at 1.2 m/s.
        BearingFreeze.Result r = BearingFreeze.apply(BearingFreeze.INITIAL, true, 10, true, 0.6f, false, 0);
        assertFalse(r.known);
        r = BearingFreeze.apply(r.state, true, 20, true, 1.0f, false, 0);
        assertFalse(r.known);
        r = BearingFreeze.apply(r.state, true, 30, true, 1.2f, false, 0);
        assertTrue(r.known);
        r = BearingFreeze.apply(r.state, true, 99, true, 1.0f, true, 0.5f);       // 1.0 > 1 × 0.5: reliable
        assertEquals(99, r.state.lastGoodBearing, 0);
        // With a speed accuracy of 0.5, a speed of 0.4 is not above 1 × 0.5. The bearing 5 is
        // therefore not reliable, and the last good 99 stays in use.
        r = BearingFreeze.apply(r.state, true, 5, true, 0.4f, true, 0.5f);
        assertTrue(r.useLastGoodBearing);
        assertEquals(99, r.state.lastGoodBearing, 0);

        // Style builder: label scaling and overview mode.
        File region = new File(Env.app().getCacheDir(), "r.pmtiles");
        // Built for one region file, r.pmtiles, with overview mode on for bunker and nothing
        // hidden. The layer ids carry the file's base name as a prefix, as in r/pois_forest.
        JSONObject style = new JSONObject(OfflineStyleBuilder.build(Env.app(), Collections.singletonList(region), 2f,
                "map_style_1.json", true, Collections.singleton("bunker"), Collections.emptySet()));
        JSONArray layers = style.getJSONArray("layers");
        JSONObject forest = null, rest = null, village = null;
        for (int i = 0; i < layers.length(); i++) {
            JSONObject l = layers.getJSONObject(i);
            if (l.getString("id").equals("r/pois_forest")) forest = l;
            if (l.getString("id").equals("r/pois_forest_rest")) rest = l;
            if (l.getString("id").equals("r/places_village")) village = l;
        }
        assertEquals(22, village.getJSONObject("layout").getDouble("text-size"), 1e-9);
        // In overview mode the forest layer keeps only the kinds bunker and fort, starts at zoom 2
        // and labels through a step expression. The rest layer is hidden, and its filter leaves
        // bunker out.
        assertEquals("[\"in\",\"kind\",\"bunker\",\"fort\"]", forest.getJSONArray("filter").toString());
        assertEquals(2.0, forest.getDouble("minzoom"), 0);
        assertEquals("step", forest.getJSONObject("layout").getJSONArray("text-field").getString(0));
        assertEquals("none", rest.getJSONObject("layout").getString("visibility"));
        assertFalse(rest.getJSONArray("filter").toString().contains("bunker"));

        // Each / and : in the area name becomes an underscore in the file name.
        assertEquals("a_b_c.mbtiles", new SatelliteManager(Env.app()).newAreaFile("a/b:c").getName());
    }
}
