/*
 * Edits one map track in place through a bottom panel with three tabs: trim a range, thin points
 * by a minimum spacing, and mark stretches to cut out. show() snapshots the point, elevation and
 * time lists, builds the panel, and adds four GeoJSON sources drawn by five layers. Each control
 * writes the shared fields (trimStartIdx, trimEndIdx, smoothThreshM, cuts) and calls
 * updateEditorLayers, which redraws for activeTab. Map taps count only while a cut endpoint is
 * awaited, and may insert real points into the track. Saving builds segments on the UI thread,
 * writes files on a worker and posts back; dismiss() restores the snapshot unless a save has
 * cleared it.
 */
package com.tortavan;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

/**
 * Cut/Trim/Smooth track editor.
 *
 * While active:
 *  — the kept part renders in the track's colour; excluded parts shown in gray; cut segments red
 *  — bottom panel with three tabs: Обрезка / Сглаживание / Вырезать
 *  — header: Отмена / title / Сохранить
 *
 * All physical array operations work on the FULL track (indices 0..N-1).
 * trimStartIdx and trimEndIdx are absolute physical indices into that array.
 * cumDistKm holds cumulative km for ALL points (physical-indexed).
 * Cut operations work on the working range [trimStartIdx, trimEndIdx].
 */
class TrackEditorPanel {

    /**
     * ARGB colours for the panel; C_ACCENT marks the selected tab and the save button, C_BTN the
     * unselected tabs and the mark button, C_RED the cut stretches.
     */
    private static final int PANEL_BG   = 0xFF14161C;
    private static final int C_ACCENT   = Color.argb(230, 38, 110, 76);
    private static final int C_BTN      = Color.argb(220, 36, 40, 44);
    private static final int C_RED      = Color.argb(230, 180, 32, 32);
    private static final int C_SUB      = Color.argb(180, 200, 210, 200);
    private static final int IOS_TEXT   = 0xFFEBEBF0;

    /**
     * Source ids; addEditorLayers treats the presence of SRC_ACTIVE as proof that all four sources
     * and their layers already exist.
     */
    private static final String SRC_ACTIVE   = "editor-active";
    private static final String SRC_INACTIVE = "editor-inactive";
    private static final String SRC_CUT      = "editor-cut";
    private static final String SRC_MARKERS  = "editor-markers";

    /**
     * Layers are added in this order, so each draws above the one before it: kept line, gray
     * trimmed parts, red cuts, then the circle markers.
     */
    private static final String LAYER_ACTIVE       = "editor-active-layer";
    private static final String LAYER_INACTIVE     = "editor-inactive-layer";
    private static final String LAYER_CUT          = "editor-cut-layer";
    private static final String LAYER_MARKER_START = "editor-marker-start-layer";
    private static final String LAYER_MARKER_END   = "editor-marker-end-layer";

    private final MainActivity mainActivity;
    private final FrameLayout rootLayout;
    private final MapLibreMap map;
    /**
     * Receives the edited track in show() and null when the editor closes; refreshTrackLayers runs
     * after it so the main track layers reflect the change.
     */
    private final Consumer<MainActivity.TrackInfo> setEditingTrack;
    private final Runnable refreshTrackLayers;
    /**
     * Receives the new TrackInfo list after a successful save: one entry, or one per kept segment
     * when cuts split the track.
     */
    private final Consumer<List<MainActivity.TrackInfo>> onSave;
    private final AppStorage storage;

    private FrameLayout overlay;
    private LinearLayout panel;
    private FrameLayout tabContent;
    private Button[] tabBtns;
    /**
     * Non-null only between show() and dismiss() or a completed save; its points, eles and times
     * lists are changed directly by insertCutPoint.
     */
    MainActivity.TrackInfo editingTi;

    // Trim range
    int trimStartIdx = 0; // absolute physical start index
    /**
     * Inclusive end of the kept range. insertCutPoint raises it by one per inserted point so the
     * same last point stays the end.
     */
    int trimEndIdx   = 0; // absolute physical end index
    /**
     * Thinning distance in metres; opening the smoothing tab raises it to at least 5, so once that
     * tab has been seen smoothing stays on.
     */
    double smoothThreshM = 0; // 0 = off
    // Cut segments as [start, end] index pairs (indices within the working range)
    final List<int[]> cuts = new ArrayList<>();
    /**
     * Index within the working range (offset by trimStartIdx) of the first tap of a cut; -1 when
     * no cut is in progress.
     */
    int cutPendingStart = -1;   // first tap registered, waiting for the second
    /**
     * Two-step tap state: the mark button sets awaitingCutStart; the first valid tap swaps it for
     * awaitingCutEnd; a second tap on a different index adds the pair and clears both.
     */
    boolean awaitingCutStart = false;
    boolean awaitingCutEnd   = false;
    /**
     * Selects both the content built by showTab and the redraw method updateEditorLayers runs.
     */
    int activeTab = 0;          // 0=trim, 1=smooth, 2=cut

    // Cumulative distance (km) for all points — physically indexed
    double[] cumDistKm;
    /**
     * Last entry of cumDistKm, the full track length in km, used as the trim slider's range.
     */
    double   totalKm;

    // Original snapshot for Отмена
    private List<LatLng> origPts;
    /**
     * Copies of the three track lists taken in show(); applyAndSave nulls them on success so a
     * later dismiss() has nothing to restore.
     */
    private List<Double> origEles;
    private List<Long>   origTimes;
    /**
     * Blocks a second save while the worker thread runs; both the success and the error paths
     * reset it on the main thread.
     */
    private boolean isSaving = false;

    TrackEditorPanel(
            Context context,
            FrameLayout rootLayout,
            MapLibreMap map,
            Consumer<MainActivity.TrackInfo> setEditingTrack,
            Runnable refreshTrackLayers,
            Consumer<List<MainActivity.TrackInfo>> onSave,
            AppStorage storage) {
        // The context is cast to MainActivity, so any other Context throws ClassCastException
        // here.
        this.mainActivity     = (MainActivity) context;
        this.rootLayout       = rootLayout;
        this.map              = map;
        this.setEditingTrack  = setEditingTrack;
        this.refreshTrackLayers = refreshTrackLayers;
        this.onSave           = onSave;
        this.storage          = storage;
    }

    /**
     * True only while the overlay exists and is shown; onMapClick uses it to ignore taps after the
     * editor closes.
     */
    boolean isVisible() { return overlay != null && overlay.getVisibility() == View.VISIBLE; }

