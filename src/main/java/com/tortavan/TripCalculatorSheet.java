/*
 * Shows a sheet dialog where the user types two of segment length, average speed and duration,
 * sees the third derived, and can commit the result as a schedule on a running trip session. show
 * builds the views and keeps all input in one State object shared by the keypad, card and button
 * listeners. Each listener changes State and then runs the refresh runnable, which recomputes
 * through compute and repaints every card, the start and arrival rows, the comma key and the
 * commit button. A main-looper Handler reruns refresh on each second boundary until the dialog is
 * dismissed. The static helpers edit and parse the raw strings: distance and average are decimals
 * with a comma, while duration and start time are digit strings read right-aligned as hours,
 * minutes and seconds.
 */
package com.tortavan;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Лист расчёта участка: длина, средняя и время; третья величина считается по двум введённым. */
final class TripCalculatorSheet {
    private static final int C_CALC_BG = 0xFF1A1200;
    private static final int C_CALC_LABEL = 0xFFE9D6A6;
    private static final int C_CALC_LINE = 0xFF4A3608;
    private static final int C_ACTIVE = 0xFF6E7672;
    private static final int C_KEY = 0xFF2A302D;
    private static final String DASH = "—";
    /**
     * Input limits enforced by pressNumber and pressDigits: distance takes up to 4 integer and 3
     * decimal digits, average 3 and 1, and duration or start time up to 6 digits.
     */
    static final int DIST_INT = 4;
    static final int DIST_DEC = 3;
    static final int AVG_INT = 3;
    static final int AVG_DEC = 1;
    static final int TIME_DIGITS = 6;

    /**
     * Views of one card, kept so renderField can repaint them. The start, now, arrive and line
     * members are set only for the card built with withTimes and stay null on the others.
     */
    private static final class Field {
        LinearLayout card;
        TextView label, value, action;
        TextView startTitle, startVal, nowBtn, arriveTitle, arriveVal;
        View line; // разделитель перед строками времени (у расчётного поля — акцентный)
    }

    /**
     * Which string the keypad currently edits; START edits the start clock rather than one of the
     * three quantities.
     */
    private enum Target { DIST, AVG, TIME, START }

    /**
     * Mutable input for one open sheet, captured by every listener. The strings hold raw keypad
     * text, not parsed values, and compute ignores the string of whichever quantity is computed.
     */
    private static final class State {
        TripCalculator.Solve computed = TripCalculator.Solve.DURATION;
        String dist = "", avg = "", time = "";
        boolean startNow = true; String start = ""; Target target = Target.DIST;
        /** Расписание, из которого заполнены поля. */
        TripCalculator.Schedule prefilled;
        /** Старт на момент заполнения; пока он не изменён, старт берётся из расписания. */
        String prefilledStart;
        /** Следующая цифра старта начинает ввод заново. */
        boolean startFresh;
    }

    private TripCalculatorSheet() {}

