/*
 * Draws a trip session on a MapLibre style as a GeoJSON line for the recorded trace and a circle
 * layer plus a text layer for numbered turn marks. The constructor reuses or creates two sources
 * and three layers, with ids that differ for live and history instances so both sets can sit on
 * one style. Each new layer goes below the first layer whose id contains "location". update() is
 * called repeatedly with the session: it rebuilds marks only when a derived key changes, and
 * otherwise pushes the trace at most once per TRACE_MIN_INTERVAL_MS. raise() restores the layer
 * order after other layers are added, and remove() takes down the layers and then the sources.
 */
package com.tortavan;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

/** Слои поездки на карте: линия трека и круглые метки с номерами поворотов.
 *  Для истории используется отдельный приглушённый комплект источников и слоёв. */
final class TripMapLayer {

    /**
     * ARGB colours: amber ring on a dark fill for live marks, grey ring on a dark grey fill for
     * history marks; C_GREY_DARK and C_GREY also colour stale marks.
     */
    private static final int C_AMBER = 0xFFFFB020, C_DARK = 0xFF1A1200,
            C_GREY = 0xFF8A918D, C_GREY_DARK = 0xFF202422;

    static final String TRACE_SRC = "trip-trace-src";
    static final String MARKS_SRC = "trip-marks-src";

    // имена свойств меток
    static final String P_INDEX = "i", P_HISTORY = "h";

    private static final int C_TRACE = 0xFFD2452F;
    private static final int C_HIST_TRACE = 0xFF6F7F8C;
    static final String TRACE_LAYER = "trip-trace";
    static final String MARKS_CIRCLE_LAYER = "trip-marks-circle";
    static final String MARKS_TEXT_LAYER = "trip-marks-text";
    static final String HIST_MARKS_CIRCLE_LAYER = "trip-hist-marks-circle";
    static final String HIST_MARKS_TEXT_LAYER = "trip-hist-marks-text";
    // минимальный интервал между перерисовками трека
    private static final long TRACE_MIN_INTERVAL_MS = 5000L;

    private final Style style;
    private final boolean history;
    /**
     * The ids are picked once here, and every other method uses these fields, so a history
     * instance never touches the live ids.
     */
    private final String traceSrcId, marksSrcId, traceLayer, circleLayer, textLayer;
    private final GeoJsonSource traceSrc, marksSrc;

    /**
     * Null until the first update, so the first call always builds the marks.
     */
    private String marksKey;
    /**
     * The sentinels -1 and MIN_VALUE make the first change check in update differ from any real
     * trace.
     */
    private int traceSize = -1;
    private long traceStartMs = Long.MIN_VALUE;
    /**
     * elapsedRealtime at the last push. It starts at 0, so the first throttle check compares
     * against device uptime.
     */
    private long tracePushedAt;

