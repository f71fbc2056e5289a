package com.tortavan;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a style JSON from a template style bundled in assets by duplicating
 * every vector layer per PMTiles region. Source IDs become "pm-<region>" and
 * layer IDs "<region>/<layerId>".
 */
class OfflineStyleBuilder {

    /** POI categories for overview mode → the "kind" values that belong to them. */
    static final java.util.LinkedHashMap<String, String[]> POI_OVERVIEW_CATEGORIES = new java.util.LinkedHashMap<>();
    /** Russian labels for the overview categories. */
    static final java.util.LinkedHashMap<String, String> POI_OVERVIEW_CATEGORY_LABELS = new java.util.LinkedHashMap<>();

    static {
        // Each key must appear in both the category and label maps. Insertion order is the order
        // the categories are listed in.
        POI_OVERVIEW_CATEGORIES.put("peak", new String[]{"peak"});
        POI_OVERVIEW_CATEGORY_LABELS.put("peak", "Горные вершины");
        POI_OVERVIEW_CATEGORIES.put("bunker", new String[]{"bunker", "fort", "battlefield", "boundary_stone"});
        POI_OVERVIEW_CATEGORY_LABELS.put("bunker", "ДОТы и укрепления");
        POI_OVERVIEW_CATEGORIES.put("history", new String[]{"memorial", "monument", "ruins", "archaeological_site", "castle", "attraction"});
        POI_OVERVIEW_CATEGORY_LABELS.put("history", "Памятники и история");
        POI_OVERVIEW_CATEGORIES.put("camp", new String[]{"camp_site", "picnic_site", "shelter", "alpine_hut", "wilderness_hut", "hunting_stand"});
        POI_OVERVIEW_CATEGORY_LABELS.put("camp", "Стоянки и кемпинг");
        POI_OVERVIEW_CATEGORIES.put("view", new String[]{"viewpoint", "cave_entrance"});
        POI_OVERVIEW_CATEGORY_LABELS.put("view", "Смотровые площадки");
        POI_OVERVIEW_CATEGORIES.put("tower", new String[]{"tower", "water_tower", "lighthouse"});
        POI_OVERVIEW_CATEGORY_LABELS.put("tower", "Вышки и маяки");
        POI_OVERVIEW_CATEGORIES.put("faith", new String[]{"wayside_cross", "wayside_shrine", "place_of_worship"});
        POI_OVERVIEW_CATEGORY_LABELS.put("faith", "Кресты, часовни, храмы");
    }

    /** Categories that can be hidden in detailed mode: the overview ones plus further ones. */
    static final java.util.LinkedHashMap<String, String[]> POI_HIDE_CATEGORIES = new java.util.LinkedHashMap<>();
    static final java.util.LinkedHashMap<String, String> POI_HIDE_CATEGORY_LABELS = new java.util.LinkedHashMap<>();

    static {
        // The overview entries are copied first, so iteration lists them before the extra
        // categories. The kind arrays are shared with the overview map.
        POI_HIDE_CATEGORIES.putAll(POI_OVERVIEW_CATEGORIES);
        POI_HIDE_CATEGORY_LABELS.putAll(POI_OVERVIEW_CATEGORY_LABELS);
        // Categories beyond the overview set
        POI_HIDE_CATEGORIES.put("spring", new String[]{"spring"});
        POI_HIDE_CATEGORY_LABELS.put("spring", "Родники");
        POI_HIDE_CATEGORIES.put("food", new String[]{"restaurant", "fast_food", "cafe", "bar"});
        POI_HIDE_CATEGORY_LABELS.put("food", "Еда и кафе");
        POI_HIDE_CATEGORIES.put("shops", new String[]{"supermarket", "convenience", "books", "beauty", "electronics", "clothes"});
        POI_HIDE_CATEGORY_LABELS.put("shops", "Магазины");
        POI_HIDE_CATEGORIES.put("nature_areas", new String[]{"beach", "forest", "marina", "park", "zoo", "garden"});
        POI_HIDE_CATEGORY_LABELS.put("nature_areas", "Пляжи, парки, зоопарки");
        POI_HIDE_CATEGORIES.put("transport", new String[]{"aerodrome", "station", "bus_stop", "ferry_terminal"});
        POI_HIDE_CATEGORY_LABELS.put("transport", "Транспорт");
        POI_HIDE_CATEGORIES.put("civic", new String[]{"university", "library", "school", "post_office", "townhall", "building"});
        POI_HIDE_CATEGORY_LABELS.put("civic", "Учреждения и здания");
        POI_HIDE_CATEGORIES.put("amenities", new String[]{"bench", "toilets", "drinking_water", "animal"});
        POI_HIDE_CATEGORY_LABELS.put("amenities", "Скамейки, туалеты, вода");
        POI_HIDE_CATEGORIES.put("culture", new String[]{"museum", "theatre", "artwork", "stadium"});
        POI_HIDE_CATEGORY_LABELS.put("culture", "Музеи и культура");
    }

