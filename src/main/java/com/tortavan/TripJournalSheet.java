/*
 * Builds and shows a bottom-sheet dialog that lists a trip session's journal newest first, with a
 * header whose left button steps the session forward again through session.redo(). show()
 * assembles the sheet, and a shared refresh runnable rebuilds the list through fillList(). The
 * same runnable enables or dims that button from session.canRedo(), and it runs after every redo.
 * Each journal row gets its two texts from rowTexts(). The rest of the class is shared sheet
 * chrome: a dimmed translucent dialog wrapper, a drag handle, a three-slot header, text buttons,
 * labels and a dp rounding helper.
 */
package com.tortavan;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Журнал поездки с отмотом: каждое действие с временной меткой.
 * Свежие записи — сверху списка.
 */
final class TripJournalSheet {
    /**
     * Fill behind the sheet; sheetDialog() paints the whole window root with it, and taps on it
     * close the dialog.
     */
    static final int C_DIM = 0xCC050606;
    static final int C_HANDLE = 0xFF3A403D;
    static final int C_LIST = 0xFF0B0D0C;
    static final int C_SHEET = 0xFF141816;
    static final int C_UNDONE = 0xFFFF7A66;

    private TripJournalSheet() {
    }

    /**
     * Same as the four-argument form with no segment, so MARK rows fall back to metres with zero
     * decimals.
     */
    static Dialog show(Activity act, TripSession session, Runnable onChanged) {
        return show(act, session, null, onChanged);
    }

    static Dialog show(Activity act, TripSession session, TripLayout.Item seg, Runnable onChanged) {
        float d = act.getResources().getDisplayMetrics().density;
        LinearLayout sheet = new LinearLayout(act);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(dp(d, 16), dp(d, 10), dp(d, 16), dp(d, 16));
        // One-element arrays let the lambdas below read views and runnables that are assigned
        // later; the lambdas only run after every slot has been filled.
        Dialog[] dlgRef = new Dialog[1];
        // кнопка «Вернуть» в шапке; гаснет, когда возвращать нечего
        View[] btnRef = new View[1];
        // Set further down, once listView exists; back only calls it on a click, and the dialog is
        // shown only after it has been set.
        Runnable[] refresh = new Runnable[1];

        sheet.addView(handle(act, d), handleLp(d));

        // Does nothing without a session or when canRedo() is false. onChanged fires only if
        // redo() returned an action, but the list and button are rebuilt either way.
        Runnable back = () -> {
            if (session != null && session.canRedo()) {
                TripSession.Action moved = session.redo();
                if (moved != null && onChanged != null) onChanged.run();
                refresh[0].run();
            }
        };
        Runnable close = () -> dlgRef[0].dismiss();
        // In this call "Вернуть" is the left button and "Закрыть" the right. leftOut is btnRef, so
        // btnRef[0] is the left button. It must be filled before refresh first runs.
        sheet.addView(header(act, d, "Вернуть", back, "Журнал", "Закрыть", true, close,
                null, btnRef), headerLp(d));

        TextView hint = label(act, "«НАЗАД» ОТМЕНЯЕТ ВЕРХНЮЮ СТРОКУ");
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-1, -2);
        hlp.topMargin = dp(d, 14);
        sheet.addView(hint, hlp);

        LinearLayout listView = new LinearLayout(act);
        listView.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable listBg = new GradientDrawable();
        listBg.setColor(C_LIST);
        listBg.setCornerRadius(dp(d, 14));
        listView.setBackground(listBg);

        // Rebuilds every row from the journal, then sets the left button's state. For example,
        // with nothing to redo it is disabled and drawn at 35% opacity.
        refresh[0] = () -> {
            fillList(act, d, listView, session, seg);
            boolean canBack = session != null && session.canRedo();
            btnRef[0].setEnabled(canBack);
            btnRef[0].setAlpha(canBack ? 1f : 0.35f);
        };
        refresh[0].run();

