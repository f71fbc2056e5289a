package com.tortavan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Состояние одной поездки и её операции. Чистая модель без Android:
 * старт/финиш, отметки, суммарный километраж, километраж на отрезке и обратный отсчёт,
 * средние скорости (поездка/отрезок), максимальная скорость, набор и сброс высоты,
 * секундомер, расписание (расчёт — в TripCalculator), журнал для undo/redo и JSON.
 */
final class TripSession {

    /** Все отметки маршрута (между ними едут — перегоны), порядок добавления. */
    private final List<Mark> marks = new ArrayList<>();

    /** Трек маршрута: [lat, lon], с прореживанием по TRACE_MIN_STEP_M. */
    private final List<double[]> trace = new ArrayList<>();
    private static final double TRACE_MIN_STEP_M = 15.0;

    private long startMs;              // старт поездки
    private long finishMs;             // момент финиша (0 пока идёт поездка)
    private boolean running;

    /** Пройдено с последней отметки (или со старта), м. */
    private double segmentM;
    /** Суммарный километраж, м. */
    private double totalM;
    /** Номер последней отметки (старт = 0). */
    private int turn;

    /** Начало отрезка средней скорости (со старта или с последнего сброса). */
    private long avgSinceMs;
    private double avgDistM;
    private int avgSinceTurn;        // отметка, с которой идёт текущий отрезок средней

    private TripCalculator.Schedule schedule;   // расписание

    private Action pendingSplit;       // отметка, к перегону которой ещё относится часть текущего шага

    // ---- свободный секундомер и обратный отсчёт ----
    private long swStartMs = -1;       // начало текущего пробега секундомера (-1 = стоит)
    private long swAccumMs;            // накоплено до паузы
    private double countdownTargetM;   // цель обратного отсчёта, м (0 = выкл)

    // телеметрия
    private double maxKmh;              // максимальная скорость
    private double climbUpM;            // подъёмы, м
    private double climbDownM;          // спуски, м
    private double altRef = Double.NaN; // база для гистерезиса высоты
    private static final double CLIMB_HYSTERESIS_M = 8.0;

    /** Тип действия журнала undo/redo. */
    enum Type { MARK, ADJUST, SET_TOTAL, RESET_AVG, RETURN }

    /** Запись журнала действий поездки. */
    static final class Action {
        Type type;
        long timeMs;
        double a;            // MARK: перегон до отметки | ADJUST: изменение отрезка | SET_TOTAL: прежний total
                             // | RESET_AVG: прежний avgSinceMs | RETURN: total − километраж цели
        double b;            // ADJUST: изменение total | SET_TOTAL: новый total | RESET_AVG: прежний avgDistM
                             // | RETURN: прежний отрезок
        int n;               // MARK: номер отметки | RESET_AVG: прежний avgSinceTurn | RETURN: номер цели
        Mark mark;           // для MARK (с моментом постановки)
        boolean undone;
        int prevTurn;        // для RETURN: отметка до возврата
        double targetM;      // для RETURN: километраж отметки, к которой вернулись
        double lossM;        // для RETURN: сколько метров потеряно
        long lossMs;         // для RETURN: сколько времени потрачено на возврат; время, уже
                             // учтённое более поздними возвратами, второй раз не считается
    }

    /** Отметка: точка на карте + накопленное на момент установки. */
    static final class Mark {
        int number;            // номер (старт = 0)
        double lat, lon;
        double totalAtMarkM;
        long timeMs;
    }

    /** Отображаемый номер отметки: сквозной, старт = 1. */
    static int shown(int number) { return number + 1; }

    /** Живая (не «мёртвая») отметка с данным номером, либо null. */
    Mark markByNumber(int number) {
        // Numbers repeat after a return, so the search runs from the end and the newest live mark
        // with that number wins.
        for (int i = marks.size() - 1; i >= 0; i--) {
            if (marks.get(i).number == number && !isStale(i)) return marks.get(i);
        }
        return null;
    }

    /** Длина перегона, закончившегося установкой отметки, либо NaN,
     *  если в журнале нет такой записи. */
    double segmentBeforeMark(Mark m) {
        if (m == null) return Double.NaN;
        // Matching uses both number and time, because a number alone can belong to several marks
        // after returns.
        for (int i = journal.size() - 1; i >= 0; i--) {
            Action a = journal.get(i);
            if (a.type == Type.MARK && !a.undone
                    && a.n == m.number && a.timeMs == m.timeMs) return a.a;
        }
        return Double.NaN;
    }