    /** Satellite imagery tile URL ({z}/{y}/{x}); the system property "tortavan.satellite" replaces it. */
    static String satelliteTiles() {
        return System.getProperty("tortavan.satellite",
                "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}");
    }

    /** Base layer IDs whose per-region copies start hidden. */
    private static final Set<String> DEFERRED_POI_BASE_IDS = new LinkedHashSet<>(Arrays.asList(
            "peaks", "pois_forest", "pois"));

    /** Recursively deep-copies a JSONObject. */
    private static JSONObject deepCopy(JSONObject src) throws JSONException {
        // Non-container values are reused as they are, which is fine for immutable strings,
        // numbers and JSONObject.NULL.
        JSONObject out = new JSONObject();
        Iterator<String> it = src.keys();
        while (it.hasNext()) {
            String k = it.next();
            out.put(k, deepCopyValue(src.get(k)));
        }
        return out;
    }

    private static JSONArray deepCopyArray(JSONArray src) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < src.length(); i++) out.put(deepCopyValue(src.get(i)));
        return out;
    }

    private static Object deepCopyValue(Object v) throws JSONException {
        if (v instanceof JSONObject) return deepCopy((JSONObject) v);
        if (v instanceof JSONArray) return deepCopyArray((JSONArray) v);
        return v;
    }

    /** Sets visibility:none on a layer's layout (creating the layout object if
     * missing). */
    private static void hideInitially(JSONObject layer) throws JSONException {
        // A missing or non-object layout is replaced by a new object holding only the visibility
        // setting.
        JSONObject layout = layer.optJSONObject("layout");
        if (layout == null) {
            layout = new JSONObject();
            layer.put("layout", layout);
        }
        layout.put("visibility", "none");
    }

    /** @param regionFiles downloaded regional .pmtiles files
     * @param labelScale  multiplier applied to every symbol layer's text-size (1 = template default)
     * @param styleAsset  style JSON filename inside assets */
    static String build(Context ctx, List<File> regionFiles, float labelScale, String styleAsset,
            boolean poiOverviewMode, java.util.Set<String> poiOverviewCategories,
            java.util.Set<String> poiHiddenCategories) throws Exception {
        // Load the template style bundled in assets/ (filename passed by the caller)
        String template;
        try (java.io.InputStream in = ctx.getAssets().open(styleAsset)) {
            // The buffer is sized once from available(). The loop fills it across short reads,
            // stops at end of stream, and only the bytes actually read are decoded.
            byte[] buf = new byte[in.available()];
            int off = 0, n;
            while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) off += n;
            template = new String(buf, 0, off, java.nio.charset.StandardCharsets.UTF_8);
        }

        JSONObject style = new JSONObject(template);
        JSONArray templateLayers = style.getJSONArray("layers");

        JSONObject sources = new JSONObject();
        JSONArray layers = new JSONArray();

        // 1) Background layer first (as in the template, before vector layers)
        for (int i = 0; i < templateLayers.length(); i++) {
            JSONObject l = templateLayers.getJSONObject(i);
            // Only the first background layer is copied.
            if ("background".equals(l.getString("type"))) { layers.put(deepCopy(l)); break; }
        }

        // 2) One vector source per region
        String[] regionIds = new String[regionFiles.size()];
        for (int r = 0; r < regionFiles.size(); r++) {
            File f = regionFiles.get(r);
            // This strips every ".pmtiles" occurrence, so "alps.pmtiles" gives "alps". Two files
            // yielding the same ID would overwrite one source and duplicate layer IDs.
            String regionId = f.getName().replace(".pmtiles", "");
            regionIds[r] = regionId;
            String srcName = "pm-" + regionId;
            JSONObject src = new JSONObject();
            src.put("type", "vector");
            src.put("url", "pmtiles://file://" + f.getAbsolutePath());
            sources.put(srcName, src);
        }

        // 3) places_* layers go LAST in the style (draw on top of POIs/labels).
        //    All other layers (except background) are replicated per region.
        List<Integer> placeLayerIdx = new ArrayList<>();
        List<Integer> otherLayerIdx = new ArrayList<>();
        for (int i = 0; i < templateLayers.length(); i++) {
            JSONObject l = templateLayers.getJSONObject(i);
            // The background is excluded from both lists, so it appears exactly once, at the
            // bottom.
            if ("background".equals(l.getString("type"))) continue;
            (l.getString("id").startsWith("places_") ? placeLayerIdx : otherLayerIdx).add(i);
        }

        // 4) Replicate non-place layers per region and hide the deferred entries
        //    (peaks/pois_forest/pois).
        for (int idx : otherLayerIdx) {
            JSONObject l = templateLayers.getJSONObject(idx);
            String layerId = l.getString("id");
            boolean deferred = DEFERRED_POI_BASE_IDS.contains(layerId);
            for (int r = 0; r < regionFiles.size(); r++) {
                String regionId = regionIds[r];
                // Each region needs its own deep copy. Later steps mutate layers in place
                // (filters, layout, text-field), and shared nested objects would carry one
                // region's edits into every other region.
                JSONObject copy = deepCopy(l);
                copy.put("id", regionId + "/" + layerId);
                copy.put("source", "pm-" + regionId);
                // The deferred POI copies start with visibility none. Overview and hiding still
                // apply to them, because the later steps match on ID only.
                if (deferred) hideInitially(copy);
                layers.put(copy);
            }
        }
        // 5) places_* layers last: for each base place layer, replicate it
        //    across all regions (labels from all regions grouped by type).
        for (int idx : placeLayerIdx) {
            JSONObject l = templateLayers.getJSONObject(idx);
            String layerId = l.getString("id");
            for (int r = 0; r < regionFiles.size(); r++) {
                String regionId = regionIds[r];
                JSONObject copy = deepCopy(l);
                copy.put("id", regionId + "/" + layerId);
                copy.put("source", "pm-" + regionId);
                layers.put(copy);
            }
        }

        // 6) Satellite raster (ArcGIS World Imagery), added fully transparent
        JSONObject sat = new JSONObject();
        sat.put("type", "raster");
        sat.put("tiles", new JSONArray().put(satelliteTiles()));
        sat.put("tileSize", 256);
        sources.put("satellite", sat);

        JSONObject satLayer = new JSONObject();
        satLayer.put("id", "satellite-layer");
        satLayer.put("type", "raster");
        satLayer.put("source", "satellite");
        // Opacity 0 keeps the satellite layer loaded but invisible. As the last layer it draws
        // above all vector layers once its opacity is raised.
        satLayer.put("paint", new JSONObject().put("raster-opacity", 0.0));
        layers.put(satLayer);

        // 7) Permanently hide specific POI categories (detailed mode subtractive filter).
        // Rebuild specific named POI layers to exclude items belonging to hidden categories.
        if (poiHiddenCategories != null && !poiHiddenCategories.isEmpty()) {
            // Hiding runs before overview mode, so the pois_forest split at overview time only
            // sees kinds that survived hiding. A layer dropped here is never reached by overview
            // mode.
            layers = applyHiddenKinds(layers, poiHiddenCategories);
        }

        // 8) Scale all symbol-layer label sizes by labelScale
        if (labelScale != 1f) scaleLabelSizes(layers, labelScale);

        // 9) POI overview mode: strip zoom clauses, set minzoom and a zoom step on
        // the text-field of the selected POI layers.
        if (poiOverviewMode) layers = applyPoiOverviewMode(layers, poiOverviewCategories);

        style.put("sources", sources);
        style.put("layers", layers);
        return style.toString();
    }

    /** Multiplies numeric text-size values in every symbol layer's layout. */
    private static void scaleLabelSizes(JSONArray layers, float scale) throws JSONException {
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.getJSONObject(i);
            if (!"symbol".equals(layer.optString("type"))) continue;
            JSONObject layout = layer.optJSONObject("layout");
            if (layout == null) continue;
            Object ts = layout.opt("text-size");
            if (ts instanceof Number) {
                // A numeric size is multiplied and stored as a double. For example, 12 at scale
                // 1.5 becomes 18.0.
                layout.put("text-size", ((Number) ts).doubleValue() * scale);
            } else if (ts instanceof JSONArray) {
                scaleExpr((JSONArray) ts, scale);
            }
        }
    }

    /**
     * Subtractive POI category filter for detailed mode: specific named layers are
     * rebuilt to exclude individual {@code kind} values in hidden categories.
     *
     * <ul>
     *   <li>{@code peaks}  → dropped entirely if {@code "peak"} is hidden.</li>
     *   <li>{@code pois_spring} → dropped entirely if {@code "spring"} is hidden.</li>
     *   <li>{@code pois_forest} → hidden {@code kind} values are removed from its
     *       in-filter (whole layer dropped when no values remain).</li>
     *   <li>{@code pois} → the flat kinds array inside {@code ["literal", […]]} is
     *       rebuilt without hidden values; the layer is always kept.</li>
     *   <li>All other layers pass through unchanged.</li>
     * </ul>
     */
    private static JSONArray applyHiddenKinds(JSONArray layers,
            java.util.Set<String> hideCategories) throws JSONException {
        java.util.Set<String> hiddenKinds = new java.util.LinkedHashSet<>();
        // Category names absent from POI_HIDE_CATEGORIES are ignored. The same kind may come from
        // several categories, and the set deduplicates it.
        for (String cat : hideCategories) {
            String[] kinds = POI_HIDE_CATEGORIES.get(cat);
            if (kinds != null) for (String k : kinds) hiddenKinds.add(k);
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.getJSONObject(i);
            // A layer without an ID gets "", matches no branch and passes through.
            String id = layer.optString("id", "");
            // The base ID is everything after the first '/', which matches the template layer ID.
            // IDs without '/' (background, satellite-layer) are compared whole and fall through
            // unchanged.
            String base = id.contains("/") ? id.substring(id.indexOf('/') + 1) : id;

            if ("peaks".equals(base)) {
                // Hiding "peak" drops the peaks copy of every region, not just hides it.
                if (!hiddenKinds.contains("peak")) out.put(layer);
            } else if ("pois_spring".equals(base)) {
                if (!hiddenKinds.contains("spring")) out.put(layer);
            } else if ("pois_forest".equals(base)) {
                JSONArray filter = layer.optJSONArray("filter");
                // Only the flat ["in", "kind", v1, v2…] form is rewritten. Index 1 is always
                // rebuilt as "kind", and values are read from index 2.
                if (filter == null || !"in".equals(filter.optString(0, ""))) {
                    out.put(layer); continue;
                }
                // Rebuild in-filter keeping only values NOT in hiddenKinds
                JSONArray newFilter = new JSONArray().put("in").put("kind");
                boolean any = false;
                // Index 0 is "in" and index 1 the property name, so kind values start at 2.
                for (int k = 2; k < filter.length(); k++) {
                    String kind = filter.optString(k, "");
                    if (!hiddenKinds.contains(kind)) { newFilter.put(kind); any = true; }
                }
                // All kinds are hidden, so nothing is added to out and the layer is dropped.
                if (!any) continue; // all kinds hidden — drop layer
                layer.put("filter", newFilter);
                out.put(layer);
            } else if ("pois".equals(base)) {
                JSONArray filter = layer.optJSONArray("filter");
                if (filter != null && "all".equals(filter.optString(0, ""))) {
                    for (int j = 1; j < filter.length(); j++) {
                        Object child = filter.opt(j);
                        if (!(child instanceof JSONArray)) continue;
                        JSONArray inExpr = (JSONArray) child;
                        if (!"in".equals(inExpr.optString(0, ""))) continue;
                        Object litObj = inExpr.opt(2);
                        if (!(litObj instanceof JSONArray)) continue;
                        JSONArray litWrap = (JSONArray) litObj;
                        if (!"literal".equals(litWrap.optString(0, ""))) continue;
                        Object kindsObj = litWrap.opt(1);
                        if (!(kindsObj instanceof JSONArray)) continue;
                        JSONArray kinds = (JSONArray) kindsObj;
                        JSONArray newKinds = new JSONArray();
                        for (int k = 0; k < kinds.length(); k++) {
                            String kind = kinds.optString(k, "");
                            if (!hiddenKinds.contains(kind)) newKinds.put(kind);
                        }
                        // This writes into the array nested inside the layer's filter. That is
                        // contained to one region only because every per-region copy was
                        // deep-copied when it was built.
                        litWrap.put(1, newKinds); // in-place: mutates the nested array inside filter
                    }
                }
                out.put(layer);
            } else {
                out.put(layer);
            }
        }
        return out;
    }

    /** Minzoom set on POI layers in overview mode. */
    private static final double POI_OVERVIEW_ICON_MINZOOM = 2.0;
    /** Zoom below which POI labels are blank in overview mode. */
    private static final double POI_OVERVIEW_LABEL_MINZOOM = 10.0;

    /**
     * POI overview mode: applies the overview filter, minzoom and text-field step to
     * the {@code peaks} and {@code pois_forest} layers.
     *
     * @param selectedCategories null or empty = all kinds of those layers get the overview settings.
     *                           Non-empty = only the selected kinds do; {@code pois_forest} is split
     *                           into a shown layer and an unchanged "_rest" layer for the other kinds.
     */
    private static JSONArray applyPoiOverviewMode(JSONArray layers,
            java.util.Set<String> selectedCategories) throws JSONException {
        java.util.Set<String> viewportKinds = null;
        if (selectedCategories != null && !selectedCategories.isEmpty()) {
            viewportKinds = new java.util.LinkedHashSet<>();
            for (String cat : selectedCategories) {
                // Only overview categories count here. If every selected name is unknown,
                // viewportKinds is an empty, non-null set, and both peaks and pois_forest then
                // pass through unchanged.
                String[] kinds = POI_OVERVIEW_CATEGORIES.get(cat);
                if (kinds != null) for (String k : kinds) viewportKinds.add(k);
            }
        }

        JSONArray out = new JSONArray();
        int n = layers.length();
        for (int i = 0; i < n; i++) {
            JSONObject layer = layers.getJSONObject(i);
            String id = layer.optString("id", "");
            String base = id.contains("/") ? id.substring(id.indexOf('/') + 1) : id;

            if ("peaks".equals(base)) {
                // Peaks are left unchanged only when a non-empty selection omits "peak". A null or
                // empty selection applies overview to them.
                if (viewportKinds != null && !viewportKinds.contains("peak")) {
                    out.put(layer);
                } else {
                    applyOverviewToLayer(layer);
                    out.put(layer);
                }
            } else if ("pois_forest".equals(base)) {
                // A null selection means no category filter, so the whole layer gets the overview
                // settings.
                if (viewportKinds == null) {
                    applyOverviewToLayer(layer);
                    out.put(layer);
                } else {
                    JSONArray filter = layer.optJSONArray("filter");
                    if (filter == null || !"in".equals(filter.optString(0, ""))) {
                        out.put(layer); continue;
                    }
                    java.util.List<String> shown = new java.util.ArrayList<>();
                    java.util.List<String> rest  = new java.util.ArrayList<>();
                    for (int k = 2; k < filter.length(); k++) {
                        String kind = filter.optString(k, "");
                        (viewportKinds.contains(kind) ? shown : rest).add(kind);
                    }
                    // None of this layer's kinds were selected, so it is left exactly as built.
                    if (shown.isEmpty()) { out.put(layer); continue; }

                    JSONObject restLayer = null;
                    // When every kind is selected, no rest layer is made and the original filter
                    // is kept as it is.
                    if (!rest.isEmpty()) {
                        restLayer = deepCopy(layer);
                        // The rest copy's ID becomes "<region>/pois_forest_rest". Its base no
                        // longer matches "pois_forest", and it keeps the template's minzoom,
                        // text-field and initial visibility.
                        restLayer.put("id", id + "_rest");
                        JSONArray rf = new JSONArray().put("in").put("kind");
                        for (String k : rest) rf.put(k);
                        restLayer.put("filter", rf);
                        JSONArray sf = new JSONArray().put("in").put("kind");
                        for (String k : shown) sf.put(k);
                        layer.put("filter", sf);
                    }
                    applyOverviewToLayer(layer);
                    out.put(layer);
                    // The rest layer is placed directly after the shown layer, so it draws above
                    // it.
                    if (restLayer != null) out.put(restLayer);
                }
            } else {
                out.put(layer);
            }
        }
        return out;
    }

    private static void applyOverviewToLayer(JSONObject layer) throws JSONException {
        // Zoom clauses are stripped so the filter no longer blocks these POIs below their template
        // zoom, and the minzoom below then governs it.
        JSONArray filter = layer.optJSONArray("filter");
        if (filter != null) layer.put("filter", stripZoomClause(filter));
        // This minzoom overrides whatever the template set on the layer.
        layer.put("minzoom", POI_OVERVIEW_ICON_MINZOOM);
        JSONObject layout = layer.optJSONObject("layout");
        if (layout == null) return;
        Object tf = layout.opt("text-field");
        if (tf == null) return;
        // Already a zoom step with an empty default — set its boundary to the label minzoom
        if (tf instanceof JSONArray && "step".equals(((JSONArray) tf).optString(0, ""))) {
            JSONArray step = (JSONArray) tf;
            // The expected shape is ["step", ["zoom"], "", z, value]. Only the first boundary at
            // index 3 is replaced, and a step whose default is not "" is left untouched.
            if (step.length() >= 4 && "".equals(step.opt(2))) {
                step.put(3, POI_OVERVIEW_LABEL_MINZOOM);
            }
            return;
        }
        // Wrap scalar/expression with hide-below-minzoom step
        JSONArray wrapped = new JSONArray();
        // For example, "{name}" becomes ["step", ["zoom"], "", 10.0, "{name}"]. The label is blank
        // below zoom 10 and shows the original value from 10 up.
        wrapped.put("step").put(new JSONArray().put("zoom")).put("");
        wrapped.put(POI_OVERVIEW_LABEL_MINZOOM).put(tf);
        layout.put("text-field", wrapped);
    }

    /** Removes any {@code [">=", ["zoom"], lit]} clause from an "all" filter. */
    private static JSONArray stripZoomClause(JSONArray filter) throws JSONException {
        // Only a top-level "all" filter is rewritten, into a new array. Any other filter, such as
        // the in-filter set on the split pois_forest, is returned unchanged.
        if (filter.length() == 0 || !"all".equals(filter.optString(0, ""))) return filter;
        JSONArray out = new JSONArray();
        out.put("all");
        for (int i = 1; i < filter.length(); i++) {
            Object child = filter.opt(i);
            if (child instanceof JSONArray) {
                JSONArray c = (JSONArray) child;
                Object second = c.opt(1);
                // Only a direct child of the form [">=", ["zoom"], …] is removed. Other
                // comparisons and nested zoom tests are kept.
                if (">=".equals(c.optString(0, "")) && second instanceof JSONArray
                        && "zoom".equals(((JSONArray) second).optString(0, ""))) continue;
            }
            out.put(child);
        }
        return out;
    }

    /**
     * Multiplies the numeric outputs of an interpolate or case text-size
     * expression: interpolate → stop outputs at indices 4,6,… (nested
     * expressions scaled recursively); case → outputs at 2,4,… and the default.
     */
    private static void scaleExpr(JSONArray expr, float scale) throws JSONException {
        if (expr.length() == 0) return;
        String op = expr.optString(0, "");
        // Interpolate is laid out as [op, type, input, stop, out, stop, out…], so outputs start at
        // 4. Stop inputs stay unscaled, and nested output expressions are scaled recursively.
        if ("interpolate".equals(op) && expr.length() > 4) {
            for (int j = 4; j < expr.length(); j += 2) {
                Object v = expr.opt(j);
                if (v instanceof Number) expr.put(j, ((Number) v).doubleValue() * scale);
                else if (v instanceof JSONArray) scaleExpr((JSONArray) v, scale);
            }
        } else if ("case".equals(op) && expr.length() >= 4) {
            // ["case", cond1, out1, cond2, out2, ..., default]: condition
            // positions (1,3,5,..) hold boolean expressions; scale only the
            // output positions (2,4,..) and the default (last element).
            for (int j = 2; j < expr.length() - 1; j += 2) {
                Object v = expr.opt(j);
                if (v instanceof Number) expr.put(j, ((Number) v).doubleValue() * scale);
            }
            int last = expr.length() - 1;
            Object v = expr.opt(last);
            if (v instanceof Number) expr.put(last, ((Number) v).doubleValue() * scale);
        }
    }
}