        ScrollView scroll = new ScrollView(act);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(listView, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 makes the scroll area take the sheet height left after the
        // handle, header and hint.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, 0, 1f);
        slp.topMargin = dp(d, 8);
        sheet.addView(scroll, slp);

        // full=true stretches the sheet to the top of the window, leaving a 24dp margin.
        dlgRef[0] = sheetDialog(act, sheet, true);
        dlgRef[0].show();
        return dlgRef[0];
    }

    private static void fillList(Activity act, float d, LinearLayout listView, TripSession session,
            TripLayout.Item seg) {
        // Clears all rows first, so repeated refreshes never stack duplicate rows.
        listView.removeAllViews();
        List<TripSession.Action> journal =
                session != null ? session.journal() : Collections.emptyList();
        if (journal.isEmpty()) {
            TextView empty = new TextView(act);
            empty.setText("Действий пока нет");
            empty.setTextSize(15);
            empty.setTextColor(0xFFA9B1AD);
            empty.setPadding(dp(d, 14), dp(d, 16), dp(d, 14), dp(d, 16));
            listView.addView(empty);
        }
        // The journal is walked from its last entry back to index 0, so the newest entry lands on
        // top. Every row except the bottom one (i == 0) gets a divider. For example, with 3
        // entries, dividers follow the rows for i=2 and i=1.
        for (int i = journal.size() - 1; i >= 0; i--) {
            listView.addView(row(act, d, journal.get(i), seg, i > 0));
        }
    }

    /** Тексты строки журнала по типу записи: действие и значение. */
    static String[] rowTexts(TripSession.Action a, TripLayout.Item seg) {
        // Returns the action text first and the right-hand value second; SET_TOTAL always returns
        // an empty second string.
        switch (a.type) {
            case MARK: {
                // Without a segment the distance is shown in metres with no decimals; otherwise
                // the segment's own unit and decimals are used.
                TripFormat.Unit u = seg != null ? seg.unit : TripFormat.Unit.M;
                int dec = seg != null ? seg.decimals : 0;
                return new String[] { "Отбивка №" + TripSession.shown(a.n),
                        TripFormat.distance(a.a, u, dec) };
            }
            case ADJUST: {
                // The value is rounded to whole metres, and the sign is written apart from the
                // absolute value. For example, −12.6 gives "−13 м", while −0.4 rounds to 0 and
                // shows "+0 м".
                long adj = Math.round(a.a);
                return new String[] { "Поправка " + (adj >= 0 ? "+" : "−") + Math.abs(adj) + " м",
                        a.b != 0.0 ? "участок и общий" : "участок" };
            }
            case RETURN:
                return new String[] { "Вернулись к №" + TripSession.shown(a.n),
                        "потеря " + TripFormat.distance(a.lossM, TripFormat.Unit.KM, 2) + " · "
                                + TripFormat.duration(a.lossMs) };
            case SET_TOTAL:
                return new String[] { "Общий пробег → "
                        + TripFormat.distance(a.b, TripFormat.Unit.KM, 3), "" };
            default: {
                // Every type not listed above, RESET_AVG included, ends up here. The span is
                // timeMs minus a.a truncated to long.
                long dur = a.timeMs - (long) a.a;
                String was = "";
                // The earlier average is shown only for spans of at least 5 s with a positive a.b.
                // a.b is divided by the seconds and multiplied by 3.6. For example, 1000 over
                // 100000 ms gives 1000/100·3.6 = 36 km/h.
                if (dur >= 5_000L && a.b > 0) {
                    double wasKmh = a.b / (dur / 1000.0) * 3.6;
                    was = "была " + TripFormat.speed(wasKmh);
                }
                return new String[] { "Сброс средней", was };
            }
        }
    }

