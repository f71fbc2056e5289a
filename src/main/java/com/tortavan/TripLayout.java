/*
 * Keeps two ordered lists of dashboard item settings, one for full mode and one for half mode,
 * together with defaults, editing helpers and a JSON round trip. Each item's width is counted in
 * sixths of a row, and rows() packs items greedily into rows of at most six sixths, dropping
 * calculator items when there is no schedule. The editing helpers move, hide, show and find work
 * on the live lists in place, so callers see changes at once. copy() goes through toJson and
 * fromJson to get new Item objects. Parsing drops unknown and duplicate kinds, falls back to
 * defaults for other unknown values, and clamps decimals.
 */
package com.tortavan;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Раскладка элементов дашборда поездки: отдельные списки для режимов full и half.
 *  <p>Ширина задаётся на уровне элемента, а в строки элементы упаковываются
 *  переносом ({@link #rows}). */
final class TripLayout {

    /** Ширина элемента в шестых долях строки: THIRD — треть, HALF — половина,
     *  FULL — вся строка. */
    enum Width {
        /**
         * The sixths are chosen so that three THIRDs, two HALFs or one FULL fill a row of 6
         * exactly; HALF plus THIRD makes 5 and leaves one sixth empty.
         */
        THIRD(2, "third"), HALF(3, "half"), FULL(6, "full");
        final int sixths; final String json;
        Width(int sixths, String json) { this.sixths = sixths; this.json = json; }
        /**
         * Linear scan comparing the json strings; a null or unrecognised string matches no
         * constant and falls through to THIRD.
         */
        static Width fromJson(String s) {
            for (Width w : values()) if (w.json.equals(s)) return w;
            return THIRD;   // неизвестное значение → треть
        }
    }

    /** Размер шрифта элемента. */
    enum Size {
        S, M, XL;
        /**
         * Matches the constant name exactly, so "s" or "xl" in lower case fall back to S.
         */
        static Size fromJson(String s) {
            for (Size z : values()) if (z.name().equals(s)) return z;
            return S;
        }
    }

    /** Элементы дашборда. */
    enum Kind {
        segmentDistance, totalDistance,
        clock, elapsed,
        avgTotal, avgSegment, speed, maxSpeed,
        turnNumber, course,
        altitude, climb,
        coords,
        stopwatch,              // секундомер
        countdown,              // обратный отсчёт
        loss,                   // потерянное время (блуждание)
        calcRemaining,          // калькулятор: остаток по графику
        calcNeededAvg,          // калькулятор: нужная средняя
        calcDelta;              // калькулятор: опережение / отставание

        /** Элемент показывает расстояние. */
        boolean isDistance() { return this == segmentDistance || this == totalDistance
                || this == countdown || this == calcRemaining; }
        /** Элемент калькулятора: показывается только при заданном графике. */
        boolean isCalc() { return this == calcRemaining || this == calcNeededAvg || this == calcDelta; }
        /**
         * Unlike the other fromJson methods, this returns null instead of a default, and parseList
         * uses that null to drop the whole entry.
         */
        static Kind fromJson(String s) {
            if (s == null) return null;
            for (Kind k : values()) if (k.name().equals(s)) return k;
            return null;  // неизвестный тип
        }
    }

    /** Формат координат: градусы, градусы-минуты, градусы-минуты-секунды. */
    enum CoordFormat {
        DD("dd"), DM("dm"), DMS("dms");
        final String json;
        CoordFormat(String json) { this.json = json; }
        static CoordFormat fromJson(String s) {
            for (CoordFormat f : values()) if (f.json.equals(s)) return f;
            return DD;
        }
    }

    /** Настройка одного элемента: ширина, размер, единица, знаки после запятой
     *  ({@code decimals} — 0..3) и формат координат. */
    static final class Item {
        Kind kind;
        Width width = Width.THIRD;
        Size size = Size.S;
        TripFormat.Unit unit = TripFormat.Unit.KM;
        /**
         * Starts at 3, the same value parseList uses when "decimals" is missing.
         */
        int decimals = 3;
        CoordFormat coordFormat = CoordFormat.DD;
    }

    /** Элементы в порядке раскладки. */
    final List<Item> full = new ArrayList<>();
    /**
     * Both lists are final but mutable: the static helpers and holders of Items returned by find
     * change them in place.
     */
    final List<Item> half = new ArrayList<>();

    /**
     * decimals and coordFormat keep the Item field defaults, 3 and DD.
     */
    private static Item item(Kind k, Width w, Size s, TripFormat.Unit u) {
        Item i = new Item();
        i.kind = k;
        i.width = w;
        i.size = s;
        i.unit = u;
        return i;
    }

    /**
     * Full mode gives four rows: two FULL XL distance rows, then two rows of two HALF items. Half
     * mode gives two rows: HALF plus HALF makes 6, then three THIRDs make another 6.
     */
    static TripLayout defaults() {
        TripLayout l = new TripLayout();
        l.full.add(item(Kind.segmentDistance, Width.FULL, Size.XL, TripFormat.Unit.M));
        l.full.add(item(Kind.totalDistance, Width.FULL, Size.XL, TripFormat.Unit.KM));
        l.full.add(item(Kind.clock, Width.HALF, Size.S, TripFormat.Unit.KM));
        l.full.add(item(Kind.elapsed, Width.HALF, Size.S, TripFormat.Unit.KM));
        l.full.add(item(Kind.avgTotal, Width.HALF, Size.S, TripFormat.Unit.KM));
        l.full.add(item(Kind.avgSegment, Width.HALF, Size.S, TripFormat.Unit.KM));
        l.half.add(item(Kind.segmentDistance, Width.HALF, Size.XL, TripFormat.Unit.M));
        l.half.add(item(Kind.avgSegment, Width.HALF, Size.M, TripFormat.Unit.KM));
        l.half.add(item(Kind.totalDistance, Width.THIRD, Size.S, TripFormat.Unit.KM));
        l.half.add(item(Kind.speed, Width.THIRD, Size.S, TripFormat.Unit.KM));
        l.half.add(item(Kind.avgTotal, Width.THIRD, Size.S, TripFormat.Unit.KM));
        return l;
    }

    /** Раскладка элементов в строки по шесть шестых; элементы калькулятора
     *  без графика пропускаются. */
    static List<List<Item>> rows(List<Item> items, boolean hasSchedule) {
        List<List<Item>> rows = new ArrayList<>();
        List<Item> cur = null;
        int used = 0;
        for (Item i : items) {
            // A skipped calculator item takes no width, so the items after it close up.
            if (i.kind.isCalc() && !hasSchedule) continue;
            // A new row starts when none exists yet or when the item would push the row past 6.
            // For widths HALF, THIRD, THIRD, FULL: 3, then 5, then 7 > 6 opens a row at 2, then 8
            // > 6 opens another, giving [HALF, THIRD], [THIRD], [FULL]. Items are never reordered
            // to fill gaps.
            if (cur == null || used + i.width.sixths > 6) {
                cur = new ArrayList<>();
                rows.add(cur);
                used = 0;
            }
            cur.add(i);
            used += i.width.sixths;
        }
        return rows;
    }

    /** Ссылка на элемент для настройки — сам объект из списка (редактировать на месте). */
    Item find(Kind k, boolean preferHalf) {
        // Searches the preferred list first and then the other one. It returns the stored object
        // itself, so edits change the layout directly. It returns null if neither list has the
        // kind.
        List<Item> a = preferHalf ? half : full, b = preferHalf ? full : half;
        for (Item i : a) if (i.kind == k) return i;
        for (Item i : b) if (i.kind == k) return i;
        return null;
    }

    /**
     * Display names for the settings UI; the default branch returns the constant name for any kind
     * without a case.
     */
    static String name(Kind k) {
        switch (k) {
            case segmentDistance: return "Пробег со сброса";
            case totalDistance: return "Общий пробег";
            case clock: return "Время";
            case elapsed: return "Со старта";
            case avgTotal: return "Средняя со старта";
            case avgSegment: return "Средняя участка";
            case speed: return "Скорость";
            case maxSpeed: return "Макс. скорость";
            case turnNumber: return "Номер поворота";
            case course: return "Курс";
            case altitude: return "Высота";
            case climb: return "Набор / сброс высоты";
            case coords: return "Координаты";
            case stopwatch: return "Секундомер";
            case countdown: return "Обратный отсчёт";
            case loss: return "Потеря (блуждание)";
            case calcRemaining: return "Осталось по графику";
            case calcNeededAvg: return "Нужная средняя";
            case calcDelta: return "Опережение / отставание";
            default: return k.name();
        }
    }

    /** Глубокая копия через JSON. */
    TripLayout copy() { return fromJson(toJson()); }

    /** Типы элементов, которых нет в списке. */
    static List<Kind> hidden(List<Item> list) {
        // Returns the missing kinds in enum declaration order; the labelled continue skips the add
        // as soon as a match is found.
        List<Kind> out = new ArrayList<>();
        kinds: for (Kind k : Kind.values()) {
            for (Item i : list) if (i.kind == k) continue kinds;
            out.add(k);
        }
        return out;
    }

    /** Переставить элемент; неверные индексы игнорируются. */
    static void move(List<Item> list, int from, int to) {
        // After remove, the later indices shift down, so the item lands at index to in the final
        // list. For [A,B,C,D], move(0,2) gives [B,C,D] and then [B,C,A,D].
        if (from < 0 || from >= list.size() || to < 0 || to >= list.size() || from == to) return;
        list.add(to, list.remove(from));
    }

    /** Убрать элемент типа k; пробег со сброса не скрывается. */
    static void hide(List<Item> list, Kind k) {
        // segmentDistance can never be removed here. Only the first matching item is removed;
        // parseList and show do not add a second item of the same kind.
        if (k == Kind.segmentDistance) return;
        for (int i = 0; i < list.size(); i++) if (list.get(i).kind == k) { list.remove(i); return; }
    }

    /** Показать: в конец списка, третью ширины и мелким; пробег со сброса
     *  и обратный отсчёт — в метрах. */
    static void show(List<Item> list, Kind k) {
        // Does nothing if the kind is already present, which keeps one item per kind.
        for (Item i : list) if (i.kind == k) return;
        boolean meters = k == Kind.segmentDistance || k == Kind.countdown;
        list.add(item(k, Width.THIRD, Size.S,
                meters ? TripFormat.Unit.M : TripFormat.Unit.KM));
    }

    JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            // The version field is written as 1; fromJson reads only the two lists.
            o.put("v", 1);
            o.put("full", listToJson(full));
            o.put("half", listToJson(half));
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);   // put целых/строк не кидает
        }
    }

    private static JSONArray listToJson(List<Item> items) throws JSONException {
        JSONArray a = new JSONArray();
        for (Item i : items) {
            JSONObject o = new JSONObject();
            // kind and size are written by constant name, and width, unit and coordFormat by their
            // json strings, mirroring the matching fromJson methods.
            o.put("kind", i.kind.name());
            o.put("width", i.width.json);
            o.put("size", i.size.name());
            o.put("unit", i.unit.json);
            o.put("decimals", i.decimals);
            o.put("coordFormat", i.coordFormat.json);
            a.put(o);
        }
        return a;
    }

    /** Разбор: неизвестные значения заменяются дефолтом. */
    static TripLayout fromJson(JSONObject o) {
        TripLayout l = new TripLayout();
        // optJSONArray gives null for a missing or non-array value, and parseList then leaves the
        // list empty.
        parseList(o.optJSONArray("full"), l.full);
        parseList(o.optJSONArray("half"), l.half);
        return l;
    }

    private static void parseList(JSONArray a, List<Item> out) {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (o == null) continue;
            // элемент неизвестного типа выкидывается целиком; повторы по kind пропускаются
            Kind k = Kind.fromJson(o.optString("kind", null));
            if (k == null) continue;
            boolean dup = false;
            // The earlier entry wins: if "speed" appears twice, the first entry's settings are
            // kept.
            for (Item e : out) if (e.kind == k) { dup = true; break; }
            if (dup) continue;
            Item it = new Item();
            it.kind = k;
            // The fallback strings for missing keys are the same values each fromJson falls back
            // to.
            it.width = Width.fromJson(o.optString("width", "third"));
            it.size = Size.fromJson(o.optString("size", "S"));
            it.unit = TripFormat.Unit.fromJson(o.optString("unit", "km"));
            // Clamped to 0..3: 7 becomes 3, -1 becomes 0, and a missing value becomes 3.
            it.decimals = Math.max(0, Math.min(3, o.optInt("decimals", 3)));
            it.coordFormat = CoordFormat.fromJson(o.optString("coordFormat", "dd"));
            out.add(it);
        }
    }
}
