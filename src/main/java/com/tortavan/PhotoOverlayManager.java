/*
 * Keeps the in-memory list of photo overlays and persists it as one JSON array file in AppStorage.
 * Lookups, removal and upserts match by id. load replaces the list from the file and save writes
 * the whole list back, and both swallow storage errors. toJson and fromJson define the on-disk
 * fields, and the array helpers map a list to and from text.
 */
package com.tortavan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Хранит список фото-оверлеев, ищет по id, загружает/сохраняет список
 * в AppStorage как JSON-массив в одном файле.
 */
class PhotoOverlayManager {

    private static final String FILE_NAME = "photo_overlays.json";

    private final List<PhotoOverlay> overlays = new ArrayList<>();

    /**
     * Returns the live list rather than a copy, so callers that change it change what save writes.
     */
    List<PhotoOverlay> getOverlays() { return overlays; }

    PhotoOverlay findOverlay(String id) {
        // Linear scan that returns the first overlay with an equal id, or null when there is none.
        for (PhotoOverlay o : overlays) if (o.id.equals(id)) return o;
        return null;
    }

    /**
     * Removing by id first means the new object replaces any earlier entries with that id. The
     * replacement always moves to the end of the list rather than keeping its old position.
     */
    void upsertOverlay(PhotoOverlay o) {
        removeOverlay(o.id);
        overlays.add(o);
    }

    void removeOverlay(String id) {
        overlays.removeIf(o -> o.id.equals(id));
    }

    void load(AppStorage storage) {
        // Any read or parse failure is swallowed; addAll runs only after the whole array parses,
        // so one bad entry leaves the list empty. A file that does not parse is kept beside as
        // .bad, as the takes journal is, before the next save replaces it.
        overlays.clear();
        // Declared outside the try so the catch can tell whether the text was read before the
        // failure. A .bad copy is written only when it was.
        String s = null;
        try {
            if (!storage.exists(FILE_NAME)) return;
            s = readAllUtf8(storage.openRead(FILE_NAME));
            overlays.addAll(fromJsonArrayString(s));
        } catch (Exception broken) {
            if (s != null) try (OutputStream out = storage.openWrite(FILE_NAME + ".bad")) {
                out.write(s.getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Rewrites the whole file from the current list each time. Any storage or JSON error is
     * dropped, so the caller gets no sign that nothing was saved.
     */
    void save(AppStorage storage) {
        try (OutputStream out = storage.openWrite(FILE_NAME)) {
            out.write(toJsonArrayString(overlays).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    static String toJsonArrayString(List<PhotoOverlay> list) throws JSONException {
        JSONArray arr = new JSONArray();
        for (PhotoOverlay o : list) arr.put(toJson(o));
        return arr.toString();
    }

    static List<PhotoOverlay> fromJsonArrayString(String s) throws JSONException {
        JSONArray arr = new JSONArray(s);
        List<PhotoOverlay> result = new ArrayList<>();
        // Throws at the first element that is not an object or lacks a required field. The partial
        // result is discarded, which is what keeps load all-or-nothing.
        for (int i = 0; i < arr.length(); i++) result.add(fromJson(arr.getJSONObject(i)));
        return result;
    }

    static JSONObject toJson(PhotoOverlay o) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("id",             o.id);
        j.put("title",          o.title);
        j.put("imageFileName",  o.imageFileName);
        j.put("opacity",        o.opacity);
        j.put("visible",        o.visible);
        j.put("cornerTopLeftLat", o.cornerTopLeftLat);
        j.put("cornerTopLeftLon", o.cornerTopLeftLon);
        j.put("cornerTopRightLat", o.cornerTopRightLat);
        j.put("cornerTopRightLon", o.cornerTopRightLon);
        j.put("cornerBottomRightLat", o.cornerBottomRightLat);
        j.put("cornerBottomRightLon", o.cornerBottomRightLon);
        j.put("cornerBottomLeftLat", o.cornerBottomLeftLat);
        j.put("cornerBottomLeftLon", o.cornerBottomLeftLon);
        return j;
    }

    static PhotoOverlay fromJson(JSONObject j) throws JSONException {
        PhotoOverlay o = new PhotoOverlay(
                j.getString("id"),
                j.getString("title"),
                j.getString("imageFileName"));
        // opacity and visible are optional and default to the same 0.7 and true as the model's
        // field initialisers. getString and getDouble make id, title, file name and all eight
        // corner values required.
        o.opacity = (float) j.optDouble("opacity", 0.7);
        o.visible = j.optBoolean("visible", true);
        o.cornerTopLeftLat = j.getDouble("cornerTopLeftLat");
        o.cornerTopLeftLon = j.getDouble("cornerTopLeftLon");
        o.cornerTopRightLat = j.getDouble("cornerTopRightLat");
        o.cornerTopRightLon = j.getDouble("cornerTopRightLon");
        o.cornerBottomRightLat = j.getDouble("cornerBottomRightLat");
        o.cornerBottomRightLon = j.getDouble("cornerBottomRightLon");
        o.cornerBottomLeftLat = j.getDouble("cornerBottomLeftLat");
        o.cornerBottomLeftLon = j.getDouble("cornerBottomLeftLon");
        return o;
    }

    private static String readAllUtf8(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // The stream is closed here even when a read fails, so callers pass in a freshly opened
        // stream and keep no reference to it.
        try (InputStream src = in) {
            while ((n = src.read(buf)) > 0) bos.write(buf, 0, n);
        }
        // Decodes only after all bytes are collected, so a multi-byte UTF-8 character split across
        // two 8192-byte reads still decodes correctly.
        return bos.toString("UTF-8");
    }
}
