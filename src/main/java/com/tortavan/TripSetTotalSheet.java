/*
 * Builds a dialog where the user edits a kilometre draft for the trip total and applies it to a
 * TripSession. The draft lives in a one-element String array shared by the chip, nudge and keypad
 * listeners. Each listener rewrites the draft, sets or clears the picked mark, then runs refresh,
 * which repaints the readout, the confirm button, the hint and the chip highlights. On confirm the
 * draft is parsed to metres; a picked mark leads to returnTo with its index, otherwise setTotal
 * receives the metres. press, parseMeters and nudge work only on strings and numbers, so their
 * rules hold apart from the views.
 */
package com.tortavan;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * «Установить общий пробег»: ввод километров коррекции (XX,XXX), чипы меток отбивки,
 * кнопки −100/−10/+10/+100, нумпад, «Установить». Возврат к выбранной метке делает
 * {@link TripSession#returnTo}.
 */
final class TripSetTotalSheet {

    /**
     * Key background, chip background and selected-chip background; chipBg switches between the
     * last two.
     */
    private static final int C_KEY = 0xFF2A302D, C_CHIP = 0xFF0B0D0C, C_CHIP_ON = 0xFF1A1200;

    /**
     * Package-visible limits used by press: at most 5 characters before the comma and 3 after it.
     */
    static final int MAX_INT_DIGITS = 5, MAX_DECIMALS = 3;

    private TripSetTotalSheet() {}

    /**
     * The caller gets the already shown dialog; with a null session the sheet still opens, shows a
     * current total of 0, and confirm only dismisses.
     */
    static Dialog show(Activity act, TripSession s, TripLayout.Item totalItem, Runnable onChanged) {
        final float d = act.getResources().getDisplayMetrics().density;
        // One-element arrays let the lambdas below share and replace these values, since captured
        // locals must be effectively final.
        final String[] value = {""};
        // Filled only near the end, so close and confirm must not run before the dialog exists;
        // they are reached only through views of the shown dialog.
        final Dialog[] dlg = new Dialog[1];
        final TripSession.Mark[] picked = {null}; //выбранная чипом метка либо null при ручном вводе
        final View[] setBtn = new View[1];
        LinearLayout sheet = new LinearLayout(act);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(dp(d, 16), dp(d, 10), dp(d, 16), dp(d, 20));
        sheet.addView(TripJournalSheet.handle(act, d), TripJournalSheet.handleLp(d));
        Runnable close = () -> dlg[0].dismiss();
        Runnable confirm = () -> {
            // An invalid draft makes confirm a no-op and the dialog stays open, matching the
            // button being disabled by refresh.
            double m = parseMeters(value[0]);
            if (Double.isNaN(m)) return;
            // Changes apply only to a running session, but the dialog is dismissed either way.
            if (s != null && s.running()) {
                TripSession.Mark p = picked[0];
                // The mark is located again in the live list by indexOf, so returnTo gets its
                // current position rather than its place among the chips.
                if (p != null) s.returnTo(s.marks().indexOf(p), System.currentTimeMillis());
                else s.setTotal(m, System.currentTimeMillis());
                // onChanged runs only after an actual change to a running session.
                if (onChanged != null) onChanged.run();
            }
            dlg[0].dismiss();
        };
        sheet.addView(TripJournalSheet.header(act, d, "Отмена", close,
                "Общий пробег", "Установить", true, confirm, setBtn), TripJournalSheet.headerLp(d));

        TextView now = new TextView(act);
        now.setTextSize(13); now.setTextColor(0xFFA9B1AD); now.setGravity(Gravity.CENTER);
        // The current total uses the same km format with 3 decimals that kmText uses for chips and
        // nudges.
        now.setText("сейчас " + TripFormat.distance(s != null ? s.totalM() : 0, TripFormat.Unit.KM, 3) + " → станет");
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-1, -2);
        nlp.topMargin = dp(d, 10); sheet.addView(now, nlp);

        TextView big = new TextView(act);
        big.setTypeface(TripInstrumentView.MONO_BOLD); big.setTextSize(56);
        big.setGravity(Gravity.CENTER); big.setMaxLines(1);
        // Long drafts shrink from 56 down to 20 sp on one line instead of wrapping.
        big.setAutoSizeTextTypeUniformWithConfiguration(20, 56, 1, TypedValue.COMPLEX_UNIT_SP);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1,
                Math.round(70 * act.getResources().getDisplayMetrics().scaledDensity));
        sheet.addView(big, blp);

        //чип = одна метка: «№X» + км метки. Нажатие подставляет значение в поле и выбирает метку.
        List<TripSession.Mark> chips = chipMarks(s);
        final List<Chip> chipViews = new ArrayList<>();
        TextView pickedHint = new TextView(act);
        pickedHint.setTextSize(12); pickedHint.setTextColor(0xFFA9B1AD);
        // Single repaint point for all state: every input path ends by calling this.
        Runnable refresh = () -> {
            String v = value[0];
            // The button is enabled exactly when parseMeters accepts the draft, e.g. "12," passes
            // but "" fails.
            boolean ok = !Double.isNaN(parseMeters(v));
            // An empty draft shows a dash so the " км" suffix still has something before it.
            SpannableStringBuilder sb = new SpannableStringBuilder(v.isEmpty() ? "—" : v);
            sb.setSpan(new ForegroundColorSpan(ok ? 0xFFFFB020 : 0xFFA9B1AD), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int p = sb.length(); sb.append(" км");
            sb.setSpan(new AbsoluteSizeSpan(22, true), p, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(0xFFA9B1AD), p, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new TypefaceSpan("sans-serif"), p, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            big.setText(sb);
            // Dereferences setBtn[0], so the header must have stored the button by the time
            // refresh first runs.
            setBtn[0].setEnabled(ok); setBtn[0].setAlpha(ok ? 1f : 0.4f);
            //надпись кнопки по действию: ручной ввод — коррекция, выбранная метка — возврат
            TripSession.Mark pickedMark = picked[0];
            if (setBtn[0] instanceof TextView)
                ((TextView) setBtn[0]).setText(pickedMark != null ? "Вернуться" : "Установить");
            // The hint is visible only while a chip's mark is picked; any typing or nudge clears
            // the pick and hides it.
            pickedHint.setVisibility(pickedMark == null ? View.GONE : View.VISIBLE);
            if (pickedMark != null) pickedHint.setText("Вернулись к №" + TripSession.shown(pickedMark.number)
                    + ": дальше №" + TripSession.shown(pickedMark.number + 1)
                    + ", участок с нуля, блуждание уйдёт в «Потерю»");
            for (Chip c : chipViews) {
                // Highlight follows the text, not picked[0]: typing exactly a chip's km text
                // lights that chip while the button still reads «Установить».
                boolean on = c.value.equals(v);
                c.box.setBackground(chipBg(d, on));
                c.num.setTextColor(on ? 0xFFFFB020 : 0xFFA9B1AD);
                c.km.setTextColor(on ? 0xFFFFB020 : 0xFFF2F4F3);
            }
        };

        // With no usable marks the label, strip and hint are never added, so pickedHint stays out
        // of the layout.
        if (!chips.isEmpty()) {
            TextView lbl = TripJournalSheet.label(act, "ВЗЯТЬ ИЗ МЕТКИ ОТБИВКИ");
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-1, -2);
            llp.topMargin = dp(d, 12); sheet.addView(lbl, llp);
            LinearLayout strip = new LinearLayout(act);
            strip.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < chips.size(); i++) {
                final TripSession.Mark m = chips.get(i);
                // The chip's value is computed once; the same string goes into the draft on tap
                // and into the highlight comparison.
                final String km = kmText(m.totalAtMarkM);
                LinearLayout chip = new LinearLayout(act);
                chip.setOrientation(LinearLayout.VERTICAL);
                chip.setPadding(dp(d, 12), dp(d, 8), dp(d, 12), dp(d, 8));
                chip.setClickable(true);
                TextView n = new TextView(act);
                n.setText("№" + TripSession.shown(m.number)); n.setTextSize(12);
                n.setTypeface(Typeface.DEFAULT_BOLD);
                chip.addView(n);
                TextView t = new TextView(act);
                t.setText(km); t.setTextSize(15); t.setTypeface(Typeface.MONOSPACE);
                chip.addView(t);
                // Sets the draft and the pick together, so confirm will call returnTo for this
                // mark.
                chip.setOnClickListener(x -> { value[0] = km; picked[0] = m; refresh.run(); });
                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
                if (i > 0) clp.leftMargin = dp(d, 8);
                strip.addView(chip, clp);
                Chip cc = new Chip();
                cc.box = chip; cc.num = n; cc.km = t; cc.value = km;
                chipViews.add(cc);
            }
            HorizontalScrollView hs = new HorizontalScrollView(act);
            hs.setHorizontalScrollBarEnabled(false); hs.setOverScrollMode(View.OVER_SCROLL_NEVER);
            hs.addView(strip);
            LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1, -2);
            hlp.topMargin = dp(d, 8); sheet.addView(hs, hlp);
            LinearLayout.LayoutParams phl = new LinearLayout.LayoutParams(-1, -2);
            phl.topMargin = dp(d, 6); sheet.addView(pickedHint, phl);
        }

        LinearLayout nudges = new LinearLayout(act);
        nudges.setOrientation(LinearLayout.HORIZONTAL);
        int[] steps = {-100, -10, 10, 100};
        for (int i = 0; i < steps.length; i++) {
            final int st = steps[i];
            TextView b = new TextView(act);
            b.setText((st > 0 ? "+" : "−") + Math.abs(st) + " м");
            b.setTextSize(15); b.setTypeface(TripInstrumentView.MONO_BOLD);
            b.setTextColor(0xFFFFB020); b.setGravity(Gravity.CENTER);
            GradientDrawable nb = new GradientDrawable();
            nb.setColor(C_CHIP); nb.setStroke(Math.max(1, dp(d, 1)), C_KEY);
            nb.setCornerRadius(dp(d, 12));
            b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), nb, null));
            b.setClickable(true);
            // A nudge drops the pick because the result no longer stands for a mark; an empty or
            // invalid draft starts from the session total.
            b.setOnClickListener(x -> { value[0] = nudge(value[0], s != null ? s.totalM() : 0, st); picked[0] = null; refresh.run(); });
            LinearLayout.LayoutParams nlp2 = new LinearLayout.LayoutParams(0, dp(d, 44), 1);
            if (i > 0) nlp2.leftMargin = dp(d, 8);
            nudges.addView(b, nlp2);
        }
        LinearLayout.LayoutParams nglp = new LinearLayout.LayoutParams(-1, -2);
        nglp.topMargin = dp(d, 12); sheet.addView(nudges, nglp);

        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", ",", "0", "⌫"};
        // 4 rows of 3 keys walk the 12-entry array as keys[r * 3 + c], e.g. row 3, column 2 is
        // "⌫".
        for (int r = 0; r < 4; r++) {
            LinearLayout row = new LinearLayout(act);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < 3; c++) {
                final String k = keys[r * 3 + c];
                TextView key = new TextView(act);
                key.setText(k); key.setTextSize(24); key.setTypeface(TripInstrumentView.MONO_BOLD);
                key.setTextColor(0xFFF2F4F3); key.setGravity(Gravity.CENTER);
                GradientDrawable kb = new GradientDrawable();
                kb.setColor(C_KEY); kb.setCornerRadius(dp(d, 12));
                key.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), kb, null));
                key.setClickable(true);
                if (k.equals("⌫")) {
                    key.setContentDescription("Стереть");
                    // Long press clears the whole draft; a short press on the same key deletes one
                    // character through press.
                    key.setOnLongClickListener(x -> { value[0] = ""; picked[0] = null; refresh.run(); return true; });
                }
                // Every key, ⌫ included, resets the pick, so manual editing always means a
                // correction via setTotal.
                key.setOnClickListener(x -> { value[0] = press(value[0], k); picked[0] = null; refresh.run(); });
                LinearLayout.LayoutParams klp = new LinearLayout.LayoutParams(0, dp(d, 58), 1);
                if (c > 0) klp.leftMargin = dp(d, 8);
                row.addView(key, klp);
            }
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
            rlp.topMargin = dp(d, r == 0 ? 14 : 8); sheet.addView(row, rlp);
        }
        // The first refresh sets the initial dash, the disabled button and the hidden hint before
        // the dialog is shown.
        refresh.run();
        dlg[0] = TripJournalSheet.sheetDialog(act, TripFitLayout.wrap(act, sheet), false);
        dlg[0].show();
        return dlg[0];
    }

    /**
     * Holds a chip's views and its km text so refresh can restyle them without searching the
     * layout.
     */
    private static final class Chip { View box; TextView num, km; String value; }

    /**
     * A new drawable is built on every call; refresh calls this for each chip on each repaint.
     */
    private static GradientDrawable chipBg(float d, boolean on) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(on ? C_CHIP_ON : C_CHIP);
        g.setStroke(Math.max(1, dp(d, 1)), on ? 0xFFFFB020 : C_KEY);
        g.setCornerRadius(dp(d, 12));
        return g;
    }

    /** Метки для чипов, с новейшей: без пустого старта №0 и без брошенных (stale) меток. */
    static List<TripSession.Mark> chipMarks(TripSession s) {
        // A null session yields an empty list, which hides the whole chip section.
        List<TripSession.Mark> out = new ArrayList<>();
        if (s == null) return out;
        List<TripSession.Mark> ms = s.marks();
        // Walks backwards so the newest mark becomes the leftmost chip.
        for (int i = ms.size() - 1; i >= 0; i--) {
            TripSession.Mark m = ms.get(i);
            // Written as !(x > 0) so a zero or NaN total on mark 0 is skipped.
            if (m.number == 0 && !(m.totalAtMarkM > 0)) continue; //пустой старт — не чип
            if (s.isStale(i)) continue; //брошенная метка — не чип
            out.add(m);
        }
        return out;
    }

    /**
     * Логика ввода километров коррекции: до 5 разрядов километров и до 3 знаков после запятой.
     * Ведущий ноль заменяется цифрой. Вторая запятая не добавляется; голая «,» → «0,».
     */
    static String press(String cur, String key) {
        // A null draft counts as empty.
        if (cur == null) cur = "";
        if ("⌫".equals(key)) return cur.isEmpty() ? cur : cur.substring(0, cur.length() - 1);
        int comma = cur.indexOf(',');
        if (",".equals(key)) {
            // A second comma is ignored, e.g. "12,3" stays "12,3".
            if (comma >= 0) return cur;
            return cur.isEmpty() ? "0," : cur + ",";
        }
        if (key.length() == 1 && Character.isDigit(key.charAt(0))) {
            // After the comma only the digit count after it is checked: "12,345" plus "6" stays
            // "12,345".
            if (comma >= 0) return cur.length() - comma - 1 >= MAX_DECIMALS ? cur : cur + key;
            // "0" followed by "5" gives "5", but "0," keeps its zero because the comma branch ran
            // first.
            if (cur.equals("0")) return key; //ведущий ноль не копим
            // Without a comma the whole draft is the integer part: "12345" plus "6" stays "12345".
            return cur.length() >= MAX_INT_DIGITS ? cur : cur + key;
        }
        return cur; //прочие клавиши ввод не меняют
    }

    /** «1234,567» км → метры (×1000); конечная запятая допускается, ведущая — нет. NaN — не число. */
    static double parseMeters(String s) {
        // Null or empty is NaN, which refresh and confirm treat as invalid.
        if (s == null || s.isEmpty()) return Double.NaN;
        String t = s.replace(',', '.');
        // A trailing separator is dropped: "12," becomes "12" and gives 12000.0.
        if (t.endsWith(".")) t = t.substring(0, t.length() - 1);
        // ",5" becomes ".5" and is refused; "," alone becomes empty and is refused too.
        if (t.isEmpty() || t.startsWith(".")) return Double.NaN;
        try {
            // The ×1000 is done in BigDecimal and converted to double once, e.g. "1234,567" gives
            // 1234567.0.
            return new BigDecimal(t)
                    .multiply(BigDecimal.valueOf(1000)).doubleValue();
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Черновик±stepM в км-поле, не ниже 0. Нечисловой черновик отсчитывается от текущего пробега. */
    static String nudge(String cur, double currentTotalM, double stepM) {
        // The draft is read in metres, so the step is added in metres, e.g. "0,050" with −100
        // gives 50 − 100, clamped to 0.
        double base = parseMeters(cur);
        if (Double.isNaN(base)) base = currentTotalM;
        return kmText(Math.max(0, base + stepM));
    }

    /** Текст км БЕЗ суффикса (поле ждёт число: «12,962») из единого формата с 3 знаками. */
    static String kmText(double meters) {
        // Reuses the shared distance format with 3 decimals so nudged values match chip texts
        // character for character.
        String s = TripFormat.distance(meters, TripFormat.Unit.KM, 3);
        // Strips the three-character " км" suffix; text without it is returned unchanged.
        return s.endsWith(" км") ? s.substring(0, s.length() - 3) : s;
    }

    /**
     * Delegates so the whole sheet uses the same density rounding as TripJournalSheet.
     */
    private static int dp(float d, int v) { return TripJournalSheet.dp(d, v); }
}
