/*
 * Builds a dialog sheet that lists saved trips, loads them off the UI thread and redraws the list
 * after each deletion. show() lays out the header, a scroll view and a placeholder row, and shows
 * the dialog. A background thread then reads each file from store.history() through
 * TripStore.readTrip and hands the readable ones to fill() on the UI thread. fill() makes one row
 * per entry, and each row's delete callback removes its entry from the shared list and calls
 * fill() again. GPX sharing runs on its own thread, writes into the cache and opens a chooser
 * through FileProvider.
 */
package com.tortavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Экран «История заездов». Список заездов из
 * {@link TripStore#history()}: дата · продолжительность · дистанция · число
 * отбивок; у каждого — «На карте», «Поделиться GPX» ({@link TripGpx} +
 * FileProvider) и «Удалить» (с подтверждением — это удаление данных).
 *
 * <p>Список читается с диска в фоновом потоке через
 * {@link TripStore#readTrip(File)}; пока читается — строка-заглушка.
 */
final class TripHistorySheet {

    /** «На карте»: показать выбранный заезд. */
    interface OnShow { void show(TripSession session); }

    /**
     * Indexed by Calendar.MONTH, which starts at 0, so index 0 is January and all twelve entries
     * are needed.
     */
    private static final String[] MONTHS =
            {"янв", "фев", "мар", "апр", "мая", "июн",
                    "июл", "авг", "сен", "окт", "ноя", "дек"};

    private TripHistorySheet() {}

    static Dialog show(Activity act, TripStore store, OnShow onShow) {
        float d = act.getResources().getDisplayMetrics().density;
        LinearLayout sheet = new LinearLayout(act);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(dp(d, 16), dp(d, 10), dp(d, 16), dp(d, 16));

        // A one-element holder lets lambdas made before the dialog exists read it later; dlg[0] is
        // assigned before the loader thread starts and before any click can reach these lambdas.
        final Dialog[] dlg = new Dialog[1];
        sheet.addView(TripJournalSheet.handle(act, d), TripJournalSheet.handleLp(d));
        sheet.addView(TripJournalSheet.header(act, d, null, null, "История заездов",
                        "Закрыть", true, () -> dlg[0].dismiss(), null),
                TripJournalSheet.headerLp(d));

        final LinearLayout list = new LinearLayout(act);
        list.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable lbg = new GradientDrawable();
        lbg.setColor(0xFF0B0D0C); // подложка списка
        lbg.setCornerRadius(dp(d, 14));
        list.setBackground(lbg);
        // Placeholder row; fill() drops it with removeAllViews once loading ends.
        list.addView(message(act, d, "Загрузка…"));
        ScrollView sv = new ScrollView(act);
        sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        sv.addView(list, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroll view only the space left under the header, so a
        // long list scrolls instead of stretching the sheet.
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        slp.topMargin = dp(d, 14);
        sheet.addView(sv, slp);

        dlg[0] = TripJournalSheet.sheetDialog(act, sheet, true);
        dlg[0].show();

        // Files are read off the UI thread; after the handoff below, entries is touched only on
        // the UI thread.
        new Thread(() -> {
            List<Entry> entries = new ArrayList<>();
            for (File f : store.history()) {
                TripSession s = TripStore.readTrip(f);
                // Files for which readTrip returns null are skipped, so the list can hold fewer
                // rows than history() has files.
                if (s != null) entries.add(new Entry(f, s));
            }
            act.runOnUiThread(() -> {
                // If the sheet was closed during loading, the result is dropped rather than filled
                // into views that are no longer shown.
                if (!dlg[0].isShowing()) return; // шторку успели закрыть
                // The row's "На карте" first closes the sheet, then passes the trip to the
                // caller's onShow.
                fill(act, d, list, entries, trip -> {
                    dlg[0].dismiss();
                    onShow.show(trip);
                });
            });
        }, "trip-history").start();
        return dlg[0];
    }

    /**
     * Rebuilds every row from entries on each call, after loading and again after each delete;
     * removing the last entry ends in the empty branch, which shows the empty message.
     */
    private static void fill(Activity activity, float d, LinearLayout list, List<Entry> entries, OnShow onShow) {
        list.removeAllViews();
        if (entries.isEmpty()) {
            list.addView(message(activity, d, "Заездов пока нет"));
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            final Entry e = entries.get(i);
            // i > 0 puts a divider above every row but the first. All rows share one entries list,
            // so deleting the second of three rows leaves two entries, and they are redrawn with
            // new indices and dividers.
            list.addView(row(activity, d, e, i > 0, onShow, () -> {
                entries.remove(e);
                fill(activity, d, list, entries, onShow);
            }));
        }
    }

    private static View row(Activity act, float d, Entry e, boolean divider, OnShow onShow, Runnable onDeleted) {
        LinearLayout wrap = new LinearLayout(act);
        wrap.setOrientation(LinearLayout.VERTICAL);
        if (divider) {
            View line = new View(act);
            line.setBackgroundColor(0xFF232926);
            wrap.addView(line, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(d, 1))));
        }
        LinearLayout r = new LinearLayout(act);
        r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(dp(d, 14), dp(d, 12), dp(d, 14), dp(d, 12));
        wrap.addView(r);

        // Texts are computed in the device's default time zone when the row is built.
        String[] t = rowTexts(e.s, TimeZone.getDefault());
        TextView date = new TextView(act);
        date.setText(t[0]);
        date.setTextSize(16f);
        date.setTypeface(Typeface.DEFAULT_BOLD);
        date.setTextColor(0xFFF2F4F3);
        date.setMaxLines(1);
        r.addView(date);

        LinearLayout stats = new LinearLayout(act);
        stats.setOrientation(LinearLayout.HORIZONTAL);
        stats.setGravity(Gravity.CENTER_VERTICAL);
        stats.addView(stat(act, t[1], 0xFFA9B1AD, true)); // продолжительность
        // The distance alone is amber; the second and third stats get statLp's 14 dp left gap, and
        // the marks count uses the regular typeface instead of mono.
        stats.addView(stat(act, t[2], 0xFFFFB020, true), statLp(d)); // дистанция
        stats.addView(stat(act, t[3], 0xFFA9B1AD, false), statLp(d));
        LinearLayout.LayoutParams stl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stl.topMargin = dp(d, 4);
        r.addView(stats, stl);

        LinearLayout actions = new LinearLayout(act);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        TextView show = actionBtn(act, d, "На карте", 0xFFFFB020);
        show.setOnClickListener(v -> onShow.show(e.s));
        // "На карте" and "GPX" split the row width equally by weight 1, while "Удалить" keeps its
        // wrapped width.
        actions.addView(show, new LinearLayout.LayoutParams(
                0, dp(d, 40), 1f));
        // «GPX» — экспорт заезда через системный share-лист.
        TextView share = actionBtn(act, d, "GPX", 0xFFF2F4F3);
        share.setContentDescription("Поделиться GPX");
        // The GPX is rebuilt from the file on disk, not from the already loaded e.s.
        share.setOnClickListener(v -> shareGpx(act, e.file));
        LinearLayout.LayoutParams shlp = new LinearLayout.LayoutParams(
                0, dp(d, 40), 1f);
        shlp.leftMargin = dp(d, 8);
        actions.addView(share, shlp);
        // «Удалить» — только после подтверждения.
        TextView del = actionBtn(act, d, "Удалить", 0xFFFF7A66);
        del.setOnClickListener(v -> new AlertDialog.Builder(act)
                .setTitle("Удалить заезд?")
                .setPositiveButton("Удалить", (dialog, which) -> {
                    // A false result from delete() counts as failure only while the file still
                    // exists; a file already gone is treated as deleted and its row is removed.
                    if (!e.file.delete() && e.file.exists()) {
                        Toast.makeText(act, "Не удалось удалить", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Removes this entry from the shared list and rebuilds the rows.
                    onDeleted.run();
                })
                .setNegativeButton("Отмена", null)
                .show());
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(d, 40));
        dlp.leftMargin = dp(d, 8);
        actions.addView(del, dlp);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        alp.topMargin = dp(d, 10);
        r.addView(actions, alp);
        return wrap;
    }

    /** GPX заезда: файл читается и GPX пишется в кэш в фоновом потоке,
     *  затем отдаётся через FileProvider в системный share-лист. */
    private static void shareGpx(Activity act, File tripFile) {
        new Thread(() -> {
            // out stays or becomes null on any failure: a trip readTrip cannot read, or an
            // exception while creating the folder or writing; both end in the same toast.
            File out = null;
            try {
                TripSession s = TripStore.readTrip(tripFile);
                if (s != null) {
                    // mkdirs is not checked; if the folder can't be created, FileOutputStream
                    // throws and the catch turns that into a failed share.
                    File dir = new File(act.getCacheDir(), "share");
                    if (!dir.exists()) //noinspection ResultOfMethodCallIgnored
                        dir.mkdirs();
                    out = new File(dir, TripGpx.fileName(s, TimeZone.getDefault()));
                    try (FileOutputStream os = new FileOutputStream(out)) {
                        os.write(TripGpx.toGpx(s).getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception ignored) { out = null; }
            // Copied into a final local so the UI-thread lambda can capture it.
            final File f = out;
            act.runOnUiThread(() -> {
                if (f == null) {
                    Toast.makeText(act, "Не удалось поделиться", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // getUriForFile throws when the file is outside the paths configured for this
                    // authority; the catch below reports that with the same toast.
                    Uri uri = FileProvider.getUriForFile(act,
                            "com.tortavan.fileprovider", f);
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("application/gpx+xml");
                    send.putExtra(Intent.EXTRA_STREAM, uri);
                    // The read grant lets the app chosen in the chooser open the content URI.
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    act.startActivity(Intent.createChooser(send, "Поделиться GPX"));
                } catch (Exception ex) {
                    Toast.makeText(act, "Не удалось поделиться", Toast.LENGTH_SHORT).show();
                }
            });
        }, "trip-gpx").start();
    }

    /** [дата, длительность, дистанция, отбивки] строки истории. */
    static String[] rowTexts(TripSession s, TimeZone tz) {
        int marks = 0;
        // Only marks with a number above zero are counted; with numbers 0, 1 and 2 the text reads
        // "2 отбивки".
        for (TripSession.Mark m : s.marks()) if (m.number > 0) marks++;
        return new String[]{
                dateText(s.startMs(), tz),
                TripFormat.duration(s.elapsedMs(s.startMs())),
                TripFormat.distance(s.totalM(), TripFormat.Unit.KM, 3),
                marksText(marks)
        };
    }

    /** «12 авг 2024, 10:24» — дата старта в заданном часовом поясе. */
    static String dateText(long ms, TimeZone tz) {
        // A Calendar in the given zone, so the same instant can fall on another day or hour in
        // another zone.
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(ms);
        // Hour 9 and minute 5 come out as "09:05"; Locale.US keeps the digits ASCII whatever the
        // device locale.
        return c.get(Calendar.DATE) + " " + MONTHS[c.get(Calendar.MONTH)]
                + " " + c.get(Calendar.YEAR) + ", "
                + String.format(Locale.US, "%02d:%02d",
                        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    static String marksText(int n) {
        // Russian plural forms from the last two digits: 21 gives m100 21, m10 1 and "отбивка"; 3
        // gives "отбивки"; 12 and 0 give "отбивок". Math.abs makes negatives pick a form while the
        // printed number keeps its sign.
        int m100 = Math.abs(n) % 100, m10 = m100 % 10;
        String w;
        // 11 to 14 are tested first, since their last digit would otherwise choose the singular or
        // the 2–4 form.
        if (m100 >= 11 && m100 <= 14) w = "отбивок";
        else if (m10 == 1) w = "отбивка";
        else if (m10 >= 2 && m10 <= 4) w = "отбивки";
        else w = "отбивок";
        return n + " " + w;
    }

    /**
     * Single grey line used both for the loading placeholder and for the empty list.
     */
    private static TextView message(Activity act, float d, String text) {
        TextView t = new TextView(act);
        t.setText(text);
        t.setTextSize(15f);
        t.setTextColor(0xFFA9B1AD);
        t.setPadding(dp(d, 14), dp(d, 16), dp(d, 14), dp(d, 16));
        return t;
    }

    /** Значение статистики строки; при {@code mono} — моноширинный жирный шрифт. */
    private static TextView stat(Activity act, String text, int color, boolean mono) {
        TextView t = new TextView(act);
        t.setText(text);
        t.setTextSize(14f);
        t.setTextColor(color);
        // Monospace digits keep numbers from shifting width between rows.
        if (mono) t.setTypeface(TripInstrumentView.MONO_BOLD);
        t.setMaxLines(1);
        return t;
    }

    private static LinearLayout.LayoutParams statLp(float d) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(d, 14);
        return lp;
    }

    /**
     * Flat bordered button made from a TextView; callers set its height and click listener.
     */
    private static TextView actionBtn(Activity act, float d, String text, int color) {
        TextView b = new TextView(act);
        b.setText(text);
        b.setTextSize(14f);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(color);
        b.setGravity(Gravity.CENTER);
        b.setMaxLines(1);
        b.setPadding(dp(d, 14), 0, dp(d, 14), 0);
        // ripple поверх фона кнопки: прямоугольник со скруглением и обводкой
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF141816);
        // Math.max keeps the border at least 1 px where the density is so low that one dp rounds
        // to 0.
        bg.setStroke(Math.max(1, dp(d, 1)), 0xFF232926);
        bg.setCornerRadius(dp(d, 10));
        // Translucent white ripple drawn over the rounded, bordered background.
        b.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), bg, null));
        b.setClickable(true);
        return b;
    }

    /**
     * Rounds to whole pixels: at density 2.625, 14 dp gives 36.75 and so 37 px.
     */
    private static int dp(float d, int v) { return Math.round(v * d); }

    /** Строка списка: файл заезда + прочитанный заезд (тексты считаются
     *  по требованию через {@link #rowTexts}). */
    private static final class Entry {
        /**
         * File kept so the row can delete it and rebuild its GPX from disk.
         */
        final File file;
        /**
         * Trip already read by the loader; its texts and the "На карте" action use it.
         */
        final TripSession s;
        Entry(File f, TripSession s) { file = f; this.s = s; }
    }
}