    private static View row(Activity act, float d, TripSession.Action a, TripLayout.Item seg, boolean divider) {
        String[] t = rowTexts(a, seg);
        // Only a RESET_AVG entry that is not undone gets the highlight colour on its action text.
        boolean resetLive = a.type == TripSession.Type.RESET_AVG && !a.undone;

        LinearLayout r = new LinearLayout(act);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(d, 14), dp(d, 12), dp(d, 14), dp(d, 12));
        // Undone rows are faded to 55% opacity. Their action text is also struck through, and
        // their value is replaced by the "ОТМЕНЕНА" tag.
        if (a.undone) r.setAlpha(0.55f);

        TextView when = new TextView(act);
        when.setText(TripFormat.clock(a.timeMs, TimeZone.getDefault()));
        when.setTextSize(13);
        when.setTypeface(Typeface.MONOSPACE);
        when.setTextColor(0xFFA9B1AD);
        when.setMaxLines(1);
        // The time column has a fixed 74dp width and one line, so times line up across rows. The
        // clock is in the device's default time zone.
        r.addView(when, new LinearLayout.LayoutParams(dp(d, 74), -2));

        TextView what = new TextView(act);
        what.setText(t[0]);
        what.setTextSize(15);
        what.setTextColor(resetLive ? 0xFF3DDC84 : 0xFFF2F4F3);
        if (a.undone) what.setPaintFlags(what.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // Zero width with weight 1 gives the action text whatever width is left between the time
        // and the value.
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(0, -2, 1f);
        wlp.leftMargin = dp(d, 6);
        r.addView(what, wlp);

        TextView note = new TextView(act);
        note.setMaxLines(1);
        if (a.undone) {
            note.setText("ОТМЕНЕНА");
            note.setTextSize(12);
            note.setTypeface(Typeface.DEFAULT_BOLD);
            note.setTextColor(C_UNDONE);
        } else if (a.type == TripSession.Type.MARK) {
            note.setText(t[1]);
            note.setTextSize(13);
            note.setTypeface(Typeface.MONOSPACE);
            note.setTextColor(0xFFFFB020);
        } else {
            note.setText(t[1]);
            note.setTextSize(13);
            note.setTextColor(0xFFA9B1AD);
        }
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-2, -2);
        nlp.leftMargin = dp(d, 10);
        r.addView(note, nlp);