    void show(MainActivity.TrackInfo ti) {
        // Every edit setting is reset, so each show() starts from the whole track with no
        // smoothing and no cuts.
        editingTi       = ti;
        trimStartIdx    = 0;
        // Inclusive end index; an empty point list gives -1 here, and cumDistKm then has no
        // entries, so totalKm is 0.
        trimEndIdx      = ti.points.size() - 1;
        smoothThreshM   = 0;
        cuts.clear();
        activeTab       = 0;

        // Precompute cumulative km for the full track
        cumDistKm = computeCumulativeDistances(ti.points);
        // Example: points 0.3 km and then 0.5 km apart give cumDistKm {0, 0.3, 0.8} and totalKm
        // 0.8.
        totalKm   = cumDistKm.length > 0 ? cumDistKm[cumDistKm.length - 1] : 0;

        // Snapshot for cancel
        origPts   = new ArrayList<>(ti.points);
        // Copies are taken before any edit, because insertCutPoint adds points to the live lists.
        origEles  = new ArrayList<>(ti.eles);
        origTimes = new ArrayList<>(ti.times);

        // Order matters: the track is marked as being edited and the main layers are refreshed,
        // then the panel is built, then the editor sources are added and filled, and only then is
        // the overlay shown.
        setEditingTrack.accept(ti);
        refreshTrackLayers.run();
        buildOrRebuildOverlay();
        addEditorLayers();
        updateEditorLayers();
        overlay.setVisibility(View.VISIBLE);
    }

    void dismiss() {
        // A cancel while a save runs is ignored: the save closes the editor when it is done.
        if (isSaving) return;
        awaitingCutStart = false;
        awaitingCutEnd   = false;
        MainActivity.TrackInfo ti = editingTi;
        // Also reached from the header's cancel button, so every exit without saving reverts to
        // the snapshot.
        if (overlay != null) overlay.setVisibility(View.GONE);
        removeEditorLayers();
        setEditingTrack.accept(null);
        // Restore original geometry (cancel reverts all edits)
        if (ti != null && origPts != null) {
            // Clearing and refilling keeps the same list objects that TrackInfo holds, undoing
            // points added by insertCutPoint.
            ti.points.clear(); ti.points.addAll(origPts);
            ti.eles.clear();   ti.eles.addAll(origEles);
            ti.times.clear();  ti.times.addAll(origTimes);
        }
        origPts = null; origEles = null; origTimes = null;
        refreshTrackLayers.run();
        editingTi = null;
        // After a cancel the track's sheet is shown again for the same track.
        if (ti != null) mainActivity.showTrackSheet(ti);
    }

    boolean onMapClick(LatLng latLng) {
        // Returning false lets the map handle the tap normally; once a cut endpoint is awaited,
        // every tap is consumed, even one that finds no segment.
        if (!isVisible()) return false;
        if (!awaitingCutStart && !awaitingCutEnd) return false;

        // May insert a new point and shift trimEndIdx, every cut and cutPendingStart before
        // returning an index in the working range.
        int idx = insertCutPoint(latLng);
        if (idx < 0) return true;

        if (awaitingCutStart) {
            cutPendingStart  = idx;
            awaitingCutStart = false;
            awaitingCutEnd   = true;
            rebuildCutTab();
        } else {
            // The two taps may come in either order; taps at indices 9 then 4 store the pair {4,
            // 9}.
            int s = Math.min(cutPendingStart, idx);
            int e = Math.max(cutPendingStart, idx);
            // A second tap that resolves to the same index as the first adds nothing and keeps
            // waiting for the end tap.
            if (e > s) {
                cuts.add(new int[]{s, e});
                cutPendingStart = -1;
                awaitingCutEnd  = false;
                updateEditorLayers();
                rebuildCutTab();
            }
        }
        // Runs on every handled tap, so the start marker appears after the first tap and
        // disappears once the pair is stored.
        updateCutMarkersLayer();
        return true;
    }

    // ── UI build ──────────────────────────────────────────────────────────────

    private void buildOrRebuildOverlay() {
        // The overlay is created once and reused; it is not clickable, so taps outside the panel
        // still reach the map.
        if (overlay == null) {
            overlay = new FrameLayout(mainActivity);
            overlay.setClickable(false);
            rootLayout.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        }
        // Every show() rebuilds the panel contents, so the tab buttons and content reflect the
        // newly reset state.
        overlay.removeAllViews();

        int screenH = mainActivity.getResources().getDisplayMetrics().heightPixels;
        // The panel takes the bottom third of the screen height in pixels.
        int panelH  = screenH / 3;

        panel = new LinearLayout(mainActivity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // A clickable panel consumes touches on itself, so they do not fall through to the map
        // beneath.
        panel.setClickable(true);
        panel.setPadding(dp(16), dp(12), dp(16), dp(16));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(PANEL_BG);
        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // top corners are rounded.
        bg.setCornerRadii(new float[]{dp(20),dp(20),dp(20),dp(20), 0,0,0,0});
        panel.setBackground(bg);

        // Header row: Отмена | title | Сохранить
        panel.addView(buildHeader());

        // Tab strip
        panel.addView(buildTabs());

        // Tab content area
        tabContent = new FrameLayout(mainActivity);
        // Zero height with weight 1 gives the tab content all the height left under the header and
        // tab strip.
        LinearLayout.LayoutParams tcp = new LinearLayout.LayoutParams(-1, 0, 1f);
        tcp.topMargin = dp(10);
        panel.addView(tabContent, tcp);

        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
            -1, panelH, Gravity.BOTTOM);
        overlay.addView(panel, panelLp);

        // During show() this runs before addEditorLayers, so the redraw it triggers may find no
        // sources; the update methods skip null sources, and show() redraws again afterwards.
        showTab(0);
    }