    TripMapLayer(Style style) { this(style, false); }
    /** history=true — слои истории: свой комплект источников и слоёв, приглушённые
     *  цвета, метка «last» не ставится. */
    TripMapLayer(Style style, boolean history) {
        this.style = style;
        this.history = history;
        traceSrcId = history ? "trip-hist-trace-src" : TRACE_SRC;
        marksSrcId = history ? "trip-hist-marks-src" : MARKS_SRC;
        traceLayer = history ? "trip-hist-trace" : TRACE_LAYER;
        circleLayer = history ? HIST_MARKS_CIRCLE_LAYER : MARKS_CIRCLE_LAYER;
        textLayer = history ? HIST_MARKS_TEXT_LAYER : MARKS_TEXT_LAYER;

        // An existing source under this id is reused, which lets a new instance attach to a style
        // that already has it. Such a source is cast to GeoJsonSource.
        GeoJsonSource ts = (GeoJsonSource) style.getSource(traceSrcId);
        if (ts == null) {
            ts = new GeoJsonSource(traceSrcId);
            style.addSource(ts);
        }
        traceSrc = ts;

        GeoJsonSource ms = (GeoJsonSource) style.getSource(marksSrcId);
        if (ms == null) {
            ms = new GeoJsonSource(marksSrcId);
            style.addSource(ms);
        }
        marksSrc = ms;

        int ring = history ? C_GREY : C_AMBER;
        int fill = history ? C_GREY_DARK : C_DARK;

        // An existing layer is reused as it is, so property changes below apply only when the
        // layer is created.
        if (style.getLayer(traceLayer) == null) {
            LineLayer tl = new LineLayer(traceLayer, traceSrcId);
            tl.setProperties(
                    PropertyFactory.lineColor(history ? C_HIST_TRACE : C_TRACE),
                    PropertyFactory.lineWidth(history ? 3.5f : 4.0f),
                    PropertyFactory.lineCap("round"),
                    PropertyFactory.lineJoin("round")
            );
            addBelowLocation(tl);
        }

        // last — метка текущей цели (крупнее, цвета инвертированы)
        Expression last = Expression.eq(Expression.get("last"), Expression.literal(true));
        // stale — устаревшая метка (мельче, серая)
        Expression stale = Expression.eq(Expression.get("stale"), Expression.literal(true));

        // switchCase tests last before stale, so a mark with both flags is drawn as last. The
        // radii are 16 for last, 11 for stale and 13 otherwise. For last, fill and stroke swap
        // colours. The sort key is the mark's index, so later marks draw above earlier ones.
        if (style.getLayer(circleLayer) == null) {
            CircleLayer cl = new CircleLayer(circleLayer, marksSrcId);
            cl.setProperties(
                    PropertyFactory.circleRadius(
                            Expression.switchCase(last, Expression.literal(16f),
                                    stale, Expression.literal(11f),
                                    Expression.literal(13f))),
                    PropertyFactory.circleColor(
                            Expression.switchCase(last, Expression.color(ring),
                                    stale, Expression.color(C_GREY_DARK),
                                    Expression.color(fill))),
                    PropertyFactory.circleStrokeColor(
                            Expression.switchCase(last, Expression.color(fill),
                                    stale, Expression.color(C_GREY),
                                    Expression.color(ring))),
                    PropertyFactory.circleStrokeWidth(2.5f),
                    PropertyFactory.circlePitchAlignment("viewport"),
                    PropertyFactory.circleSortKey(Expression.get("i"))
            );
            addBelowLocation(cl);
        }
        if (style.getLayer(textLayer) == null) {
            // The text colour matches the circle stroke in each case, and a halo of the same
            // colour thickens the digits.
            Expression tx = Expression.switchCase(last, Expression.color(fill),
                    stale, Expression.color(C_GREY), Expression.color(ring));
            SymbolLayer sl = new SymbolLayer(textLayer, marksSrcId);
            sl.setProperties(
                    PropertyFactory.textField(Expression.get("label")),
                    PropertyFactory.textFont(new String[]{"Noto Sans Regular"}),
                    PropertyFactory.textSize(
                            Expression.switchCase(last, Expression.literal(13f),
                                    stale, Expression.literal(10f),
                                    Expression.literal(12f))),
                    PropertyFactory.textColor(tx),
                    PropertyFactory.textHaloColor(tx),
                    PropertyFactory.textHaloWidth(0.4f),
                    PropertyFactory.textAnchor("center"),
                    PropertyFactory.textAllowOverlap(true),
                    PropertyFactory.textIgnorePlacement(true),
                    PropertyFactory.symbolSortKey(Expression.get("i"))
            );
            addBelowLocation(sl);
        }
    }

    /** Обновить данные: метки — при смене ключа, трек — при изменении,
     *  но не чаще раза в {@link #TRACE_MIN_INTERVAL_MS}. */
    void update(TripSession s) {
        // A null session leaves the map as it is.
        if (s == null) return;

        List<TripSession.Mark> marks = s.marks();
        String key = marksKey(s, marks);
        // When the key changes, the marks are rebuilt and the trace is pushed at once, bypassing
        // the throttle, and the method returns.
        if (!key.equals(marksKey)) {
            marksKey = key;
            marksSrc.setGeoJson(marksCollection(s, history));
            // вместе с метками перерисовывается и трек
            pushTrace(s);
            return;
        }
        List<double[]> tr = s.trace();
        // Change is detected only by point count and start time; if both match the last push,
        // nothing is sent.
        if (tr.size() == traceSize && s.startMs() == traceStartMs) return;
        // Throttle: if the last push was 3000 ms ago, this call is skipped, so a growing trace
        // reaches the map at most every 5 s.
        if (SystemClock.elapsedRealtime() - tracePushedAt < TRACE_MIN_INTERVAL_MS) return;
        pushTrace(s);
    }

