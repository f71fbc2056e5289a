/*
 * Builds a full-screen dialog that lists one folder's takes as cards, each with a title, tags,
 * "opens" info and a strip of photo thumbnails. Every redraw re-reads the takes from the store's
 * model. Restart, photo deletion and undo change the model directly, then save the journal, delete
 * the files, redraw and call host.changed(); the other row actions go to Host. A static refresher
 * lets outside code redraw the open sheet and is cleared on dismiss. Thumbnails decode on a
 * two-thread pool and are posted back to the main thread, guarded by a "dead" flag and a redraw
 * generation counter.
 */
package com.tortavan;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Шторка взятий одной папки: список взятий с миниатюрами фото и действиями над ними.
 *  Действия, меняющие состояние приложения, выполняет главное окно через Host. */
final class PhotoTakesSheet {

    /**
     * Callbacks into the main window; editOpens and endChain are default no-ops, so an implementer
     * may leave them out.
     */
    static interface Host {
        /** Добавить фото к взятию (камера при fromGallery=false, иначе галерея). */
        void addPhoto(com.tortavan.PhotoTakes.Take take, boolean fromGallery);
        /** Заменить фото ref во взятии. */
        void replacePhoto(com.tortavan.PhotoTakes.Take take, com.tortavan.PhotoTakes.Photo ref);
        /** Изменить открытия взятия. */
        default void editOpens(com.tortavan.PhotoTakes.Take take) {}
        /**
         * Called only after the user confirms the "end" button, which exists only when this folder
         * is the model's active chain.
         */
        default void endChain() {}
        /** Данные изменились. */
        void changed();
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private PhotoTakesSheet() {}

    /** Красный цвет опасных действий. */
    private static final int DANGER = 0xFFFF453A;

    /** Текст строки: «N · №точки · HH:mm». */
    static String rowTitle(com.tortavan.PhotoTakes.Take t, TimeZone tz) {
        // A fresh formatter on each call, set to the passed zone; t.t is treated as epoch
        // milliseconds. Example: n=3, pointTitle "12", a time of 14:05 gives "3 · №12 · 14:05".
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.US);
        f.setTimeZone(tz);
        return t.n + " · №" + t.pointTitle + " · " + f.format(new Date(t.t));
    }

    /** Бирки строки: «без фото» / «повтор» / «без GPS» / «не по очереди»; пусто — строка чистая. */
    static String rowFlags(com.tortavan.PhotoTakes.Take t) {
        // The separator " · " is added only when something is already in the builder. Example: no
        // photos and no GPS gives "без фото · без GPS". An empty result tells show() to skip the
        // tag line.
        StringBuilder sb = new StringBuilder();
        if (t.photos.isEmpty()) sb.append("без фото");
        if (t.repeat) { if (sb.length() > 0) sb.append(" · "); sb.append("повтор"); }
        if (!t.gps) { if (sb.length() > 0) sb.append(" · "); sb.append("без GPS"); }
        if (t.closed) { if (sb.length() > 0) sb.append(" · "); sb.append("не по очереди"); }
        return sb.toString();
    }

    /** «N взятий/взятие/взятия» (ru). */
    static String countText(int n) {
        // The last two digits 11–14 always take "взятий"; otherwise a last digit of 1 gives
        // "взятие", 2–4 gives "взятия", and the rest give "взятий". Examples: 21 → "21 взятие",
        // 112 → "112 взятий", 23 → "23 взятия". A negative n gives a negative remainder and falls
        // through to "взятий".
        int m100 = n % 100;
        String w;
        if (m100 >= 11 && m100 <= 14) w = "взятий";
        else {
            int m10 = n % 10;
            if (m10 == 1) w = "взятие";
            else if (m10 >= 2 && m10 <= 4) w = "взятия";
            else w = "взятий";
        }
        return n + " " + w;
    }

    /** Перерисовка открытой шторки. */
    private static Runnable refresher;

    /**
     * Runs the redraw of the most recently shown sheet, or does nothing when none is registered.
     * The field is read once into a local, so the null check and the call use the same value.
     */
    static void refreshIfShown() {
        Runnable r = refresher;
        if (r != null) r.run();
    }

