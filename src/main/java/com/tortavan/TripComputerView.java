/*
 * Builds the trip computer panel: a top row of buttons, a scrolling stack of instrument tiles and
 * a bottom row of trip controls, shown over the whole screen or its lower half. Fixes arrive
 * through onFix, which stores them in the shared values object and calls refresh. Refresh updates
 * the button states, rebuilds the tile rows only when their shape changes, then binds every tile
 * to its layout item, the current session and those values. Each edit to a running trip goes
 * through withSession, which then tells the service that the trip changed.
 */
package com.tortavan;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Приборная панель трип-компьютера: ряды плиток TripInstrumentView по раскладке, кнопки
 * управления поездкой и шторки. Во весь экран или на половину (карта видна над ней).
 */
class TripComputerView extends LinearLayout {

    /** Значения последнего фикса, которые читают плитки. */
    static class TripValues {
        /**
         * Set to the wall-clock time at the start of each refresh, so every tile bound in one pass
         * sees the same moment.
         */
        long now;
        boolean hasFix;
        float speedKmh = Float.NaN;
        float course = Float.NaN;
        /**
         * lat and lon stay 0 until onFix sets them; hasFix shows whether that has happened.
         */
        double alt = Double.NaN, lat, lon;
    }

    private static final int C_BG = 0xFF0B0E0D, C_BTN = 0xFF232926, C_AMBER = 0xFFFFB020;

    private final MainActivity act;
    final TripValues values = new TripValues();
    private final LinearLayout rowsBox;
    private final List<TripInstrumentView> tiles = new ArrayList<>();
    private final TextView startBtn, halfBtn, undoBtn;
    private final TripHoldButton resetBtn;
    private TripLayout layout;
    /**
     * Signature of the rows last built into rowsBox; setting it to null forces the next refresh to
     * rebuild every tile.
     */
    private String rowsKey;

