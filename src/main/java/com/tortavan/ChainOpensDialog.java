/*
 * Shows a modal keypad dialog for entering the point numbers a chain point opens, then hands the
 * resulting list to onDone. State lives in two locals shared by all listeners: nums holds
 * committed numbers and typed holds the number being entered. Every key press changes them and
 * then runs refresh, which rebuilds the chips and recomputes the readout, the not-in-folder
 * warning and the OK label. OK commits the typed number, closes the dialog and passes a copy of
 * nums. Cancel, back or an outside tap dismisses without calling onDone.
 */
package com.tortavan;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Диалог «что открывает точка»: сверху введённые номера (чипы), посередине
 * набираемый номер, снизу цифровая клавиатура с «–» для составных номеров
 * («3-8» — одно имя точки, см. ChainMode.norm) и кнопкой «+ ещё номер».
 */
final class ChainOpensDialog {

    private static final int AMBER = 0xffffb020, RED = 0xffff453a;

    private ChainOpensDialog() {}

    /**
     * @param initial номера как введены пользователем («7», «3-8»)
     * @param titles  имена точек в папке — для проверки «нет в папке»
     * @param okText  надпись на главной кнопке
     * @param onDone  вызвано с утверждёнными номерами (или пустым списком)
     */
    static void show(MainActivity a, String pointTitle, List<String> initial,
                      List<String> titles, String okText, Consumer<List<String>> onDone) {
        // A working copy, so the caller's initial list is never changed.
        final List<String> nums = new ArrayList<>(initial != null ? initial : new ArrayList<>());
        final StringBuilder typed = new StringBuilder();

        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(MainActivity.IOS_BG);
        root.setPadding(a.dp(18), a.dp(18), a.dp(18), a.dp(14));

        TextView head = new TextView(a);
        head.setText("№" + pointTitle + " открывает:");
        head.setTextSize(22);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setTextColor(MainActivity.IOS_TEXT);
        root.addView(head);

        TextView hint = new TextView(a);
        hint.setText("Номера с листа на точке. Бонусная точка ничего не открывает.");
        hint.setTextSize(12);
        hint.setTextColor(MainActivity.IOS_TEXT2);
        hint.setPadding(0, a.dp(4), 0, a.dp(10));
        root.addView(hint);

        HorizontalScrollView chipsScroll = new HorizontalScrollView(a);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = new LinearLayout(a);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chipsScroll.addView(chips);
        root.addView(chipsScroll, new LinearLayout.LayoutParams(-1, a.dp(44)));

        TextView cur = new TextView(a);
        cur.setTextSize(40);
        cur.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        cur.setTextColor(AMBER);
        cur.setGravity(Gravity.CENTER);
        cur.setPadding(0, a.dp(6), 0, a.dp(2));
        root.addView(cur);

        TextView warn = new TextView(a);
        warn.setTextSize(12);
        warn.setTextColor(RED);
        warn.setGravity(Gravity.CENTER);
        root.addView(warn);

        Button ok = new Button(a); // текст задаётся в refresh
        // Held in a one-element array because the lambda must call itself from the chip listeners
        // it creates.
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            // Chips are rebuilt from scratch on every change, so the index captured by each remove
            // listener always matches the current list.
            chips.removeAllViews();
            for (int i = 0; i < nums.size(); i++) {
                final int idx = i;
                Button c = new Button(a);
                c.setAllCaps(false);
                c.setText(nums.get(i) + "  ✕");
                c.setTextSize(15);
                c.setTextColor(Color.WHITE);
                c.setMinHeight(0); c.setMinWidth(0);
                c.setPadding(a.dp(12), a.dp(4), a.dp(12), a.dp(4));
                c.setBackground(round(0xff0a84ff, a.dp(16)));
                c.setOnClickListener(v -> { nums.remove(idx); refresh[0].run(); });
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(-2, a.dp(36));
                lp.rightMargin = a.dp(6);
                chips.addView(c, lp);
            }
            // Shows the number being typed. Otherwise it shows a dash when nothing is entered, or
            // "+" when numbers are committed and a new one can be started.
            cur.setText(typed.length() > 0 ? typed.toString()
                    : (nums.isEmpty() ? "—" : "+"));
            // The uncommitted input, minus trailing dashes, is checked too, so the warning and OK
            // label already match what OK would commit. Typing "12-" checks "12".
            List<String> pending = new ArrayList<>(nums);
            String tail = typed.toString().replaceAll("-+$", "");
            if (!tail.isEmpty()) pending.add(tail);
            List<String> bad = ChainMode.unknown(pending, titles);
            warn.setText(bad.isEmpty() ? ""
                    : "Нет в папке: " + ChainMode.opensText(bad));
            // With nothing committed or typed, OK reads as "opens nothing" and yields an empty
            // list.
            ok.setText(pending.isEmpty() ? "Ничего не открывает" : okText);
        };