    private static final long MIN_AVG_BASE_MS = 5_000;   // скорость считаем только по ≥5 с данных
    private final List<Action> journal = new ArrayList<>();
    private final List<Action> redo = new ArrayList<>();

    /** Начать с нуля и отметить старт. */
    void start(long nowMs, double lat, double lon) {
        startMs = nowMs; finishMs = 0; running = true;
        segmentM = 0; totalM = 0; turn = 0;
        avgSinceMs = nowMs; avgDistM = 0; avgSinceTurn = 0;
        maxKmh = 0; climbUpM = 0; climbDownM = 0; altRef = Double.NaN;
        swStartMs = -1; swAccumMs = 0; countdownTargetM = 0; schedule = null;
        marks.clear(); trace.clear();
        journal.clear(); redo.clear(); pendingSplit = null;
        Mark s = new Mark(); s.number = 0; s.lat = lat; s.lon = lon;
        s.totalAtMarkM = 0; s.timeMs = nowMs;
        marks.add(s);
        trace.add(new double[]{lat, lon});
    }

    /** Закончить поездку: время замирает на моменте финиша. */
    void finish(long nowMs) { running = false; finishMs = nowMs; }

    /** Шаг без интервала: начало и конец в один момент. */
    void onMoved(double deltaM, double lat, double lon, long nowMs) {
        // With prevMs == nowMs, a mark before nowMs gets no share of the step, and a mark at or
        // after nowMs gets all of it.
        onMoved(deltaM, lat, lon, nowMs, nowMs);
    }

    /**
     * Пройдено deltaM за интервал [prevMs..nowMs]. Если отметка поставлена внутри
     * интервала, часть шага до её момента относится к прежнему перегону, остальное —
     * к новому; если отметка не раньше конца интервала, весь шаг идёт прежнему.
     * Точка трека добавляется, когда отошли от последней на TRACE_MIN_STEP_M.
     */
    void onMoved(double deltaM, double lat, double lon, long prevMs, long nowMs) {
        // Split rule, for example: interval 1000..3000 ms, mark at 1500 ms, deltaM 40 gives charge
        // = 500/2000·40 = 10 m to the old leg and 30 m to the new one. totalM always receives the
        // full deltaM.
        double charge = 0;
        Action p = pendingSplit;
        if (p != null && !p.undone) {
            long s = p.timeMs;
            // If the mark is not earlier than the end of the interval, the whole step belongs to
            // the old leg. pendingSplit is kept so the next step can be split too.
            if (s >= nowMs) {
                charge = deltaM;
            } else {
                // Once the mark time lies before the end of the interval, this is the last step
                // that can be split. Later steps belong wholly to the new leg.
                pendingSplit = null;
                // A zero-length interval, or a mark at or before prevMs, charges nothing to the
                // old leg and avoids dividing by zero.
                if (nowMs > prevMs && s > prevMs) {
                    charge = (double) (s - prevMs) / (nowMs - prevMs) * deltaM;
                }
            }
            if (charge > 0) {
                p.a += charge;
                // The mark's own total grows with its leg, so the total at the mark stays equal to
                // the total before it plus the leg.
                if (p.mark != null) p.mark.totalAtMarkM += charge;
            }
        } else {
            pendingSplit = null;
        }
        segmentM += deltaM - charge;
        totalM += deltaM;
        avgDistM += deltaM;
        if (trace.isEmpty()) {
            trace.add(new double[]{lat, lon});
        } else {
            double[] last = trace.get(trace.size() - 1);
            // Distance is measured from the last kept point, not the last fix. Slow creeping is
            // recorded once it adds up to 15 m.
            if (distanceM(last[0], last[1], lat, lon) >= TRACE_MIN_STEP_M) {
                trace.add(new double[]{lat, lon});
            }
        }
    }

    /** Обновить максимальную скорость. */
    void onSpeed(double kmh) { if (kmh > maxKmh) maxKmh = kmh; }