    TripComputerView(MainActivity act) {
        super(act);
        this.act = act;
        setOrientation(VERTICAL);
        setBackgroundColor(C_BG);
        // A clickable panel consumes the touches it receives, so taps on empty areas do not reach
        // the map beneath.
        setClickable(true);
        int p = act.dp(8);
        setPadding(p, p, p, p);

        LinearLayout top = row();
        halfBtn = button("", v -> setHalf(!act.settings.tripHalf()));
        top.addView(halfBtn, weight());
        top.addView(button("Журнал", v -> withSession(s -> TripJournalSheet.show(act, s,
                layout.find(TripLayout.Kind.segmentDistance, act.settings.tripHalf()), act.svc::tripChanged))), weight());
        top.addView(button("График", v -> withSession(s -> TripCalculatorSheet.show(act, s, act.svc::tripChanged))), weight());
        top.addView(button("Раскладка", v -> editLayout()), weight());
        top.addView(button("История", v -> { if (act.svc != null) TripHistorySheet.show(act, act.svc.tripStore(), act::showTripOnMap); }), weight());
        top.addView(button("✕", v -> act.closeTripComputer()), weight());
        addView(top);

        rowsBox = new LinearLayout(act);
        rowsBox.setOrientation(VERTICAL);
        ScrollView sv = new ScrollView(act);
        sv.addView(rowsBox);
        // Zero height with weight 1 lets the scroll area take all the height left between the two
        // button rows.
        addView(sv, new LayoutParams(-1, 0, 1f));

        LinearLayout bottom = row();
        startBtn = button("Старт", v -> startOrFinish());
        bottom.addView(startBtn, weight());
        bottom.addView(button("Метка", v -> mark()), weight());
        bottom.addView(button("−10 м", v -> adjust(-10)), weight());
        bottom.addView(button("+10 м", v -> adjust(10)), weight());
        resetBtn = new TripHoldButton(act);
        resetBtn.setText("Сброс ср.");
        resetBtn.setContentDescription("Сброс ср.");
        style(resetBtn);
        resetBtn.setAction(() -> withSession(s -> s.resetAvg(System.currentTimeMillis())));
        bottom.addView(resetBtn, weight());
        undoBtn = button("Отмена", v -> withSession(TripSession::undo));
        bottom.addView(undoBtn, weight());
        addView(bottom);
        // Runs last because refresh needs the buttons assigned above.
        reload();
    }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(act);
        r.setBaselineAligned(false);
        r.setPadding(0, act.dp(4), 0, act.dp(4));
        return r;
    }

    private LayoutParams weight() {
        // Zero width with weight 1 splits a row evenly among its buttons, each 44 dp tall.
        LayoutParams lp = new LayoutParams(0, act.dp(44), 1f);
        lp.leftMargin = lp.rightMargin = act.dp(2);
        return lp;
    }

    private void style(TextView b) {
        b.setTextColor(0xFFF2F4F3);
        b.setTextSize(12);
        b.setGravity(Gravity.CENTER);
        b.setSingleLine(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(C_BTN);
        bg.setCornerRadius(act.dp(10));
        b.setBackground(bg);
    }

    private TextView button(String text, OnClickListener l) {
        TextView b = new TextView(act);
        b.setText(text);
        b.setContentDescription(text);
        style(b);
        b.setOnClickListener(l);
        return b;
    }

    /** Runs an edit of the running session, then the service saves and reports it. */
    private void withSession(java.util.function.Consumer<TripSession> edit) {
        TripSession s = act.svc == null ? null : act.svc.tripSession();
        // With no service or no running trip, the edit is skipped and only a toast is shown.
        if (s == null || !s.running()) { act.toast("Поездка не начата"); return; }
        edit.accept(s);
        // Runs after each edit, so the service saves and reports the change.
        act.svc.tripChanged();
    }

    private void startOrFinish() {
        if (act.svc == null) { act.toast("Нет доступа к геолокации"); return; }
        TripSession s = act.svc.tripSession();
        if (s != null && s.running()) {
            // Finishing asks for confirmation first; starting below happens at once, from the last
            // stored position.
            act.iosConfirm("Завершить поездку?", "Поездка уйдёт в историю.", "Завершить",
                    Color.rgb(255, 69, 58), () -> act.svc.tripFinish());
        } else {
            act.svc.tripStart(values.lat, values.lon);
        }
    }

    /** Метка в месте последнего фикса; также по клавишам громкости. */
    void mark() { withSession(s -> s.mark(System.currentTimeMillis(), values.lat, values.lon)); }

    private void adjust(int meters) {
        // The tripAdjustTotal setting is passed along with the shift, so the session decides
        // whether the total changes as well as the segment.
        withSession(s -> s.adjustSegment(meters, act.settings.tripAdjustTotal(), System.currentTimeMillis()));
    }

    private void editLayout() {
        if (act.svc == null) return;
        TripLayoutEditor.show(act, layout, act.settings.tripHalf(), edited -> {
            act.svc.tripStore().saveLayout(edited);
            // After the edited layout is saved, the calibration setting is sent to the service
            // again.
            act.svc.setTripCalibration(act.settings.tripCalibration());
            layout = edited;
            // The new layout is a different object, so the key would change anyway; clearing it
            // still makes the rebuild unconditional.
            rowsKey = null;
            refresh();
        });
    }

    private void setHalf(boolean half) {
        act.settings.setTripHalf(half);
        // The activity re-places the panel first, so the rows are rebuilt for the new size.
        act.placeTripComputer();
        rowsKey = null;
        refresh();
    }

    /** Раскладка из хранилища сервиса. */
    void reload() {
        // With no service, the built-in default layout is used and nothing is loaded or saved.
        layout = act.svc != null ? act.svc.tripStore().loadLayout() : TripLayout.defaults();
        rowsKey = null;
        refresh();
    }

    /** Значения последнего фикса. */
    void onFix(Location l) {
        values.hasFix = true;
        values.lat = l.getLatitude();
        values.lon = l.getLongitude();
        values.alt = l.hasAltitude() ? l.getAltitude() : Double.NaN;
        values.speedKmh = l.hasSpeed() ? l.getSpeed() * 3.6f : Float.NaN;
        values.course = l.hasBearing() ? l.getBearing() : Float.NaN;
        refresh();
    }

    /** Перестраивает ряды, когда меняется их состав, и заполняет плитки. */
    void refresh() {
        values.now = System.currentTimeMillis();
        TripSession s = act.svc == null ? null : act.svc.tripSession();
        boolean half = act.settings.tripHalf();
        boolean running = s != null && s.running();
        startBtn.setText(running ? "Финиш" : "Старт");
        startBtn.setTextColor(running ? Color.rgb(255, 69, 58) : C_AMBER);
        halfBtn.setText(half ? "Весь экран" : "Половина");
        resetBtn.setHoldEnabled(act.settings.tripHoldReset());
        undoBtn.setEnabled(s != null && s.canUndo());
        undoBtn.setAlpha(undoBtn.isEnabled() ? 1f : 0.4f);
        // Whether the session has a schedule is passed in, so adding or removing a schedule can
        // change which rows appear.
        List<List<TripLayout.Item>> rows = TripLayout.rows(half ? layout.half : layout.full,
                s != null && s.schedule() != null);
        // The key joins the layout object's identity, the mode and the row sizes; three rows of 2,
        // 3 and 1 tiles in half mode give "<id>true3/2/3/1".
        String key = String.valueOf(System.identityHashCode(layout)) + half + rows.size();
        for (List<TripLayout.Item> r : rows) key += "/" + r.size();
        // Tiles are reused when the key matches, so one tile can be bound to a different item of
        // the same row shape.
        if (!key.equals(rowsKey)) {
            rowsKey = key;
            rowsBox.removeAllViews();
            tiles.clear();
            for (List<TripLayout.Item> r : rows) {
                LinearLayout line = new LinearLayout(act);
                for (TripLayout.Item it : r) {
                    TripInstrumentView tile = new TripInstrumentView(act);
                    tile.setOnChanged(() -> { if (act.svc != null) act.svc.tripChanged(); });
                    tile.setOnTap(() -> withSession(x -> TripSetTotalSheet.show(act, x,
                            layout.find(TripLayout.Kind.totalDistance, act.settings.tripHalf()), act.svc::tripChanged)));
                    // The weight is the item's width in sixths against a weight sum of 6, so a
                    // width of 3 fills half the row.
                    LayoutParams lp = new LayoutParams(0, -2, it.width.sixths);
                    lp.setMargins(act.dp(3), act.dp(3), act.dp(3), act.dp(3));
                    line.addView(tile, lp);
                    tiles.add(tile);
                }
                line.setWeightSum(6);
                rowsBox.addView(line);
            }
        }
        int i = 0;
        // Walks the rows in the order the tiles were created, so the running index pairs each tile
        // with its own item.
        for (List<TripLayout.Item> r : rows) for (TripLayout.Item it : r) tiles.get(i++).bind(it, s, values);
    }

    /** Плитка раскладки этого вида (для проверок и фокуса). */
    TripInstrumentView tile(TripLayout.Kind kind) {
        // Returns the first tile bound to an item of that kind, or null when the layout has no
        // such tile.
        for (TripInstrumentView t : tiles) if (t.item() != null && t.item().kind == kind) return t;
        return null;
    }

    static FrameLayout.LayoutParams params(boolean half, int screenH) {
        // The width always fills the parent; half mode takes half the screen height at the bottom,
        // so a 1800 px screen gives 900 px and leaves the map visible above.
        return new FrameLayout.LayoutParams(-1, half ? screenH / 2 : -1, Gravity.BOTTOM);
    }
}