    /** Открыть шторку. host.changed() — после «Начать заново», удаления фото и отмены взятия;
     *  host.endChain() — при завершении «Без жести». */
    static Dialog show(final MainActivity activity, final PhotoTakesStore store,
                       final String folderKey, String folderName, final Host host) {
        final Dialog dlg = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Thumbnail decoding runs on this pool, which belongs to this dialog alone and is shut
        // down in onDismiss.
        final ExecutorService exec = Executors.newFixedThreadPool(2);
        final Handler ui = new Handler(Looper.getMainLooper());
        final TimeZone tz = TimeZone.getDefault();
        // The same pixel size is used for the thumbnail views and as the decode target.
        final int thumbPx = activity.dp(72);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(MainActivity.IOS_BG);
        root.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
        // When a top inset arrives, the top padding becomes 8dp plus the inset instead of the
        // initial 12dp.
        com.tortavan.PhotoViewer.onTopInset(activity, root,
            top -> root.setPadding(activity.dp(12), activity.dp(8) + top, activity.dp(12), activity.dp(12)));

        TextView title = new TextView(activity);
        title.setTextSize(22);
        title.setTextColor(MainActivity.IOS_TEXT);
        title.setText(folderName != null && !folderName.isEmpty() ? folderName : "Без папки");
        title.setPadding(activity.dp(8), activity.dp(4), activity.dp(8), 0);
        root.addView(title);

        final TextView count = new TextView(activity);
        count.setTextSize(14);
        count.setTextColor(MainActivity.IOS_TEXT2);
        count.setPadding(activity.dp(8), 0, activity.dp(8), activity.dp(8));
        root.addView(count);

        // ряд кнопок: «Начать заново» (красное) и «Закрыть»
        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setPadding(0, 0, 0, activity.dp(8));
        final TextView restart = button(activity, "Начать заново", DANGER);
        TextView close = button(activity, "Закрыть", MainActivity.IOS_ACCENT);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, -2, 1f);
        bp.rightMargin = activity.dp(8);
        bar.addView(restart, bp);
        bar.addView(close, new LinearLayout.LayoutParams(0, -2, 1f));
        root.addView(bar);