    private void pushTrace(TripSession s) {
        List<double[]> tr = s.trace();
        // The bookkeeping is recorded before the early return, so an empty or one-point trace also
        // counts as pushed.
        traceSize = tr.size();
        traceStartMs = s.startMs();
        tracePushedAt = SystemClock.elapsedRealtime();
        if (tr.size() < 2) {
            // меньше двух точек — линии нет
            traceSrc.setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>()));
            return;
        }
        List<Point> pts = new ArrayList<>(tr.size());
        for (double[] p : tr) pts.add(Point.fromLngLat(p[1], p[0]));   // точки хранятся как lat,lon
        traceSrc.setGeoJson(Feature.fromGeometry(LineString.fromLngLats(pts)));
    }

    /** Снять слои и источники с карты. */
    void remove() {
        // The layers that read the two sources are removed before the sources themselves.
        for (String id : new String[]{textLayer, circleLayer, traceLayer}) {
            if (style.getLayer(id) != null) style.removeLayer(id);
        }
        if (style.getSource(marksSrcId) != null) style.removeSource(marksSrcId);
        if (style.getSource(traceSrcId) != null) style.removeSource(traceSrcId);
    }

    /** Вернуть слои сразу под слой местоположения (или наверх), если порядок сбился. */
    void raise() {
        // Finds the index of the first location layer and of this instance's text layer.
        List<Layer> ls = style.getLayers();
        int loc = -1, top = -1;
        for (int i = 0; i < ls.size(); i++) {
            String id = ls.get(i).getId();
            if (loc < 0 && id.contains("location")) loc = i;
            if (textLayer.equals(id)) top = i;
        }
        // The text layer must sit directly below the location layer, or on top if there is none.
        // With trace, circle and text at 5, 6, 7 and location at 8, must is 7 and nothing happens.
        // If another layer lands at 8 and pushes location to 9, must becomes 8 and the three
        // layers are moved.
        int must = loc < 0 ? ls.size() - 1 : loc - 1;
        if (top < 0 || top == must) return;
        Layer a = style.getLayer(traceLayer), b = style.getLayer(circleLayer),
                c = style.getLayer(textLayer);
        if (a == null || b == null || c == null) return;
        // The three layers are removed and re-added in the order trace, circle, text, each just
        // below location, which restores trace < circle < text.
        style.removeLayer(c);
        style.removeLayer(b);
        style.removeLayer(a);
        addBelowLocation(a);
        addBelowLocation(b);
        addBelowLocation(c);
    }

    /** Метка текущего поворота, иначе последняя в списке; null, если меток нет. */
    static TripSession.Mark target(TripSession s) {
        if (s == null) return null;
        List<TripSession.Mark> marks = s.marks();
        if (marks.isEmpty()) return null;
        // The mark for the current turn number is preferred; otherwise the last mark is used.
        TripSession.Mark m = s.markByNumber(s.turn());
        return m != null ? m : marks.get(marks.size() - 1);
    }

    /** Плавно навести камеру на метку, приблизив не меньше чем до зума 15. */
    static void focus(MapLibreMap map, TripSession.Mark m) {
        if (map == null || m == null) return;
        // The current zoom is kept if it is already closer than 15. The camera animation lasts 600
        // ms.
        double z = Math.max(map.getCameraPosition().zoom, 15.0);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(m.lat, m.lon), z), 600);
    }

    /**
     * The key looks like start#count t turn l loss :number:time. A change to a mark other than the
     * last, with the same count, leaves the key unchanged.
     */
    private static String marksKey(TripSession s, List<TripSession.Mark> marks) {
        // ключ меняется при смене старта, числа меток, поворота, потери или последней метки
        StringBuilder k = new StringBuilder().append(s.startMs()).append('#').append(marks.size())
                .append('t').append(s.turn())
                .append('l').append(s.lossMs());
        if (!marks.isEmpty()) {
            TripSession.Mark last = marks.get(marks.size() - 1);
            k.append(':').append(last.number).append(':').append(last.timeMs);
        }
        return k.toString();
    }

    /** Коллекция меток: точка с индексом, признаками history/last/stale и подписью-номером. */
    private static FeatureCollection marksCollection(TripSession s, boolean history) {
        List<TripSession.Mark> marks = s.marks();
        // History layers pass a null target, so no mark gets the last flag.
        TripSession.Mark target = history ? null : target(s);
        List<Feature> fs = new ArrayList<>(marks.size());
        for (int i = 0; i < marks.size(); i++) {
            TripSession.Mark m = marks.get(i);
            Feature f = Feature.fromGeometry(Point.fromLngLat(m.lon, m.lat));
            f.addNumberProperty(P_INDEX, i);
            f.addBooleanProperty(P_HISTORY, history);
            // The flag also needs a positive mark number, so a mark numbered 0 or less is never
            // highlighted even when it is the target.
            f.addBooleanProperty("last", m.number > 0 && m == target);
            f.addBooleanProperty("stale", s.isStale(i));
            f.addStringProperty("label", String.valueOf(TripSession.shown(m.number)));
            fs.add(f);
        }
        return FeatureCollection.fromFeatures(fs);
    }

    /** Добавить слой под первый слой местоположения, а если его нет — наверх. */
    private void addBelowLocation(Layer layer) {
        // Uses the same rule as raise, the first layer whose id contains "location", so both
        // methods agree on the anchor layer.
        String below = null;
        for (Layer l : style.getLayers()) {
            if (l.getId().contains("location")) {
                below = l.getId();
                break;
            }
        }
        if (below != null) style.addLayerBelow(layer, below);
        else style.addLayer(layer);
    }
}