    /** Набор и сброс высоты с гистерезисом CLIMB_HYSTERESIS_M. */
    void onAltitude(double m) {
        // The first reading only sets the base.
        if (Double.isNaN(altRef)) { altRef = m; return; }
        double d = m - altRef;
        // Example with base 100: readings 105 and 107 add nothing, 109 adds 9 m of climb and moves
        // the base to 109. Jitter under 8 m is never counted.
        if (d >= CLIMB_HYSTERESIS_M) { climbUpM += d; altRef = m; }
        else if (d <= -CLIMB_HYSTERESIS_M) { climbDownM += -d; altRef = m; }
    }

    void stopwatchToggle(long now) {
        if (swStartMs >= 0) { swAccumMs += now - swStartMs; swStartMs = -1; }
        else swStartMs = now;
    }
    /**
     * Reset also stops a running stopwatch.
     */
    void stopwatchReset() { swAccumMs = 0; if (swStartMs >= 0) swStartMs = -1; }
    long stopwatchMs(long now) {
        // Math.max keeps a clock that moved backwards from making the running part negative.
        return swAccumMs + (swStartMs >= 0 ? Math.max(0, now - swStartMs) : 0);
    }
    void setCountdownTarget(double m) { countdownTargetM = m; }
    /** Сколько осталось до цели, м (отрицательное — перебор). */
    double countdownM() { return countdownTargetM - segmentM; }

    // ---------- действия изменения (каждое пишется в журнал) -----------
    private Action record(Type type, long now) {
        Action a = new Action();
        a.type = type; a.timeMs = now;
        // Any new action drops the redo stack, so redo only replays the branch that was undone.
        journal.add(a); redo.clear();
        return a;
    }

    /** Отметить точку. Возвращает созданную отметку. */
    Mark mark(long now, double lat, double lon) {
        Action act = record(Type.MARK, now);
        Mark m = new Mark(); m.number = turn + 1; m.lat = lat; m.lon = lon;
        m.totalAtMarkM = totalM; m.timeMs = now;
        // act.a starts as the leg length at the moment of marking and can still grow through
        // pendingSplit.
        act.a = segmentM; act.n = m.number; act.mark = m;
        segmentM = 0;
        applyMark(m);
        pendingSplit = act;
        return m;
    }
    private void applyMark(Mark m) {
        turn = m.number;
        countdownTargetM = 0;                  // отметка сбрасывает обратный отсчёт
        marks.add(m);
    }

    /** Поправка километража перегона. alsoTotal — правим и общий километраж. */
    void adjustSegment(double deltaM, long now) { adjustSegment(deltaM, false, now); }
    void adjustSegment(double deltaM, boolean alsoTotal, long now) {
        Action act = record(Type.ADJUST, now);
        double before = segmentM;
        segmentM = Math.max(0, segmentM + deltaM);
        // act.a keeps the change that actually happened. For example, segment 30 with deltaM −50
        // becomes 0 and act.a = −30.
        act.a = segmentM - before;
        if (alsoTotal) {
            double tb = totalM;
            totalM = Math.max(0, totalM + deltaM);
            act.b = totalM - tb;          // фактическое изменение, а не deltaM: Math.max
                                          // мог обрезать — откат вернёт ровно то, что
                                          // добавили, а не больше
        }
    }

    /** Задать общий километраж. */
    void setTotal(double meters, long now) {
        Action act = record(Type.SET_TOTAL, now);
        // Undo subtracts (new − old) instead of restoring the old value. For example, 5000 set to
        // 8000, then 200 m driven gives 8200, and undo gives 5200.
        act.a = totalM;
        act.b = meters;
        totalM = meters;
    }

    /** Сброс отрезка средней скорости. */
    void resetAvg(long now) {
        Action act = record(Type.RESET_AVG, now);
        // The previous base is kept so undo can restore it. Distance covered since the reset is
        // added to it on undo.
        act.a = avgSinceMs; act.b = avgDistM; act.n = avgSinceTurn;
        avgSinceMs = now; avgDistM = 0; avgSinceTurn = turn;
    }