    /**
     * Builds and shows the sheet for session s; both s and onChanged may be null. onChanged runs
     * after the session's schedule is set or cleared, and the returned dialog is already showing.
     */
    static Dialog show(final Activity act, final TripSession s, final Runnable onChanged) {
        final float d = act.getResources().getDisplayMetrics().density;
        final State st = new State();
        // Prefilling from the session's current schedule makes a reopened sheet show the active
        // segment instead of empty fields.
        prefill(st, s != null ? s.schedule() : null);
        // One-element arrays let lambdas created now reach the dialog and the refresh runnable,
        // which are assigned further down; no listener can fire before both are set.
        final Dialog[] dlg = new Dialog[1];
        final Runnable[] refresh = new Runnable[1];

        final LinearLayout sheet = new LinearLayout(act);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(dp(d, 16), dp(d, 10), dp(d, 16), dp(d, 20));
        sheet.addView(TripJournalSheet.handle(act, d), TripJournalSheet.handleLp(d));
        // resetBtn[0] is read right after header returns, so this code expects header to store the
        // reset view in it.
        final View[] resetBtn = new View[1];
        sheet.addView(
                TripJournalSheet.header(
                        act,
                        d,
                        "Закрыть",
                        () -> dlg[0].dismiss(),
                        "Расчёт участка",
                        "Сброс",
                        false,
                        () -> {
                            // The session is touched, and onChanged fired, only when a schedule
                            // actually exists.
                            if (s != null && s.schedule() != null) {
                                s.setSchedule(null);
                                if (onChanged != null) onChanged.run();
                            }
                            // Defaults are copied field by field instead of replacing st, because
                            // every listener holds this same State instance.
                            final State fresh = new State();
                            st.computed = fresh.computed;
                            st.dist = fresh.dist;
                            st.avg = fresh.avg;
                            st.time = fresh.time;
                            st.startNow = true;
                            st.start = "";
                            st.target = fresh.target;
                            st.startFresh = false;
                            st.prefilled = null;
                            st.prefilledStart = null;
                            refresh[0].run();
                        },
                        resetBtn),
                TripJournalSheet.headerLp(d));
        // The cast expects the view stored by header to be a TextView.
        TextView hSub = (TextView) resetBtn[0];
        hSub.setTextColor(0xFFA9B1AD);

        TextView hint = new TextView(act);
        hint.setText("Введи любые две величины — третья посчитается. Нажми «считать», чтобы выбрать, что считать.");
        hint.setTextSize(13);
        hint.setTextColor(0xFFA9B1AD);
        sheet.addView(hint, lp(d, 8));

        Field fDist = field(act, d, false);
        Field fAvg = field(act, d, false);
        Field fTime = field(act, d, true);
        sheet.addView(fDist.card, lp(d, 12));
        sheet.addView(fAvg.card, lp(d, 8));
        sheet.addView(fTime.card, lp(d, 8));

        // The comma key is kept so refresh can blank and disable it while the time or start field
        // is being edited.
        final TextView[] sepKey = new TextView[1];
        // Twelve keys in reading order for a 4 by 3 grid; the key at row r and column c is keys[r
        // * 3 + c].
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", ",", "0", "⌫"};
        for (int r = 0; r < 4; r++) {
            LinearLayout row = new LinearLayout(act);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < 3; c++) {
                final String k = keys[r * 3 + c];
                TextView key = keyView(act, d, k);
                if (k.equals(",")) sepKey[0] = key;
                if (k.equals("⌫")) {
                    key.setContentDescription("Стереть");
                    // A long press on backspace clears the whole active field, the start clock
                    // included.
                    key.setOnLongClickListener(
                            v -> {
                                setText(st, st.target, "");
                                st.startFresh = false;
                                refresh[0].run();
                                return true;
                            });
                }
                key.setOnClickListener(
                        v -> {
                            // Start edits go through pressStart so the first digit after tapping
                            // the start value replaces the prefilled clock; other targets use
                            // press with their own limits.
                            if (st.target == Target.START) {
                                st.start = pressStart(st.start, k, st.startFresh);
                                st.startFresh = false;
                            } else {
                                setText(st, st.target, press(st.target, text(st, st.target), k));
                            }
                            refresh[0].run();
                        });
                LinearLayout.LayoutParams lk =
                        new LinearLayout.LayoutParams(0, dp(d, 50), 1f);
                if (c > 0) lk.leftMargin = dp(d, 8);
                row.addView(key, lk);
            }
            sheet.addView(row, lp(d, r == 0 ? 14 : 8));
        }

