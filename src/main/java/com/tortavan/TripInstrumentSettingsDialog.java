/*
 * Builds a bottom-sheet dialog that edits one TripLayout.Item in place. Every kind gets width and
 * digit-size segmented controls. Distance kinds also get unit and decimal controls plus a sample
 * line, and coords get a format control plus a sample line. Each pick writes to the item and then
 * runs a shared changed callback, which first resyncs every control and the sample from the item
 * and then notifies the caller. Segmented only reports the tapped index; it is highlighted solely
 * by select, so the item stays the single source of what looks chosen.
 */
package com.tortavan;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Редактор настроек одного инструмента: bottom-sheet с контролами под тип. */
final class TripInstrumentSettingsDialog {
    /**
     * Backdrop colour of a segmented control and fill colour of its selected cell.
     */
    private static final int C_SEG_BG = 0xff0b0d0c;
    private static final int C_SEG_ON = 0xff2a302d;

    private TripInstrumentSettingsDialog() {}

    /**
     * The item is mutated on every pick, not on Done, and the already-shown dialog is returned.
     */
    static Dialog show(Activity act, TripLayout.Item it, Runnable onChanged) {
        float d = act.getResources().getDisplayMetrics().density;
        // The Done lambda needs the dialog before it exists, so it reads this holder, which is
        // filled when the dialog is created further down.
        final Dialog[] dlg = new Dialog[1];
        LinearLayout sheet = new LinearLayout(act);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(dp(d, 16), dp(d, 10), dp(d, 16), dp(d, 20));
        sheet.addView(TripJournalSheet.handle(act, d), TripJournalSheet.handleLp(d));
        sheet.addView(TripJournalSheet.header(act, d, null, null, TripLayout.name(it.kind),
                "Готово", true, () -> dlg[0].dismiss(), null),
                TripJournalSheet.headerLp(d));

        // changed is built before the type-specific controls exist, so it reaches the
        // later-assigned refresh through this holder.
        final Runnable[] refresh = new Runnable[1];
        Runnable changed = () -> {
            if (refresh[0] != null) refresh[0].run();
            if (onChanged != null) onChanged.run();
        };

        // --- Ширина, размер цифр: сегментные контролы всех типов ---
        section(act, d, sheet, "ШИРИНА");
        // The tapped index maps to an enum constant by ordinal, and refresh selects by ordinal
        // again, so the label order must match the enum declaration order: tapping "½" (index 1)
        // stores the second Width constant.
        Segmented width = new Segmented(act, d, new String[]{"⅓", "½", "Вся строка"},
                i -> { it.width = TripLayout.Width.values()[i]; changed.run(); });
        sheet.addView(width.view, segLp(d));
        section(act, d, sheet, "РАЗМЕР ЦИФР");
        Segmented size = new Segmented(act, d, new String[]{"S", "M", "XL"},
                i -> { it.size = TripLayout.Size.values()[i]; changed.run(); });
        sheet.addView(size.view, segLp(d));

        // --- Контролы под тип ---
        final Segmented unit, dec, coord;
        final TextView sample;
        // The nullable temporaries let the branches assign conditionally; they are copied into
        // finals so the refresh lambda can capture them, and controls that don't apply to this
        // kind stay null.
        Segmented fUnit = null, fDec = null, fCoord = null;
        TextView fSample = null;
        // A kind that is neither distance nor coords gets only width and size, and no sample.
        if (it.kind.isDistance()) {
            section(act, d, sheet, "ЕДИНИЦЫ");
            fUnit = new Segmented(act, d, new String[]{"м", "км", "км с м"}, i -> {
                it.unit = TripFormat.Unit.values()[i]; changed.run(); });
            sheet.addView(fUnit.view, segLp(d));
            section(act, d, sheet, "ЗНАКОВ ПОСЛЕ ЗАПЯТОЙ (КМ)");
            // The index is used directly as the decimal count, 0 to 3.
            fDec = new Segmented(act, d, new String[]{"0", "1", "2", "3"}, i -> {
                it.decimals = i; changed.run(); });
            sheet.addView(fDec.view, segLp(d));
            fSample = new TextView(act);
            fSample.setTextSize(15);
            fSample.setTypeface(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD);
            fSample.setTextColor(0xffa9b1ad);
            fSample.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pl.topMargin = dp(d, 14);
            sheet.addView(fSample, pl);
        } else if (it.kind == TripLayout.Kind.coords) {
            section(act, d, sheet, "ФОРМАТ");
            fCoord = new Segmented(act, d, new String[]{"DD", "DM", "DMS"}, i -> {
                it.coordFormat = TripLayout.CoordFormat.values()[i]; changed.run(); });
            sheet.addView(fCoord.view, segLp(d));
            fSample = new TextView(act);
            fSample.setTextSize(15);
            fSample.setTypeface(android.graphics.Typeface.MONOSPACE, android.graphics.Typeface.BOLD);
            fSample.setTextColor(0xffa9b1ad);
            fSample.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pl.topMargin = dp(d, 14);
            sheet.addView(fSample, pl);
        }
        unit = fUnit;
        dec = fDec;
        coord = fCoord;
        sample = fSample;

        // --- синхронизация контролов с моделью + живой пример ---
        refresh[0] = () -> {
            // Every control is resynced after any pick because a Segmented does not highlight the
            // tapped cell itself.
            width.select(it.width.ordinal());
            size.select(it.size.ordinal());
            if (unit != null) unit.select(it.unit.ordinal());
            // Decimals still show their stored value but are dimmed and disabled unless the unit
            // is KM.
            if (dec != null) { dec.select(it.decimals); dec.setEnabled(it.unit == TripFormat.Unit.KM); }
            if (coord != null) coord.select(it.coordFormat.ordinal());
            if (sample != null) {
                // The sample formats fixed inputs with the current settings: coordinates 55.75222,
                // 37.61556 in the chosen format, or the value 23410 with the chosen unit and
                // decimals.
                sample.setText(it.kind == TripLayout.Kind.coords
                        ? "пример: " + TripInstrumentView.coords(55.75222, 37.61556, it.coordFormat)
                        : "пример: " + TripFormat.distance(23410d, it.unit, it.decimals));
            }
        };
        // The first run highlights the item's current settings before the sheet appears.
        refresh[0].run();

        // Wrapping in a ScrollView lets the tallest sheet, the distance one, scroll on short
        // screens.
        ScrollView sv = new ScrollView(act);
        sv.addView(sheet);
        dlg[0] = TripJournalSheet.sheetDialog(act, sv, false);
        dlg[0].show();
        return dlg[0];
    }

