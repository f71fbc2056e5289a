/*
 * Builds a full-screen dialog for editing a trip layout: the order and visibility of instrument
 * rows for the full-screen and half-screen lists, plus a "Controls" card with odometer calibration
 * and three switches. The public show reads Controls from AppSettings and passes a callback to the
 * inner show, which creates Ui; Ui's constructor builds every view and shows the dialog. All edits
 * go to Ui's own layout copy and Controls copy, and only "Готово" passes them to the Done
 * callback, while "Отмена" just dismisses. The field half picks the list that list() returns, and
 * the adapter, the hidden-item chips and the drag callback all read through list().
 */
package com.tortavan;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.function.Consumer;

/**
 * Редактор компоновки приборов поездки: порядок и видимость плиток для
 * полного экрана и пол-экрана, плюс настройки управления. Ручка
 * перетаскивает ряд, «−» скрывает прибор, «+» у чипа возвращает его.
 */
final class TripLayoutEditor {

    /**
     * Only static members and nested classes are used, so instances are never created.
     */
    private TripLayoutEditor() {}

    /** Подпись ширины плитки. */
    static String widthText(TripLayout.Width w) {
        // Any value other than HALF or FULL falls to the default branch and is labelled "⅓".
        switch (w) {
            case HALF: return "½";
            case FULL: return "во всю ширину";
            default:   return "⅓";
        }
    }

    /**
     * Opaque ARGB colours (alpha FF) shared by the editor's views and drawables.
     */
    private static final int C_BG = 0xFF0B0D0C;
    private static final int C_CARD = 0xFF141816;
    private static final int C_BTN = 0xFF2A302D;
    private static final int C_CHIP_BORDER = 0xFF3A403D;
    private static final int C_DRAG = 0xFF1E2421;
    private static final int C_LINE = 0xFF232926;
    private static final int C_CHIP_TEXT = 0xFFD6DBD8;
    private static final int C_HANDLE = 0xFF6E7672;
    private static final int C_MINUS = 0xFFFF7A66;
    private static final int C_MINUS_BG = 0xFF3A1E1A;
    private static final int C_ON_AMBER = 0xFF1A1200;
    private static final int C_SW_OFF = 0xFF3A403D;

    /** Диапазон и шаг калибровки одометра, в процентах. */
    static final double CALIB_MIN = -20.0, CALIB_MAX = 20.0, CALIB_STEP = 0.1;

    /** Округляет калибровку до 0,1 %; NaN даёт 0. */
    static double roundCalib(double v) {
        if (Double.isNaN(v)) return 0.0;
        // Scales to tenths, rounds half up and scales back: 0.25 gives 2.5, then 3, then 0.3;
        // -0.25 gives -2.5, which Math.round takes up to -2, so -0.2.
        return Math.round(v * 10.0) / 10.0;
    }

    /** Текст калибровки: «+0,5 %», «−2,0 %», «0,0 %» (минус — знак «−»). */
    static String calibText(double v) {
        double c = roundCalib(v);
        // Formatting with Locale.US makes the separator always '.', which is then swapped for ','.
        // The absolute value is formatted so the sign can be added separately with the typographic
        // minus: -2.0 becomes "2.0", then "2,0", then "−2,0 %".
        String s = String.format(java.util.Locale.US, "%.1f", Math.abs(c))
                .replace('.', ',');
        // A value that rounds to zero, such as -0.04, yields c == 0, so neither sign is added and
        // the text is "0,0 %".
        if (c > 0) return "+" + s + " %";
        if (c < 0) return "−" + s + " %";
        return s + " %";
    }

    /** Шаг кнопок −/+ с ограничением диапазоном. */
    static double stepCalib(double v, int dir) {
        // The start is rounded first so steps stay on the 0.1 grid. The result is clamped and
        // rounded again to drop floating-point drift: 19.95 rounds to 20.0, plus 0.1 gives 20.1,
        // and the clamp brings it back to 20.0.
        double n = roundCalib(v) + dir * CALIB_STEP;
        return roundCalib(Math.max(CALIB_MIN, Math.min(CALIB_MAX, n)));
    }