    /**
     * Вернуться к отметке: общий километраж откатывается к её значению, перегон
     * обнуляется. Возвращает действие или null, если индекс вне диапазона или
     * отметка мёртвая.
     */
    Action returnTo(int index, long now) {
        if (index < 0 || index >= marks.size() || isStale(index)) return null;
        Mark m = marks.get(index);
        Action act = record(Type.RETURN, now);
        act.n = m.number;                          // куда вернулись
        act.prevTurn = turn;
        act.targetM = m.totalAtMarkM;              // километраж отметки
        // act.a can be negative if the total was adjusted below the mark's value. lossM is clamped
        // to 0, but undo adds act.a back as is.
        act.a = totalM - m.totalAtMarkM;
        act.b = segmentM;
        act.lossM = Math.max(0, totalM - m.totalAtMarkM);
        // Time loss, for example: mark 1 at 100 s, mark 2 at 200 s, return to 2 at 300 s (loss 100
        // s), then return to 1 at 500 s. The second loss is 500 − 100 − 100 = 300 s.
        long since = arrivalMs(m, act);            // с какого момента считаем потерю времени
        // время, уже учтённое более поздними возвратами, второй раз не считаем
        long chargedAfter = 0;
        for (Action a : journal) {
            if (a != act && a.type == Type.RETURN && !a.undone && a.timeMs > since)
                chargedAfter += a.lossMs;
        }
        act.lossMs = Math.max(0, now - since - chargedAfter);
        applyReturn(act);
        // After a return, the rest of the current step is not credited to the mark that was placed
        // earlier.
        pendingSplit = null;
        return act;
    }
    private void applyReturn(Action act) {
        totalM = act.targetM;                      // на ту отметку
        segmentM = 0;                              // новый перегон с нуля
        turn = act.n;
        countdownTargetM = 0;
    }

    /**
     * Последний момент прибытия к отметке: её постановка или более поздний
     * неотменённый возврат к ней (кроме except).
     */
    private long arrivalMs(Mark m, Action except) {
        long t = m.timeMs;
        for (Action a : journal) {
            if (a == except || a.type != Type.RETURN || a.undone) continue;
            // A later return to the same mark moves the arrival time, so time already spent before
            // it is not counted as loss again.
            if (a.n == m.number && a.timeMs > t) t = a.timeMs;
        }
        return t;
    }

    /** Отметка «мёртвая»: после неё лежит возврат к более ранней — она больше не цель. */
    boolean isStale(int index) {
        Mark m = marks.get(index);
        if (m.number == 0) return false;             // старт живёт всегда
        for (Action a : journal) {
            if (a.type == Type.RETURN && !a.undone
                    && a.timeMs > m.timeMs && a.n < m.number) return true;
        }
        return false;
    }

    // ---------- суммарные потери на возвраты (без отменённых) ----------------------

    double lossM() {
        double s = 0;
        for (Action a : journal) if (a.type == Type.RETURN && !a.undone) s += a.lossM;
        return s;
    }

    long lossMs() {
        long s = 0;
        for (Action a : journal) if (a.type == Type.RETURN && !a.undone) s += a.lossMs;
        return s;
    }

    /** Отметка, с которой идёт текущий отрезок средней скорости. */
    int avgSinceTurn() { return avgSinceTurn; }

    // ---------- undo / redo -------------------------------------------------------
    boolean canUndo() { return lastNotUndone() != null; }
    boolean canRedo() { return !redo.isEmpty(); }

    /**
     * Undone entries stay in the journal with undone = true, so undo takes the newest entry that
     * is not undone.
     */
    private Action lastNotUndone() {
        for (int i = journal.size() - 1; i >= 0; i--)
            if (!journal.get(i).undone) return journal.get(i);
        return null;
    }

    /** Отменить последнее действие. Возвращает его, либо null. */
    Action undo() {
        Action act = lastNotUndone();
        if (act == null) return null;
        // After any undo the pending split is gone, and later steps all go to the current leg.
        pendingSplit = null;
        switch (act.type) {
            case MARK:
                // The start mark is never removed.
                if (marks.size() > 1) marks.remove(marks.size() - 1);
                turn = Math.max(0, turn - 1);
                // The leg is restored as the leg before the mark plus distance since it. For
                // example, 400 m + 120 m = 520 m.
                segmentM = act.a + segmentM; break;   // перегон вернулся к накопленному
            case ADJUST:
                segmentM = Math.max(0, segmentM - act.a);
                totalM = Math.max(0, totalM - act.b); break;
            case SET_TOTAL:
                totalM -= (act.b - act.a); break;
            case RESET_AVG:
                avgDistM = act.b + avgDistM; avgSinceMs = (long) act.a;
                avgSinceTurn = act.n; break;
            case RETURN:
                // Undoing a return restores the total and adds the old leg to anything driven
                // since the return.
                totalM += act.a; segmentM = act.b + segmentM;
                turn = act.prevTurn; break;
        }
        act.undone = true;
        redo.add(act);
        return act;
    }

