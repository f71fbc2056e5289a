package com.tortavan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Чистые форматтеры Калькулятора поездки. Без Android.
 *  Десятичная запятая, округление HALF_UP. */
final class TripFormat {
    private TripFormat() {
    }

    /** Единица отображения дистанции; {@code json} — ключ для сохранения. */
    enum Unit {
        M("m"), KM("km"), KM_M("km_m");

        final String json;

        Unit(String json) {
            this.json = json;
        }

        static Unit fromJson(String s) {
            // An unknown key, or null, falls back to KM.
            for (Unit u : values()) if (u.json.equals(s)) return u;
            return KM;
        }
    }

    /** Дистанция в выбранной единице; отрицательные и NaN показываются как 0. */
    static String distance(double meters, Unit unit, int decimalsKm) {
        // NaN and negative values both fail > 0 and become 0.
        if (!(meters > 0)) meters = 0;
        switch (unit) {
            case M:
                return roundHalfUp(meters) + " м";
            case KM_M: {
                long total = roundHalfUp(meters);
                // For example, 12345.6 rounds to 12346, shown as "12 км 346 м". Below 1000 only
                // metres are shown.
                return total < 1000 ? total + " м" : total / 1000 + " км " + total % 1000 + " м";
            }
            case KM:
            default:
                // The number of decimals is clamped to 0..3.
                int d = Math.max(0, Math.min(3, decimalsKm));
                // BigDecimal(double) takes the exact binary value before HALF_UP. For example,
                // 1250 m with one decimal gives "1,3 км".
                String v = new BigDecimal(meters).divide(BigDecimal.valueOf(1000))
                        .setScale(d, RoundingMode.HALF_UP).toPlainString();
                return v.replace('.', ',') + " км";
        }
    }

    private static long roundHalfUp(double v) {
        return new BigDecimal(v).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    /** Длительность «ч:мм:сс»; отрицательная показывается как 0. Со знаком — {@link
     *  #signedDuration}. */
    static String duration(long ms) {
        long s = Math.max(0, ms) / 1000;
        // Hours do not wrap at 24: 90061000 ms gives "25:01:01".
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    /** Время суток «ЧЧ:мм:сс» в заданном часовом поясе. */
    static String clock(long epochMs, TimeZone tz) {
        // Each call creates its own formatter, so no mutable formatter is shared between threads.
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss", Locale.US);
        f.setTimeZone(tz);
        return f.format(new Date(epochMs));
    }

    /** Скорость с одним знаком после запятой; для NaN/Infinite — «—». */
    static String speed(double kmh) {
        // This covers the NaN returned by neededAvgKmh.
        if (Double.isNaN(kmh) || Double.isInfinite(kmh)) return "—";
        return new BigDecimal(kmh).setScale(1, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /** Длительность со знаком: «±м:сс», от часа — «±ч:мм:сс»; ноль и больше — с «+». */
    static String signedDuration(long ms) {
        String sign = ms < 0 ? "−" : "+";   // U+2212, а не ASCII «-»
        // Seconds are truncated, so -999 ms gives "−0:00".
        long s = Math.abs(ms) / 1000;
        if (s >= 3600)
            return sign + String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
        return sign + String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** Подпись отрезка, по которому считается средняя скорость:
     *  от старта — «старт · дистанция»; иначе — «№N · время от старта · дистанция». */
    static String avgSegmentSub(TripSession s) {
        String dist = distance(s.avgDistM(), Unit.KM, 2);
        // An averaging point at or before the start means the segment begins at the start.
        if (s.avgSinceMs() <= s.startMs()) return "старт · " + dist;
        return "№" + TripSession.shown(s.avgSinceTurn()) + " · " + duration(s.avgSinceMs() - s.startMs())
                + " · " + dist;
    }
}