        // Цифровая клавиатура 4×3 и отдельная строка «+ ещё номер»
        String[] keys = {"1","2","3","4","5","6","7","8","9","-","0","⌫","+"};
        LinearLayout pad = new LinearLayout(a);
        pad.setOrientation(LinearLayout.VERTICAL);
        pad.setPadding(0, a.dp(8), 0, a.dp(8));
        for (int r = 0; r < 5; r++) {
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int c = 0; c < (r < 4 ? 3 : 1); c++) {
                final String key = keys[r * 3 + c];
                Button b = new Button(a);
                b.setAllCaps(false);
                // «+» фиксирует набранный номер и начинает следующий
                b.setText(key.equals("+") ? "+ ещё номер"
                        : key.equals("-") ? "–" : key);
                // The dash key is labelled with an en dash but appends an ASCII hyphen, which norm
                // and unknown both accept.
                b.setTextSize(key.equals("+") ? 16 : 24);
                b.setTextColor(key.equals("+") ? AMBER : Color.WHITE);
                b.setMinHeight(0);
                b.setMinWidth(0);
                b.setBackground(round(Color.rgb(36,40,48), a.dp(12)));
                // Digits and dashes are appended only while typed is shorter than 8 characters,
                // and a dash only right after a digit. Input therefore never starts with a dash or
                // holds two in a row. Ignored presses still refresh.
                b.setOnClickListener(v -> {
                    // Backspace erases typed characters first; with nothing typed, it removes the
                    // last committed number.
                    if (key.equals("⌫")) {
                        if (typed.length() > 0) typed.setLength(typed.length() - 1);
                        else if (!nums.isEmpty()) nums.remove(nums.size() - 1);
                    } else if (key.equals("+")) {
                        commit(nums, typed);
                    } else if (typed.length() < 8 && (!key.equals("-") ||
                            (typed.length() > 0 && typed.charAt(typed.length() - 1) != '-'))) {
                        // не больше 8 символов, дефис только после цифры
                        typed.append(key);
                    }
                    refresh[0].run();
                });
                // Zero width with weight 1 splits each row evenly, so the lone bottom key spans
                // the full width.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, a.dp(r < 4 ? 54 : 46), 1f);
                lp.setMargins(a.dp(4), a.dp(4), a.dp(4), a.dp(4));
                row.addView(b, lp);
            }
            pad.addView(row);
        }
        root.addView(pad);

        LinearLayout btns = new LinearLayout(a);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(a);
        cancel.setAllCaps(false);
        cancel.setText("Отмена");
        cancel.setTextSize(15);
        cancel.setTextColor(MainActivity.IOS_TEXT);
        cancel.setBackground(round(Color.rgb(44,48,56), a.dp(12)));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, a.dp(52), 1f);
        cp.rightMargin = a.dp(8);
        btns.addView(cancel, cp);
        ok.setAllCaps(false);
        ok.setTextSize(15);
        ok.setTypeface(Typeface.DEFAULT_BOLD);
        ok.setTextColor(Color.rgb(17,17,17));
        ok.setBackground(round(AMBER, a.dp(12)));
        // OK has weight 1.6 against Cancel's 1, so it takes about 62% of the row.
        btns.addView(ok, new LinearLayout.LayoutParams(0, a.dp(52), 1.6f));
        root.addView(btns);

        AlertDialog dlg = new AlertDialog.Builder(a).setView(root).setCancelable(true).create();
        cancel.setOnClickListener(v -> dlg.dismiss());
        ok.setOnClickListener(v -> {
            // Commits first so a number still being typed is included, then passes a copy rather
            // than the live list.
            commit(nums, typed);
            dlg.dismiss();
            onDone.accept(new ArrayList<>(nums));
        });
        // Run once before showing, so the chips, readout, warning and OK label start out filled
        // from initial.
        refresh[0].run();
        Window w = dlg.getWindow();
        if (w != null) w.setBackgroundDrawable(round(MainActivity.IOS_BG, a.dp(18)));
        dlg.show();
    }

    /**
     * Always clears typed and drops trailing dashes. It ignores empty input and any number whose
     * norm matches one already committed: with "7" committed, "07" is discarded.
     */
    private static void commit(List<String> nums, StringBuilder typed) {
        String v = typed.toString().replaceAll("-+$", "");
        typed.setLength(0);
        if (v.isEmpty()) return;
        // повтор сравниваем через norm(): «07» это «7»
        for (String x : nums) if (ChainMode.norm(x).equals(ChainMode.norm(v))) return;
        nums.add(v);
    }

    /**
     * Solid fill with rounded corners, used for chips, keys, buttons and the dialog window.
     */
    private static GradientDrawable round(int color, int r) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(r);
        return g;
    }
}
