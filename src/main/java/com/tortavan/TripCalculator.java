package com.tortavan;

/** Чистая математика Калькулятора поездки. Без Android.
 *  Три величины Дистанция · Ср.скор · Время, связанные формулами; недостающая считается
 *  по двум другим. Скорости — км/ч. */
final class TripCalculator {
    private TripCalculator() {
    }

    enum Solve {DISTANCE, AVG, DURATION}

    /**
     * Считает величину {@code what} по двум другим и возвращает
     * [distanceM, avgKmh, durationMs].
     * {@code null} — исходных значений не хватает (не положительные).
     */
    static double[] solve(Solve what, double distM, double avgKmh, long durationMs) {
        // Only the argument chosen by what is overwritten; the other two are returned unchanged.
        switch (what) {
            case DISTANCE:   // дистанция по скорости и времени
                // !(x > 0) rejects NaN as well as zero and negative values.
                if (!(avgKmh > 0) || durationMs <= 0) return null;
                // km/h ÷ 3.6 gives m/s. For example, 36 km/h over 600000 ms is 10 m/s × 600 s =
                // 6000 m.
                distM = avgKmh / 3.6 * (durationMs / 1000.0);
                break;
            case DURATION:   // время по дистанции и скорости
                if (!(distM > 0) || !(avgKmh > 0)) return null;
                // For example, 6000 m at 36 km/h is 600 s, giving 600000 ms after rounding to
                // whole ms.
                durationMs = Math.round(distM / (avgKmh / 3.6) * 1000);
                break;
            case AVG:        // скорость по дистанции и времени
                if (!(distM > 0) || durationMs <= 0) return null;
                avgKmh = distM / (durationMs / 1000.0) * 3.6;
                break;
            default:
                return null;
        }
        // durationMs is returned as a double inside the array.
        return new double[]{distM, avgKmh, durationMs};
    }

    /** План поездки: сколько ехать, откуда и к какому времени успеть. */
    static final class Schedule {
        double distM;        // длина маршрута
        double startTotalM;  // общий пробег в момент старта
        long startMs;        // время старта
        long arriveMs;       // плановое время прибытия
    }

    /** Проедено с момента старта (не в минусе). */
    private static double drivenM(Schedule s, double totalNowM) {
        // A total below the starting reading counts as nothing driven.
        return Math.max(0, totalNowM - s.startTotalM);
    }

    /** Осталось по маршруту (м, не в минусе). */
    static double remainingM(Schedule s, double totalNowM) {
        return Math.max(0, s.distM - drivenM(s, totalNowM));
    }

    /** Нужная ср.скорость, чтобы успеть к плановому времени (км/ч); NaN — уже проехали всё
     *  или время прибытия уже прошло. */
    static double neededAvgKmh(Schedule s, double totalNowM, long nowMs) {
        double rem = remainingM(s, totalNowM);
        long left = s.arriveMs - nowMs;
        // Returns NaN rather than infinity or a negative speed.
        if (left <= 0 || rem <= 0) return Double.NaN;
        return rem / (left / 1000.0) * 3.6;
    }

    /**
     * Отклонение от плана в мс: >0 ⇒ впереди плана, &lt;0 ⇒ отстаёшь. Плановое время на
     * проеханную часть = planned × (проехано/дистанция); из него вычитается фактически
     * прошедшее время nowMs − startMs.
     * 0, если плана нет (непоputожительное плановое время или дистанция).
     */
    static long deltaMs(Schedule s, double totalNowM, long nowMs) {
        long planned = s.arriveMs - s.startMs;
        if (planned <= 0 || !(s.distM > 0)) return 0;
        // For example, with distM 10000, a 1000000 ms plan and 5000 m driven, the plan is 500000.
        // With 400000 ms elapsed the result is +100000, ahead of plan.
        double plannedMs = drivenM(s, totalNowM) / s.distM * planned;
        return Math.round(plannedMs - (nowMs - s.startMs));
    }
}