    /** Повторить последнее отменённое. Запись остаётся на своём месте в журнале. */
    Action redo() {
        if (redo.isEmpty()) return null;
        pendingSplit = null;
        Action act = redo.remove(redo.size() - 1);
        switch (act.type) {
            case MARK: {
                // The same Mark object is reused, so the journal entry and the marks list share
                // it. Its number is reassigned from the current turn.
                Mark m = (act.mark != null) ? act.mark : new Mark();
                m.number = turn + 1;
                // Example: leg 520 m with act.a = 400 gives a new leg of 120 m, and the mark total
                // becomes total − 120.
                segmentM = Math.max(0, segmentM - act.a);   // из перегона снимается часть до отметки
                m.totalAtMarkM = totalM - segmentM;         // километраж на момент отметки
                applyMark(m);
                break;
            }
            case ADJUST:
                segmentM = Math.max(0, segmentM + act.a);
                totalM = Math.max(0, totalM + act.b); break;
            case SET_TOTAL:
                totalM += (act.b - act.a); break;
            case RESET_AVG:
                avgDistM = Math.max(0, avgDistM - act.b);
                avgSinceMs = act.timeMs; avgSinceTurn = turn; break;
            case RETURN:
                // prevTurn, a and b are taken again from the current state, because distance may
                // have changed since the original return. A later undo then reverses exactly this
                // redo.
                act.prevTurn = turn;
                act.a = totalM - act.targetM;
                act.b = segmentM;
                applyReturn(act); break;
        }
        // The entry keeps its place in the journal, so time-ordered scans such as isStale and
        // arrivalMs treat it as before.
        act.undone = false;
        return act;
    }

    // ---------- чтение состояния --------------------------------------------------
    TripCalculator.Schedule schedule() { return schedule; }
    void setSchedule(TripCalculator.Schedule s) { schedule = s; }

    double segmentM() { return segmentM; }
    double totalM() { return totalM; }
    int turn() { return turn; }
    long startMs() { return startMs; }
    long avgSinceMs() { return avgSinceMs; }
    double avgDistM() { return avgDistM; }
    boolean running() { return running; }
    double maxSpeedKmh() { return maxKmh; }
    double climbUpM() { return climbUpM; }
    double climbDownM() { return climbDownM; }
    List<Mark> marks() { return Collections.unmodifiableList(marks); }
    List<double[]> trace() { return Collections.unmodifiableList(trace); }
    List<Action> journal() { return Collections.unmodifiableList(journal); }

    /** Время для расчётов: пока идёт поездка — текущее, после финиша — момент финиша. */
    private long effectiveNow(long now) { return running ? now : finishMs; }

    /** Затраченное время поездки. */
    long elapsedMs(long now) { return Math.max(0, effectiveNow(now) - startMs); }

    /** Средняя скорость поездки, км/ч; NaN пока не наработана база. */
    double avgTotalKmh(long now) {
        long el = elapsedMs(now);
        // Example: 10 km in 30 min gives 10 / 0.5 = 20 km/h. Below 5 s the result is NaN rather
        // than a noisy spike.
        if (el < MIN_AVG_BASE_MS) return Double.NaN;
        return (totalM / 1000.0) / (el / 3_600_000.0);
    }

    /** Средняя скорость отрезка, км/ч; NaN пока не наработана база. */
    double avgSegmentKmh(long now) {
        // There is no clamp here. A base in the future gives a negative el, which is below the
        // threshold and so gives NaN.
        long el = effectiveNow(now) - avgSinceMs;
        if (el < MIN_AVG_BASE_MS) return Double.NaN;
        return (avgDistM / 1000.0) / (el / 3_600_000.0);
    }

