/*
 * Routing tests over the small graph from RouteGraphWriter, written into the app's "routing"
 * folder before the activity starts. Through the UI, route mode is opened from the menu and a map
 * tap gives the target; the drawn result is read back from the "route-road" and "route-direct"
 * GeoJSON sources after waiting for them to fill. graphRules opens the region directly to check
 * snapping, reverse edge geometry, the cell cache, the shortest-path choice and the header checks.
 */
package com.tortavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.LineString;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    /**
     * Writes a fresh graph into the external "routing" folder, creating the folder first.
     */
    private static File graph() throws IOException {
        File dir = new File(Env.app().getExternalFilesDir(null), "routing");
        dir.mkdirs();
        return RouteGraphWriter.write(new File(dir, "region.routegraph"));
    }

    private static List<Feature> drawn(MainActivity a, String source) {
        GeoJsonSource s = (GeoJsonSource) a.map.getStyle().getSource(source);
        // Null when the source is absent from the style, which is how a cleared route shows.
        return s == null ? null : s.querySourceFeatures(null);
    }

    @Test
    public void aRouteOverTheGraphIsDrawnAndAWaypointReroutesIt() throws Exception {
        graph();
        MainActivity a = Env.start().get();
        // 620 m south and 20 m east: about 20 m from P1, the far periphery node.
        Env.fix(-620, 20);                      // near P1, in the periphery
        Env.look(a, Env.at(0, 250), 15);
        Ui.menu(a, "Маршрут");
        Env.tapMap(a, Env.at(520, 510));        // near C2
        // The route is drawn asynchronously, so the test waits for road features before reading
        // them.
        Env.await(() -> drawn(a, "route-road") != null && !drawn(a, "route-road").isEmpty());
        List<Feature> road = drawn(a, "route-road");
        assertEquals(1, road.size());
        // P1 → P0 → C0 → C1 → (bend) → C2: the short way, not the detour.
        assertEquals(6, ((LineString) road.get(0).geometry()).coordinates().size());
        assertEquals(2, drawn(a, "route-direct").size());

        // A tap beside the route adds a waypoint; the route is routed again through it.
        Env.tapMap(a, Env.at(-300, 30));
        road = drawn(a, "route-road");
        // With the waypoint the road is drawn as two features, one for each leg.
        assertEquals(2, road.size());

        Ui.byText(a.root, "Готово").performClick();
        // Finishing the edit removes the road source from the style and leaves route mode.
        assertNull(a.map.getStyle().getSource("route-road"));
        assertTrue(!a.routeEditor.isActive());
    }

    @Test
    public void aPointFarFromRoadsGetsOneStraightLine() throws Exception {
        graph();
        MainActivity a = Env.start().get();
        Env.fix(-600, 0);
        Env.look(a, Env.at(0, 0), 12);
        Ui.menu(a, "Маршрут");
        // The tap is kilometres from every node, past the 200 m snap limit, so no road can be
        // found.
        Env.tapMap(a, Env.at(5000, 5000));
        Env.await(() -> drawn(a, "route-direct") != null && !drawn(a, "route-direct").isEmpty());
        assertTrue(drawn(a, "route-road").isEmpty());
        assertEquals(1, drawn(a, "route-direct").size());
    }

    @Test
    public void withoutAGraphTheUserIsTold() {
        MainActivity a = Env.start().get();
        Ui.menu(a, "Маршрут");
        // With no graph file in the "routing" folder, opening route mode only shows a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Нет данных для маршрутов"));
    }

    @Test
    public void graphRules() throws Exception {
        RouteGraphRegion r = RouteGraphRegion.open(graph());
        // Snapping: within 200 m only; the periphery wins only when strictly closer.
        assertNull(r.nearestNode(RouteGraphWriter.lat(0), RouteGraphWriter.lon(-250), 200));
        // 10 m south of C0 the core node C0 is nearest; P0 is 290 m away.
        RouteGraphRegion.SnapResult s = r.nearestNode(RouteGraphWriter.lat(-10), RouteGraphWriter.lon(0), 200);
        assertTrue(s.inCore);
        assertEquals(0, s.coreIdx);
        // 290 m south the periphery node P0 is 10 m away, so the snap goes to its local index 0
        // and is not in the core.
        s = r.nearestNode(RouteGraphWriter.lat(-290), RouteGraphWriter.lon(0), 200);
        assertTrue(!s.inCore);
        assertEquals(0, s.localIdx);
        // Reverse geometry of an edge runs from its end.
        double[][] fwd = r.core.geometryOfDirectedEdge(2), rev = r.core.geometryOfDirectedEdge(3);
        assertEquals(3, fwd[0].length);
        assertEquals(fwd[0][2], rev[0][0], 0);
        assertEquals(fwd[1][0], rev[1][2], 0);
        // The cell cache hands back the same parsed cell.
        RouteGraphRegion.CellKey key = new RouteGraphRegion.CellKey(RouteGraphWriter.cellLat(), RouteGraphWriter.cellLon());
        assertSame(r.cellGraph(key), r.cellGraph(key));
        // The search takes C0–C1–C2 (1000) over the detour C0–C2 (1500).
        RouteEngine.HybridRoute route = new RouteEngine(r).findRoute(RouteGraphWriter.lat(0), RouteGraphWriter.lon(0),
                RouteGraphWriter.lat(500), RouteGraphWriter.lon(500));
        // The middle segment holds C0, C1, the bend and C2, four points; the detour C0–C2 would
        // give three.
        assertEquals(3, route.segments.size());
        assertEquals(4, route.segments.get(1).points.size());
        r.close();

        File bad = File.createTempFile("bad", ".routegraph");
        // A file holding only the signature and version 2.
        try (RandomAccessFile f = new RandomAccessFile(bad, "rw")) { f.writeBytes("FMRG"); f.writeInt(2); }
        try {
            RouteGraphRegion.open(bad);
            throw new AssertionError("version 2 must be refused");
        } catch (IOException e) {
            assertEquals("Неподдерживаемая версия .routegraph: 2", e.getMessage());
        }
        // Signature and version 2 both fail here, and the signature message is the one thrown.
        try (RandomAccessFile f = new RandomAccessFile(bad, "rw")) { f.seek(0); f.writeBytes("XXXX"); }
        try {
            RouteGraphRegion.open(bad);
            throw new AssertionError("a wrong signature must be refused");
        } catch (IOException e) {
            assertEquals("Неверная сигнатура .routegraph", e.getMessage());
        }
    }
}