        TextView go = new TextView(act);
        go.setText("Вести участок по графику");
        go.setTextSize(16);
        go.setTypeface(Typeface.DEFAULT_BOLD);
        go.setTextColor(0xFF1A1200);
        go.setGravity(Gravity.CENTER);
        GradientDrawable gb = new GradientDrawable();
        gb.setColor(0xFFFFB020);
        gb.setCornerRadius(dp(d, 16));
        go.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000), gb, null));
        go.setClickable(true);
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-1, dp(d, 54));
        glp.topMargin = dp(d, 14);
        sheet.addView(go, glp);
        TextView hint2 = new TextView(act);
        hint2.setText("Сначала начни заезд");
        hint2.setTextSize(13);
        hint2.setTextColor(0xFFA9B1AD);
        hint2.setGravity(Gravity.CENTER);
        sheet.addView(hint2, lp(d, 8));
        go.setOnClickListener(
                v -> {
                    // The same now is used for the start time and for the check that arrival is
                    // still ahead.
                    final long now = System.currentTimeMillis();
                    // Пробег на старте берётся из прежнего расписания, если старт не сдвинулся.
                    TripCalculator.Schedule sc =
                            schedule(
                                    st,
                                    now,
                                    TimeZone.getDefault(),
                                    s != null ? s.totalM() : 0.0);
                    // Keeps the odometer reading of the existing schedule when the start moment is
                    // unchanged, so committing the same segment again does not move its reference
                    // distance.
                    if (sc != null && s != null)
                        sc.startTotalM =
                                startTotalFor(s.schedule(), sc.startMs, s.totalM());
                    // Заезд мог закончиться, пока лист открыт — тогда расписание
                    // не ставим и лист не закрываем.
                    if (s != null && s.running() && sc != null) {
                        s.setSchedule(sc);
                        if (onChanged != null) onChanged.run();
                        dlg[0].dismiss();
                    }
                });

        bindField(fDist, st, TripCalculator.Solve.DISTANCE, Target.DIST, refresh);
        bindField(fAvg, st, TripCalculator.Solve.AVG, Target.AVG, refresh);
        bindField(fTime, st, TripCalculator.Solve.DURATION, Target.TIME, refresh);
        // Tapping the start value makes it the keypad target; a live "now" start is first frozen
        // into editable digits of the current clock.
        fTime.startVal.setOnClickListener(
                v -> {
                    if (st.startNow) {
                        // Старт «сейчас» становится редактируемым временем,
                        // начиная с текущих часов.
                        st.startNow = false;
                        st.start =
                                clockDigits(System.currentTimeMillis(), TimeZone.getDefault());
                    }
                    st.target = Target.START;
                    st.startFresh = true; // первый цифровой ввод — с чистого поля
                    refresh[0].run();
                });
        // Returns the start to live "now"; the target moves off START because that start has no
        // digits to edit.
        fTime.nowBtn.setOnClickListener(
                v -> {
                    st.startNow = true;
                    st.start = "";
                    if (st.target == Target.START)
                        st.target = firstEditable(st.computed); // старт «сейчас» не редактируется
                    refresh[0].run();
                });

        // Recomputes from State on every call and repaints everything; it also runs once per
        // second so the live start and arrival follow the clock.
        refresh[0] = () -> {
            long now = System.currentTimeMillis();
            TimeZone tz = TimeZone.getDefault();
            // A null result means the two inputs are missing or unparsable; the computed card and
            // the arrival then show a dash.
            double[] r = compute(st.computed, st.dist, st.avg, st.time);
            boolean dC = st.computed == TripCalculator.Solve.DISTANCE, dT = st.target == Target.DIST;
            renderField(
                    fDist,
                    "ДЛИНА УЧАСТКА",
                    dC,
                    dT,
                    st.dist.isEmpty() ? null : st.dist + " км",
                    r == null ? null : TripFormat.distance(r[0], TripFormat.Unit.KM, 3),
                    d);
            renderField(
                    fAvg,
                    "СРЕДНЯЯ",
                    st.computed == TripCalculator.Solve.AVG,
                    st.target == Target.AVG,
                    st.avg.isEmpty() ? null : st.avg + " км/ч",
                    r == null ? null : avgText(r[1]) + " км/ч",
                    d);
            renderField(
                    fTime,
                    "ВРЕМЯ НА УЧАСТОК",
                    st.computed == TripCalculator.Solve.DURATION,
                    st.target == Target.TIME,
                    st.time.isEmpty() ? null : durationText(st.time),
                    r == null ? null : TripFormat.duration(roundSec(r[2])),
                    d);
            // Текущий старт: редактируемая точка либо живое «сейчас».
            long start = startMs(st, now, tz);
            fTime.startVal.setText(st.startNow ? TripFormat.clock(now, tz) : st.start.isEmpty() ? DASH : clockText(st.start));
            boolean sT = st.target == Target.START;
            fTime.startVal.setTextColor(sT ? 0xFFFFB020 : start < 0 ? 0xFFA9B1AD : 0xFFF2F4F3);
            fTime.startVal.setBackground(sT ? outline(d, 0xFFFFB020, 0) : null);
            // Arrival uses the duration rounded to whole seconds, the same rounding schedule
            // applies when committing.
            fTime.arriveVal.setText(r != null && start >= 0 ? TripFormat.clock(start + roundSec(r[2]), tz) : DASH);
            sepKey[0].setText(st.target == Target.DIST || st.target == Target.AVG ? "," : "");
            sepKey[0].setEnabled(st.target == Target.DIST || st.target == Target.AVG);
            boolean running = s != null && s.running();
            // The commit test passes an odometer reading of 0 because only whether a schedule can
            // be built matters here.
            boolean canCommit = running && schedule(st, now, tz, 0) != null;
            go.setEnabled(canCommit);
            go.setAlpha(canCommit ? 1f : 0.4f);
            hint2.setVisibility(running ? View.GONE : View.VISIBLE);
            // Reset stays fully visible while there is anything to clear: a session schedule, any
            // typed value or a fixed start.
            boolean canReset =
                    (s != null && s.schedule() != null)
                            || !st.dist.isEmpty()
                            || !st.avg.isEmpty()
                            || !st.time.isEmpty()
                            || !st.startNow;
            resetBtn[0].setAlpha(canReset ? 1f : 0.5f);
        };
        refresh[0].run();
        dlg[0] = TripJournalSheet.sheetDialog(act, TripFitLayout.wrap(act, sheet), false);
        // Пока лист открыт, значения обновляются каждую секунду, по границе секунды.
        final Handler h = new Handler(Looper.getMainLooper());
        final Runnable tick =
                new Runnable() {
                    @Override
                    public void run() {
                        refresh[0].run();
                        // The delay lands on the next whole second; at 12345 ms past epoch it is
                        // 1000 - 345 = 655 ms.
                        h.postDelayed(this, 1000 - (System.currentTimeMillis() % 1000));
                    }
                };
        h.postDelayed(tick, 1000 - (System.currentTimeMillis() % 1000));
        // Removing the callback on dismiss stops the once-per-second loop, which otherwise reposts
        // itself forever.
        dlg[0].setOnDismissListener(x -> h.removeCallbacks(tick));
        dlg[0].show();
        return dlg[0];
    }

    /**
     * Builds one card with a label, a large value and an action button; withTimes adds a separator
     * line, the start row with its "now" button and the arrival row.
     */
    private static Field field(Activity act, float d, boolean withTimes) {
        Field f = new Field();
        f.card = new LinearLayout(act);
        f.card.setOrientation(LinearLayout.VERTICAL);
        f.card.setPadding(dp(d, 14), dp(d, 12), dp(d, 14), dp(d, 12));
        f.card.setClickable(true);
        LinearLayout top = new LinearLayout(act);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        f.label = new TextView(act);
        f.label.setTextSize(11);
        f.label.setTypeface(Typeface.DEFAULT_BOLD);
        f.label.setLetterSpacing(0.09f);
        f.label.setMaxLines(1);
        f.label.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(f.label);
        f.value = new TextView(act);
        f.value.setTypeface(TripInstrumentView.MONO_BOLD);
        // Высота строки под 30sp с запасом; если места мало, текст ужимается до 14sp.
        f.value.setTextSize(30);
        f.value.setMaxLines(1);
        f.value.setIncludeFontPadding(false);
        // Text shrinks in 1 sp steps from 30 down to 14 sp to fit the width.
        f.value.setAutoSizeTextTypeUniformWithConfiguration(14, 30, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
        // The height is fixed at 1.2 times 30 sp, so the card does not change height when autosize
        // shrinks the text.
        LinearLayout.LayoutParams vlp =
                new LinearLayout.LayoutParams(
                        -1,
                        Math.round(
                                android.util.TypedValue.applyDimension(
                                                android.util.TypedValue.COMPLEX_UNIT_SP,
                                                30,
                                                act.getResources().getDisplayMetrics())
                                        * 1.2f));
        vlp.topMargin = dp(d, 2);
        col.addView(f.value, vlp);
        top.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));
        f.action = new TextView(act);
        f.action.setTextSize(12);
        f.action.setGravity(Gravity.CENTER);
        f.action.setPadding(dp(d, 10), dp(d, 6), dp(d, 10), dp(d, 6));
        f.action.setMinHeight(dp(d, 36));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-2, -2);
        alp.leftMargin = dp(d, 12);
        top.addView(f.action, alp);
        f.card.addView(top);
        if (withTimes) {
            // Строки старта и прибытия внутри той же карточки, отделены линией.
            f.line = new View(act);
            LinearLayout.LayoutParams llp =
                    new LinearLayout.LayoutParams(-1, Math.max(1, dp(d, 1)));
            llp.topMargin = dp(d, 8);
            f.card.addView(f.line, llp);
            LinearLayout start = timeRow(act, d, "Старт участка", 16, false);
            TextView now = new TextView(act);
            now.setText("сейчас");
            now.setTextSize(13);
            now.setTypeface(Typeface.DEFAULT_BOLD);
            now.setTextColor(0xFFFFB020);
            now.setGravity(Gravity.CENTER);
            now.setPadding(dp(d, 10), 0, dp(d, 2), 0);
            now.setClickable(true);
            start.addView(now, new LinearLayout.LayoutParams(-2, -1));
            f.card.addView(start, new LinearLayout.LayoutParams(-1, dp(d, 40)));
            // Children 0 and 1 are the title and value added by timeRow; the "now" button was
            // appended after them as child 2.
            f.startTitle = (TextView) start.getChildAt(0);
            f.startVal = (TextView) start.getChildAt(1);
            f.startVal.setClickable(true);
            f.startVal.setPadding(dp(d, 8), dp(d, 4), dp(d, 8), dp(d, 4));
            f.nowBtn = now;
            LinearLayout arrive = timeRow(act, d, "Быть в точке к", 20, true);
            f.card.addView(arrive, new LinearLayout.LayoutParams(-1, dp(d, 36)));
            f.arriveTitle = (TextView) arrive.getChildAt(0);
            f.arriveVal = (TextView) arrive.getChildAt(1);
        }
        return f;
    }

    /**
     * Returns a row with the title at child 0 and the value at child 1; amber selects the bold
     * mono font and the highlight colour for the value.
     */
    private static LinearLayout timeRow(Activity act, float d, String title, int sp, boolean amber) {
        LinearLayout r = new LinearLayout(act);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = new TextView(act);
        t.setText(title);
        t.setTextSize(14);
        r.addView(t, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView v = new TextView(act);
        v.setTypeface(amber ? TripInstrumentView.MONO_BOLD : Typeface.MONOSPACE);
        v.setTextSize(sp);
        v.setTextColor(amber ? 0xFFFFB020 : 0xFFF2F4F3);
        v.setMaxLines(1);
        r.addView(v);
        return r;
    }

    /**
     * A card tap makes the field the keypad target, while an action tap makes it the computed
     * quantity; both are ignored on the field already computed, so it never becomes the target.
     */
    private static void bindField(final Field f, final State st, final TripCalculator.Solve solve, final Target target, final Runnable[] refresh) {
        f.card.setOnClickListener(
                v -> {
                    if (st.computed == solve) return;
                    st.target = target;
                    refresh[0].run();
                });
        f.action.setOnClickListener(
                v -> {
                    if (st.computed == solve) return;
                    switchComputed(st, solve);
                    refresh[0].run();
                });
    }

    private static void renderField(Field f, String label, boolean computed, boolean editing, String typed, String result, float d) {
        f.label.setText(computed ? label + " · ПОСЧИТАНО" : label);
        f.label.setTextColor(computed ? 0xFFFFB020 : 0xFFA9B1AD);
        // A computed field shows the result and an input field shows the typed text; either falls
        // back to a dash when null.
        String v = computed ? result != null ? result : DASH : typed != null ? typed : DASH;
        f.value.setText(v);
        boolean empty = computed ? result == null : typed == null;
        f.value.setTextColor(empty ? 0xFFA9B1AD : computed ? 0xFFFFB020 : 0xFFF2F4F3);
        f.card.setBackground(computed ? card(d, C_CALC_BG, 0xFFFFB020) : card(d, 0xFF141816, editing ? C_ACTIVE : 0xFF232926));
        if (computed) {
            f.action.setText("считается");
            f.action.setTypeface(Typeface.DEFAULT_BOLD);
            f.action.setTextColor(C_CALC_BG);
            GradientDrawable g = new GradientDrawable();
            g.setColor(0xFFFFB020);
            g.setCornerRadius(dp(d, 8));
            f.action.setBackground(g);
        } else {
            f.action.setText("считать");
            f.action.setTypeface(Typeface.DEFAULT);
            f.action.setTextColor(0xFFA9B1AD);
            f.action.setBackground(outline(d, C_KEY, 0));
        }
        // Only the time card has a line, so only it has start and arrival titles to recolour.
        if (f.line != null) {
            f.line.setBackgroundColor(computed ? C_CALC_LINE : 0xFF232926);
            int st = computed ? C_CALC_LABEL : 0xFFA9B1AD;
            f.startTitle.setTextColor(st);
            f.arriveTitle.setTextColor(st);
        }
    }

    private static GradientDrawable card(float d, int fill, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setStroke(Math.max(1, dp(d, 1)), stroke);
        g.setCornerRadius(dp(d, 16));
        return g;
    }

    private static GradientDrawable outline(float d, int stroke, int fill) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setStroke(Math.max(1, dp(d, 1)), stroke);
        g.setCornerRadius(dp(d, 10));
        return g;
    }

    private static TextView keyView(Activity act, float d, String k) {
        TextView key = new TextView(act);
        key.setText(k);
        key.setTextSize(24);
        key.setTypeface(TripInstrumentView.MONO_BOLD);
        key.setTextColor(0xFFF2F4F3);
        key.setGravity(Gravity.CENTER);
        GradientDrawable kb = new GradientDrawable();
        kb.setColor(C_KEY);
        kb.setCornerRadius(dp(d, 12));
        // Светлая рябь при нажатии поверх фона клавиши.
        key.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), kb, null));
        key.setClickable(true);
        return key;
    }

    private static LinearLayout.LayoutParams lp(float d, int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(d, top);
        return lp;
    }

    /**
     * Any target other than the three quantities, in practice START, maps to the start string;
     * setText below uses the same mapping.
     */
    private static String text(State st, Target t) {
        switch (t) {
            case DIST: return st.dist;
            case AVG: return st.avg;
            case TIME: return st.time;
            default: return st.start;
        }
    }

    private static void setText(State st, Target t, String v) {
        switch (t) {
            case DIST: st.dist = v; break;
            case AVG: st.avg = v; break;
            case TIME: st.time = v; break;
            default: st.start = v; break;
        }
    }

    /**
     * TIME falls to pressDigits; START also would, but keypad presses for START are routed through
     * pressStart instead.
     */
    private static String press(Target t, String cur, String key) {
        switch (t) {
            case DIST: return pressNumber(cur, key, DIST_INT, DIST_DEC);
            case AVG: return pressNumber(cur, key, AVG_INT, AVG_DEC);
            default: return pressDigits(cur, key, TIME_DIGITS);
        }
    }

    /**
     * Turns the old computed value into typed input and clears the newly computed one; for example
     * a computed duration of 600000 ms becomes the digits "1000", shown as 0:10:00.
     */
    private static void switchComputed(State st, TripCalculator.Solve to) {
        double[] r = compute(st.computed, st.dist, st.avg, st.time);
        // Прежнее расчётное поле получает посчитанное значение, новое очищается.
        switch (st.computed) {
            case DISTANCE: st.dist = r == null ? "" : TripSetTotalSheet.kmText(r[0]); break;
            case AVG: st.avg = r == null ? "" : avgText(r[1]); break;
            // The cast truncates to whole milliseconds before durationDigits rounds to seconds.
            case DURATION: st.time = r == null ? "" : durationDigits((long) r[2]); break;
        }
        st.computed = to;
        switch (to) {
            case DISTANCE: st.dist = ""; break;
            case AVG: st.avg = ""; break;
            case DURATION: st.time = ""; break;
        }
        // If the keypad was on the field that is now computed, it moves to the first editable
        // field.
        if (st.target == targetOf(to)) st.target = firstEditable(to);
    }

    private static Target targetOf(TripCalculator.Solve s) {
        switch (s) {
            case DISTANCE: return Target.DIST;
            case AVG: return Target.AVG;
            default: return Target.TIME;
        }
    }

    /**
     * DISTANCE computed gives AVG as the first editable field; AVG or DURATION computed gives
     * DIST.
     */
    private static Target firstEditable(TripCalculator.Solve computed) {
        return computed == TripCalculator.Solve.DISTANCE ? Target.AVG : Target.DIST;
    }

    /** Заполняет поля из уже заданного расписания. */
    private static void prefill(State st, TripCalculator.Schedule sc) {
        // Skips a null schedule, a distance that is zero, negative or NaN (the negated comparison
        // also rejects NaN), and an arrival not after the start.
        if (sc == null || !(sc.distM > 0) || sc.arriveMs <= sc.startMs) return;
        st.computed = TripCalculator.Solve.AVG; // средняя считается из длины и времени
        st.dist = TripSetTotalSheet.kmText(sc.distM);
        st.time = durationDigits(sc.arriveMs - sc.startMs);
        st.startNow = false;
        // The start is also stored as prefilledStart, so startMs can tell whether the user has
        // edited it since.
        st.start = clockDigits(sc.startMs, TimeZone.getDefault());
        st.target = Target.DIST;
        st.prefilled = sc;
        st.prefilledStart = st.start;
    }

    /**
     * Returns the start in epoch ms: now for a live start, the schedule's exact start while the
     * prefilled digits are unedited, otherwise the typed clock placed by todayAt, or -1 when it
     * does not parse.
     */
    private static long startMs(State st, long now, TimeZone tz) {
        if (st.startNow) return now;
        // Неизменённый старт берём ровно из расписания, а не пересчитываем
        // от сегодняшнего дня.
        if (st.prefilled != null && st.start.equals(st.prefilledStart)) return st.prefilled.startMs;
        int sod = parseClockDigits(st.start);
        return sod < 0 ? -1 : todayAt(now, tz, sod);
    }

    /**
     * Returns null when the inputs do not solve or canSchedule rejects the start, duration and
     * now; the duration is rounded to whole seconds as in the arrival display.
     */
    private static TripCalculator.Schedule schedule(
            State st, long now, TimeZone tz, double totalNowM) {
        double[] r = compute(st.computed, st.dist, st.avg, st.time);
        long start = startMs(st, now, tz);
        if (r == null || !canSchedule(start, roundSec(r[2]), now)) return null;
        TripCalculator.Schedule sc = new TripCalculator.Schedule();
        sc.distM = r[0];
        sc.startMs = start;
        sc.arriveMs = start + roundSec(r[2]);
        sc.startTotalM = totalNowM;
        return sc;
    }

    /** Решает участок по двум введённым величинам (метры, км/ч, мс); null, если ввод не разобран. */
    static double[] compute(
            TripCalculator.Solve what, String dist, String avg, String timeDigits) {
        double m =
                what == TripCalculator.Solve.DISTANCE ? 0 : TripSetTotalSheet.parseMeters(dist);
        double kmh = what == TripCalculator.Solve.AVG ? 0 : parseNumber(avg);
        long ms = what == TripCalculator.Solve.DURATION ? 0 : parseDurationDigits(timeDigits);
        if (Double.isNaN(m) || Double.isNaN(kmh) || ms < 0) return null;
        return TripCalculator.solve(what, m, kmh, ms);
    }

    /** Одно нажатие для числового поля с десятичной запятой. */
    static String pressNumber(String cur, String key, int maxInt, int maxDec) {
        if (cur == null) cur = "";
        if ("⌫".equals(key)) return cur.isEmpty() ? cur : cur.substring(0, cur.length() - 1);
        int comma = cur.indexOf(',');
        if (",".equals(key)) return comma >= 0 || maxDec <= 0 ? cur : cur.isEmpty() ? "0," : cur + ",";
        if (key == null || key.length() != 1 || !Character.isDigit(key.charAt(0))) return cur;
        if (comma >= 0) return cur.length() - comma - 1 >= maxDec ? cur : cur + key;
        if (cur.equals("0")) return key;
        return cur.length() >= maxInt ? cur : cur + key;
    }

    /** Ввод цифр времени: без ведущего нуля и не длиннее max. */
    static String pressDigits(String cur, String key, int max) {
        if (cur == null) cur = "";
        if ("⌫".equals(key)) return cur.isEmpty() ? cur : cur.substring(0, cur.length() - 1);
        if (key == null || key.length() != 1 || !Character.isDigit(key.charAt(0))) return cur;
        if (cur.isEmpty() && key.equals("0")) return cur;
        return cur.length() >= max ? cur : cur + key;
    }

    /**
     * Accepts the keypad form with a comma. "12," parses as 12.0, while ",5", an empty string or
     * anything BigDecimal rejects gives NaN.
     */
    static double parseNumber(String s) {
        if (s == null || s.isEmpty()) return Double.NaN;
        String t = s.replace(',', '.');
        if (t.endsWith(".")) t = t.substring(0, t.length() - 1);
        if (t.isEmpty() || t.startsWith(".")) return Double.NaN;
        try {
            return new java.math.BigDecimal(t).doubleValue();
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Left-pads to five digits and splits from the right: two for seconds, two for minutes, and
     * the rest for hours. "130" becomes 0, 1, 30 and "123456" becomes 12, 34, 56; minutes or
     * seconds of 60 or more are not rejected here.
     */
    private static int[] hms(String digits) {
        if (digits == null || digits.isEmpty()) return null;
        for (int i = 0; i < digits.length(); i++) if (!Character.isDigit(digits.charAt(i))) return null;
        String p = digits.length() < 5 ? "00000".substring(digits.length()) + digits : digits;
        int n = p.length();
        return new int[] {Integer.parseInt(p.substring(0, n - 4)), Integer.parseInt(p.substring(n - 4, n - 2)), Integer.parseInt(p.substring(n - 2))};
    }

    /**
     * No range check is made, so "99" is shown as 0:00:99; parseDurationDigits is what rejects it.
     */
    static String durationText(String digits) {
        int[] t = hms(digits);
        return t == null ? "" : String.format(Locale.US, "%d:%02d:%02d", t[0], t[1], t[2]);
    }

    /**
     * Example: "1000" gives 0 h 10 min 0 s, which is 600000 ms; minutes or seconds of 60 or more
     * give -1.
     */
    static long parseDurationDigits(String digits) {
        int[] t = hms(digits);
        return t == null || t[1] >= 60 || t[2] >= 60 ? -1 : ((t[0] * 60L + t[1]) * 60L + t[2]) * 1000L;
    }

    /**
     * Inverse of parseDurationDigits: 600000 ms gives 600 s, formatted "01000" and trimmed to
     * "1000". Zero or negative input gives "", so the field reads as empty.
     */
    static String durationDigits(long ms) {
        long s = Math.round(Math.max(0, ms) / 1000.0);
        String r = String.format(Locale.US, "%d%02d%02d", s / 3600, (s / 60) % 60, s % 60);
        int i = 0;
        while (i < r.length() - 1 && r.charAt(i) == '0') i++;
        r = r.substring(i);
        return r.equals("0") ? "" : r;
    }

    /**
     * Same split as durationText but with every part padded to two digits, for example "930" gives
     * 00:09:30.
     */
    static String clockText(String digits) {
        int[] t = hms(digits);
        return t == null ? "" : String.format(Locale.US, "%02d:%02d:%02d", t[0], t[1], t[2]);
    }

    /**
     * Returns seconds since midnight, or -1 for empty or out-of-range input; "930" gives 9 * 60 +
     * 30 = 570.
     */
    static int parseClockDigits(String digits) {
        int[] t = hms(digits);
        return t == null || t[0] >= 24 || t[1] >= 60 || t[2] >= 60 ? -1 : (t[0] * 60 + t[1]) * 60 + t[2];
    }

    /**
     * Removes colons and leading zeros from the formatted clock so the result fits hms and
     * pressDigits; at least one character is always kept.
     */
    static String clockDigits(long epochMs, TimeZone tz) {
        String c = TripFormat.clock(epochMs, tz).replace(":", "");
        int i = 0;
        while (i < c.length() - 1 && c.charAt(i) == '0') i++;
        return c.substring(i);
    }

    /** Пробег на старте сохраняется из прежнего расписания, только если старт
     *  не изменился; иначе берётся текущий. */
    static double startTotalFor(
            TripCalculator.Schedule existing, long newStartMs, double totalNowM) {
        return existing != null && existing.startMs == newStartMs
                ? existing.startTotalM
                : totalNowM;
    }

    /**
     * Example: a start at 10:00 with a 30-minute duration is refused at 10:40, because arrival is
     * already past.
     */
    static boolean canSchedule(long startMs, long durationMs, long nowMs) {
        return startMs >= 0 && durationMs > 0 && startMs + durationMs > nowMs;
    }

    /** Ввод времени старта; при fresh первая цифра начинает ввод заново. */
    static String pressStart(String cur, String key, boolean fresh) {
        boolean digit = key != null && key.length() == 1 && Character.isDigit(key.charAt(0));
        return pressDigits(fresh && digit ? "" : cur, key, TIME_DIGITS);
    }

    /** Момент с заданным временем суток сегодня; если он больше чем на полсуток
     *  впереди — тот же момент вчера. */
    static long todayAt(long nowMs, TimeZone tz, int secOfDay) {
        Calendar c = Calendar.getInstance(tz, Locale.US);
        c.setTimeInMillis(nowMs);
        // The wall time is set as fields, so a day on which the clocks change keeps it.
        c.set(Calendar.HOUR_OF_DAY, secOfDay / 3600);
        c.set(Calendar.MINUTE, secOfDay / 60 % 60);
        c.set(Calendar.SECOND, secOfDay % 60);
        c.set(Calendar.MILLISECOND, 0);
        // A moment exactly 12 h ahead stays on today.
        if (c.getTimeInMillis() - nowMs > 12 * 3_600_000L) c.add(Calendar.DATE, -1);
        return c.getTimeInMillis();
    }

    /**
     * Null gives the neutral colour; a delta of zero or more gives one colour and a negative delta
     * another.
     */
    static int deltaColor(Long deltaMs) {
        if (deltaMs == null) return 0xFFF2F4F3;
        return deltaMs >= 0 ? 0xFF3DDC84 : 0xFFFFB020;
    }

    /**
     * Math.round rounds halves up: 1499.9 ms gives 1000 and 1500 ms gives 2000.
     */
    static long roundSec(double ms) {
        return Math.round(ms / 1000.0) * 1000L;
    }

    /**
     * Rounds half up to one decimal and uses a comma, so 59.96 gives "60,0".
     */
    static String avgText(double kmh) {
        return new BigDecimal(kmh).setScale(1, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /**
     * Delegates so every size in this sheet converts dp the same way as the journal sheet.
     */
    private static int dp(float d, int v) {
        return TripJournalSheet.dp(d, v);
    }
}