    /** Расстояние между точками, м (гаверсинус). */
    private static double distanceM(double lat1, double lon1, double lat2, double lon2) {
        final double r = 6_371_000;
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        // Math.min keeps rounding from pushing the asin argument past 1, which would give NaN.
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ---------- сохранение в JSON и восстановление -------------------------------

    private static String typeName(Type t) {
        switch (t) {
            case MARK: return "mark"; case ADJUST: return "adjust";
            case SET_TOTAL: return "setTotal"; case RETURN: return "return";
            // Any type not listed is written as "resetAvg".
            default: return "resetAvg";
        }
    }
    private static Type typeOf(String s) {
        if ("mark".equals(s)) return Type.MARK;
        if ("adjust".equals(s)) return Type.ADJUST;
        if ("setTotal".equals(s)) return Type.SET_TOTAL;
        if ("resetAvg".equals(s)) return Type.RESET_AVG;
        if ("return".equals(s)) return Type.RETURN;
        return null;
    }
    private static JSONObject actionJson(Action a) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("type", typeName(a.type)); o.put("t", a.timeMs); o.put("undone", a.undone);
        o.put("a", a.a); o.put("b", a.b); o.put("n", a.n);
        if (a.mark != null) {
            o.put("lat", a.mark.lat); o.put("lon", a.mark.lon); o.put("totalM", a.mark.totalAtMarkM);
        }
        if (a.type == Type.RETURN) {
            o.put("prevTurn", a.prevTurn); o.put("targetM", a.targetM);
            o.put("lossM", a.lossM); o.put("lossMs", a.lossMs);
        }
        return o;
    }

    /**
     * JSONException is rethrown unchecked, so callers never handle it.
     */
    JSONObject toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("startMs", startMs); o.put("finishMs", finishMs); o.put("running", running);
            o.put("segmentM", segmentM); o.put("totalM", totalM); o.put("turn", turn);
            o.put("avgSinceMs", avgSinceMs); o.put("avgDistM", avgDistM);
            o.put("avgSinceTurn", avgSinceTurn);
            o.put("maxKmh", maxKmh); o.put("climbUpM", climbUpM); o.put("climbDownM", climbDownM);
            o.put("swStartMs", swStartMs); o.put("swAccumMs", swAccumMs);
            o.put("countdownM", countdownTargetM);
            if (schedule != null) {
                JSONObject sc = new JSONObject();
                sc.put("distM", schedule.distM); sc.put("startMs", schedule.startMs);
                sc.put("arriveMs", schedule.arriveMs); sc.put("startTotalM", schedule.startTotalM);
                o.put("schedule", sc);
            }
            JSONArray mk = new JSONArray();
            for (Mark m : marks) {
                JSONObject mo = new JSONObject();
                mo.put("n", m.number); mo.put("lat", m.lat); mo.put("lon", m.lon);
                mo.put("totalM", m.totalAtMarkM); mo.put("t", m.timeMs);
                mk.put(mo);
            }
            o.put("marks", mk);
            JSONArray tr = new JSONArray();
            for (double[] p : trace) tr.put(new JSONArray().put(p[0]).put(p[1]));
            o.put("trace", tr);
            JSONArray ja = new JSONArray();
            for (Action a : journal) ja.put(actionJson(a));
            o.put("journal", ja);
            JSONArray ra = new JSONArray();
            for (Action a : redo) ra.put(actionJson(a));
            o.put("redo", ra);
            return o;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static Action actionFrom(JSONObject o) {
        Action a = new Action();
        a.type = typeOf(o.optString("type", ""));
        // An unknown type yields null, and the caller skips the entry.
        if (a.type == null) return null;    // кривая запись не рушит всю поездку
        a.timeMs = o.optLong("t", 0); a.undone = o.optBoolean("undone", false);
        a.a = o.optDouble("a", 0); a.b = o.optDouble("b", 0); a.n = o.optInt("n", 0);
        // The rebuilt Mark is a new object, separate from the one read into marks.
        if (a.type == Type.MARK) {
            Mark m = new Mark(); m.number = a.n;
            m.lat = o.optDouble("lat", 0); m.lon = o.optDouble("lon", 0);
            m.totalAtMarkM = o.optDouble("totalM", 0); m.timeMs = a.timeMs;
            a.mark = m;
        }
        if (a.type == Type.RETURN) {
            a.prevTurn = o.optInt("prevTurn", 0); a.targetM = o.optDouble("targetM", 0);
            a.lossM = o.optDouble("lossM", 0); a.lossMs = o.optLong("lossMs", 0);
        }
        return a;
    }