    /** Значения секции «Управление». */
    static final class Controls {
        double calibration;
        boolean volumeMark, holdReset;
        /** Поправки ±10 м меняют и общий пробег. */
        boolean adjustTotal = true;
        Controls(double calibration, boolean volumeMark, boolean holdReset) {
            this.calibration = calibration;
            this.volumeMark = volumeMark;
            this.holdReset = holdReset;
        }
    }

    /** Открывает редактор (startHalf — на вкладке половины) с настройками из AppSettings и сохраняет их
     *  по «Готово». */
    static android.app.Dialog show(Activity act, TripLayout layout, boolean startHalf,
            Consumer<TripLayout> onDone) {
        // Reads the four stored values into a Controls object that seeds the dialog.
        AppSettings settings = new AppSettings(act);
        Controls ctl = new Controls(settings.tripCalibration(),
                settings.tripVolumeMark(), settings.tripHoldReset());
        ctl.adjustTotal = settings.tripAdjustTotal();
        // This callback runs only on "Готово". It writes all four edited values back to the
        // settings before forwarding the edited layout, and a null onDone is allowed. Cancelling
        // writes nothing.
        return show(act, layout, startHalf, ctl, (edited, editedCtl) -> {
            settings.setTripAdjustTotal(editedCtl.adjustTotal);
            settings.setTripCalibration(editedCtl.calibration);
            settings.setTripVolumeMark(editedCtl.volumeMark);
            settings.setTripHoldReset(editedCtl.holdReset);
            if (onDone != null) onDone.accept(edited);
        });
    }

    /** Результат редактора: компоновка и значения управления. */
    interface Done { void done(TripLayout layout, Controls ctl); }

    /**
     * Constructing Ui already shows the dialog; the Dialog is returned so the caller can keep or
     * dismiss it.
     */
    static android.app.Dialog show(Activity act, TripLayout src,
            boolean startHalf, Controls initial, Done onDone) {
        return new Ui(act, src, startHalf, initial, onDone).dlg;
    }

    /**
     * Holds the state of one open editor: the working layout copy, the Controls copy, the selected
     * tab and the views that later steps refresh.
     */
    private static final class Ui {
        final Activity act;
        final float density;
        /**
         * Working copy taken from the source layout; moves, hides and restores all apply here, and
         * this object is what Done receives.
         */
        final TripLayout copy;
        final Controls ctl;
        /**
         * True when the half-screen list is being edited; it is read by list() on every access.
         */
        boolean half;
        final android.app.Dialog dlg;
        TextView tabFull, tabHalf;
        TextView calibValue;
        RowAdapter adapter;
        ItemTouchHelper touch;

        /**
         * Suppresses the deprecation warnings from the getSystemWindowInset* and
         * consumeSystemWindowInsets calls below.
         */
        @SuppressWarnings("deprecation")
        Ui(final Activity act, TripLayout src, boolean startHalf,
                Controls initial, final Done onDone) {
            this.act = act;
            density = act.getResources().getDisplayMetrics().density;
            copy = src.copy();
            // Calibration is rounded on entry so the displayed value and the −/+ steps start on
            // the 0.1 grid.
            ctl = new Controls(roundCalib(initial.calibration),
                    initial.volumeMark, initial.holdReset);
            ctl.adjustTotal = initial.adjustTotal;
            half = startHalf;

            // A translucent theme without a title bar; the window is stretched to match the parent
            // once the content has been set.
            dlg = new android.app.Dialog(act,
                    android.R.style.Theme_Translucent_NoTitleBar);
            LinearLayout root = new LinearLayout(act);
            root.setOrientation(LinearLayout.VERTICAL);
            // Кликабельный корень: клики по фону не падают в нижележащий экран.
            root.setBackgroundColor(C_BG);
            root.setClickable(true);
            // Pads the root by the system window insets so the header and the bottom of the list
            // stay clear of the status and navigation bars, then consumes the insets so they are
            // not applied a second time further down.
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                v.setPadding(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
                return insets.consumeSystemWindowInsets();
            });

