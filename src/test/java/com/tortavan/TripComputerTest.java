/*
 * Tests the trip computer, first with one full trip through the on-screen panel. That trip runs
 * from start through marks, undo, setting the total, the schedule calculator and the layout
 * editor, then finishing and sharing the trip from history. Further tests cover the odometer's fix
 * filter and calibration, the session's legs, returns and undo/redo across JSON, the number
 * formats and tile clickability. The UI test reads state from the running service's TripSession
 * and TripStore. It taps through dialogs with tapIn, which idles the main looper after each click
 * so that tiles and dialogs are updated before the next check.
 */
package com.tortavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TripComputerTest {

    /**
     * Joins all texts in a tile with "|", so an assert can use contains whichever child view holds
     * the value.
     */
    private static String tileText(MainActivity a, TripLayout.Kind k) {
        List<String> out = new ArrayList<>();
        Ui.texts(a.tripView.tile(k), out);
        return String.join("|", out);
    }

    private static void tapIn(View root, String text) {
        TextView t = Ui.byText(root, text);
        assertNotNull(text, t);
        t.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private static View dialogRoot() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    @Test
    public void aTripFromStartToHistory() throws Exception {
        MainActivity a = Env.start().get();
        Env.fix(0, 0);
        Ui.menu(a, "Трип-компьютер");
        tapIn(a.tripView, "Старт");
        TripSession s = Env.service().tripSession();
        assertTrue(s.running());
        assertEquals(Env.LAT, s.marks().get(0).lat, 1e-9);       // no fix since opening: the last one
        // Undo stays disabled until there is something to undo.
        assertFalse(Ui.byText(a.tripView, "Отмена").isEnabled());
        // 21 fixes 50 m apart run from 0 to 1000 m, so the total is 1000 m within 5.
        for (int i = 0; i <= 20; i++) Env.fix(i * 50, 0);
        assertEquals(1000, s.totalM(), 5);
        assertTrue(tileText(a, TripLayout.Kind.segmentDistance), tileText(a, TripLayout.Kind.segmentDistance)
                .contains(TripFormat.distance(s.segmentM(), TripFormat.Unit.M, 3)));
        assertTrue(tileText(a, TripLayout.Kind.totalDistance).contains(TripFormat.distance(s.totalM(), TripFormat.Unit.KM, 3)));
        assertNotNull(a.map.getStyle().getLayer(TripMapLayer.TRACE_LAYER));

        // A mark starts a new leg with segment 0, and undo brings the 1000 m back.
        tapIn(a.tripView, "Метка");
        assertTrue(Ui.byText(a.tripView, "Отмена").isEnabled());
        assertEquals(0, s.segmentM(), 0);
        assertTrue(tileText(a, TripLayout.Kind.segmentDistance).contains("0 м"));
        tapIn(a.tripView, "Отмена");
        assertEquals(1000, s.segmentM(), 5);

        // Set total from the total tile's sheet: 2,5 km.
        a.tripView.tile(TripLayout.Kind.totalDistance).performClick();
        // The keys "2", ",", "5" type 2,5 km, which Set turns into 2500 m; undo then returns to
        // the 1000 m.
        for (String k : new String[]{"2", ",", "5"}) tapIn(dialogRoot(), k);
        tapIn(dialogRoot(), "Установить");
        assertEquals(2500, s.totalM(), 0);
        tapIn(a.tripView, "Отмена");
        assertEquals(1000, s.totalM(), 5);

        // The calculator: 10 km at 60 km/h puts a schedule on the leg.
        tapIn(a.tripView, "График");
        tapIn(dialogRoot(), "1");
        tapIn(dialogRoot(), "0");
        // After the distance 10 is typed, the speed card is found by climbing from its label to
        // the first parent with a click listener, and 60 is typed on it.
        View card = Ui.byText(dialogRoot(), "СРЕДНЯЯ");
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        card.performClick();
        tapIn(dialogRoot(), "6");
        tapIn(dialogRoot(), "0");
        tapIn(dialogRoot(), "Вести участок по графику");
        assertNotNull(s.schedule());

        // The layout editor: hiding a tile is saved and shown.
        tapIn(a.tripView, "Раскладка");
        ((View) Ui.byText(dialogRoot(), "−").getParent()).performClick();
        // The change is saved to the store, leaving five items in the full layout.
        tapIn(dialogRoot(), "Готово");
        assertEquals(5, Env.service().tripStore().loadLayout().full.size());
        assertNull(a.tripView.tile(TripLayout.Kind.totalDistance));      // the main tile has no "−"

        // Finishing, once confirmed, ends the session and removes the live trace layer.
        tapIn(a.tripView, "Финиш");
        Ui.tap("Завершить");
        assertNull(Env.service().tripSession());
        assertNull(a.map.getStyle().getLayer(TripMapLayer.TRACE_LAYER));

        tapIn(a.tripView, "История");
        // History loads asynchronously, so the test waits for its GPX button.
        Env.await(() -> Ui.byText(dialogRoot(), "GPX") != null);
        View history = dialogRoot();
        Ui.byText(history, "GPX").performClick();
        Env.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        // Sharing goes through a chooser that wraps an ACTION_SEND intent; the file is written
        // under cache/share with the name TripGpx gives the newest history trip.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File shared = new File(new File(a.getCacheDir(), "share"), TripGpx.fileName(
                TripStore.readTrip(Env.service().tripStore().history().get(0)), TimeZone.getDefault()));
        assertTrue(shared.exists());
        // Showing the trip on the map adds the history trace layer, and a tap on its start opens a
        // callout in history mode whose remove entry takes the layer away.
        tapIn(history, "На карте");
        assertNotNull(a.map.getStyle().getLayer("trip-hist-trace"));
        Env.look(a, Env.at(0, 0), 16);
        Env.tapMap(a, Env.at(0, 0));                                 // the history trip's start
        assertTrue(a.callout.isHistory());
        tapIn(a.callout, "Убрать с карты");
        assertNull(a.map.getStyle().getLayer("trip-hist-trace"));
    }

    @Test
    public void odometerDropsNoisyJumpyAndStoppedFixesAndCalibrates() {
        // Each accept returns the metres a fix adds; the third and fourth values drive the noisy
        // and stopped cases, and the last is time in ms.
        TripOdometer o = new TripOdometer(0);
        assertEquals(0, o.accept(55, 37, 5, 10, true, 0), 0);                 // anchor
        assertEquals(0, o.accept(55.001, 37, 40, 10, true, 10_000), 0);       // noisy
        // 0.01° of latitude is about 1.1 km, and covering it in 10 s means about 110 m/s, far
        // above the reported 10 m/s.
        assertEquals(0, o.accept(55.01, 37, 5, 10, true, 10_000), 0);         // 1.1 km in 10 s at 10 m/s
        assertEquals(0, o.accept(55, 37, 5, 0.1f, true, 12_000), 0);          // stopped
        // 0.001° of latitude is about 111.2 m, and it counts now that accuracy and speed pass.
        assertEquals(111.2, o.accept(55.001, 37, 5, 10, true, 22_000), 0.5);
        o.setCalibrationPercent(10);
        // With 10% calibration, the next 0.001° counts as 111.2 × 1.1 ≈ 122.3 m.
        assertEquals(122.3, o.accept(55.002, 37, 5, 10, true, 32_000), 0.5);
    }

    @Test
    public void marksSplitLegsReturnsCountLossAndUndoRedoSurviveAReload() throws Exception {
        // onMoved feeds distances as metres directly, so the session needs no fixes.
        TripSession s = new TripSession();
        s.start(0, 55, 37);
        s.onMoved(300, 55, 37, 0, 60_000);
        s.mark(60_000, 55, 37);
        assertEquals(0, s.segmentM(), 0);
        // The closed leg keeps its 300 m, read through the mark that ended it.
        assertEquals(300, s.segmentBeforeMark(s.marks().get(s.marks().size() - 1)), 0);
        s.onMoved(200, 55, 37, 60_000, 90_000);
        int markIndex = s.marks().size() - 1;
        // Returning to the last mark counts the 200 m since then as lost: the total drops from 500
        // to 300 and the loss becomes 200.
        assertNotNull(s.returnTo(markIndex, 120_000));
        assertEquals(300, s.totalM(), 0);
        assertEquals(200, s.lossM(), 0);
        s.undo();
        assertEquals(500, s.totalM(), 0);
        // Undo state is part of the JSON, so after the round trip the undone return can be redone,
        // giving 300 again.
        TripSession back = TripSession.fromJson(new JSONObject(s.toJson().toString()));
        assertTrue(back.canRedo());
        back.redo();
        assertEquals(300, back.totalM(), 0);
    }

    @Test
    public void formatsAndTileTaps() {
        // 1250 m rounds to 1,3 км with a comma decimal, KM_M splits 12345.6 m into 12 km and 346
        // m, and NaN shows as 0 м.
        assertEquals("1,3 км", TripFormat.distance(1250, TripFormat.Unit.KM, 1));
        assertEquals("12 км 346 м", TripFormat.distance(12345.6, TripFormat.Unit.KM_M, 3));
        assertEquals("0 м", TripFormat.distance(Double.NaN, TripFormat.Unit.M, 0));
        // The typed value is read as kilometres with a comma decimal, so "12,962" gives 12962 m,
        // as "2,5" gave 2500 m above; a leading comma gives NaN.
        assertEquals(12962.0, TripSetTotalSheet.parseMeters("12,962"), 0);
        assertTrue(Double.isNaN(TripSetTotalSheet.parseMeters(",5")));
        // A start typed on the day the clocks go forward keeps its wall time: 10:00 in Berlin is 08:00 UTC.
        assertEquals(java.time.Instant.parse("2026-03-29T08:00:00Z").toEpochMilli(), TripCalculatorSheet.todayAt(
                java.time.Instant.parse("2026-03-29T10:00:00Z").toEpochMilli(), TimeZone.getTimeZone("Europe/Berlin"), 10 * 3600));
        // A tile that does not react to taps is not clickable, so taps pass through it.
        TripInstrumentView t = new TripInstrumentView(Env.app());
        TripLayout.Item it = new TripLayout.Item();
        it.kind = TripLayout.Kind.totalDistance;
        t.bind(it, null, new TripComputerView.TripValues());
        assertTrue(t.isClickable());
        it.kind = TripLayout.Kind.clock;
        t.bind(it, null, new TripComputerView.TripValues());
        assertFalse(t.isClickable());
        assertFalse(t.isLongClickable());
    }
}