    /** Две записи об одном событии: совпадают тип, момент, n, a и b. */
    private static boolean sameAction(Action x, Action y) {
        // Double.compare treats NaN as equal to NaN and separates 0.0 from −0.0, matching the bits
        // written by toJson.
        return x.type == y.type && x.timeMs == y.timeMs && x.n == y.n
                && Double.compare(x.a, y.a) == 0
                && Double.compare(x.b, y.b) == 0;
    }

    static TripSession fromJson(JSONObject o) {
        TripSession s = new TripSession();
        s.startMs = o.optLong("startMs", 0); s.finishMs = o.optLong("finishMs", 0);
        s.running = o.optBoolean("running", false);
        s.segmentM = o.optDouble("segmentM", 0); s.totalM = o.optDouble("totalM", 0);
        s.turn = o.optInt("turn", 0);
        // A missing avgSinceMs falls back to the trip start.
        s.avgSinceMs = o.optLong("avgSinceMs", s.startMs); s.avgDistM = o.optDouble("avgDistM", 0);
        s.avgSinceTurn = o.optInt("avgSinceTurn", 0);
        s.maxKmh = o.optDouble("maxKmh", 0);
        s.climbUpM = o.optDouble("climbUpM", 0); s.climbDownM = o.optDouble("climbDownM", 0);
        // A missing swStartMs means the stopwatch is stopped.
        s.swStartMs = o.optLong("swStartMs", -1); s.swAccumMs = o.optLong("swAccumMs", 0);
        s.countdownTargetM = o.optDouble("countdownM", 0);
        JSONObject sc = o.optJSONObject("schedule");
        // A schedule with distM ≤ 0 is dropped and loads as null.
        if (sc != null && sc.optDouble("distM", 0) > 0) {
            TripCalculator.Schedule sch = new TripCalculator.Schedule();
            sch.distM = sc.optDouble("distM", 0); sch.startMs = sc.optLong("startMs", 0);
            sch.arriveMs = sc.optLong("arriveMs", 0); sch.startTotalM = sc.optDouble("startTotalM", 0);
            s.schedule = sch;
        }
        JSONArray mk = o.optJSONArray("marks");
        if (mk != null) for (int i = 0; i < mk.length(); i++) {
            JSONObject mo = mk.optJSONObject(i); if (mo == null) continue;
            Mark m = new Mark(); m.number = mo.optInt("n", 0);
            m.lat = mo.optDouble("lat", 0); m.lon = mo.optDouble("lon", 0);
            m.totalAtMarkM = mo.optDouble("totalM", 0); m.timeMs = mo.optLong("t", 0);
            s.marks.add(m);
        }
        JSONArray tr = o.optJSONArray("trace");
        if (tr != null) for (int i = 0; i < tr.length(); i++) {
            // Points with fewer than two coordinates are skipped.
            JSONArray p = tr.optJSONArray(i); if (p == null || p.length() < 2) continue;
            s.trace.add(new double[]{p.optDouble(0), p.optDouble(1)});
        }
        JSONArray ja = o.optJSONArray("journal");
        if (ja != null) for (int i = 0; i < ja.length(); i++) {
            JSONObject ao = ja.optJSONObject(i); if (ao == null) continue;
            Action a = actionFrom(ao); if (a != null) s.journal.add(a);
        }
        JSONArray ra = o.optJSONArray("redo");
        if (ra != null) {
            // Каждая запись redo сопоставляется с отменённой записью журнала
            // (поиск с конца), каждая запись журнала — не более одного раза.
            boolean[] used = new boolean[s.journal.size()];
            for (int i = 0; i < ra.length(); i++) {
                JSONObject ro = ra.optJSONObject(i); if (ro == null) continue;
                Action r = actionFrom(ro); if (r == null) continue;
                // Redo must hold the same objects as the journal so that redo can flip undone on
                // them. Identical records are told apart by the used flags, and a redo entry with
                // no undone match is dropped.
                for (int j = s.journal.size() - 1; j >= 0; j--) {
                    Action c = s.journal.get(j);
                    if (!used[j] && c.undone && sameAction(c, r)) {
                        used[j] = true; s.redo.add(c); break;
                    }
                }
            }
        }
        return s;
    }
}