            // ── Хедер (Приборы / Готово) + переключатель полос ─────
            View header = TripJournalSheet.header(act, density, "Отмена",
                    dlg::dismiss, "Приборы", "Готово", true, () -> {
                        // Dismisses first, then hands over the working layout and Controls copies.
                        // "Отмена" only dismisses, so its edits are discarded.
                        dlg.dismiss();
                        if (onDone != null) onDone.done(copy, ctl);
                    }, null);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
            hp.leftMargin = hp.rightMargin = dp(16);
            hp.topMargin = dp(8);
            root.addView(header, hp);

            LinearLayout tabs = new LinearLayout(act);
            tabs.setOrientation(LinearLayout.HORIZONTAL);
            tabs.setPadding(dp(3), dp(3), dp(3), dp(3));
            tabs.setBackground(rounded(C_CARD, 10));
            // Both tabs are created unstyled; selectTab at the end of the constructor applies the
            // selected look.
            tabFull = tab("Полный экран", false);
            tabHalf = tab("Пол-экрана", true);
            tabs.addView(tabFull, new LinearLayout.LayoutParams(0, dp(34), 1));
            tabs.addView(tabHalf, new LinearLayout.LayoutParams(0, dp(34), 1));
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tp.leftMargin = tp.rightMargin = dp(16);
            tp.topMargin = dp(10);
            root.addView(tabs, tp);