        // Checked once when the sheet opens; redraw does not add or remove this button later.
        if (folderKey.equals(store.get().activeChainKey())) {
            TextView end = button(activity, "Завершить «Без жести»", MainActivity.IOS_TEXT2);
            end.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                activity.iosConfirm("Завершить «Без жести»?",
                    "Точки папки снова будут обычного цвета. Взятия и фото останутся. "
                    + "Запись трека, включённая режимом, остановится и сохранится.",
                    "Завершить", DANGER, new Runnable() { public void run() {
                    // The sheet is closed, then the host ends the chain.
                    dlg.dismiss(); host.endChain();
                }});
            }});
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, -2);
            ep.bottomMargin = activity.dp(8);
            root.addView(end, ep);
        }

        final ScrollView sv = new ScrollView(activity);
        final LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list, new ViewGroup.LayoutParams(-1, -2));
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));

        // флаги жизни шторки: после dismiss фоновый декод не рисует
        final boolean[] dead = {false};
        // Each redraw increments gen. A decode started by an older redraw sees a different value
        // and drops its bitmap, because its ImageView has already been removed from the list.
        final int[] gen = {0};
        // The runnable sits in an array so it can be passed to each card's menu, stored as the
        // refresher and called from restart.
        final Runnable[] redraw = new Runnable[1];
        redraw[0] = new Runnable() { public void run() {
            if (dead[0]) return;
            final int myGen = ++gen[0]; // поколение прогона: старые битмапы в чужой вью не тянем
            // The model is re-read on every run, so changes made through Host show after
            // refreshIfShown().
            final List<com.tortavan.PhotoTakes.Take> takes = store.get().takes(folderKey);
            count.setText(countText(takes.size()));
            // With no takes, restart is disabled and dimmed to 0.4 alpha; its click handler also
            // rechecks the count.
            restart.setEnabled(!takes.isEmpty());
            restart.setAlpha(takes.isEmpty() ? 0.4f : 1f);
            // Old rows are discarded; their pending thumbnails are ignored because of the
            // generation check.
            list.removeAllViews();
            if (takes.isEmpty()) {
                TextView empty = new TextView(activity);
                empty.setText("Взятий пока нет");
                empty.setTextSize(16);
                empty.setTextColor(MainActivity.IOS_TEXT2);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(0, activity.dp(48), 0, 0);
                list.addView(empty);
                return;
            }
            // глобальный индекс первого фото взятия = сумма фото предыдущих (вью-строки
            // и viewer-список делят ОДНУ нумерацию)
            final int lastN = takes.get(takes.size() - 1).n;
            // A running photo offset. Example: takes with 2, 0 and 3 photos get bases 0, 2 and 2,
            // so the third take's thumbnails open viewer indices 2, 3 and 4.
            int photoBase = 0;
            for (final com.tortavan.PhotoTakes.Take t : takes) {
                LinearLayout card = activity.iosCard();
                card.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
                TextView head = new TextView(activity);
                head.setText(rowTitle(t, tz));
                head.setTextSize(18);
                head.setTextColor(MainActivity.IOS_TEXT);
                card.addView(head);
                String flags = rowFlags(t);
                if (!flags.isEmpty()) {
                    TextView fl = new TextView(activity);
                    fl.setText(flags);
                    fl.setTextSize(13);
                    // The tag line is red only when the take has no photos, and grey for the other
                    // tags.
                    fl.setTextColor(t.photos.isEmpty() ? DANGER : MainActivity.IOS_TEXT2);
                    card.addView(fl);
                }
                if (t.opens != null) {
                    TextView op = new TextView(activity);
                    op.setText("открыла: " + ChainMode.opensText(t.opens));
                    op.setTextSize(13);
                    op.setTextColor(MainActivity.IOS_ACCENT);
                    card.addView(op);
                }
                // Computed against the whole current model for each card, so it reflects the other
                // takes' openings at draw time.
                List<String> openedBy = ChainMode.openedBy(store.get(), folderKey, t.pointTitle);
                if (!openedBy.isEmpty()) {
                    TextView ob = new TextView(activity);
                    ob.setText("открыта: " + android.text.TextUtils.join(", ", openedBy));
                    ob.setTextSize(13);
                    ob.setTextColor(MainActivity.IOS_TEXT2);
                    card.addView(ob);
                }

                if (!t.photos.isEmpty()) {
                    HorizontalScrollView hs = new HorizontalScrollView(activity);
                    hs.setHorizontalScrollBarEnabled(false);
                    LinearLayout strip = new LinearLayout(activity);
                    strip.setOrientation(LinearLayout.HORIZONTAL);
                    hs.addView(strip);
                    for (int i = 0; i < t.photos.size(); i++) {
                        // Fixed when the card is built, while the viewer list is rebuilt from the
                        // model on each click.
                        final int viewerIndex = photoBase + i;
                        ImageView iv = new ImageView(activity);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        iv.setBackground(grey(activity));
                        iv.setClipToOutline(true);
                        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(thumbPx, thumbPx);
                        ip.rightMargin = activity.dp(8);
                        strip.addView(iv, ip);
                        iv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                            List<com.tortavan.PhotoViewer.Item> items =
                                com.tortavan.PhotoViewer.itemsOf(store.get().takes(folderKey), store, tz);
                            PhotoViewer.show(activity, items, viewerIndex);
                        }});
                        // Starts an asynchronous decode; until it finishes the view shows only the
                        // grey placeholder.
                        loadThumb(iv, store.fileOf(t.photos.get(i).file), thumbPx, exec, ui, dead, gen, myGen);
                    }
                    LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
                    hp.topMargin = activity.dp(8);
                    card.addView(hs, hp);
                }

                photoBase += t.photos.size();
                // Captured at build time. The undo itself asks the model for undoLast, and a null
                // result does nothing.
                final boolean isLast = t.n == lastN;
                card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    rowMenu(activity, store, folderKey, t, isLast, host, redraw[0]);
                }});
                list.addView(card);
            }
        }};

        restart.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The count is re-read at click time; zero returns at once as a second guard beside
            // the disabled state.
            final int n = store.get().takes(folderKey).size();
            if (n == 0) return;
            activity.iosConfirm("Начать заново?",
                    "Удалить " + countText(n) + " этой папки? Фото в галерее останутся.",
                    "Начать заново", DANGER, new Runnable() { public void run() {
                // The order is: clear the model, save the journal, delete the removed takes'
                // files, redraw, notify the host. If a file delete fails, the journal already
                // lacks the take.
                List<com.tortavan.PhotoTakes.Take> gone = store.get().clear(folderKey);
                store.save();
                store.deleteFiles(gone);
                redraw[0].run();
                host.changed();
            }});
        }});
        close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            dlg.dismiss();
        }});

        dlg.setContentView(root);
        // The screen stays on while this dialog's window is shown.
        dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface di) {
                // Stops pending UI posts from setting bitmaps. shutdownNow then drops queued
                // decodes, and removeCallbacksAndMessages drops already posted ones.
                dead[0] = true;
                exec.shutdownNow();
                ui.removeCallbacksAndMessages(null);
                // Cleared only if it is still this sheet's redraw, so a newer sheet's refresher is
                // kept.
                if (refresher == redraw[0]) refresher = null;
            }
        });
        // A second show() replaces the refresher, so only the latest sheet redraws from outside.
        refresher = redraw[0];
        redraw[0].run();
        dlg.show();
        return dlg;
    }

    /** iOS-меню строки: открытия, добавить фото, заменить каждое,
     *  удалить каждое, отменить последнее взятие. */
    private static void rowMenu(final MainActivity activity, final PhotoTakesStore store,
                                final String folderKey, final com.tortavan.PhotoTakes.Take t,
                                final boolean isLast, final Host host, final Runnable redraw) {
        // Parallel lists: the entry at index i in names runs acts at index i. The order is: edit
        // opens (only when opens is set), camera, gallery, a replace/delete pair per photo, then
        // undo for the last take.
        List<String> names = new ArrayList<String>();
        List<Runnable> acts = new ArrayList<Runnable>();
        if (t.opens != null) {
            names.add("Изменить открытия");
            acts.add(new Runnable() { public void run() { host.editOpens(t); }});
        }
        names.add("Добавить фото (камера)");
        acts.add(new Runnable() { public void run() { host.addPhoto(t, false); }});
        names.add("Добавить из галереи");
        acts.add(new Runnable() { public void run() { host.addPhoto(t, true); }});
        for (int i = 0; i < t.photos.size(); i++) {
            // Each photo is captured per iteration, so every menu entry acts on its own photo.
            final com.tortavan.PhotoTakes.Photo p = t.photos.get(i);
            names.add("Заменить фото " + (i + 1));
            acts.add(new Runnable() { public void run() { host.replacePhoto(t, p); }});
            names.add("Удалить фото " + (i + 1));
            acts.add(new Runnable() { public void run() {
                // The model finds the photo by take id and file path. Null means nothing was
                // removed, and then nothing is saved, deleted or redrawn.
                com.tortavan.PhotoTakes.Photo gone = store.get().removePhoto(t.id, p.file);
                if (gone != null) {
                    store.save();
                    store.deleteFile(gone.file);
                    redraw.run();
                    host.changed();
                }
            }});
        }
        if (isLast) {
            names.add("Отменить взятие");
            acts.add(new Runnable() { public void run() {
                // Undo goes through a confirmation; only the confirm callback touches the model.
                activity.iosConfirm("Отменить взятие " + t.n + "?",
                    "Фото этого взятия удалятся из приложения, в галерее останутся.",
                    "Отменить взятие", DANGER, new Runnable() { public void run() {
                    com.tortavan.PhotoTakes.Take gone = store.get().undoLast(folderKey);
                    if (gone == null) return;
                    store.save();
                    // The single removed take is wrapped in a list so deleteFiles can remove its
                    // photo files.
                    List<com.tortavan.PhotoTakes.Take> l = new ArrayList<com.tortavan.PhotoTakes.Take>();
                    l.add(gone);
                    store.deleteFiles(l);
                    redraw.run();
                    host.changed();
                }});
            }});
        }
        // The menu title uses the take number; the two arrays keep the names/actions pairing.
        activity.showIosMenu("Взятие " + t.n, names.toArray(new String[0]), acts.toArray(new Runnable[0]));
    }

    /** Миниатюра фона: декод в пуле, вешание в ui-потоке; статус-гард — чужую вью не трогаем. */
    private static void loadThumb(final ImageView iv, final File f, final int px,
                                  final ExecutorService exec, final Handler ui,
                                  final boolean[] dead, final int[] gen, final int myGen) {
        // After shutdownNow, execute throws a RuntimeException, which is caught here; the
        // thumbnail then stays grey.
        try {
            exec.execute(new Runnable() { public void run() {
                // Runs on a pool thread; a null result leaves the placeholder in place.
                final Bitmap bmp = PhotoViewer.decode(f, px);
                ui.post(new Runnable() { public void run() {
                    // Checked on the main thread, after the post, so a dismiss or redraw between
                    // decode and post still blocks the bitmap.
                    if (!dead[0] && gen[0] == myGen) { // перерисовка ушла — битмап в чужой вью не тянем
                        if (bmp != null) iv.setImageBitmap(bmp);
                    }
                }});
            }});
        } catch (RuntimeException ignored) {
            // пул погашен
        }
    }

    /**
     * A new drawable for each thumbnail. With setClipToOutline, its rounded shape also clips the
     * bitmap's corners.
     */
    private static GradientDrawable grey(MainActivity activity) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(0x5AA0A0A0);
        d.setCornerRadius(activity.dp(8));
        return d;
    }

    /** Кнопка ряда действий. */
    private static TextView button(MainActivity activity, String text, int color) {
        // A centred label on a translucent rounded background; the caller sets its click action
        // and layout weight.
        TextView b = new TextView(activity);
        b.setText(text);
        b.setTextSize(16);
        b.setTextColor(color);
        b.setGravity(Gravity.CENTER);
        b.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
        GradientDrawable d = new GradientDrawable();
        d.setColor(0x30FFFFFF);
        d.setCornerRadius(activity.dp(12));
        b.setBackground(d);
        return b;
    }
}