    private LinearLayout buildHeader() {
        LinearLayout h = new LinearLayout(mainActivity);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(0, 0, 0, dp(8));

        Button cancel = new Button(mainActivity);
        cancel.setText("Отмена"); cancel.setAllCaps(false);
        cancel.setTextSize(14); cancel.setTextColor(C_SUB);
        cancel.setBackground(null);
        cancel.setPadding(0, 0, dp(8), 0);
        // Cancel goes through dismiss(), which restores the snapshot and discards all edits.
        cancel.setOnClickListener(v -> dismiss());
        h.addView(cancel);

        TextView title = new TextView(mainActivity);
        title.setText("Редактор трека");
        title.setTextSize(16); title.setTextColor(IOS_TEXT);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        // Zero width with weight 1 lets the title fill the space between the two buttons.
        h.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));

        Button save = new Button(mainActivity);
        save.setText("Сохранить"); save.setAllCaps(false);
        save.setTextSize(14); save.setTextColor(0xFFFFFFFF);
        GradientDrawable saveBg = new GradientDrawable();
        saveBg.setColor(C_ACCENT); saveBg.setCornerRadius(dp(8));
        save.setBackground(saveBg);
        save.setPadding(dp(12), dp(4), dp(12), dp(4));
        // The save button always goes through applyAndSave; isSaving ignores repeat taps while a
        // save is running.
        save.setOnClickListener(v -> applyAndSave());
        h.addView(save);
        return h;
    }

    private LinearLayout buildTabs() {
        LinearLayout row = new LinearLayout(mainActivity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        String[] labels = {"Обрезка", "Сглаживание", "Вырезать"};
        // Button positions 0, 1, 2 match the activeTab values used by showTab and
        // updateEditorLayers.
        tabBtns = new Button[3];
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            Button b = new Button(mainActivity);
            b.setText(labels[i]); b.setAllCaps(false); b.setTextSize(13);
            b.setTextColor(0xFFFFFFFF);
            b.setPadding(dp(10), dp(6), dp(10), dp(6));
            // Both the TextView minimums and the View minimums are zeroed so that only the padding
            // sets the button size.
            b.setMinHeight(0); b.setMinWidth(0);
            b.setMinimumHeight(0); b.setMinimumWidth(0);
            b.setOnClickListener(v -> showTab(idx));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            if (i > 0) lp.leftMargin = dp(6);
            row.addView(b, lp);
            tabBtns[i] = b;
        }
        return row;
    }

    void showTab(int idx) {
        // The content is rebuilt on each switch, so every tab reads the current shared state;
        // opening the smoothing tab can change smoothThreshM.
        activeTab = idx;
        for (int i = 0; i < tabBtns.length; i++) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(i == idx ? C_ACCENT : C_BTN);
            bg.setCornerRadius(dp(8));
            tabBtns[i].setBackground(bg);
        }
        tabContent.removeAllViews();
        switch (idx) {
            case 0: tabContent.addView(buildTrimTab());  break;
            case 1: tabContent.addView(buildSmoothTab()); break;
            case 2: tabContent.addView(buildCutTab());   break;
        }
        // The map then shows the view for the chosen tab: trim range, smoothed preview, or cuts.
        updateEditorLayers();
    }

    // ── Trim tab — a range slider for the start and end points ────────────

    View buildTrimTab() {
        // The slider and labels are rebuilt on each visit; trim indices change only when the
        // slider's listener fires.
        LinearLayout root = new LinearLayout(mainActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout labels = new LinearLayout(mainActivity);
        labels.setOrientation(LinearLayout.HORIZONTAL);
        TextView startLbl = new TextView(mainActivity);
        startLbl.setTextColor(C_SUB); startLbl.setTextSize(12);
        TextView endLbl = new TextView(mainActivity);
        endLbl.setTextColor(C_SUB); endLbl.setTextSize(12);
        endLbl.setGravity(Gravity.END);
        labels.addView(startLbl, new LinearLayout.LayoutParams(0,-2,1f));
        labels.addView(endLbl,   new LinearLayout.LayoutParams(0,-2,1f));

        RangeSeekBar slider = new RangeSeekBar(mainActivity);
        // The slider works in km along the full track, not in point indices.
        slider.setRange((float) totalKm);
        slider.setSelection((float) cumDistKm[trimStartIdx], (float) cumDistKm[trimEndIdx]);

        LinearLayout.LayoutParams sliderLp = new LinearLayout.LayoutParams(-1, dp(48));
        sliderLp.topMargin = dp(8);

        // Labels show the slider's own km values with two decimals and a dot separator, since
        // Locale.US is used.
        Runnable updateLabels = () -> {
            startLbl.setText(String.format(Locale.US, "%.2f км", slider.getStartKm()));
            endLbl.setText(String.format(Locale.US, "%.2f км", slider.getEndKm()));
        };
        updateLabels.run();

        slider.setOnRangeChangeListener((s, e) -> {
            // The km values map back to physical indices; with cumDistKm {0, 0.4, 1.1} and s = 0.7
            // the distances are 0.7, 0.3 and 0.4, so index 1 is chosen.
            // Cuts are kept relative to the trim start, so they move with it.
            int newStart = kmToIndex(s);
            for (int[] c : cuts) {
                c[0] = Math.max(0, c[0] + trimStartIdx - newStart);
                c[1] = Math.max(0, c[1] + trimStartIdx - newStart);
            }
            trimStartIdx = newStart;
            trimEndIdx   = kmToIndex(e);
            updateLabels.run();
            updateEditorLayers();
        });

        root.addView(labels);
        root.addView(slider, sliderLp);
        return root;
    }

    /** Converts a km value to the nearest absolute track index using cumulative distances. */
    private int kmToIndex(double km) {
        // Linear scan over every point; because the comparison is strict, a tie keeps the lower
        // index.
        if (editingTi == null) return 0;
        int best = 0; double bestDiff = Math.abs(cumDistKm[0] - km);
        for (int i = 1; i < cumDistKm.length; i++) {
            double d = Math.abs(cumDistKm[i] - km);
            if (d < bestDiff) { bestDiff = d; best = i; }
        }
        return best;
    }


    // ── Smooth tab ────────────────────────────────────────────────────────────

    View buildSmoothTab() {
        // Rebuilt on each visit; opening it sets a threshold even before the bar is touched.
        LinearLayout root = new LinearLayout(mainActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);

        TextView threshLbl = new TextView(mainActivity);
        threshLbl.setTextColor(IOS_TEXT); threshLbl.setTextSize(14);
        threshLbl.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView countLbl = new TextView(mainActivity);
        countLbl.setTextColor(C_SUB); countLbl.setTextSize(12);
        countLbl.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams clLp = new LinearLayout.LayoutParams(-1, -2);
        clLp.topMargin = dp(4);

        // Default to 10 m when smoothing is off; never below 5 m
        final int initThresh = (int) Math.max(5, smoothThreshM == 0 ? 10 : smoothThreshM);
        smoothThreshM = initThresh;

        Runnable updateLabels = () -> {
            threshLbl.setText("Минимум между точками: " + (int) smoothThreshM + " м");
            // A live view of the trimmed range, so the count matches exactly what
            // updateSmoothLayers previews.
            List<LatLng> working = editingTi.points.subList(trimStartIdx, trimEndIdx + 1);
            int total = working.size();
            int[] kept = smoothIndices(working, smoothThreshM);
            // Example: 120 points in range with 85 kept reports 35 removed out of 120.
            int removed = total - kept.length;
            countLbl.setText("Будет удалено " + removed + " из " + total + " точек");
        };

        SeekBar bar = new SeekBar(mainActivity);
        // The bar runs from 5 to 300 m in whole metres.
        bar.setMin(5); bar.setMax(300); bar.setProgress(initThresh);
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-1, -2);
        barLp.topMargin = dp(8);

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                // Each move stores whole metres, recounts, and redraws the preview at once.
                smoothThreshM = p;
                updateLabels.run();
                updateEditorLayers();
            }
            @Override
            public void onStartTrackingTouch(SeekBar s) {}
            @Override
            public void onStopTrackingTouch(SeekBar s) {}
        });

        updateLabels.run();
        root.addView(threshLbl);
        root.addView(bar, barLp);
        root.addView(countLbl, clLp);
        return root;
    }

    // ── Cut tab ───────────────────────────────────────────────────────────────

    View buildCutTab() {
        // The tag marks this tab's root view; rebuildCutTab swaps in a new root rather than
        // searching for this one.
        LinearLayout root = new LinearLayout(mainActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setTag("cut-tab-root");

        // While an endpoint is awaited, only the tap hint and a cancel button are shown.
        if (awaitingCutStart || awaitingCutEnd) {
            TextView hint = new TextView(mainActivity);
            hint.setTextColor(C_SUB); hint.setTextSize(13);
            hint.setGravity(Gravity.CENTER_HORIZONTAL);
            hint.setText(awaitingCutStart
                ? "Тапните на треке — начало участка"
                : "Тапните на треке — конец участка");
            root.addView(hint);

            Button cancelBtn = new Button(mainActivity);
            cancelBtn.setText("Отмена выбора"); cancelBtn.setAllCaps(false);
            cancelBtn.setTextColor(C_SUB); cancelBtn.setBackground(null);
            cancelBtn.setOnClickListener(v -> {
                // Cancelling the selection leaves in the track any point already inserted by the
                // first tap.
                awaitingCutStart = false; awaitingCutEnd = false;
                cutPendingStart = -1;
                updateEditorLayers();
                rebuildCutTab();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.gravity = Gravity.CENTER_HORIZONTAL; lp.topMargin = dp(8);
            root.addView(cancelBtn, lp);
            return root;
        }

        if (!cuts.isEmpty()) {
            // Distances are measured from the start of the trim range, so the labels give km from
            // the kept start, not from the track start.
            List<LatLng> working = new ArrayList<>(editingTi.points.subList(trimStartIdx, trimEndIdx + 1));
            double[] wd = computeCumulativeDistances(working);
            for (int i = 0; i < cuts.size(); i++) {
                final int[] c = cuts.get(i);
                // Stored indices are clamped to the working range's last index before use.
                int s = Math.min(c[0], working.size()-1), e = Math.min(c[1], working.size()-1);
                String label = String.format(Locale.US,
                    "Вырезан: %.2f км — %.2f км",
                    s < wd.length ? wd[s] : 0,
                    e < wd.length ? wd[e] : 0);
                LinearLayout row = new LinearLayout(mainActivity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView t = new TextView(mainActivity);
                t.setText(label); t.setTextColor(IOS_TEXT); t.setTextSize(12);
                row.addView(t, new LinearLayout.LayoutParams(0,-2,1f));
                // The position is captured per row; after a removal rebuildCutTab recreates the
                // rows, so the positions match the list again.
                final int fi = i;
                Button del = new Button(mainActivity);
                del.setText("Отменить"); del.setAllCaps(false);
                del.setTextSize(11); del.setTextColor(C_SUB);
                del.setBackground(null);
                del.setOnClickListener(v -> {
                    cuts.remove(fi); updateEditorLayers(); rebuildCutTab();
                });
                row.addView(del);
                root.addView(row);
            }
        }

        // "Отметить начало участка" button
        Button markBtn = new Button(mainActivity);
        markBtn.setText("Отметить начало участка"); markBtn.setAllCaps(false);
        markBtn.setTextSize(14); markBtn.setTextColor(0xFFFFFFFF);
        GradientDrawable mbg = new GradientDrawable();
        mbg.setColor(C_BTN); mbg.setCornerRadius(dp(8));
        markBtn.setBackground(mbg);
        markBtn.setPadding(dp(16), dp(8), dp(16), dp(8));
        // Only switches the tab into waiting mode; the actual points come from later taps handled
        // in onMapClick.
        markBtn.setOnClickListener(v -> {
            awaitingCutStart = true;
            rebuildCutTab();
        });
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, -2);
        // The button's top margin appears only when cut rows sit above it.
        mlp.topMargin = dp(cuts.isEmpty() ? 0 : 8);
        root.addView(markBtn, mlp);

        TextView hint2 = new TextView(mainActivity);
        hint2.setText("Тапните кнопку выше, затем\nукажите начало и конец участка на карте");
        hint2.setTextColor(C_SUB); hint2.setTextSize(12);
        hint2.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1, -2);
        hlp.topMargin = dp(6);
        root.addView(hint2, hlp);

        return root;
    }

    void rebuildCutTab() {
        // Does nothing unless the cut tab is showing, because onMapClick may call it after the
        // user has switched to another tab.
        if (activeTab != 2) return;
        tabContent.removeAllViews();
        tabContent.addView(buildCutTab());
    }

    // ── Map layer management ──────────────────────────────────────────────────

    private void addEditorLayers() {
        // Runs in the style callback; the guard keeps a second show() from adding duplicate
        // sources and layers.
        map.getStyle(style -> {
            // Guard: if the source already exists the layers were already added
            if (style.getSource(SRC_ACTIVE) != null) return;

            style.addSource(new GeoJsonSource(SRC_ACTIVE));
            style.addSource(new GeoJsonSource(SRC_INACTIVE));
            style.addSource(new GeoJsonSource(SRC_CUT));
            style.addSource(new GeoJsonSource(SRC_MARKERS));

            LineLayer activeLayer = new LineLayer(LAYER_ACTIVE, SRC_ACTIVE);
            // The line colour is fixed when the layer is created, from the track being edited, or
            // cyan when there is none.
            activeLayer.setProperties(
                PropertyFactory.lineColor(editingTi != null ? editingTi.color : 0xFF00FFFF),
                PropertyFactory.lineWidth(3f),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round")
            );
            style.addLayer(activeLayer);

            LineLayer inactiveLayer = new LineLayer(LAYER_INACTIVE, SRC_INACTIVE);
            // Semi-transparent gray for the parts outside the trim range.
            inactiveLayer.setProperties(
                PropertyFactory.lineColor(Color.argb(100, 150, 150, 150)),
                PropertyFactory.lineWidth(2f),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round")
            );
            style.addLayer(inactiveLayer);

            LineLayer cutLayer = new LineLayer(LAYER_CUT, SRC_CUT);
            cutLayer.setProperties(
                PropertyFactory.lineColor(C_RED),
                PropertyFactory.lineWidth(3f),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round")
            );
            style.addLayer(cutLayer);

            CircleLayer startMarker = new CircleLayer(LAYER_MARKER_START, SRC_MARKERS);
            // Each marker layer draws only features whose role property matches;
            // updateCutMarkersLayer writes role start for the pending tap.
            startMarker.setFilter(Expression.eq(Expression.get("role"), "start"));
            startMarker.setProperties(
                PropertyFactory.circleRadius(9f),
                PropertyFactory.circleColor(Color.rgb(76, 175, 80)),
                PropertyFactory.circleStrokeColor(0xFFFFFFFF),
                PropertyFactory.circleStrokeWidth(2f)
            );
            style.addLayer(startMarker);

            CircleLayer endMarker = new CircleLayer(LAYER_MARKER_END, SRC_MARKERS);
            endMarker.setFilter(Expression.eq(Expression.get("role"), "end"));
            endMarker.setProperties(
                PropertyFactory.circleRadius(9f),
                PropertyFactory.circleColor(Color.rgb(244, 67, 54)),
                PropertyFactory.circleStrokeColor(0xFFFFFFFF),
                PropertyFactory.circleStrokeWidth(2f)
            );
            style.addLayer(endMarker);
        });
    }

    private void removeEditorLayers() {
        // Layers are removed before the sources they read from; the existence checks let this run
        // even if nothing was ever added.
        map.getStyle(style -> {
            for (String id : new String[]{LAYER_ACTIVE, LAYER_INACTIVE, LAYER_CUT,
                    LAYER_MARKER_START, LAYER_MARKER_END}) {
                if (style.getLayer(id) != null) style.removeLayer(id);
            }
            for (String id : new String[]{SRC_ACTIVE, SRC_INACTIVE, SRC_CUT, SRC_MARKERS}) {
                if (style.getSource(id) != null) style.removeSource(id);
            }
        });
    }

    void updateEditorLayers() {
        // Nothing is drawn once the editor has closed, since each redraw reads editingTi.
        if (editingTi == null) return;
        map.getStyle(style -> {
            switch (activeTab) {
                case 0: updateTrimLayers(style);   break;
                case 1: updateSmoothLayers(style); break;
                case 2: updateCutLayers(style);    break;
            }
        });
    }

    private void updateTrimLayers(Style style) {
        // All indices here are physical positions in the full track.
        List<LatLng> all   = editingTi.points;
        List<LatLng> active = all.subList(trimStartIdx, trimEndIdx + 1);

        // Active (kept) part — raw physical points
        GeoJsonSource activeSrc = getSrc(style, SRC_ACTIVE);
        // A range of fewer than two points leaves the kept-line source as it was.
        if (activeSrc != null && active.size() >= 2)
            activeSrc.setGeoJson(Feature.fromGeometry(LineString.fromLngLats(latLngsToPoints(active))));

        // Inactive parts (cut off at start and end) — raw geometry
        List<Feature> inactFeats = new ArrayList<>();
        // The head runs from 0 through trimStartIdx inclusive, so the gray and coloured lines meet
        // at the same vertex; with trimStartIdx = 3 the head is points 0 to 3.
        if (trimStartIdx > 0) {
            List<LatLng> head = all.subList(0, trimStartIdx + 1);
            if (head.size() >= 2) inactFeats.add(Feature.fromGeometry(LineString.fromLngLats(latLngsToPoints(head))));
        }
        if (trimEndIdx < all.size() - 1) {
            // The tail starts at trimEndIdx for the same shared-vertex join.
            List<LatLng> tail = all.subList(trimEndIdx, all.size());
            if (tail.size() >= 2) inactFeats.add(Feature.fromGeometry(LineString.fromLngLats(latLngsToPoints(tail))));
        }
        GeoJsonSource inactSrc = getSrc(style, SRC_INACTIVE);
        if (inactSrc != null) inactSrc.setGeoJson(FeatureCollection.fromFeatures(inactFeats));

        // The trim view shows no cuts and no markers, so both sources are emptied.
        GeoJsonSource cutSrc = getSrc(style, SRC_CUT);
        if (cutSrc != null) cutSrc.setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>()));
        GeoJsonSource markerSrc = getSrc(style, SRC_MARKERS);
        if (markerSrc != null) markerSrc.setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>()));
    }

    private void updateSmoothLayers(Style style) {
        // Indices from smoothIndices are relative to this view, starting at trimStartIdx.
        List<LatLng> trimmedPts = editingTi.points.subList(trimStartIdx, trimEndIdx + 1); // raw view
        // Show the smoothed track as active
        List<LatLng> active;
        if (smoothThreshM > 0) {
            int[] kept = smoothIndices(trimmedPts, smoothThreshM);
            active = new ArrayList<>(kept.length);
            for (int k : kept) active.add(trimmedPts.get(k));
        } else {
            active = new ArrayList<>(trimmedPts);
        }
        GeoJsonSource activeSrc = getSrc(style, SRC_ACTIVE);
        if (activeSrc != null && active.size() >= 2)
            activeSrc.setGeoJson(Feature.fromGeometry(LineString.fromLngLats(latLngsToPoints(active))));

        // Trimmed-away parts
        List<Feature> inactFeats = new ArrayList<>();
        List<LatLng> all = editingTi.points;
        // The trimmed-away head and tail are drawn the same way as in the trim view.
        if (trimStartIdx > 0) {
            List<LatLng> head = all.subList(0, trimStartIdx + 1);
            if (head.size() >= 2) inactFeats.add(Feature.fromGeometry(LineString.fromLngLats(latLngsToPoints(head))));
        }
        if (trimEndIdx < all.size() - 1) {
            List<LatLng> tail = all.subList(trimEndIdx, all.size());
            if (tail.size() >= 2) inactFeats.add(Feature.fromGeometry(LineString.fromLngLats(latLngsToPoints(tail))));
        }
        GeoJsonSource inactSrc = getSrc(style, SRC_INACTIVE);
        if (inactSrc != null) inactSrc.setGeoJson(FeatureCollection.fromFeatures(inactFeats));

        GeoJsonSource cutSrc = getSrc(style, SRC_CUT);
        if (cutSrc != null) cutSrc.setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>()));
        GeoJsonSource markerSrc = getSrc(style, SRC_MARKERS);
        if (markerSrc != null) markerSrc.setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>()));
    }

    private void updateCutLayers(Style style) {
        // Cut indices are relative to this copy of the trimmed range.
        List<LatLng> working = new ArrayList<>(editingTi.points.subList(trimStartIdx, trimEndIdx + 1));

        // Derive active segments from cuts and push directly to map
        List<int[]> segments = buildActiveSegments(working.size(), cuts);
        // Example: 10 points and one cut {2, 6} give kept segments [0, 2] and [6, 9], drawn as two
        // lines.
        List<Feature> activeFeats = new ArrayList<>();
        for (int[] seg : segments) {
            List<LatLng> sub = working.subList(seg[0], seg[1] + 1);
            if (sub.size() >= 2)
                activeFeats.add(Feature.fromGeometry(LineString.fromLngLats(latLngsToPoints(sub))));
        }
        GeoJsonSource activeSrc = getSrc(style, SRC_ACTIVE);
        if (activeSrc != null) activeSrc.setGeoJson(FeatureCollection.fromFeatures(activeFeats));

        List<Feature> cutFeats = new ArrayList<>();
        for (int[] c : cuts) {
            // Each red line runs from its first to its last index inclusive, overlapping the kept
            // ends it shares with the active segments.
            int s = Math.min(c[0], working.size()-1), e = Math.min(c[1], working.size()-1);
            List<LatLng> sub = working.subList(s, e+1);
            if (sub.size() >= 2)
                cutFeats.add(Feature.fromGeometry(LineString.fromLngLats(latLngsToPoints(sub))));
        }
        GeoJsonSource cutSrc = getSrc(style, SRC_CUT);
        if (cutSrc != null) cutSrc.setGeoJson(FeatureCollection.fromFeatures(cutFeats));

        // Already-trimmed parts outside the working range
        List<Feature> inactFeats = new ArrayList<>();
        List<LatLng> all = editingTi.points;
        if (trimStartIdx > 0) {
            List<LatLng> head = all.subList(0, trimStartIdx + 1);
            if (head.size() >= 2) inactFeats.add(Feature.fromGeometry(LineString.fromLngLats(latLngsToPoints(head))));
        }
        if (trimEndIdx < all.size() - 1) {
            List<LatLng> tail = all.subList(trimEndIdx, all.size());
            if (tail.size() >= 2) inactFeats.add(Feature.fromGeometry(LineString.fromLngLats(latLngsToPoints(tail))));
        }
        GeoJsonSource inactSrc = getSrc(style, SRC_INACTIVE);
        if (inactSrc != null) inactSrc.setGeoJson(FeatureCollection.fromFeatures(inactFeats));

        // Runs in a separate style callback, so the pending start marker is drawn with the latest
        // cutPendingStart.
        updateCutMarkersLayer();
    }

    /** Returns [start,end] pairs of contiguous kept segments given accumulated cut pairs. */
    private static List<int[]> buildActiveSegments(int size, List<int[]> cuts) {
        // Cut endpoints stay kept; only the points strictly between them are dropped, so a pair
        // like {4, 5} removes nothing.
        if (size == 0) return new ArrayList<>();
        boolean[] active = new boolean[size];
        Arrays.fill(active, true);
        for (int[] c : cuts) {
            int s = Math.max(0, Math.min(c[0], size-1));
            int e = Math.max(0, Math.min(c[1], size-1));
            // Overlapping or touching cuts combine; {2, 4} and {4, 6} drop points 3 and 5, leaving
            // point 4 as a one-point segment that drawing and saving both skip.
            for (int i = s+1; i < e; i++) active[i] = false;
        }
        List<int[]> segs = new ArrayList<>();
        int segStart = -1;
        for (int i = 0; i < size; i++) {
            if (active[i] && segStart < 0) segStart = i;
            // A segment closes at the first dropped point after it began and ends at the point
            // before it.
            if (!active[i] && segStart >= 0 && i-1 >= segStart) {
                segs.add(new int[]{segStart, i-1});
                segStart = -1;
            }
        }
        // A run of kept points reaching the end of the range is closed here, at the last index.
        if (segStart >= 0) segs.add(new int[]{segStart, size-1});
        return segs;
    }

    void updateCutMarkersLayer() {
        // Only the pending start of a cut is drawn as a feature; stored cuts appear as red lines
        // instead.
        map.getStyle(style -> {
            List<Feature> feats = new ArrayList<>();
            List<LatLng> working = editingTi != null
                ? editingTi.points.subList(trimStartIdx, trimEndIdx + 1) : new ArrayList<>();
            if (cutPendingStart >= 0 && cutPendingStart < working.size()) {
                LatLng p = working.get(cutPendingStart);
                Feature f = Feature.fromGeometry(Point.fromLngLat(p.getLongitude(), p.getLatitude()));
                f.addStringProperty("role", "start");
                feats.add(f);
            }
            GeoJsonSource src = getSrc(style, SRC_MARKERS);
            if (src != null) src.setGeoJson(FeatureCollection.fromFeatures(feats));
        });
    }

    // ── Cumulative distances ──────────────────────────────────────────────────

    static double[] computeCumulativeDistances(List<LatLng> pts) {
        // d[0] stays 0; each step adds the straight-line distance in metres from
        // Location.distanceBetween, divided by 1000. Example: two points 250 m apart give {0,
        // 0.25}.
        double[] d = new double[pts.size()];
        float[] tmp = new float[1];
        for (int i = 1; i < pts.size(); i++) {
            LatLng a = pts.get(i-1), b = pts.get(i);
            Location.distanceBetween(a.getLatitude(), a.getLongitude(),
                b.getLatitude(), b.getLongitude(), tmp);
            d[i] = d[i-1] + tmp[0] / 1000.0;
        }
        return d;
    }

    // ── Working points (after trim + smooth) ──────────────────────────────────

    List<LatLng> getWorkingPoints() {
        // Applies the trim and smoothing but not the cuts, and returns a new list so callers
        // cannot change the track.
        if (editingTi == null) return new ArrayList<>();
        List<LatLng> pts = editingTi.points.subList(trimStartIdx, trimEndIdx + 1);
        if (smoothThreshM > 0) {
            int[] kept = smoothIndices(pts, smoothThreshM);
            List<LatLng> s = new ArrayList<>();
            for (int k : kept) s.add(pts.get(k));
            return s;
        }
        return new ArrayList<>(pts);
    }

    // ── Cut point insertion ───────────────────────────────────────────────────

    /**
     * Finds the closest segment on the trimmed track, inserts the tap projection
     * as a real track point, and returns its index in the working-points coordinate
     * system (fitting between bestSeg and bestSeg+1).
     * If the projection falls near an existing vertex, that vertex's index is returned
     * without insertion. Returns -1 if the track is too short.
     */
    private int insertCutPoint(LatLng tap) {
        // Works in screen pixels through the map projection, so which segment is nearest depends
        // on the current zoom.
        int trimLen = trimEndIdx - trimStartIdx + 1;
        if (trimLen < 2) return -1;

        PointF tapScreen = map.getProjection().toScreenLocation(tap);
        int    bestSeg   = 0;
        float  bestDist  = Float.MAX_VALUE;
        float  bestT     = 0f;

        for (int i = 0; i < trimLen - 1; i++) {
            PointF a = map.getProjection().toScreenLocation(editingTi.points.get(trimStartIdx + i));
            PointF b = map.getProjection().toScreenLocation(editingTi.points.get(trimStartIdx + i + 1));
            float dx = b.x - a.x, dy = b.y - a.y;
            float len2 = dx*dx + dy*dy;
            // t is where the tap projects along the segment, clamped to 0 to 1; segments shorter
            // than 1 pixel use t = 0. Example: a = (0, 0), b = (10, 0), tap (4, 3) gives t = 0.4,
            // projection (4, 0), distance 3.
            float t = len2 < 1f ? 0f :
                Math.max(0f, Math.min(1f, ((tapScreen.x - a.x)*dx + (tapScreen.y - a.y)*dy) / len2));
            float px = a.x + t*dx, py = a.y + t*dy;
            float d  = (float) Math.hypot(tapScreen.x - px, tapScreen.y - py);
            if (d < bestDist) { bestDist = d; bestSeg = i; bestT = t; }
        }

        // Near existing vertex — use it directly (no insertion)
        if (bestT < 0.02f) return bestSeg;
        if (bestT > 0.98f) return bestSeg + 1;

        // Insert a real track point at the projected position.
        // absInsert is the index in editingTi.points at which the new point is placed.
        int absInsert = trimStartIdx + bestSeg + 1;

        // The range check on bestSeg puts absInsert at or below trimEndIdx, so both neighbours lie
        // inside the trim range. Example: trimStartIdx 5 and bestSeg 2 give absInsert 8, between
        // old points 7 and 8.
        LatLng ptA = editingTi.points.get(absInsert - 1);
        LatLng ptB = editingTi.points.get(absInsert);
        // Latitude and longitude are interpolated linearly in degrees with the screen fraction t.
        editingTi.points.add(absInsert, new LatLng(
            ptA.getLatitude()  + bestT * (ptB.getLatitude()  - ptA.getLatitude()),
            ptA.getLongitude() + bestT * (ptB.getLongitude() - ptA.getLongitude())
        ));

        // Interpolate elevation
        if (!editingTi.eles.isEmpty() && absInsert <= editingTi.eles.size()) {
            // Elevations are interpolated only when the list reaches the insertion point. A
            // missing or NaN neighbour makes the other value be used; if both are missing, 0 is
            // stored. Example: 100 and 110 at t 0.4 give 104.
            double eA = absInsert - 1 < editingTi.eles.size() ? editingTi.eles.get(absInsert - 1) : Double.NaN;
            double eB = absInsert     < editingTi.eles.size() ? editingTi.eles.get(absInsert)     : Double.NaN;
            double ne = Double.isNaN(eA) || Double.isNaN(eB) ? (Double.isNaN(eA) ? eB : eA) : eA + bestT * (eB - eA);
            editingTi.eles.add(absInsert, Double.isNaN(ne) ? 0.0 : ne);
        }

        // Interpolate timestamp
        if (!editingTi.times.isEmpty() && absInsert <= editingTi.times.size()) {
            // A time of 0 counts as missing; with both times set the value is interpolated,
            // otherwise the larger one is used. Example: 1000 and 2000 at t 0.25 give 1250.
            long tA = absInsert - 1 < editingTi.times.size() ? editingTi.times.get(absInsert - 1) : 0;
            long tB = absInsert     < editingTi.times.size() ? editingTi.times.get(absInsert)     : 0;
            editingTi.times.add(absInsert, tA > 0 && tB > 0 ? tA + (long)((tB - tA) * bestT) : Math.max(tA, tB));
        }

        // The point went in inside the kept range, so the end index moves up to keep the same last
        // point.
        trimEndIdx++;
        // Recomputed so the trim slider's km-to-index mapping matches the new point count.
        cumDistKm = computeCumulativeDistances(editingTi.points);

        // workingInsert: position in the current trimmed working array
        // where the new point sits (between bestSeg and bestSeg+1).
        int workingInsert = bestSeg + 1;
        // Stored indices at or after the new point move up by one. Example: cut {3, 7} with an
        // insert at 5 becomes {3, 8}.
        for (int[] cut : cuts) {
            if (cut[0] >= workingInsert) cut[0]++;
            if (cut[1] >= workingInsert) cut[1]++;
        }
        if (cutPendingStart >= workingInsert) cutPendingStart++;

        return workingInsert;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    static int nearestPointIndex(LatLng tap, List<LatLng> pts) {
        // Compares ground distances in metres, not screen pixels; returns -1 for an empty list,
        // and on a tie the earlier point wins.
        if (pts.isEmpty()) return -1;
        float[] tmp = new float[1];
        int best = 0; double bestD = Double.MAX_VALUE;
        for (int i = 0; i < pts.size(); i++) {
            LatLng p = pts.get(i);
            Location.distanceBetween(tap.getLatitude(), tap.getLongitude(),
                p.getLatitude(), p.getLongitude(), tmp);
            if (tmp[0] < bestD) { bestD = tmp[0]; best = i; }
        }
        return best;
    }

    /**
     * Returns the indices of points kept by the min-distance threshold.
     * First and last points are always kept. Used by both the preview
     * (updateSmoothLayers) and saving (buildFinalSegments).
     */
    static int[] smoothIndices(List<LatLng> pts, double threshM) {
        // Distance is measured from the last kept point, not the previous one. Example: points 0,
        // 4, 8, 12, 20 m along a line with a 10 m threshold keep indices 0, 3 and 4. The last
        // point is kept however close it is; a single point gives {0}.
        if (pts.isEmpty()) return new int[0];
        List<Integer> kept = new ArrayList<>();
        kept.add(0);
        LatLng last = pts.get(0); float[] tmp = new float[1];
        for (int i = 1; i < pts.size() - 1; i++) {
            Location.distanceBetween(last.getLatitude(),     last.getLongitude(),
                pts.get(i).getLatitude(), pts.get(i).getLongitude(), tmp);
            if (tmp[0] >= threshM) { kept.add(i); last = pts.get(i); }
        }
        if (pts.size() > 1) kept.add(pts.size() - 1);
        int[] arr = new int[kept.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = kept.get(i);
        return arr;
    }

    /** Returns a safe sub-list, or empty list if source is null/too short. */
    static <T> List<T> subOrEmpty(List<T> src, int from, int to) {
        // Only the end is clamped; the start must not be negative. The result is always a fresh
        // list.
        if (src == null || from >= src.size()) return new ArrayList<>();
        return new ArrayList<>(src.subList(from, Math.min(to, src.size())));
    }

    // ── Build final segments for saving ──────────────────────────────────────

    private static class TrackSeg {
        /**
         * Points, elevations and times of one saved part; the elevation and time lists may be
         * shorter than the points.
         */
        List<LatLng> pts;
        List<Double> eles;
        List<Long>  times;
        TrackSeg() { pts = new ArrayList<>(); eles = new ArrayList<>(); times = new ArrayList<>(); }
    }

    private List<TrackSeg> buildFinalSegments() {
        // The order is trim, then cuts, then smoothing within each kept segment, so every segment
        // keeps its own ends.
        List<LatLng> workPts   = new ArrayList<>(editingTi.points.subList(trimStartIdx, trimEndIdx + 1));
        // Elevations and times may be shorter than the points; subOrEmpty clamps rather than
        // throwing.
        List<Double> workEles  = subOrEmpty(editingTi.eles,  trimStartIdx, trimEndIdx + 1);
        List<Long>   workTimes = subOrEmpty(editingTi.times, trimStartIdx, trimEndIdx + 1);

        List<int[]> segs = buildActiveSegments(workPts.size(), cuts);
        List<TrackSeg> result = new ArrayList<>();

        for (int[] seg : segs) {
            // One-point segments, for example between touching cuts, are dropped.
            if (seg[1] - seg[0] < 1) continue;
            List<LatLng> sPts   = new ArrayList<>(workPts.subList(seg[0], seg[1]+1));
            List<Double> sEles  = subOrEmpty(workEles,  seg[0], seg[1]+1);
            List<Long>   sTimes = subOrEmpty(workTimes, seg[0], seg[1]+1);

            // Apply smoothing: same logic as updateSmoothLayers
            if (smoothThreshM > 0) {
                int[] kept = smoothIndices(sPts, smoothThreshM);
                List<LatLng> kPts = new ArrayList<>(kept.length);
                List<Double> kEle = new ArrayList<>(kept.length);
                List<Long>   kTim = new ArrayList<>(kept.length);
                for (int k : kept) {
                    kPts.add(sPts.get(k));
                    // Missing elevations are filled with NaN and missing times with 0 so the three
                    // lists keep the same length.
                    kEle.add(k < sEles.size()  ? sEles.get(k)  : Double.NaN);
                    kTim.add(k < sTimes.size() ? sTimes.get(k) : 0L);
                }
                sPts = kPts; sEles = kEle; sTimes = kTim;
            }

            TrackSeg ts = new TrackSeg();
            ts.pts = sPts; ts.eles = sEles; ts.times = sTimes;
            result.add(ts);
        }

        if (result.isEmpty()) {
            // Nothing left — return the full untouched track as a single segment
            TrackSeg ts = new TrackSeg();
            // The fallback takes the whole current track, including any points inserted by cut
            // taps, and ignores the trim.
            ts.pts   = new ArrayList<>(editingTi.points);
            ts.eles  = new ArrayList<>(editingTi.eles);
            ts.times = new ArrayList<>(editingTi.times);
            result.add(ts);
        }

        return result;
    }

    // ── Apply and save ────────────────────────────────────────────────────────

    void applyAndSave() {
        // Segments are built on the main thread before the worker starts, so the worker reads only
        // the finished segments and the fields of ti.
        MainActivity.TrackInfo ti = editingTi;
        if (ti == null || isSaving) return;
        isSaving = true;
        List<TrackSeg> segs = buildFinalSegments();

        new Thread(() -> {
            try {
                List<MainActivity.TrackInfo> result = new ArrayList<>();
                // A track with no file gets one from its name: every character other than Latin or
                // Cyrillic letters, digits, underscore or hyphen becomes an underscore, so "Лес 1"
                // becomes "Лес_1.gpx".
                String baseFile = ti.fileName != null ? ti.fileName
                    : ti.name.replaceAll("[^a-zA-Zа-яА-Я0-9_\\-]", "_") + ".gpx";
                // Removes a trailing .gpx in any letter case so that numbered suffixes can be
                // added.
                String baseName = baseFile.replaceAll("(?i)\\.gpx$", "");

                // A single segment keeps the existing file name when there is one; otherwise
                // uniqueGpxName is asked for a name.
                if (segs.size() == 1) {
                    TrackSeg s = segs.get(0);
                    String file = ti.fileName != null ? ti.fileName
                        : mainActivity.uniqueGpxName(baseFile);
                    mainActivity.writeSegmentGpx(file, s.pts, s.eles, s.times);
                    MainActivity.TrackInfo ni = new MainActivity.TrackInfo(
                        ti.name, s.pts, s.eles, s.times, ti.color, file);
                    ni.collectionId    = ti.collectionId;
                    ni.styleWidth      = ti.styleWidth;
                    ni.styleOpacity    = ti.styleOpacity;
                    ni.styleLineStyle  = ti.styleLineStyle;
                    ni.speedMode       = ti.speedMode;
                    result.add(ni);
                } else {
                    for (int i = 0; i < segs.size(); i++) {
                        TrackSeg s = segs.get(i);
                        // Several segments get numbered files and names starting from 1, for
                        // example baseName_1.gpx and "name (1)".
                        String file = mainActivity.uniqueGpxName(baseName + "_" + (i+1) + ".gpx");
                        mainActivity.writeSegmentGpx(file, s.pts, s.eles, s.times);
                        String name = ti.name + " (" + (i+1) + ")";
                        MainActivity.TrackInfo ni = new MainActivity.TrackInfo(
                            name, s.pts, s.eles, s.times, ti.color, file);
                        ni.collectionId   = ti.collectionId;
                        ni.styleWidth     = ti.styleWidth;
                        ni.styleOpacity   = ti.styleOpacity;
                        ni.styleLineStyle = ti.styleLineStyle;
                        ni.speedMode      = ti.speedMode;
                        result.add(ni);
                    }
                    // The original file is deleted only after every part has been written; an
                    // exception during a write leaves it in place.
                    if (ti.fileName != null) storage.delete(ti.fileName);
                }

                List<MainActivity.TrackInfo> finalResult = result;
                // Views and map layers are touched only on the main thread, so the result is
                // posted to the main looper.
                new Handler(Looper.getMainLooper()).post(() -> {
                    isSaving = false;
                    // Prevent dismiss() from reverting the now-saved edits
                    origPts = null; origEles = null; origTimes = null;
                    // Closes the editor without calling dismiss(), so the old track sheet is not
                    // reopened and onSave gets the new tracks.
                    removeEditorLayers();
                    setEditingTrack.accept(null);
                    onSave.accept(finalResult);
                    if (overlay != null) overlay.setVisibility(View.GONE);
                    editingTi = null;
                });
            } catch (Exception ex) {
                // On failure the editor stays open with its edits, and clearing isSaving lets the
                // user save again.
                new Handler(Looper.getMainLooper()).post(() -> {
                    isSaving = false;
                    Toast.makeText(mainActivity,
                        "Ошибка сохранения: " + ex.getMessage(),
                        Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    int dp(int dp) {
        // Scales by screen density and rounds; 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * mainActivity.getResources().getDisplayMetrics().density);
    }

    private static List<Point> latLngsToPoints(List<LatLng> pts) {
        // GeoJSON points take longitude first, the reverse of LatLng's order.
        List<Point> out = new ArrayList<>(pts.size());
        for (LatLng p : pts) out.add(Point.fromLngLat(p.getLongitude(), p.getLatitude()));
        return out;
    }

    private static GeoJsonSource getSrc(Style style, String id) {
        // Returns null when the source is missing, which every caller checks; the cast assumes the
        // id names a GeoJSON source.
        return (GeoJsonSource) style.getSource(id);
    }
}