            NestedScrollView scroll = new NestedScrollView(act);
            // Makes the content fill the viewport height even when the sections are short.
            scroll.setFillViewport(true);
            LinearLayout content = new LinearLayout(act);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(16), 0, dp(16), dp(24));
            scroll.addView(content);
            root.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            // ── Секция 1: порядок на экране ────────────────────────
            section(content, "НА ЭКРАНЕ · ПЕРЕТАЩИ, ЧТОБЫ ПОМЕНЯТЬ ПОРЯДОК");
            RecyclerView rv = new RecyclerView(act);
            rv.setLayoutManager(new LinearLayoutManager(act));
            // The RecyclerView is WRAP_CONTENT inside the NestedScrollView with nested scrolling
            // off, so it lays out all of its rows and the outer view does all of the scrolling.
            rv.setNestedScrollingEnabled(false);
            rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
            rv.setBackground(rounded(C_CARD, 14));
            // Clips rows, ripples and the drag highlight to the card's rounded outline.
            rv.setClipToOutline(true);
            rv.addItemDecoration(new Divider());
            adapter = new RowAdapter();
            rv.setAdapter(adapter);
            // Drag can start from a long press on a row (DragCallback) or immediately from the
            // handle (see onCreateViewHolder).
            touch = new ItemTouchHelper(new DragCallback());
            touch.attachToRecyclerView(rv);
            content.addView(rv, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // ── Секция 2: скрытые приборы ──────────────────────────
            hiddenLabel = section(content,
                    "СКРЫТО · НАЖМИ +, ЧТОБЫ ДОБАВИТЬ");

            chips = new FlowLayout(act, dp(8));
            content.addView(chips, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // ── Секция 3: Управление ─────────────────────────────────
            section(content, "УПРАВЛЕНИЕ");
            content.addView(controls(), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            dlg.setContentView(root, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            Window w = dlg.getWindow();
            if (w != null) {
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                w.setBackgroundDrawable(new ColorDrawable(C_BG));
            }
            // Must run after adapter, chips and hiddenLabel exist, because it refreshes the list
            // and rebuilds the chips for the starting tab.
            selectTab(startHalf);
            dlg.show();
        }

        /**
         * Declared after the constructor but assigned inside it, before selectTab first uses them.
         */
        TextView hiddenLabel;
        FlowLayout chips;

        /**
         * Returns the live list of the current tab rather than a copy, so every change made
         * through it lands in copy.
         */
        List<TripLayout.Item> list() {
            return half ? copy.half : copy.full;
        }

        TextView tab(String text, final boolean halfTab) {
            TextView t = new TextView(act);
            t.setText(text);
            t.setTextSize(14);
            t.setGravity(Gravity.CENTER);
            t.setSingleLine(true);
            t.setOnClickListener(v -> {
                // Tapping the tab that is already selected does nothing.
                if (half != halfTab) selectTab(halfTab);
            });
            return t;
        }

        /**
         * The two lists can differ in length and content, so the whole adapter is refreshed
         * instead of single rows. The chips are rebuilt because the hidden set depends on which
         * list is active.
         */
        void selectTab(boolean h) {
            half = h;
            styleTab(tabFull, !h);
            styleTab(tabHalf, h);
            adapter.notifyDataSetChanged();
            rebuildChips();
        }

        void styleTab(TextView t, boolean on) {
            t.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            t.setTextColor(on ? 0xFFF2F4F3 : 0xFFA9B1AD);
            t.setBackground(on ? rounded(C_BTN, 8) : null);
        }

        /**
         * Throws away every chip and recreates them from the current list. It runs after each
         * hide, restore and tab switch, so the chips never outlive a change.
         */
        void rebuildChips() {
            chips.removeAllViews();
            List<TripLayout.Kind> hidden = TripLayout.hidden(list());
            // Секция «Скрыто» пропадает, когда скрытых приборов нет.
            int vis = hidden.isEmpty() ? View.GONE : View.VISIBLE;
            hiddenLabel.setVisibility(vis);
            chips.setVisibility(vis);
            for (final TripLayout.Kind kind : hidden) {
                TextView chip = new TextView(act);
                chip.setText("+ " + TripLayout.name(kind));
                chip.setTextSize(14);
                chip.setTextColor(C_CHIP_TEXT);
                chip.setSingleLine(true);
                chip.setPadding(dp(12), dp(7), dp(12), dp(7));
                GradientDrawable s = new GradientDrawable();
                s.setCornerRadius(dp(16));
                // A dashed border: the stroke is at least 1 px, with 4 dp dashes and 3 dp gaps.
                s.setStroke(Math.max(1, dp(1)), C_CHIP_BORDER, dp(4), dp(3));
                chip.setBackground(ripple(s, 16));
                chip.setOnClickListener(v -> {
                    // The list is fetched at click time. The chips are rebuilt on every tab
                    // switch, so this is always the list the chip was made for.
                    List<TripLayout.Item> l = list();
                    TripLayout.show(l, kind);
                    // The adapter is told the new row sits at the end of the list. The rebuild
                    // that follows removes this chip.
                    adapter.notifyItemInserted(l.size() - 1);
                    rebuildChips();
                });
                chips.addView(chip);
            }
        }

        // ── Секция «Управление» ─────────────────────────────────────
        View controls() {
            // Builds four rows. The three switches write straight into ctl through their
            // callbacks, and calibration changes only through the −/+ buttons.
            LinearLayout card = new LinearLayout(act);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackground(rounded(C_CARD, 14));

            // 1 · Калибровка — [−][значение][+]
            LinearLayout calib = controlRow(true);
            calib.addView(rowText("Калибровка одометра"),
                    new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            calib.addView(stepBtn("−", -1),
                    new LinearLayout.LayoutParams(dp(40), dp(34)));
            calibValue = new TextView(act);
            calibValue.setTextSize(15);
            calibValue.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            calibValue.setTextColor(0xFFFFB020);
            calibValue.setGravity(Gravity.CENTER);
            calibValue.setSingleLine(true);
            calib.addView(calibValue,
                    new LinearLayout.LayoutParams(dp(86),
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            calib.addView(stepBtn("+", +1),
                    new LinearLayout.LayoutParams(dp(40), dp(34)));
            calibValue.setText(calibText(ctl.calibration));
            card.addView(calib);

            // 2 · Отбивка кнопкой громкости
            LinearLayout vol = controlRow(true);
            vol.addView(rowText("Отбивка кнопкой громкости"),
                    new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Toggle tgVol = new Toggle(act, ctl.volumeMark,
                    on -> ctl.volumeMark = on);
            vol.addView(tgVol, new LinearLayout.LayoutParams(dp(51), dp(31)));
            // A tap anywhere on the row also flips the switch. The Toggle is clickable and
            // consumes its own taps, so a tap on the switch itself flips it only once.
            vol.setOnClickListener(v -> tgVol.toggle());
            card.addView(vol);

            // 3 · Сброс средней удержанием
            LinearLayout hold = controlRow(true);
            hold.addView(rowText("Сброс средней — удержанием"),
                    new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Toggle tgHold = new Toggle(act, ctl.holdReset,
                    on -> ctl.holdReset = on);
            hold.addView(tgHold, new LinearLayout.LayoutParams(dp(51), dp(31)));
            hold.setOnClickListener(v -> tgHold.toggle());
            card.addView(hold);

            // 4 · Поправки ±10 м двигают и общий пробег
            LinearLayout adj = controlRow(false);
            adj.addView(rowText("±10 м двигают и общий пробег"),
                    new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Toggle tgAdj = new Toggle(act, ctl.adjustTotal,
                    on -> ctl.adjustTotal = on);
            adj.addView(tgAdj, new LinearLayout.LayoutParams(dp(51), dp(31)));
            adj.setOnClickListener(v -> tgAdj.toggle());
            card.addView(adj);
            return card;
        }

        LinearLayout controlRow(final boolean divider) {
            // A row that paints its own divider instead of using a separate divider view.
            LinearLayout r = new LinearLayout(act) {
                final Paint p = new Paint();
                {
                    // A ViewGroup skips onDraw unless this flag is cleared, so drawing is turned
                    // on only for rows that need the line.
                    setWillNotDraw(!divider);
                    p.setColor(C_LINE);
                }
                @Override
                protected void onDraw(Canvas c) {
                    super.onDraw(c);
                    if (!divider) return;
                    // The line is 1 dp thick, never thinner than one pixel, and spans the full
                    // width at the bottom edge.
                    float h = Math.max(1, dp(1));
                    c.drawRect(0, getHeight() - h, getWidth(), getHeight(), p);
                }
            };
            r.setOrientation(LinearLayout.HORIZONTAL);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setMinimumHeight(dp(52));
            r.setPadding(dp(14), dp(8), dp(14), dp(8));
            return r;
        }

        TextView rowText(String text) {
            TextView t = new TextView(act);
            t.setText(text);
            t.setTextSize(15);
            t.setTextColor(0xFFF2F4F3);
            return t;
        }

        // Кнопка −/+ с повтором при удержании: первый шаг по DOWN, через
        // 450 мс — повтор каждые 70 мс, останов по UP/отмене.
        TextView stepBtn(final String text, final int dir) {
            final TextView b = new TextView(act);
            b.setText(text);
            b.setTextSize(18);
            b.setTypeface(Typeface.DEFAULT_BOLD);
            b.setTextColor(0xFFF2F4F3);
            b.setGravity(Gravity.CENTER);
            b.setBackground(ripple(rounded(C_BTN, 8), 8));
            b.setClickable(true);
            // Posting to the main looper keeps every step on the UI thread, where calibValue may
            // be changed.
            final android.os.Handler h = new android.os.Handler(
                    android.os.Looper.getMainLooper());
            final Runnable step = () -> {
                ctl.calibration = stepCalib(ctl.calibration, dir);
                calibValue.setText(calibText(ctl.calibration));
            };
            // A one-element array lets the lambda repost itself, since a lambda cannot refer to
            // its own variable. Holding for one second gives the DOWN step plus ticks at 450, 520
            // … 940 ms: nine steps, or 0.9 %.
            final Runnable[] tick = new Runnable[1];
            tick[0] = () -> { step.run(); h.postDelayed(tick[0], 70); };
            b.setOnTouchListener((v, ev) -> {
                switch (ev.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        v.setPressed(true);
                        step.run();
                        // Repeats start only if the finger is still down after 450 ms. UP or
                        // CANCEL removes the pending tick, which stops the chain. At the range
                        // limit the clamp keeps re-setting ±20.
                        h.postDelayed(tick[0], 450);
                        return true;
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        v.setPressed(false);
                        h.removeCallbacks(tick[0]);
                        return true;
                }
                return true;
            });
            return b;
        }

        /**
         * Returns the label so the caller can change its visibility later.
         */
        TextView section(LinearLayout parent, String text) {
            TextView l = TripJournalSheet.label(act, text);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(18);
            lp.bottomMargin = dp(8);
            lp.leftMargin = dp(4);
            parent.addView(l, lp);
            return l;
        }

        /**
         * Solid fill with the corner radius given in dp.
         */
        GradientDrawable rounded(int color, int r) {
            GradientDrawable g = new GradientDrawable();
            g.setColor(color);
            g.setCornerRadius(dp(r));
            return g;
        }

        /**
         * A translucent white ripple whose mask matches the corner radius. Content may be null, as
         * for list rows, so nothing is drawn until the row is pressed; a radius of 0 masks a plain
         * rectangle.
         */
        android.graphics.drawable.RippleDrawable ripple(
                GradientDrawable content, int r) {
            GradientDrawable mask = new GradientDrawable();
            mask.setColor(0xFFFFFFFF);
            mask.setCornerRadius(dp(r));
            return new android.graphics.drawable.RippleDrawable(
                    ColorStateList.valueOf(0x22FFFFFF), content, mask);
        }

        /**
         * Rounds to the nearest pixel: at density 2.75, dp(1) is 3 and dp(14) gives 38.5, which
         * rounds to 39.
         */
        int dp(int v) {
            return Math.round(v * density);
        }

        // ── Список + перетаскивание ─────────────────────────────────

        /** Разделитель с отступами 14 dp; под последним рядом не рисуется. */
        final class Divider extends RecyclerView.ItemDecoration {
            final Paint p = new Paint();
            Divider() { p.setColor(C_LINE); }
            @Override
            public void onDraw(Canvas c, RecyclerView rv,
                    RecyclerView.State s) {
                int n = rv.getChildCount();
                int count = adapter.getItemCount();
                int h = Math.max(1, dp(1));
                for (int i = 0; i < n; i++) {
                    View ch = rv.getChildAt(i);
                    int pos = rv.getChildAdapterPosition(ch);
                    if (pos == RecyclerView.NO_POSITION || pos >= count - 1) continue;
                    // Adding translationY keeps the line attached to a row while it is being
                    // dragged or animated.
                    float y = ch.getBottom() + ch.getTranslationY();
                    c.drawRect(dp(14), y - h, rv.getWidth() - dp(14), y, p);
                }
            }
        }

        /**
         * The item count follows list(), so it changes with the tab, which is why selectTab does a
         * full refresh.
         */
        final class RowAdapter extends RecyclerView.Adapter<RowHolder> {
            @Override
            public int getItemCount() {
                return list().size();
            }

            @Override
            public RowHolder onCreateViewHolder(ViewGroup parent, int vt) {
                LinearLayout row = new LinearLayout(act);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(dp(52));
                row.setPadding(dp(6), dp(4), dp(8), dp(4));
                row.setBackground(ripple(null, 0));
                row.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView handle = new TextView(act);
                handle.setText("≡");
                handle.setTextSize(18);
                handle.setTextColor(C_HANDLE);
                handle.setGravity(Gravity.CENTER);
                row.addView(handle, new LinearLayout.LayoutParams(
                        dp(40), dp(44)));

                LinearLayout col = new LinearLayout(act);
                col.setOrientation(LinearLayout.VERTICAL);
                TextView name = new TextView(act);
                name.setTextSize(16);
                name.setTextColor(0xFFF2F4F3);
                col.addView(name);
                TextView sub = new TextView(act);
                sub.setTextSize(12);
                sub.setTextColor(0xFFA9B1AD);
                // Shown only for kinds whose isCalc() is true; onBindViewHolder sets the
                // visibility.
                sub.setText("только с графиком");
                col.addView(sub);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                cp.leftMargin = dp(4);
                row.addView(col, cp);

                TextView width = new TextView(act);
                width.setTextSize(13);
                width.setTextColor(0xFFA9B1AD);
                width.setSingleLine(true);
                LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                wp.leftMargin = dp(8);
                row.addView(width, wp);

                TextView badge = new TextView(act);
                badge.setText("ГЛАВНЫЙ");
                badge.setTextSize(12);
                badge.setTypeface(Typeface.DEFAULT_BOLD);
                badge.setTextColor(C_ON_AMBER);
                badge.setBackground(rounded(0xFFFFB020, 6));
                badge.setPadding(dp(8), dp(3), dp(8), dp(3));
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                bp.leftMargin = dp(8);
                bp.rightMargin = dp(6);
                row.addView(badge, bp);

                android.widget.FrameLayout minus = new android.widget.FrameLayout(act);
                TextView mt = new TextView(act);
                mt.setText("−");
                mt.setTextSize(18);
                mt.setTextColor(C_MINUS);
                mt.setGravity(Gravity.CENTER);
                GradientDrawable md = new GradientDrawable();
                md.setShape(GradientDrawable.OVAL);
                md.setColor(C_MINUS_BG);
                mt.setBackground(md);
                minus.addView(mt, new android.widget.FrameLayout.LayoutParams(
                        dp(28), dp(28), Gravity.CENTER));
                row.addView(minus, new LinearLayout.LayoutParams(dp(44), dp(44)));

                final RowHolder holder = new RowHolder(row, handle, name, sub,
                        width, badge, minus);
                // ACTION_DOWN starts the drag at once, without a long press. Returning false lets
                // the event keep going to other handlers.
                handle.setOnTouchListener((v, e) -> {
                    if (e.getActionMasked()
                            == android.view.MotionEvent.ACTION_DOWN) {
                        touch.startDrag(holder);
                    }
                    return false;
                });
                minus.setOnClickListener(v -> {
                    // NO_POSITION occurs while the adapter is updating, and the tap is ignored
                    // then.
                    int pos = holder.getBindingAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    List<TripLayout.Item> l = list();
                    TripLayout.Kind k = l.get(pos).kind;
                    // The segmentDistance row cannot be hidden; this repeats the bind-time rule
                    // that hides its minus button.
                    if (k == TripLayout.Kind.segmentDistance) return;
                    TripLayout.hide(l, k);
                    // The adapter is told the row at pos is gone, and the rebuilt chips then offer
                    // it under "Скрыто".
                    notifyItemRemoved(pos);
                    rebuildChips();
                });
                // Тап по ряду — настройки прибора.
                row.setOnClickListener(v -> {
                    int pos = holder.getBindingAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    TripInstrumentSettingsDialog.show(act, list().get(pos),
                            () -> {
                        // The position is read again when the settings dialog reports back,
                        // because the row may have moved or gone in the meantime; only a row that
                        // is still bound is re-bound.
                        int p = holder.getBindingAdapterPosition();
                        if (p != RecyclerView.NO_POSITION) notifyItemChanged(p);
                    });
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(RowHolder h, int pos) {
                TripLayout.Item it = list().get(pos);
                // segmentDistance is locked: it shows the "ГЛАВНЫЙ" badge and has no minus button.
                boolean locked = it.kind == TripLayout.Kind.segmentDistance;
                h.name.setText(TripLayout.name(it.kind));
                h.sub.setVisibility(it.kind.isCalc() ? View.VISIBLE : View.GONE);
                h.width.setText(widthText(it.width));
                h.badge.setVisibility(locked ? View.VISIBLE : View.GONE);
                h.minus.setVisibility(locked ? View.GONE : View.VISIBLE);
            }
        }

        /**
         * Keeps references to the row's children so binding does not have to search the view tree.
         */
        final class RowHolder extends RecyclerView.ViewHolder {
            final TextView handle, name, sub, width, badge;
            final android.widget.FrameLayout minus;
            RowHolder(LinearLayout row, TextView handle, TextView name, TextView sub,
                    TextView width, TextView badge,
                    android.widget.FrameLayout minus) {
                super(row);
                this.handle = handle;
                this.name = name;
                this.sub = sub;
                this.width = width;
                this.badge = badge;
                this.minus = minus;
            }
        }

        /**
         * Reorders rows vertically only; swiping is disabled both by the zero swipe flags and by
         * isItemViewSwipeEnabled.
         */
        final class DragCallback extends ItemTouchHelper.Callback {
            @Override
            public int getMovementFlags(RecyclerView rv,
                    RecyclerView.ViewHolder vh) {
                return makeMovementFlags(
                        ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // A long press anywhere on the row starts a drag, in addition to touching the
                // handle.
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder a,
                    RecyclerView.ViewHolder b) {
                // ItemTouchHelper calls this each time the dragged row crosses another row. The
                // list and the adapter are updated in that order, so the data matches what is on
                // screen.
                int from = a.getBindingAdapterPosition();
                int to = b.getBindingAdapterPosition();
                if (from == RecyclerView.NO_POSITION
                        || to == RecyclerView.NO_POSITION) return false;
                TripLayout.move(list(), from, to);
                adapter.notifyItemMoved(from, to);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder vh, int dir) {}

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder vh, int state) {
                super.onSelectedChanged(vh, state);
                if (vh != null
                        && state == ItemTouchHelper.ACTION_STATE_DRAG) {
                    vh.itemView.setBackgroundColor(C_DRAG);
                    vh.itemView.setElevation(dp(6));
                }
            }

            @Override
            public void clearView(RecyclerView rv, RecyclerView.ViewHolder vh) {
                super.clearView(rv, vh);
                // setBackgroundColor replaced the ripple, so a fresh ripple is installed.
                // Redrawing the decorations puts the dividers back at the rows' final places.
                vh.itemView.setBackground(ripple(null, 0));
                vh.itemView.setElevation(0);
                rv.invalidateItemDecorations();
            }
        }
    }

    /** Ряд-flow: переносит чипы на новую строку, когда кончается ширина. */
    static final class FlowLayout extends ViewGroup {
        private final int gap;

        FlowLayout(Context c, int gap) {
            super(c);
            this.gap = gap;
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // The width comes from the spec size whatever its mode. Children are measured up to
            // that width and with unlimited height.
            int w = MeasureSpec.getSize(wSpec);
            int x = 0, y = 0, rowH = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View ch = getChildAt(i);
                if (ch.getVisibility() == GONE) continue;
                ch.measure(
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int cw = ch.getMeasuredWidth(), ch_ = ch.getMeasuredHeight();
                // A row breaks only when it already holds a child, so a chip wider than the row
                // still gets a line to itself. For example, with w=300 and gap 8, chips 120, 120
                // and 80 give x=128, then 256; 256+80 > 300, so the third chip starts a new line.
                if (x > 0 && x + cw > w) {
                    x = 0;
                    y += rowH + gap;
                    rowH = 0;
                }
                x += cw + gap;
                rowH = Math.max(rowH, ch_);
            }
            // The total height is the offset of the last line plus that line's tallest child; no
            // trailing gap is added.
            setMeasuredDimension(w, y + rowH);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Children are placed relative to this view's own origin, using the sizes stored by
            // onMeasure.
            int w = r - l;
            int x = 0, y = 0, rowH = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View ch = getChildAt(i);
                if (ch.getVisibility() == GONE) continue;
                int cw = ch.getMeasuredWidth(), ch_ = ch.getMeasuredHeight();
                if (x > 0 && x + cw > w) {
                    x = 0;
                    y += rowH + gap;
                    rowH = 0;
                }
                ch.layout(x, y, x + cw, y + ch_);
                x += cw + gap;
                rowH = Math.max(rowH, ch_);
            }
        }
    }
    /** Тумблер 51×31: трек зелёный/графит, белая круглая ручка,
     *  переключается без анимации. */
    static final class Toggle extends View {
        interface OnToggle { void toggled(boolean on); }

        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF track = new RectF();
        private boolean on;
        private final OnToggle cb;

        Toggle(Context c, boolean on, OnToggle cb) {
            super(c);
            this.on = on;
            this.cb = cb;
            setClickable(true);
            setOnClickListener(v -> toggle());
        }

        /**
         * Flips the state, schedules a redraw and reports the new value.
         */
        void toggle() {
            on = !on;
            invalidate();
            if (cb != null) cb.toggled(on);
        }

        @Override
        protected void onDraw(Canvas c) {
            // The track is a pill with a corner radius of half the height, green when on and
            // graphite when off.
            float w = getWidth(), h = getHeight();
            float r = h / 2f;
            p.setColor(on ? 0xFF3DDC84 : C_SW_OFF);
            track.set(0, 0, w, h);
            c.drawRoundRect(track, r, r, p);
            p.setColor(0xFFFFFFFF);
            // For a 51×31 view: inset is 2, knob radius is 13.5, and the knob centre is 35.5 when
            // on and 15.5 when off.
            float inset = 2f * h / 31f;               // зазор ручки пропорционален высоте
            float dr = r - inset;
            float cx = on ? w - inset - dr : inset + dr;
            c.drawCircle(cx, r, dr, p);
        }
    }

}
