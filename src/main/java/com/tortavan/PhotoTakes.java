/*
 * Keeps, per folder key, a numbered list of takes of points with their attached photos, plus one
 * chain record per folder and at most one pending photo attachment, all in memory. take() appends
 * an entry and marks it a repeat when the folder already holds the same point; undoLast, clear,
 * moveFolder and dropFolder edit those lists. A photo is first recorded with setPending and
 * attached only by resolvePending, once the caller reports a non-empty file. toJson and fromJson
 * round-trip the whole state, and the static helpers decide double-tap suppression and build
 * gallery file names.
 */
package com.tortavan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ведение контрольных возвратов — модель без Android-зависимостей:
 * записи фиксаций по папкам, цепочка каждой папки и отложенная
 * привязка фото к фиксации. Сохраняется в JSON и читается из него.
 */
final class PhotoTakes {

    /** Интервал игнорирования сдвоенных тапов, мс. */
    static final long DOUBLE_TAP_MS = 1500;

    /**
     * One recorded take. id is a random UUID that is looked up across all folders; n is its number
     * within its own folder.
     */
    static final class Take {
        String id;
        int n;
        String pointId;
        String pointTitle;
        /** Время фиксации, мс. */
        long t;
        double lat;
        double lon;
        boolean gps;
        /** true, если эта точка уже встречалась в той же папке. */
        boolean repeat;
        /** Привязанные файлы. */
        List<Photo> photos = new ArrayList<>();
        /** Раскрытые этой фиксацией точки; {@code null} — не задано. */
        List<String> opens;
        boolean closed;
    }

    /**
     * Per-folder chain record: start is the root point passed to startChain, and active marks the
     * folder the chain is running on.
     */
    static final class Chain {
        String start;
        boolean active;
    }

    /**
     * One attached file; t is the time given by the caller and gallery keeps the fromGallery flag.
     */
    static final class Photo {
        String file;
        long t;
        boolean gallery;
    }

    /**
     * A photo waiting for its file: replaces names the already attached file it will overwrite, or
     * null to append.
     */
    static final class Pending {
        String takeId;
        String file;
        String replaces;
    }

    /**
     * Maps a folder key to its takes in insertion order; lists are created on demand by raw() and
     * are not kept sorted, so readers sort by n.
     */
    private final Map<String, List<Take>> folders = new LinkedHashMap<>();
    private final Map<String, Chain> chains = new LinkedHashMap<>();
    /**
     * Only one pending attachment is held; each setPending overwrites the previous one.
     */
    private Pending pending;

    // ---------- цепочки ----------

    /** Цепочка папки или null. */
    Chain chain(String collectionId) {
        return chains.get(collectionId);
    }

