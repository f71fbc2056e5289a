/*
 * Decides for each GPS fix whether the bearing can be trusted. It uses a speed threshold that is
 * higher while frozen than while thawed, so the state does not flicker near the limit. apply is
 * pure: the caller passes the returned state back as prev for the next fix, starting from INITIAL.
 */
package com.tortavan;

/**
 * Заморозка азимута на малой скорости с гистерезисом (триггер Шмитта).
 *
 * При speedAccuracy > 0 азимут ненадёжен, пока speed <= k * speedAccuracy, где
 * k = ACCURACY_RATIO_FREEZE в оттаявшем состоянии и ACCURACY_RATIO_RESUME в замороженном.
 * Без speedAccuracy используются фиксированные пороги
 * {@value #FALLBACK_FREEZE_MPS} / {@value #FALLBACK_RESUME_MPS} м/с.
 * Пока азимут ненадёжен, вместо сырого берётся последний хороший.
 *
 * Чистая static-логика без Android-context.
 */
final class BearingFreeze {

    /** Пороги без speedAccuracy: заморозка при speed <= 0.6 м/с, разморозка при speed >= 1.2 м/с. */
    static final float FALLBACK_FREEZE_MPS = 0.6f;
    static final float FALLBACK_RESUME_MPS = 1.2f;

    /** Заморозка, пока speed <= ACCURACY_RATIO_FREEZE * speedAccuracy. */
    static final float ACCURACY_RATIO_FREEZE = 1.0f;
    /** Разморозка, только когда speed > ACCURACY_RATIO_RESUME * speedAccuracy (> FREEZE → гистерезис). */
    static final float ACCURACY_RATIO_RESUME = 2.0f;

    private BearingFreeze() {}

    /** Состояние фильтра между фиксами. */
    static final class State {
        final boolean frozen;
        final boolean hasGoodBearing;
        final float lastGoodBearing;
        State(boolean frozen, boolean hasGoodBearing, float lastGoodBearing) {
            this.frozen = frozen; this.hasGoodBearing = hasGoodBearing; this.lastGoodBearing = lastGoodBearing;
        }
    }

    /**
     * Starts thawed with no good bearing, so unreliable fixes before the first reliable one report
     * known=false.
     */
    static final State INITIAL = new State(false, false, 0f);

    /** Результат обработки одного bearing-фикса. */
    static final class Result {
        final State state;
        /** Если ненадёжен и известен хороший азимут — используем его ВМЕСТО сырого. */
        final boolean useLastGoodBearing;
        /** false только когда ненадёжен и хорошего ещё никогда не было. */
        final boolean known;
        Result(State state, boolean useLastGoodBearing, boolean known) {
            this.state = state; this.useLastGoodBearing = useLastGoodBearing; this.known = known;
        }
    }

    /**
     * @param hasSpeed         есть ли скорость (без неё считается 0)
     * @param speed            скорость (м/с)
     * @param hasSpeedAccuracy есть ли speedAccuracy; без неё (или при значении <= 0) — фиксированные пороги
     * @param speedAccuracy    точность скорости (м/с)
     */
    static Result apply(State prev,
                        boolean hasBearing, float bearing,
                        boolean hasSpeed, float speed,
                        boolean hasSpeedAccuracy, float speedAccuracy) {
        boolean reliable;
        if (!hasBearing) {
            reliable = false;
        } else {
            // A missing speed counts as 0, which is at or below every threshold, so such fixes are
            // never reliable.
            float s = hasSpeed ? speed : 0f;
            if (hasSpeedAccuracy && speedAccuracy > 0f) {
                // With accuracy 0.5 m/s, a thawed fix at 0.6 m/s is reliable because 0.6 > 0.5.
                // Once frozen, it stays unreliable until speed exceeds 1.0 m/s.
                float k = prev.frozen ? ACCURACY_RATIO_RESUME : ACCURACY_RATIO_FREEZE;
                reliable = !(s <= k * speedAccuracy);
            } else {
                // Нет оценки шума скорости: фиксированные пороги, из замороженного состояния
                // выходим только при скорости >= FALLBACK_RESUME_MPS.
                reliable = false;
                // When thawed, a fix is reliable if speed > 0.6. When frozen, it is reliable only
                // if speed >= 1.2. A fix at 0.9 m/s keeps whichever state it found.
                if (!(prev.frozen ? s < FALLBACK_RESUME_MPS : s <= FALLBACK_FREEZE_MPS))
                    reliable = true;
            }
        }
        if (reliable) {
            // A reliable fix thaws the filter and becomes the new last good bearing; the raw
            // bearing is used as is.
            return new Result(new State(false, true, bearing), false, true);
        } else {
            // Any unreliable fix, including one without a bearing, freezes the state and leaves
            // the last good bearing unchanged.
            State next = new State(true, prev.hasGoodBearing, prev.lastGoodBearing);
            return new Result(next, prev.hasGoodBearing, prev.hasGoodBearing);
        }
    }
}
