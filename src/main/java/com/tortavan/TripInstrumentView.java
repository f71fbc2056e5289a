/*
 * A grid tile that shows one trip-computer instrument: a caps label, a large value, and optionally
 * a hint in the header and a bottom line. The owner calls bind() with a layout item, the session
 * and the current fix values. bind() first calls configure(), which restyles the tile and rewires
 * its listeners only when the item's parameter key changes. It then works out the value, hint and
 * bottom texts for the item's kind and writes each TextView only when its text differs from the
 * cached copy. Tapping the stopwatch, countdown or total-distance tile acts on the session from
 * the latest bind; changed() then clears the cached value and runs the owner's onChanged so the
 * tile gets redrawn. Static helpers format the labels, stopwatch time and coordinates.
 */
package com.tortavan;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Один инструмент туркомпа — плитка сетки: подпись капсом сверху, значение крупно
 *  снизу, при необходимости подсказка в шапке и нижняя строка. Тексты обновляются
 *  на месте и только когда изменились — без пересоздания вьюхи. */
final class TripInstrumentView extends LinearLayout {

    /**
     * Package-visible so other views can share it; here it is the typeface of the value line.
     */
    static final Typeface MONO_BOLD = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

    /**
     * Prefix for the descent part of the climb value and for a countdown that is still ahead.
     */
    private static final String MINUS = "\u2212";

    // Палитра плиток.
    static final int C_TILE = 0xFF141816;
    static final int C_BORDER = 0xFF232926;
    static final int C_TEXT = 0xFFF2F4F3;
    static final int C_SUB = 0xFFA9B1AD;
    static final int C_AMBER = 0xFFFFB020;
    static final int C_GREEN = 0xFF3DDC84;
    private static final int C_GREEN_TILE = 0xFF10201A;
    private static final int C_GREEN_BORDER = 0xFF1F4A37;
    private static final int C_GREEN_LABEL = 0xFF7FE0AE;
    private static final int C_GREEN_SUB = 0xFFA9C9B8;

    /**
     * Cached once so dp() can convert without looking up display metrics again.
     */
    private final float density;

    /**
     * Horizontal row that holds the label (weight 1) and the hint (wrap content) side by side.
     */
    private final LinearLayout header;
    private final TextView label;
    private final TextView hint;
    private final TextView value;
    private final TextView sub;

    /**
     * Kept from the latest bind() because the click listeners and the countdown dialog read it
     * when they fire, not when they are created.
     */
    private TripSession session;
    private TripLayout.Item item;
    /**
     * Joined string of the item parameters that affect styling; configure() compares against it to
     * skip restyling.
     */
    private String configKey;
    /**
     * The last texts written to the views; null means nothing is cached, so the next bind() writes
     * unconditionally.
     */
    private String lastValue;
    private String lastHint;
    private String lastSub;
    /**
     * Colour currently set on the value; calcDelta compares against it so setTextColor runs only
     * on a real change.
     */
    private int lastColor;

    private Runnable onChanged;
    private Runnable onTap;

    TripInstrumentView(Context c) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        header = new LinearLayout(c);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        label = new TextView(c);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setMaxLines(1);
        label.setIncludeFontPadding(false);
        // Подпись делит шапку с подсказкой: фиксированная высота не даёт ей растянуть шапку.
        header.addView(label, new LayoutParams(0, dp(16), 1f));
        hint = new TextView(c);
        hint.setTextSize(13);
        hint.setMaxLines(1);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        hint.setIncludeFontPadding(false);
        LayoutParams hp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        hp.leftMargin = dp(6);
        header.addView(hint, hp);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        value = new TextView(c);
        value.setTypeface(MONO_BOLD);
        value.setMaxLines(1);
        value.setIncludeFontPadding(false);
        value.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // This 30 dp height is only a starting value; configure() replaces it with one derived
        // from the maximum text size.
        addView(value, new LayoutParams(LayoutParams.MATCH_PARENT, dp(30)));