    /** Ключ папки, на которой цепочка сейчас ведётся, или null. */
    String activeChainKey() {
        // If several chains are active, as can happen after fromJson, the first in insertion order
        // is returned.
        for (Map.Entry<String, Chain> e : chains.entrySet()) {
            if (e.getValue().active) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Начать цепочку: становится единственной активной в проекте и
     * стартует с точки {@code root}.
     */
    void startChain(String collectionId, String root) {
        // Deactivating every chain first keeps at most one active; put then replaces any earlier
        // chain of this folder, which resets its start.
        for (Chain c : chains.values()) {
            c.active = false;
        }
        Chain c = new Chain();
        c.start = root;
        c.active = true;
        chains.put(collectionId, c);
    }

    /** Остановить цепочку; запись остаётся. */
    void stopChain(String collectionId) {
        Chain c = chains.get(collectionId);
        if (c != null) {
            c.active = false;
        }
    }

    // ---------- записи ----------

    /** Ключ папки по id; null превращается в пустую строку. */
    static String keyOf(String collectionId) {
        return collectionId == null ? "" : collectionId;
    }

    /**
     * Returns the folder's live list, creating and registering an empty one on first use so later
     * adds are visible through folders.
     */
    private List<Take> raw(String key) {
        List<Take> list = folders.get(key);
        if (list == null) {
            list = new ArrayList<>();
            folders.put(key, list);
        }
        return list;
    }

    /** Все записи папки, по номеру. */
    List<Take> takes(String collectionId) {
        List<Take> list = folders.get(collectionId);
        // Sorting a copy leaves the stored order untouched; an unknown folder gives an empty list
        // and is not created.
        List<Take> out = list == null ? new ArrayList<Take>() : new ArrayList<>(list);
        Collections.sort(out, new Comparator<Take>() {
            @Override
            public int compare(Take a, Take b) {
                return Integer.compare(a.n, b.n);
            }
        });
        return out;
    }

    /** max(n)+1 в папке, с 1. */
    int nextNumber(String collectionId) {
        // Example: numbers 1, 2 and 5 give 6; an empty or unknown folder gives 1. After undoLast
        // removes the top number, that number is handed out again.
        int max = 0;
        List<Take> list = folders.get(collectionId);
        if (list != null) {
            for (Take t : list) {
                if (t.n > max) {
                    max = t.n;
                }
            }
        }
        return max + 1;
    }

    /** Добавляет запись; возвращает ту же ссылку. */
    Take take(String collectionId, String pointId, String pointTitle,
            long time, double lat, double lon, boolean gpsFresh) {
        List<Take> list = raw(collectionId);
        // A repeat needs an earlier take in this folder with an equal pointId; a null pointId
        // never matches.
        boolean repeat = false;
        for (Take t : list) {
            if (t.pointId != null && t.pointId.equals(pointId)) {
                repeat = true;
                break;
            }
        }
        Take take = new Take();
        take.id = UUID.randomUUID().toString();
        // Computed before list.add, so the new take is not counted in its own number.
        take.n = nextNumber(collectionId);
        take.pointId = pointId;
        take.pointTitle = pointTitle;
        take.t = time;
        take.lat = lat;
        take.lon = lon;
        take.gps = gpsFresh;
        take.repeat = repeat;
        list.add(take);
        return take;
    }

    /** По id во всех папках или null. */
    Take find(String takeId) {
        if (takeId == null) {
            return null;
        }
        for (List<Take> list : folders.values()) {
            for (Take t : list) {
                if (takeId.equals(t.id)) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Ключ папки по id записи или null. */
    String folderOf(String takeId) {
        if (takeId == null) {
            return null;
        }
        for (Map.Entry<String, List<Take>> e : folders.entrySet()) {
            for (Take t : e.getValue()) {
                if (takeId.equals(t.id)) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /** Удалить последнюю запись с наибольшим n; вернуть её или null. */
    Take undoLast(String collectionId) {
        List<Take> list = folders.get(collectionId);
        if (list == null || list.isEmpty()) {
            return null;
        }
        // Strict > keeps the first take met among equal numbers; remove then drops that exact
        // object.
        Take last = list.get(0);
        for (Take t : list) {
            if (t.n > last.n) {
                last = t;
            }
        }
        list.remove(last);
        return last;
    }

    /** Удалить все записи папки; вернуть их (чистить фото). */
    List<Take> clear(String collectionId) {
        // Returns the removed list itself, not a copy; an unknown folder gives an empty list.
        List<Take> list = folders.remove(collectionId);
        return list == null ? new ArrayList<Take>() : list;
    }

    // ---------- привязка фото ----------

    void addPhoto(String takeId, String file, long time, boolean fromGallery) {
        Take t = find(takeId);
        if (t == null) {
            return;
        }
        t.photos.add(newPhoto(file, time, fromGallery));
    }

    private static Photo newPhoto(String file, long time, boolean fromGallery) {
        Photo p = new Photo();
        p.file = file;
        p.t = time;
        p.gallery = fromGallery;
        return p;
    }

    /** Удалить привязку к файлу; вернуть Photo или null. */
    Photo removePhoto(String takeId, String file) {
        Take t = find(takeId);
        if (t == null) {
            return null;
        }
        for (int i = 0; i < t.photos.size(); i++) {
            // Only the first photo with this file name is removed.
            if (t.photos.get(i).file.equals(file)) {
                return t.photos.remove(i);
            }
        }
        return null;
    }

    /** Заменить файл привязки; вернуть старый Photo. */
    Photo replacePhoto(String takeId, String oldFile, String newFile,
            long time, boolean fromGallery) {
        Take t = find(takeId);
        if (t == null) {
            return null;
        }
        for (int i = 0; i < t.photos.size(); i++) {
            if (t.photos.get(i).file.equals(oldFile)) {
                // set keeps the photo's position and returns the element it overwrote.
                return t.photos.set(i, newPhoto(newFile, time, fromGallery));
            }
        }
        return null;
    }

    /**
     * Перенести все записи одной папки в конец другой, перенумеровав их
     * по порядку после последнего номера папки-приёмника.
     */
    void moveFolder(String from, String to) {
        if (from.equals(to)) {
            return;
        }
        // takes() gives a copy sorted by n, so moved takes keep their relative order; the source
        // key is removed even when empty, and its chain entry is left in place.
        List<Take> src = takes(from);
        folders.remove(from);
        if (src.isEmpty()) {
            return;
        }
        List<Take> dst = raw(to);
        // Example: if the target holds 1 to 4 and the source holds 2 and 5, they become 5 and 6 in
        // the target.
        int n = nextNumber(to);
        for (Take t : src) {
            t.n = n++;
            dst.add(t);
        }
    }

    /** Удалить папку вместе с её цепочкой; вернуть удалённые записи (чистить фото). */
    List<Take> dropFolder(String collectionId) {
        // Unlike clear, this also discards the folder's chain record.
        chains.remove(collectionId);
        return clear(collectionId);
    }

    // ---------- отложенная фотка ----------

    /**
     * Отложенная фотка: привязка фиксируется только после появления
     * файла. {@code replaces} — файл, заменяемый на повторе.
     */
    Pending pending() {
        return pending;
    }

    void setPending(String takeId, String file, String replaces) {
        Pending p = new Pending();
        p.takeId = takeId;
        p.file = file;
        p.replaces = replaces;
        this.pending = p;
    }

    void clearPending() {
        this.pending = null;
    }

    /**
     * Фиксирует отложенную привязку. Возвращает Photo или null
     * (нет отложенной, нулевой размер файла или запись не найдена).
     */
    Photo resolvePending(long size, long now, boolean fromGallery) {
        // Pending is cleared before any check, so every call consumes it, even one that returns
        // null.
        Pending p = pending;
        pending = null;
        // size is the caller's file size; zero or less drops the attachment.
        if (p == null || size <= 0 || find(p.takeId) == null) {
            return null;
        }
        // With replaces set and the old file found, the new file takes its index; if the old file
        // is no longer attached, control falls through and the file is appended.
        if (p.replaces != null) {
            Photo h = replacePhoto(p.takeId, p.replaces, p.file, now, fromGallery);
            if (h != null) {
                return find(p.takeId).photos.get(indexOf(p.takeId, p.file));
            }
        }
        // addPhoto appends, so the last element is the new photo.
        addPhoto(p.takeId, p.file, now, fromGallery);
        List<Photo> list = find(p.takeId).photos;
        return list.get(list.size() - 1);
    }

    /**
     * Falls back to the last index when the file is absent; here it runs right after replacePhoto
     * put the file in.
     */
    private int indexOf(String takeId, String file) {
        Take t = find(takeId);
        for (int i = 0; i < t.photos.size(); i++) {
            if (t.photos.get(i).file.equals(file)) {
                return i;
            }
        }
        return t.photos.size() - 1;
    }

    // ---------- JSON ----------

    JSONObject toJson() {
        try {
            JSONObject root = new JSONObject();
            // Format marker written on every save; fromJson does not read it.
            root.put("version", 1);
            JSONObject f = new JSONObject();
            for (Map.Entry<String, List<Take>> e : folders.entrySet()) {
                JSONArray arr = new JSONArray();
                for (Take t : e.getValue()) {
                    JSONObject o = new JSONObject();
                    o.put("id", t.id);
                    o.put("n", t.n);
                    o.put("pointId", t.pointId);
                    o.put("pointTitle", t.pointTitle);
                    o.put("t", t.t);
                    o.put("lat", t.lat);
                    o.put("lon", t.lon);
                    o.put("gps", t.gps);
                    o.put("repeat", t.repeat);
                    JSONArray ph = new JSONArray();
                    for (Photo p : t.photos) {
                        JSONObject jp = new JSONObject();
                        jp.put("file", p.file);
                        jp.put("t", p.t);
                        jp.put("gallery", p.gallery);
                        ph.put(jp);
                    }
                    o.put("photos", ph);
                    // Written only when set, so a null list and an empty list stay distinct after
                    // a round trip.
                    if (t.opens != null) {
                        JSONArray opens = new JSONArray();
                        for (String n : t.opens) {
                            opens.put(n);
                        }
                        o.put("opens", opens);
                    }
                    if (t.closed) {
                        o.put("closed", true);
                    }
                    arr.put(o);
                }
                f.put(e.getKey(), arr);
            }
            root.put("folders", f);
            // Chains are omitted when there are none; a null start is written as an empty string
            // and reads back as empty, not null.
            if (!chains.isEmpty()) {
                JSONObject c = new JSONObject();
                for (Map.Entry<String, Chain> e : chains.entrySet()) {
                    JSONObject o = new JSONObject();
                    o.put("start", e.getValue().start == null ? "" : e.getValue().start);
                    o.put("active", e.getValue().active);
                    c.put(e.getKey(), o);
                }
                root.put("chains", c);
            }
            if (pending != null) {
                JSONObject p = new JSONObject();
                p.put("takeId", pending.takeId);
                p.put("file", pending.file);
                if (pending.replaces != null) {
                    p.put("replaces", pending.replaces);
                }
                root.put("pending", p);
            }
            return root;
        } catch (JSONException e) {
            // JSONException is checked in org.json, so it is rethrown unchecked and callers need
            // no handler.
            throw new IllegalStateException(e);
        }
    }

    static PhotoTakes fromJson(JSONObject o) {
        PhotoTakes out = new PhotoTakes();
        if (o == null) {
            return out;
        }
        JSONObject f = o.optJSONObject("folders");
        if (f != null) {
            Iterator<String> keys = f.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // A folder value that is not an array is skipped; raw() registers the key even if
                // every take in it fails to parse.
                JSONArray arr = f.optJSONArray(k);
                if (arr == null) {
                    continue;
                }
                List<Take> list = out.raw(k);
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        list.add(parseTake(arr.getJSONObject(i)));
                    } catch (JSONException e) {
                        // битую запись пропускаем, остальные читаем дальше
                    }
                }
            }
        }
        JSONObject c = o.optJSONObject("chains");
        if (c != null) {
            Iterator<String> keys = c.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                JSONObject oo = c.optJSONObject(k);
                if (oo == null) {
                    continue;
                }
                Chain ch = new Chain();
                // Missing fields default to an empty start and an inactive chain.
                ch.start = oo.optString("start", "");
                ch.active = oo.optBoolean("active", false);
                out.chains.put(k, ch);
            }
        }
        JSONObject p = o.optJSONObject("pending");
        if (p != null) {
            String id = p.optString("takeId", "");
            String file = p.optString("file", "");
            // Both a take id and a file name are required, or nothing is restored; the take itself
            // is checked later, when resolvePending looks it up.
            if (!id.isEmpty() && !file.isEmpty()) {
                // isNull is true for a missing key and for JSON null, and both give null, meaning
                // append rather than replace.
                String ph = !p.isNull("replaces") ? p.optString("replaces", null) : null;
                out.setPending(id, file, ph);
            }
        }
        return out;
    }

    private static Take parseTake(JSONObject o) throws JSONException {
        Take t = new Take();
        // These keys are required; a missing or mistyped one throws, and the take is skipped.
        // repeat, photos, opens and closed are optional, and so are pointId and pointTitle, which
        // toJson leaves out when null.
        t.id = o.getString("id");
        t.n = o.getInt("n");
        t.pointId = o.isNull("pointId") ? null : o.getString("pointId");
        t.pointTitle = o.isNull("pointTitle") ? null : o.getString("pointTitle");
        t.t = o.getLong("t");
        t.lat = o.getDouble("lat");
        t.lon = o.getDouble("lon");
        t.gps = o.getBoolean("gps");
        t.repeat = o.optBoolean("repeat", false);
        JSONArray ph = o.optJSONArray("photos");
        if (ph != null) {
            for (int i = 0; i < ph.length(); i++) {
                // A malformed photo throws out of parseTake, so the whole take is skipped, not
                // just that photo.
                JSONObject jp = ph.getJSONObject(i);
                t.photos.add(newPhoto(jp.getString("file"),
                        jp.getLong("t"), jp.optBoolean("gallery", false)));
            }
        }
        JSONArray opens = o.optJSONArray("opens");
        if (opens != null) {
            t.opens = new ArrayList<>();
            for (int i = 0; i < opens.length(); i++) {
                t.opens.add(opens.optString(i, ""));
            }
        }
        // Absent means false, matching toJson, which writes closed only when true.
        t.closed = o.optBoolean("closed", false);
        return t;
    }

    // ---------- чистые помощники ----------

    /** Истина, если lastMs задан (не отрицателен) и прошло меньше порога миллисекунд. */
    static boolean tooSoon(long lastMs, long nowMs) {
        // Example: lastMs 1000 and nowMs 2400 give 1400 < 1500, so true; nowMs 2500 gives false. A
        // negative lastMs means no earlier tap and always gives false.
        return lastMs >= 0 && nowMs - lastMs < DOUBLE_TAP_MS;
    }

    /**
     * Имя файла: {@code NN_Название_HHMMSS.jpg}. Запрещённые символы
     * меняются на «-», имя ужимается до 40 символов. NN — номер записи.
     */
    static String galleryFileName(int n, String pointTitle, long time, TimeZone tz) {
        StringBuilder sb = new StringBuilder();
        String title = pointTitle == null ? "" : pointTitle;
        for (int i = 0; i < title.length(); i++) {
            char c = title.charAt(i);
            // Each forbidden or control character becomes one '-', so the title keeps its length
            // before trimming.
            if ("\\/:*?\"<>|".indexOf(c) >= 0 || Character.isISOControl(c)) {
                sb.append('-');
            } else {
                sb.append(c);
            }
        }
        // Trimming runs after replacement, so a title of only spaces falls back to the fixed
        // default name.
        String name = sb.toString().trim();
        if (name.isEmpty()) {
            name = "точка";
        }
        if (name.length() > 40) {
            // The 40-char limit counts UTF-16 chars of the cleaned title only, not of the whole
            // file name.
            name = name.substring(0, 40);
        }
        // A new formatter is built per call and set to the caller's zone, so the time shows the
        // clock in that zone.
        SimpleDateFormat hms = new SimpleDateFormat("HHmmss", Locale.US);
        hms.setTimeZone(tz);
        // %02d pads but does not cut: 7 becomes 07, 123 stays 123. Example: n 7, title a/b at
        // 14:05:09 gives 07_a-b_140509.jpg.
        return String.format(Locale.US, "%02d_%s_%s.jpg", n, name,
                hms.format(new Date(time)));
    }
}
