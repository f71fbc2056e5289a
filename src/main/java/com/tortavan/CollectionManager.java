/*
 * Keeps the in-memory list of collections, each with an id, a name and a folder-visibility flag,
 * and works out whether checkpoints and tracks are shown from the collectionId string each item
 * carries. Membership lives only on the items, so deleting, moving and visibility checks all match
 * on that id. loadCollections fills the list from collections.json. save writes the collections,
 * then checkpoints.json, then tracks_state.json, which is keyed by track file name.
 */
package com.tortavan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// Класс владеет только списком коллекций; операции с чекпоинтами/треками,
// принадлежащими коллекциям, принимают свои списки параметрами.
class CollectionManager {

    /**
     * Keeps insertion order, and getCollections hands out this live list, so callers that change
     * the returned list change the manager's state directly.
     */
    private final List<CollectionInfo> collections = new ArrayList<>();

    CollectionInfo createCollection(String name) {
        CollectionInfo c = new CollectionInfo();
        // Ids are random UUID strings. Names are not checked for duplicates here, so two
        // collections may share a name.
        c.id = UUID.randomUUID().toString();
        c.name = name;
        c.folderVisible = true;
        collections.add(c);
        return c;
    }

    List<CollectionInfo> getCollections() { return collections; }

    CollectionInfo findCollection(String id) {
        if (id == null) return null;
        for (CollectionInfo c : collections) if (c.id.equals(id)) return c;
        return null;
    }

    void renameCollection(String id, String name) {
        CollectionInfo c = findCollection(id);
        // An unknown or null id is silently ignored.
        if (c != null) c.name = name;
    }

    // deleteItems=true: удаляет из памяти (и, для треков, с диска — если их
    // файл не используется треками других коллекций) все чекпоинты/треки,
    // принадлежащие этой коллекции, плюс саму коллекцию. false: только
    // открепляет их (collectionId=null), коллекция удаляется, данные остаются.
    void deleteCollection(String id, boolean deleteItems,
                          List<MainActivity.CPOverlay> cpOverlays,
                          List<MainActivity.TrackInfo> trackInfos,
                          AppStorage storage) {
        if (deleteItems) {
            // id must be non-null, because every lambda and loop below calls id.equals.
            cpOverlays.removeIf(co -> id.equals(co.data.collectionId));
            for (MainActivity.TrackInfo ti : trackInfos) {
                if (!id.equals(ti.collectionId) || ti.fileName == null) continue;
                boolean sharedWithOther = false;
                for (MainActivity.TrackInfo other : trackInfos) {
                    // Only tracks outside this collection count as sharing, so tracks inside X
                    // that use the same file do not protect it.
                    if (other != ti && !id.equals(other.collectionId)
                            && ti.fileName.equals(other.fileName)) {
                        sharedWithOther = true;
                        break;
                    }
                }
                if (!sharedWithOther) storage.delete(ti.fileName);
            }
            trackInfos.removeIf(ti -> id.equals(ti.collectionId));
        } else {
            // The items stay in their lists with collectionId cleared, so isFolderVisible treats
            // them as visible from then on.
            for (MainActivity.CPOverlay co : cpOverlays)
                if (id.equals(co.data.collectionId)) co.data.collectionId = null;
            for (MainActivity.TrackInfo ti : trackInfos)
                if (id.equals(ti.collectionId)) ti.collectionId = null;
        }
        // Runs in both branches. An unknown id leaves the list unchanged, but the item loops above
        // still run.
        collections.removeIf(c -> c.id.equals(id));
    }

    void setFolderVisible(String id, boolean v) {
        CollectionInfo c = findCollection(id);
        if (c != null) c.folderVisible = v;
    }

    // Без коллекции или с неизвестной коллекцией элемент считается видимым.
    boolean isFolderVisible(String id) {
        if (id == null) return true;
        CollectionInfo c = findCollection(id);
        if (c == null) return true;
        // For example, with collection X hidden, a track in X with visible=true is still not
        // effectively visible.
        return c.folderVisible;
    }

    boolean isEffectivelyVisible(MainActivity.CPOverlay co) {
        // An item is shown only when its folder is visible and its own hidden flag is off.
        return isFolderVisible(co.data.collectionId) && !co.data.hidden;
    }

    boolean isEffectivelyVisible(MainActivity.TrackInfo ti) {
        return isFolderVisible(ti.collectionId) && ti.visible;
    }

    void moveToCollection(MainActivity.CPOverlay co, String collectionId) {
        co.data.collectionId = collectionId;
    }

    void moveToCollection(MainActivity.TrackInfo ti, String collectionId) {
        ti.collectionId = collectionId;
    }

    CollectionInfo getOrCreateCollectionForGpx(String filename) {
        // The .gpx suffix is matched case-insensitively and only at the end, so "Morning_Ride.GPX"
        // becomes "Morning Ride".
        String name = filename.replaceAll("(?i)\\.gpx$", "").replace('_', ' ');
        // Matches the exact name and returns the first collection with it; otherwise it creates a
        // new one.
        for (CollectionInfo c : collections) if (c.name.equals(name)) return c;
        return createCollection(name);
    }

