package com.tortavan;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: find views and tap through the app's dialogs as a user would. */
final class Ui {
    private Ui() {}

    static View byDescription(View v, String description) {
        if (description.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = byDescription(g.getChildAt(i), description);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The shown TextView whose text is exactly this, or else the first that starts with it. */
    static TextView byText(View v, String prefix) {
        TextView exact = find(v, prefix, true);
        return exact != null ? exact : find(v, prefix, false);
    }

    private static TextView find(View v, String text, boolean exact) {
        if (v instanceof TextView && v.isShown()) {
            String t = ((TextView) v).getText().toString();
            if (exact ? t.equals(text) : t.startsWith(text)) return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView f = find(g.getChildAt(i), text, exact);
                if (f != null) return f;
            }
        }
        return null;
    }

    static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    /** The newest dialog still on screen. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        throw new AssertionError("no dialog shown");
    }

    /** True once a dialog with this title is on screen. */
    static boolean showing(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            List<String> out = new ArrayList<>();
            texts(d.getWindow().getDecorView(), out);
            if (!out.isEmpty() && out.get(0).startsWith(title)) return true;
        }
        return false;
    }

    static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        texts(dialog().getWindow().getDecorView(), out);
        return out;
    }

    static String dialogTitle() { return dialogTexts().get(0); }

    /** Taps the first text in the open dialog that starts with prefix. */
    static void tap(String prefix) {
        TextView t = byText(dialog().getWindow().getDecorView(), prefix);
        if (t == null) throw new AssertionError("no '" + prefix + "' in " + dialogTexts());
        t.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the main menu and taps through the given entries. */
    static void menu(MainActivity a, String... path) {
        byDescription(a.root, "Меню").performClick();
        for (String p : path) tap(p);
    }
}