        sub = new TextView(c);
        sub.setTextSize(11);
        sub.setMaxLines(1);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        sub.setIncludeFontPadding(false);
        // Hidden until bind() produces bottom text for the current kind.
        sub.setVisibility(GONE);
        addView(sub, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Вызывается после действий пользователя с секундомером или отсчётом до поворота. */
    void setOnChanged(Runnable r) { onChanged = r; }
    /** Тап по «ОБЩИЙ ПРОБЕГ». */
    void setOnTap(Runnable r) { onTap = r; }

    /**
     * The item from the most recent configure(); null before the first bind().
     */
    TripLayout.Item item() { return item; }

    /** Заполнить плитку значениями сессии и текущего фикса. */
    void bind(TripLayout.Item it, TripSession s, TripComputerView.TripValues v) {
        // Stored before configure() so the listeners it installs see the current session.
        this.session = s;
        configure(it);
        boolean running = s != null && s.running();
        // The dash stays for any kind whose data is missing, such as no fix or no session.
        String valueText = "—";
        String subText = null;
        String colorlessHint = null;
        switch (it.kind) {
            case segmentDistance: {
                // В полной ширине пояснение идёт в шапку, в половинной — короткой
                // формой в нижнюю строку.
                valueText = TripFormat.distance(s == null ? 0 : s.segmentM(), it.unit, it.decimals);
                int turn = s == null ? 0 : s.turn();
                if (it.width == TripLayout.Width.FULL) {
                    colorlessHint = turn == 0 ? "от старта" : "от отбивки №" + TripSession.shown(turn);
                } else {
                    subText = turn == 0 ? "от старта" : "от №" + TripSession.shown(turn);
                }
                break;
            }
            case totalDistance: {
                valueText = TripFormat.distance(s == null ? 0 : s.totalM(), it.unit, it.decimals);
                if (running) {
                    // Подсказка о корректировке по тапу: в полной ширине — в шапке.
                    if (it.width == TripLayout.Width.FULL) colorlessHint = "нажми — исправить";
                    else subText = "нажми — исправить";
                }
                break;
            }
            case clock:
                valueText = TripFormat.clock(v.now, TimeZone.getDefault());
                break;
            case elapsed:
                if (s != null) valueText = TripFormat.duration(s.elapsedMs(v.now));
                break;
            case avgTotal:
                if (s != null) valueText = TripFormat.speed(s.avgTotalKmh(v.now));
                break;
            case avgSegment:
                if (s != null) valueText = TripFormat.speed(s.avgSegmentKmh(v.now));
                if (s != null) subText = TripFormat.avgSegmentSub(s);
                break;
            case speed:
                // Shown only with a fix and a real number; NaN speed keeps the dash.
                if (v.hasFix && !Float.isNaN(v.speedKmh)) valueText = String.valueOf(Math.round(v.speedKmh));
                break;
            case maxSpeed:
                if (s != null) valueText = String.valueOf(Math.round(s.maxSpeedKmh()));
                break;
            case turnNumber:
                valueText = "№" + TripSession.shown(s == null ? 0 : s.turn());
                break;
            case course:
                // The modulo catches values that round up to a full turn: 359.6 rounds to 360 and
                // is shown as 0°.
                if (v.hasFix && !Float.isNaN(v.course)) valueText = (Math.round(v.course) % 360) + "°";
                break;
            case altitude:
                if (v.hasFix && !Double.isNaN(v.alt)) valueText = Math.round(v.alt) + " м";
                break;
            case climb:
                valueText = "+" + Math.round(s == null ? 0 : s.climbUpM())
                        + " / " + MINUS + Math.round(s == null ? 0 : s.climbDownM());
                break;
            case coords:
                if (v.hasFix) valueText = coords(v.lat, v.lon, it.coordFormat);
                break;
            case stopwatch:
                valueText = stopwatch(s == null ? 0 : s.stopwatchMs(v.now));
                break;
            case loss:
                // Loss under one second and under one metre counts as none and shows the dash.
                if (s == null || (s.lossMs() < 1000 && s.lossM() < 1.0)) {
                    valueText = "—";
                } else {
                    valueText = "+" + stopwatch(s.lossMs());
                    subText = TripFormat.distance(s.lossM(), TripFormat.Unit.KM, 2);
                }
                break;
            case countdown: {
                // The target is rebuilt from the session as countdownM plus segmentM; the negated
                // test below is also true for NaN.
                double target = s == null ? 0 : s.countdownM() + s.segmentM();
                if (s == null || !(target > 0)) {
                    if (running) subText = "нажми — задать";
                } else {
                    double left = s.countdownM();
                    // A non-negative countdownM gets the minus sign and a negative one gets plus,
                    // both followed by the absolute distance: 250 gives a minus and 250, while −40
                    // gives a plus and 40.
                    valueText = (left >= 0 ? MINUS : "+") + TripFormat.distance(Math.abs(left), it.unit, it.decimals);
                }
                break;
            }
            case calcRemaining: {
                TripCalculator.Schedule sc = s == null ? null : s.schedule();
                if (sc != null) valueText = TripFormat.distance(
                        TripCalculator.remainingM(sc, s.totalM()), it.unit, it.decimals);
                if (sc != null) subText = "до " + TripFormat.clock(sc.arriveMs, TimeZone.getDefault());
                break;
            }
            case calcNeededAvg: {
                TripCalculator.Schedule sc = s == null ? null : s.schedule();
                if (sc != null) valueText = TripFormat.speed(
                        TripCalculator.neededAvgKmh(sc, s.totalM(), v.now));
                if (sc != null) subText = "чтобы успеть";
                break;
            }
            case calcDelta: {
                TripCalculator.Schedule sc = s == null ? null : s.schedule();
                // Отбрасываем миллисекунды — значение меняется раз в секунду.
                long delta = sc == null ? 0 : TripCalculator.deltaMs(sc, s.totalM(), v.now) / 1000 * 1000;
                if (sc != null) valueText = TripFormat.signedDuration(delta);
                // With no schedule the colour is chosen for null, while delta stays 0.
                int color = TripCalculatorSheet.deltaColor(sc == null ? null : Long.valueOf(delta));
                if (color != lastColor) { lastColor = color; value.setTextColor(color); }
                break;
            }
            default:
                valueText = "—";
                break;
        }
        // Compares plain strings, so unchanged text skips both the span building in styledValue
        // and the relayout that setText triggers.
        if (!valueText.equals(lastValue)) {
            lastValue = valueText;
            value.setText(styledValue(valueText));
        }
        // TextUtils.equals treats two nulls as equal, so a tile that never has a hint does not
        // touch the view on each tick.
        if (!TextUtils.equals(colorlessHint, lastHint)) {
            lastHint = colorlessHint;
            hint.setText(colorlessHint == null ? "" : colorlessHint);
            hint.setVisibility(colorlessHint == null ? GONE : VISIBLE);
        }
        if (!TextUtils.equals(subText, lastSub)) {
            lastSub = subText;
            sub.setText(subText == null ? "" : subText);
            sub.setVisibility(subText == null ? GONE : VISIBLE);
        }
    }

    /** Оформить плитку под элемент раскладки — только когда набор параметров изменился. */
    private void configure(TripLayout.Item it) {
        // Every parameter that changes the look goes into the key; a matching key means the
        // current styling and listeners already fit.
        String key = it.kind + "/" + it.width + "/" + it.size
                + "/" + it.unit + "/" + it.decimals + "/" + it.coordFormat;
        // Updated even when the key matches, because styledValue reads item for the unit scale and
        // colour.
        item = it;
        if (key.equals(configKey)) return;
        configKey = key;
        // After a restyle the caches are cleared so the rest of bind() rewrites all three texts
        // into the restyled views.
        lastValue = null; lastHint = null; lastSub = null;

        boolean green = it.kind == TripLayout.Kind.avgSegment;
        // Any size other than S gets the larger padding, corner radius and label size.
        boolean full = it.size != TripLayout.Size.S;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(green ? C_GREEN_TILE : C_TILE);
        // At least one pixel, so the border stays visible when dp(1) rounds to zero on low-density
        // screens.
        bg.setStroke(Math.max(1, dp(1)), green ? C_GREEN_BORDER : C_BORDER);
        bg.setCornerRadius(dp(full ? 18 : 14));
        setBackground(bg);
        if (full) setPadding(dp(16), dp(12), dp(16), dp(10));
        else setPadding(dp(12), dp(9), dp(12), dp(9));

        label.setText(labelOf(it.kind));
        label.setTextColor(green ? C_GREEN_LABEL : C_SUB);
        label.setLetterSpacing(full ? 0.10f : 0.09f);
        // The label shrinks from its cap (12 or 11 sp) down to 7 sp in 1 sp steps to fit its fixed
        // 16 dp height.
        label.setAutoSizeTextTypeUniformWithConfiguration(7, full ? 12 : 11, 1, TypedValue.COMPLEX_UNIT_SP);
        // The total-distance hint is amber and bold; every other hint uses the plain secondary
        // colour.
        hint.setTextColor(it.kind == TripLayout.Kind.totalDistance ? C_AMBER : C_SUB);
        hint.setTypeface(it.kind == TripLayout.Kind.totalDistance ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        sub.setTextColor(green ? C_GREEN_SUB : C_SUB);

        // Потолок автоподгона значения зависит от размера плитки.
        int maxSp = maxSp(it);
        // segmentDistance is amber, avgSegment green, and all other kinds use the main text
        // colour.
        int color = it.kind == TripLayout.Kind.segmentDistance ? C_AMBER
                : (green ? C_GREEN : C_TEXT);
        value.setTextColor(color);
        // Keeps the calcDelta colour check in sync with the colour just set, so a later delta
        // colour is applied when it differs.
        lastColor = color;
        // Крупным значениям — чуть плотнее начертание.
        value.setLetterSpacing(it.size == TripLayout.Size.XL ? -0.03f : 0f);
        value.setAutoSizeTextTypeUniformWithConfiguration(12, maxSp, 1, TypedValue.COMPLEX_UNIT_SP);
        // Высота строки значения — 1.18×кегль, чтобы цифры не обрезались.
        float szPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, maxSp,
                getResources().getDisplayMetrics());
        LayoutParams vlp = (LayoutParams) value.getLayoutParams();
        // For example, at font scale and density 1 an XL segment tile has a 92 sp cap, which
        // becomes 92 px and a height of round(108.56) = 109 px.
        vlp.height = Math.round(szPx * 1.18f);
        vlp.topMargin = dp(full ? 4 : 2);
        value.setLayoutParams(vlp);

        // Секундомер, отсчёт до поворота и общий пробег обрабатывают тапы сами.
        boolean tappable = it.kind == TripLayout.Kind.stopwatch
                || it.kind == TripLayout.Kind.countdown
                || it.kind == TripLayout.Kind.totalDistance;
        // Views are reused across kinds, so listeners from the previous kind are removed before
        // new ones are added.
        setOnClickListener(null);
        setOnLongClickListener(null);
        if (it.kind == TripLayout.Kind.stopwatch) {
            setOnClickListener(x -> {
                // Taps are ignored unless a session is running; the long-click below returns false
                // in that case so the event is not consumed.
                if (session == null || !session.running()) return;
                session.stopwatchToggle(System.currentTimeMillis());
                changed();
            });
            setOnLongClickListener(x -> {
                if (session == null || !session.running()) return false;
                session.stopwatchReset();
                changed();
                return true;
            });
        } else if (it.kind == TripLayout.Kind.countdown) {
            setOnClickListener(x -> askCountdown());
        } else if (it.kind == TripLayout.Kind.totalDistance) {
            setOnClickListener(x -> {
                if (onTap != null) onTap.run();
            });
        }
        // Setting a listener, even null, makes the view clickable, so the flags come last.
        setClickable(tappable);
        setLongClickable(it.kind == TripLayout.Kind.stopwatch);
    }

    /**
     * Shared by the stopwatch listeners and the countdown dialog buttons after they change the
     * session.
     */
    private void changed() {
        lastValue = null; // форс-перерисовка после клика (тот же тик не дождётся)
        if (onChanged != null) onChanged.run();
    }

    /** Диалог ввода дистанции до поворота в метрах. */
    private void askCountdown() {
        // Does nothing without a running session, which is the same guard the stopwatch listeners
        // use.
        if (session == null || !session.running()) return;
        // Captured at open time, so the dialog buttons act on this session even if a later bind()
        // replaces the field.
        TripSession s = session;
        EditText in = new EditText(getContext());
        in.setInputType(InputType.TYPE_CLASS_NUMBER);
        in.setHint("метры");
        double target = s.countdownM() + s.segmentM();
        // Prefills the stored target rounded to whole metres, but only when it is positive;
        // otherwise the field shows the hint.
        if (target > 0) in.setText(String.valueOf(Math.round(target)));
        in.setSelectAllOnFocus(true);
        LinearLayout box = new LinearLayout(getContext());
        box.setPadding(dp(20), dp(8), dp(20), 0);
        box.addView(in, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(getContext())
                .setTitle("До поворота, м")
                .setView(box)
                .setPositiveButton("OK", (dlg, w) -> {
                    double v;
                    // Unparseable input closes the dialog without changing anything.
                    try { v = Double.parseDouble(in.getText().toString().trim()); }
                    catch (NumberFormatException e) { return; }
                    // The negated comparison also rejects NaN; negative and infinite values are
                    // dropped the same way.
                    if (!(v >= 0) || Double.isInfinite(v)) return;
                    s.setCountdownTarget(v);
                    changed();
                })
                .setNeutralButton("Сбросить", (dlg, w) -> {
                    // The neutral button stores a target of 0.
                    s.setCountdownTarget(0);
                    changed();
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /** Максимальный кегль значения (sp) под размер плитки. */
    private static int maxSp(TripLayout.Item it) {
        // XL segmentDistance gets 92 sp, other XL tiles 64, M 34, and every other size 24.
        switch (it.size) {
            case XL: return it.kind == TripLayout.Kind.segmentDistance ? 92 : 64;
            case M: return 34;
            default: return 24;
        }
    }

    /** Кириллические единицы в значении рисуются меньшим шрифтом и своим цветом. */
    private static final Pattern UNIT = Pattern.compile("[А-Яа-яЁё]+");

    private CharSequence styledValue(String s) {
        Matcher m = UNIT.matcher(s);
        // Values without letters, such as clock or speed, are returned as a plain string without
        // spans.
        if (!m.find()) return s;
        // Units shrink more on bigger tiles: 0.30 or 0.34 of the text size on XL, 0.50 on M, and
        // 0.60 otherwise.
        float scale = item.size == TripLayout.Size.XL
                ? (item.kind == TripLayout.Kind.segmentDistance ? 0.30f : 0.34f)
                : (item.size == TripLayout.Size.M ? 0.50f : 0.60f);
        int unitColor = item.kind == TripLayout.Kind.segmentDistance ? C_AMBER
                : (item.kind == TripLayout.Kind.avgSegment ? C_GREEN : C_SUB);
        SpannableString spun = new SpannableString(s);
        // The find() in the check above already consumed the first match, so the matcher is
        // rewound before the loop.
        m.reset();
        while (m.find()) {
            spun.setSpan(new RelativeSizeSpan(scale), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spun.setSpan(new TypefaceSpan("sans-serif"), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spun.setSpan(new ForegroundColorSpan(unitColor), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spun;
    }

    /**
     * Kinds without a case fall back to their enum constant name.
     */
    static String labelOf(TripLayout.Kind kind) {
        switch (kind) {
            case segmentDistance: return "ПРОБЕГ СО СБРОСА";
            case totalDistance: return "ОБЩИЙ ПРОБЕГ";
            case clock: return "ВРЕМЯ";
            case elapsed: return "СО СТАРТА";
            case avgTotal: return "СР. СО СТАРТА";
            case avgSegment: return "СР. УЧАСТКА";
            case speed: return "СКОРОСТЬ";
            case maxSpeed: return "МАКС";
            case turnNumber: return "ПОВОРОТ";
            case course: return "КУРС";
            case altitude: return "ВЫСОТА";
            case climb: return "НАБОР / СБРОС";
            case coords: return "КООРДИНАТЫ";
            case stopwatch: return "СЕКУНДОМЕР";
            case loss: return "ПОТЕРЯ";
            case countdown: return "ДО ПОВОРОТА";
            case calcRemaining: return "ОСТАЛОСЬ";
            case calcNeededAvg: return "НУЖНАЯ СРЕДНЯЯ";
            case calcDelta: return "ГРАФИК";
            default: return kind.name();
        }
    }

    /** Секундомер: ММ:СС, начиная с часа — полная длительность. */
    static String stopwatch(long ms) {
        // Negative input is clamped to zero for the minutes form: 125 300 ms gives 125 s and
        // "02:05". From 3600 s onward the raw value goes to TripFormat.duration.
        long s = Math.max(0, ms) / 1000;
        if (s >= 3600) return TripFormat.duration(ms);
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    static String coords(double lat, double lon, TripLayout.CoordFormat f) {
        // The decimal form keeps the signs and shows five places, with no hemisphere letters.
        if (f == TripLayout.CoordFormat.DD) {
            return String.format(Locale.US, "%.5f %.5f", lat, lon);
        }
        return coord(lat, f, "N", "S") + " " + coord(lon, f, "E", "W");
    }

    /**
     * The hemisphere letter comes from the sign, and the digits are built from the absolute value.
     */
    private static String coord(double v, TripLayout.CoordFormat f, String plus, String minus) {
        String h = v < 0 ? minus : plus;
        double a = Math.abs(v);
        int d = (int) a;
        double mRaw = (a - d) * 60;
        if (f == TripLayout.CoordFormat.DM) {
            // Minutes of 59.9995 or more would print as 60.000 with three decimals, so they carry
            // into the degree instead: 59.9996 becomes one more degree and 00.000.
            if (mRaw >= 59.9995) {
                d++;
                mRaw = 0;
            }
            return String.format(Locale.US, "%s%d°%06.3f′", h, d, mRaw);
        }
        int mi = (int) mRaw;
        double s = (mRaw - mi) * 60;
        // Seconds of 59.95 or more would print as 60.0, so they carry into minutes, and 60 minutes
        // then carry into degrees. For mRaw 59.9995: mi is 59 and s is 59.97, so s becomes 0, mi
        // becomes 60 and then 0, and d goes up by one.
        if (s >= 59.95) {
            s = 0;
            mi++;
        }
        if (mi >= 60) {
            mi = 0;
            d++;
        }
        return String.format(Locale.US, "%s%d°%02d′%04.1f″", h, d, mi, s);
    }

    /**
     * Rounds to the nearest pixel using the density cached in the constructor.
     */
    private int dp(int x) {
        return Math.round(x * density);
    }
}