    void loadCollections(AppStorage storage) {
        // The list is cleared first. A missing file leaves it empty, and a parse error keeps only
        // the entries read before the failure; the file is then kept beside as .bad, as the takes
        // journal is, before the next save replaces it.
        collections.clear();
        String s = null;
        try {
            if (!storage.exists("collections.json")) return;
            // s is set before parsing, so a JSON error can still save the text read, while a read
            // failure leaves s null.
            s = readAllUtf8(storage.openRead("collections.json"));
            JSONArray arr = new JSONArray(s);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.getJSONObject(i);
                CollectionInfo c = new CollectionInfo();
                c.id = j.getString("id");
                c.name = j.getString("name");
                // Entries without folderVisible load as visible, which matches the default in
                // createCollection.
                c.folderVisible = j.optBoolean("folderVisible", true);
                collections.add(c);
            }
        } catch (Exception broken) {
            // The .bad copy is written only when the text was actually read. A failure to write it
            // is ignored.
            if (s != null) try { writeUtf8(storage, "collections.json.bad", s); } catch (IOException ignored) {}
        }
    }

    // Сохраняет состояние коллекций, чекпоинтов и треков (треки без
    // fileName пропускаются).
    void save(AppStorage storage,
              List<MainActivity.CPOverlay> cpOverlays,
              List<MainActivity.TrackInfo> trackInfos) {
        // One try covers all three writes, so an exception stops the remaining files. If
        // collections.json fails, checkpoints.json and tracks_state.json are not rewritten.
        try {
            JSONArray cols = new JSONArray();
            for (CollectionInfo c : collections) {
                JSONObject j = new JSONObject();
                j.put("id", c.id); j.put("name", c.name);
                j.put("folderVisible", c.folderVisible);
                cols.put(j);
            }
            writeUtf8(storage, "collections.json", cols.toString());

            JSONArray cps = new JSONArray();
            for (MainActivity.CPOverlay co : cpOverlays) {
                CheckpointData d = co.data;
                JSONObject j = new JSONObject();
                j.put("id", d.id); j.put("lat", d.lat); j.put("lon", d.lon);
                j.put("title", d.title); j.put("radius", d.radiusMeters);
                j.put("taken", d.taken);
                j.put("radiusEnabled", d.radiusEnabled);
                j.put("hidden", d.hidden);
                j.put("color", d.color);
                j.put("iconStyle", d.iconStyle);
                j.put("pointScale", d.pointScale);
                j.put("alertEntry", d.alertEntry);
                j.put("alertDeep", d.alertDeep);
                j.put("alertExit", d.alertExit);
                j.put("takenColorEnabled", d.takenColorEnabled);
                j.put("takenColor", d.takenColor);
                // Several keys differ from their field names (gateMate, gateDir, minDist, desc).
                // These strings are the on-disk format, so renaming a field does not require
                // changing them.
                j.put("gateMate", d.gateMateCreatedAt);
                j.put("gateDir", d.gateDirectional);
                j.put("gateSide", d.gateSide);
                j.put("tracked", d.tracked);
                j.put("createdAt", d.createdAt);
                j.put("minDist", d.minDistanceM);
                // Null collectionId and description are left out rather than written as JSON null.
                if (d.collectionId != null) j.put("collectionId", d.collectionId);
                if (d.description != null) j.put("desc", d.description);
                cps.put(j);
            }
            writeUtf8(storage, "checkpoints.json", cps.toString());

            JSONObject ts = new JSONObject();
            for (MainActivity.TrackInfo ti : trackInfos) {
                if (ti.fileName == null) continue;
                JSONObject j = new JSONObject();
                j.put("id", ti.id); j.put("color", ti.color);
                j.put("visible", ti.visible); j.put("speedMode", ti.speedMode);
                j.put("name", ti.name);
                if (ti.collectionId != null) j.put("collectionId", ti.collectionId);
                // Negative style values are not written, so the key is simply absent for that
                // track.
                if (ti.styleWidth >= 0) j.put("styleWidth", ti.styleWidth);
                if (ti.styleOpacity >= 0) j.put("styleOpacity", ti.styleOpacity);
                if (ti.styleLineStyle >= 0) j.put("styleLineStyle", ti.styleLineStyle);
                // Tracks are keyed by fileName, so a later track with the same fileName replaces
                // the earlier entry.
                ts.put(ti.fileName, j);
            }
            writeUtf8(storage, "tracks_state.json", ts.toString());
        } catch (Exception ignored) {}
    }

    private static String readAllUtf8(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        // The try-with-resources block closes the stream even when read throws. The loop ends when
        // read returns -1, and the whole content is buffered in memory.
        try (InputStream src = in) {
            while ((n = src.read(buf)) > 0) bos.write(buf, 0, n);
        }
        return bos.toString("UTF-8");
    }

    private static void writeUtf8(AppStorage s, String name, String content)
            throws IOException {
        // The output stream is closed even if write fails, and the IOException passes to the
        // caller.
        try (OutputStream out = s.openWrite(name)) {
            out.write(content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }
}