    /**
     * Adds a caption label with 16dp above and 8dp below.
     */
    private static void section(Activity act, float d, LinearLayout parent, String text) {
        TextView t = TripJournalSheet.label(act, text);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(d, 16);
        lp.bottomMargin = dp(d, 8);
        parent.addView(t, lp);
    }

    /**
     * Segmented controls span the full width at a fixed 40dp height.
     */
    private static LinearLayout.LayoutParams segLp(float d) {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(d, 40));
    }

    private static int dp(float d, int v) { return TripJournalSheet.dp(d, v); }

    /**
     * Receives the zero-based index of the tapped segment.
     */
    interface OnPick { void pick(int index); }

    /** Сегментный контрол: тёмная подложка, выбранный сегмент подсвечен. */
    static final class Segmented {
        final LinearLayout view;
        private final TextView[] opts;
        private final float d;

        /**
         * Each label becomes a single-line cell of equal weight inside a 3dp-padded backdrop with
         * 10dp corners; a tap only calls onPick with the cell's index.
         */
        Segmented(Activity act, float d, String[] labels, OnPick onPick) {
            this.d = d;
            view = new LinearLayout(act);
            view.setOrientation(LinearLayout.HORIZONTAL);
            int pad = dp(d, 3);
            view.setPadding(pad, pad, pad, pad);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(C_SEG_BG);
            bg.setCornerRadius(dp(d, 10));
            view.setBackground(bg);
            opts = new TextView[labels.length];
            for (int i = 0; i < labels.length; i++) {
                TextView t = new TextView(act);
                t.setText(labels[i]);
                t.setTextSize(14);
                t.setGravity(Gravity.CENTER);
                t.setSingleLine(true);
                final int idx = i;
                t.setOnClickListener(v -> onPick.pick(idx));
                view.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                opts[i] = t;
            }
        }

        /**
         * Bolds the matching cell, lightens its text and gives it an 8dp rounded fill, and clears
         * the rest; an index outside the range leaves no cell selected.
         */
        void select(int idx) {
            for (int i = 0; i < opts.length; i++) {
                boolean on = i == idx;
                TextView t = opts[i];
                t.setTypeface(on ? android.graphics.Typeface.DEFAULT_BOLD : android.graphics.Typeface.DEFAULT);
                t.setTextColor(on ? 0xfff2f4f3 : 0xffa9b1ad);
                if (on) {
                    GradientDrawable g = new GradientDrawable();
                    g.setColor(C_SEG_ON);
                    g.setCornerRadius(dp(d, 8));
                    t.setBackground(g);
                } else {
                    t.setBackground(null);
                }
            }
        }

        /**
         * Dims the whole control to 40% and disables each cell, so taps on them no longer fire
         * onPick.
         */
        void setEnabled(boolean on) {
            view.setAlpha(on ? 1f : 0.4f);
            for (View o : opts) o.setEnabled(on);
        }
    }
}
