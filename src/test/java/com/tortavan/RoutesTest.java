/*
 * Robolectric tests of routes over a collection of points: helpers build points on a line
 * northwards, open the collection sheet and start the route, then tests feed GPS fixes through
 * Env.fix and check the service's auto-record state, the saved track, the RouteRecord and the
 * routes list. The activity is paused, stopped, destroyed or recreated mid-route to check that the
 * service carries the route, and that whichever activity is showing afterwards turns the finished
 * route into a track and a record. The last two tests call the re-entry rule, firstTakenAt and the
 * RouteRecord sums directly.
 */
package com.tortavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    /**
     * Same as the three-argument form, with no fix given before the route starts.
     */
    private static MainActivity threePointCollection(ActivityController<MainActivity> c) {
        return threePointCollection(c, false);
    }

    private static MainActivity threePointCollection(ActivityController<MainActivity> c, boolean standingInStart) {
        // Three points 200 m apart: at 0, 200 and 400 m north.
        return pointsOnALine(c, 3, 200, standingInStart);
    }

    /** A route over a collection of points northwards, started from the collection sheet. */
    private static MainActivity pointsOnALine(ActivityController<MainActivity> c, int count, int stepM, boolean standingInStart) {
        MainActivity a = c.get();
        a.settings.setNewPointRadiusEnabled(true);
        CollectionInfo col = a.collections.createCollection("Маршрут");
        for (int i = 0; i < count; i++) {
            // Point i is added i * stepM north of the origin and moved into the new collection;
            // with count 3 and step 200 that gives points at 0, 200 and 400 m.
            a.collections.moveToCollection(Env.addPoint(a, i * stepM, 0), col.id);
        }
        // A fix on the first point before the route starts, so the route begins with the user
        // already inside the start zone.
        if (standingInStart) Env.fix(0, 0);
        a.showCollectionSheet(col);
        Ui.tap("Маршрут по точкам");
        // The start button's label carries the point count, e.g. "Начать: 1 → 3" for three points,
        // so it must match count.
        Ui.tap("Начать: 1 → " + count);
        return a;
    }

    @Test
    public void aRouteStartedInTheStartZoneAndRecordedInTheBackgroundBecomesATrackAndARecord() {
        ActivityController<MainActivity> c = Env.start();
        MainActivity a = threePointCollection(c, true);
        // The route runs on with only the service, as the activity is in the background from here.
        c.pause().stop();
        assertEquals(1, Env.service().getAutoRecState());
        Env.fix(5, 0);        // still in the start zone, entered again
        Env.fix(100, 0);      // leaves it: recording starts
        assertEquals(2, Env.service().getAutoRecState());
        Env.fix(200, 0);      // the middle point
        Env.fix(300, 0);
        Env.fix(400, 0);      // the end, every other point taken
        assertEquals(0, Env.service().getAutoRecState());
        // Returning to the foreground and idling the main looper lets the activity run the work it
        // posted for the finished route before the asserts.
        c.start();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertEquals(1, a.trackInfos.size());
        assertTrue(a.trackInfos.get(0).fileName.startsWith("route_"));
        List<RouteRecord> all = RouteManager.loadAll(a);
        assertEquals(1, all.size());
        RouteRecord r = all.get(0);
        assertEquals("finished", r.status);
        assertEquals(a.trackInfos.get(0).fileName, r.gpxFileName);
        assertEquals(0, r.points.get(0).takenAt);
        assertTrue(r.points.get(1).takenAt > r.routeStartMs);
        // The track ends at the fix before the end zone, so the end point has no takenAt.
        assertEquals(0, r.points.get(2).takenAt);
        assertEquals(2100, r.totalTimeMs());
        // The service still holds all three checkpoints after the route ends.
        assertEquals(3, Env.service().getCheckpoints().size());
        assertNull(a.route);

        Ui.menu(a, "Маршруты");
        // The list line shows 0.4 km (points from 0 to 400 m), 1 of 3 (only the middle point has a
        // takenAt) and the time in whole seconds.
        assertTrue(Ui.dialogTexts().get(1).contains("0.4 км · 1 из 3 · 0:00:02"));
        Ui.tap(Ui.dialogTexts().get(1));
        Ui.tap("Удалить");
        assertTrue(RouteManager.loadAll(a).isEmpty());
    }

    /** Walks the route's three points 200 m apart, one fix every 100 m. */
    private static void walk() {
        // Fixes at 0, 100, 200, 300 and 400 m.
        for (int m = 0; m <= 400; m += 100) Env.fix(m, 0);
    }

    /**
     * Checks the end state of a finished route: the activity holds no route, exactly one record
     * exists and points at the saved track, the middle point was taken after the start, and the
     * service has stopped recording.
     */
    private static void assertRecorded(MainActivity a) {
        assertNull(a.route);
        List<RouteRecord> all = RouteManager.loadAll(a);
        assertEquals(1, all.size());
        assertEquals(a.trackInfos.get(0).fileName, all.get(0).gpxFileName);
        assertTrue(all.get(0).points.get(1).takenAt > all.get(0).routeStartMs);
        assertFalse(Env.service().isRecording());
    }

    @Test
    public void aRouteWalkedWithTheAppOnScreenIsRecorded() {
        MainActivity a = threePointCollection(Env.start());
        Env.fix(0, 0);
        // A fix inside the start zone does not start recording; only leaving it does.
        assertFalse(Env.service().isRecording());
        Env.fix(100, 0);                                    // leaves the start zone
        assertTrue(Env.service().isRecording());
        Env.fix(200, 0);
        Env.fix(300, 0);
        Env.fix(400, 0);                                    // the end
        assertRecorded(a);
        // The track holds the fixes at 100, 200 and 300 m; the fix in the end zone at 400 m is not
        // one of them.
        assertEquals(3, a.trackInfos.get(0).points.size());
    }

    @Test
    public void aRouteRecordThatCannotBeWrittenIsReported() throws Exception {
        MainActivity a = threePointCollection(Env.start());
        // An empty file named "routes" takes the place of the folder the record would be written
        // to, so saving it has to fail.
        java.nio.file.Files.write(new java.io.File(a.getExternalFilesDir(null), "routes").toPath(), new byte[0]);
        walk();                                             // the record's folder is taken by a file
        assertEquals("Не удалось сохранить маршрут", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecreatedActivityTakesOverTheRunningRoute() {
        ActivityController<MainActivity> c = Env.start();
        threePointCollection(c);
        c.pause().stop().destroy();                         // e.g. a rotation
        // Waits until exactly one GPS listener is left registered once the activity is destroyed.
        Env.await(() -> Env.gpsListeners() == 1);
        c = Env.start();
        MainActivity b = c.get();
        // The new activity picks up the route, with its three points, from the running service.
        assertEquals(3, b.route.points.size());
        c.pause().stop();
        walk();
        c.start();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertRecorded(b);
    }

    @Test
    public void onScreenTheRouteEndsOnlyAtItsEndPoint() {
        // Four points 150 m apart, at 0, 150, 300 and 450 m.
        MainActivity a = pointsOnALine(Env.start(), 4, 150, false);
        // The fix at 450 m reaches the end while the point at 150 m is still open, so the route
        // goes on; the later fix at 150 m takes it.
        for (int m : new int[]{-100, 0, 300, 450, 150}) Env.fix(m, 0);  // point 2 skipped, then taken
        // Still recording, and no record has been written yet.
        assertEquals(2, a.route.autoRecState);
        assertTrue(RouteManager.loadAll(a).isEmpty());
        Env.fix(450, 0);                                   // the end entered again
        assertRecorded(a);
    }

    @Test
    public void aRouteFinishedWhileTheActivityWasGoneBecomesARouteRecord() {
        ActivityController<MainActivity> c = Env.start();
        threePointCollection(c);
        c.pause().stop();
        walk();
        assertEquals(0, Env.service().getAutoRecState());
        // The activity is destroyed after the route has already finished in the service, so the
        // next activity must build the record.
        c.destroy();
        Env.await(() -> Env.gpsListeners() == 1);
        MainActivity b = Env.start().get();
        assertEquals(1, b.trackInfos.size());
        assertRecorded(b);
    }

    @Test
    public void reenteringAnEarlierPointClearsTheLaterOnes() {
        MainActivity a = threePointCollection(Env.start());
        // Entering point 1, then 3, then 2: going back to an earlier point makes it current again
        // and drops the takenAt of every later one.
        a.onCheckpointEntry(0, "1");
        a.onCheckpointEntry(2, "3");
        a.onCheckpointEntry(1, "2");
        assertEquals(1, a.route.current);
        assertTrue(a.route.takenAt[0] > 0 && a.route.takenAt[1] > 0);
        assertEquals(0, a.route.takenAt[2]);
        // The rule is also called directly: 3 against 2 clears, equal values do not.
        assertTrue(RouteReentry.shouldClearTaken(3, 2));
        assertFalse(RouteReentry.shouldClearTaken(2, 2));
    }

    @Test
    public void takenAtIsTheFirstFixInsideTheRadius() {
        CheckpointData d = new CheckpointData(Env.LAT, Env.LON, "1", 30);
        List<Location> track = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Location l = new Location("gps");
            // Fixes at 60, 40, 20 and 0 m north of the checkpoint (about 111 320 m per degree of
            // latitude), at 1000 to 4000 ms.
            l.setLatitude(Env.LAT + (60 - i * 20) / 111_320.0);
            l.setLongitude(Env.LON);
            l.setTime(1000L * (i + 1));
            track.add(l);
        }
        // With a 30 m radius the fixes at 60 and 40 m are outside, so the 20 m fix at 3000 ms is
        // the first inside.
        assertEquals(3000L, MainActivity.firstTakenAt(track, d));      // 20 m away
        d.radiusMeters = 5;
        // With 5 m only the fix right on the point counts, at 4000 ms; the first two fixes alone
        // give 0.
        assertEquals(4000L, MainActivity.firstTakenAt(track, d));
        assertEquals(0L, MainActivity.firstTakenAt(track.subList(0, 2), d));

        RouteRecord r = new RouteRecord();
        r.routeStartMs = 1000;
        for (long t : Arrays.asList(0L, 5000L, 3000L)) {
            RouteRecord.Point p = new RouteRecord.Point();
            // 1/1113.2 of a degree is about 100 m, so the points sit at 0, 100 and 200 m north.
            p.lat = Env.LAT + r.points.size() / 1113.2;     // 100 m apart
            p.lon = Env.LON;
            p.takenAt = t;
            r.points.add(p);
        }
        // takenAt 0 marks an untaken point, so two of the three count.
        assertEquals(2, r.takenCount());
        // 4000 is the latest takenAt, 5000, less the route start of 1000; the 3000 point coming
        // later in the list does not lower it.
        assertEquals(4000, r.totalTimeMs());
        // Two 100 m legs give 200 m, within 1 m.
        assertEquals(200, r.totalDistanceM(), 1);
    }
}