        // The bottom row is returned bare. Other rows are wrapped in a vertical layout so a
        // divider can sit under them.
        if (!divider) return r;
        LinearLayout wrap = new LinearLayout(act);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(r);
        View div = new View(act);
        div.setBackgroundColor(0xFF232926);
        // round(d) is 0 when density is below 0.5, so max() keeps the divider at least one pixel
        // tall.
        wrap.addView(div, new LinearLayout.LayoutParams(-1, Math.max(1, dp(d, 1))));
        return wrap;
    }

    // ── листы ───────────────────────────────────────────────────────────

    /** Общая оболочка листа: затемнение, тап по фону закрывает, отступы под системные панели. */
    static Dialog sheetDialog(Activity act, View sheet, boolean full) {
        float d = act.getResources().getDisplayMetrics().density;
        Dialog dialog = new Dialog(act, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout root = new FrameLayout(act);
        root.setBackgroundColor(C_DIM);
        // Any tap that reaches the dimmed root closes the dialog.
        root.setOnClickListener(v -> dialog.dismiss());
        // Отступаем от системных панелей, чтобы лист не уходил под них.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            // The insets are consumed, so child views do not apply the system bar padding a second
            // time.
            return insets.consumeSystemWindowInsets();
        });
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(C_SHEET);
        float r = 22 * d;
        // The radii come in pairs from top-left clockwise, so only the top two corners are rounded
        // by 22dp. The radius is not rounded to whole pixels.
        bg.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
        sheet.setBackground(bg);
        // The sheet is made clickable so it takes its own taps and they do not close the dialog.
        sheet.setClickable(true);                     // тапы по листу не доходят до затемнения
        // With full, the sheet fills the height minus the top margin. Otherwise it wraps its
        // content and sits at the bottom.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, full ? -1 : -2, Gravity.BOTTOM);
        if (full) lp.topMargin = dp(d, 24);
        root.addView(sheet, lp);
        dialog.setContentView(root, new ViewGroup.LayoutParams(-1, -1));
        Window w = dialog.getWindow();
        if (w != null) {
            w.setLayout(-1, -1);
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    /**
     * Draws a plain rounded bar with no size of its own; handleLp() supplies its 36×5dp size and
     * centring.
     */
    static View handle(Activity act, float d) {
        View h = new View(act);
        GradientDrawable g = new GradientDrawable();
        g.setColor(C_HANDLE);
        g.setCornerRadius(dp(d, 3));
        h.setBackground(g);
        return h;
    }

    static LinearLayout.LayoutParams handleLp(float d) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(d, 36), dp(d, 5));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        return lp;
    }

    static LinearLayout.LayoutParams headerLp(float d) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(d, 44));
        lp.topMargin = dp(d, 6);
        return lp;
    }

    /** Шапка листа: левая текст-кнопка, заголовок по центру, правая текст-кнопка. */
    static View header(Activity act, float d, String left, Runnable onLeft, String title, String right,
            boolean rightBold, Runnable onRight, View[] rightOut) {
        // Same header without capturing the left button.
        return header(act, d, left, onLeft, title, right, rightBold, onRight, rightOut, null);
    }

    /**
     * The title is centred across the full width, whatever width the side buttons take. Each
     * button exists only when its text is non-null, and it is stored in its out array when one is
     * given.
     */
    static View header(Activity act, float d, String left, Runnable onLeft, String title, String right,
            boolean rightBold, Runnable onRight, View[] rightOut, View[] leftOut) {
        FrameLayout h = new FrameLayout(act);
        TextView c = new TextView(act);
        c.setText(title);
        c.setTextSize(17);
        c.setTypeface(Typeface.DEFAULT_BOLD);
        c.setTextColor(0xFFF2F4F3);
        c.setGravity(Gravity.CENTER);
        // The title is added first, so the buttons, added later, lie above it and get touches
        // where they overlap.
        h.addView(c, new FrameLayout.LayoutParams(-2, -1, Gravity.CENTER));
        if (right != null) {
            TextView g = textBtn(act, d, right, 0xFFFFB020, rightBold);
            g.setOnClickListener(v -> onRight.run());
            h.addView(g, new FrameLayout.LayoutParams(-2, -1, Gravity.END | Gravity.CENTER_VERTICAL));
            if (rightOut != null) rightOut[0] = g;
        }
        if (left != null) {
            TextView tb = textBtn(act, d, left, 0xFFA9B1AD, false);
            tb.setOnClickListener(v -> onLeft.run());
            h.addView(tb, new FrameLayout.LayoutParams(-2, -1, Gravity.START | Gravity.CENTER_VERTICAL));
            if (leftOut != null) leftOut[0] = tb;
        }
        return h;
    }

    /**
     * The ripple has no content layer, and the rounded white shape is only its mask. Presses show
     * a translucent white ripple clipped to 10dp corners.
     */
    private static TextView textBtn(Activity act, float d, String s, int color, boolean bold) {
        TextView b = new TextView(act);
        b.setText(s);
        b.setTextSize(16);
        b.setTextColor(color);
        if (bold) b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(d, 6), 0, dp(d, 6), 0);
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xFFFFFFFF);
        mask.setCornerRadius(dp(d, 10));
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), null, mask));
        b.setClickable(true);
        return b;
    }

    static TextView label(Activity act, String s) {
        TextView t = new TextView(act);
        t.setText(s);
        t.setTextSize(12);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        // Letter spacing is in ems, so 0.08 adds 8% of the text size between letters.
        t.setLetterSpacing(0.08f);
        t.setTextColor(0xFFA9B1AD);
        return t;
    }

    /**
     * The value is rounded to the nearest pixel. For example, at density 2.75, 16dp gives
     * round(44.0) = 44 px.
     */
    static int dp(float d, int v) {
        return Math.round(v * d);
    }
}
