/*
 * Shows a list of photos full screen, one per page, with horizontal swiping and double-tap zoom.
 * itemsOf flattens takes into pages, giving every photo of a take the same caption and its own
 * subtitle. show builds a dialog: a header on top, and below it a snapping RecyclerView whose
 * PageAdapter decodes each page's file on a single background thread and posts the bitmap back
 * through a main-thread Handler. A per-holder token drops results that arrive after the holder was
 * rebound. Dismissing the dialog stops the executor and clears pending posts; onTopInset and
 * placeTop keep the header and close button below the status bar.
 */
package com.tortavan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

/** Полноэкранный просмотр фото со свайпом (RecyclerView + PagerSnapHelper) и зумом по
 *  двойному тапу. Вызывающий даёт список {@link Item} с готовыми {@code file}. Декод — в фоне,
 *  с subsampling (inSampleSize) по размеру экрана и поворотом по EXIF: полноразмерное фото
 *  с телефона тяжёлое, рисовать его в экран целиком нельзя. */
final class PhotoViewer {

    /**
     * Scale applied to both axes on the first double tap; a double tap while the image is already
     * scaled above 1 returns it to 1.
     */
    private static final float ZOOM = 2.5f;

    /** Одна страница просмотрщика. Если файла нет на диске, страница покажет заглушку,
     *  а не упадёт. */
    static final class Item {
        /**
         * Resolved through store.fileOf in itemsOf; decode treats null, a non-regular file or an
         * empty file as missing.
         */
        File file;
        String caption;  // заголовок: "№7 · взята в 12:34:56"
        String sub;      // подзаголовок: "Взятие 1 · фото 2/3"
    }

    /**
     * Only static helpers; never instantiated.
     */
    private PhotoViewer() {}

    /** Собирает страницы из записей взятий: по взятиям, а внутри — по порядку файлов. */
    static List<Item> itemsOf(List<PhotoTakes.Take> takes, PhotoTakesStore store, TimeZone tz) {
        // Times are formatted in the given zone tz rather than the device default, with t.t read
        // as epoch milliseconds.
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm:ss", Locale.US);
        hhmm.setTimeZone(tz);
        List<Item> out = new ArrayList<>();
        for (PhotoTakes.Take t : takes) {
            int total = t.photos.size();
            String caption = "№" + t.pointTitle + " · взята в " + hhmm.format(new Date(t.t));
            for (int i = 0; i < total; i++) {
                Item it = new Item();
                it.file = store.fileOf(t.photos.get(i).file);
                it.caption = caption;
                // Example: take n=1 with 3 photos gives "Взятие 1 · фото 1/3", then 2/3 and 3/3; a
                // take with one photo gets just "Взятие 1" with no counter.
                it.sub = total > 1 ? "Взятие " + t.n + " · фото " + (i + 1) + "/" + total
                        : "Взятие " + t.n;
                out.add(it);
            }
        }
        return out;
    }

    /** Открывает просмотрщик на весь экран, начиная со страницы {@code startIndex}. */
    static void show(Activity activity, List<Item> items, int startIndex) {
        // A null or empty list opens nothing, which also keeps the later items.get(start) in
        // range.
        if (items == null || items.isEmpty()) return;
        Dialog dlg = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // One thread decodes pages in the order they are bound; it lives as long as the dialog and
        // is shut down on dismiss.
        ExecutorService exec = Executors.newSingleThreadExecutor();
        Handler ui = new Handler(Looper.getMainLooper());
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The longer screen side is the decode target, so a page stays sharp in either
        // orientation, e.g. a 1080x2400 screen gives 2400.
        final int target = Math.max(dm.widthPixels, dm.heightPixels);
        final float density = dm.density;

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xFF000000);

        final RecyclerView pager = new RecyclerView(activity);
        final LinearLayoutManager lm = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        pager.setLayoutManager(lm);
        // Flings settle on exactly one full page.
        new PagerSnapHelper().attachToRecyclerView(pager);
        pager.setAdapter(new PageAdapter(activity, items, exec, ui, target));

        // Панель заголовка сверху: подпись и подзаголовок; справа место под кнопку "✕".
        final LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackgroundColor(0xFF161616);
        // The 72dp right padding keeps text clear of the 48dp close button and its 12dp margin;
        // the top padding is replaced by placeTop once the inset is known.
        header.setPadding((int)(16 * density), (int)(12 * density), (int)(72 * density), (int)(10 * density));
        final TextView caption = new TextView(activity);
        caption.setTextColor(0xFFFFFFFF);
        caption.setTextSize(22f);
        caption.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(caption);
        final TextView captionSub = new TextView(activity);
        captionSub.setTextColor(0xFFBBBBBB);
        captionSub.setTextSize(14f);
        header.addView(captionSub);

        // Вертикальная колонка: шапка, под ней страницы на всё оставшееся место (weight=1),
        // так фото не заходит под шапку.
        android.widget.LinearLayout body = new android.widget.LinearLayout(activity);
        body.setOrientation(android.widget.LinearLayout.VERTICAL);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        root.addView(body, new FrameLayout.LayoutParams(-1, -1));
        body.addView(header, new android.widget.LinearLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the pager all the height left under the header.
        body.addView(pager, new android.widget.LinearLayout.LayoutParams(-1, 0, 1f));

        TextView close = new TextView(activity);
        close.setText("✕");
        close.setTextColor(0xFFFFFFFF);
        close.setTextSize(24f);
        close.setGravity(Gravity.CENTER);
        close.setBackgroundColor(0x88000000);
        close.setOnClickListener(v -> dlg.dismiss());
        int btn = (int)(48 * density);
        // The button is laid on the root FrameLayout, over the header's right padding, not inside
        // the header.
        FrameLayout.LayoutParams compact = new FrameLayout.LayoutParams(btn, btn, Gravity.TOP | Gravity.END);
        compact.setMargins(0, (int)(12 * density), (int)(12 * density), 0);
        root.addView(close, compact);

        // Отодвигаем шапку и кнопку ниже статус-бара/выреза экрана.
        onTopInset(activity, root, topPx -> placeTop(header, close, topPx, density));

        // Подпись — по первой полностью видимой странице, иначе по первой видимой.
        final Runnable updateCaption = new Runnable() {
            @Override public void run() {
                // Mid-swipe two pages are partly visible and none completely, so the first visible
                // one is the fallback; -1 means nothing is laid out yet.
                int p = lm.findFirstCompletelyVisibleItemPosition();
                if (p < 0) p = lm.findFirstVisibleItemPosition();
                if (p >= 0 && p < items.size()) {
                    caption.setText(items.get(p).caption);
                    captionSub.setText(items.get(p).sub);
                }
            }
        };
        // Both callbacks refresh, so the header follows a drag and is correct once the snap
        // settles.
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) { updateCaption.run(); }
            @Override public void onScrollStateChanged(RecyclerView rv, int state) { updateCaption.run(); }
        });

        // Clamps into [0, size-1]: with 4 items, 10 opens page 3 and -2 opens page 0.
        int start = Math.max(0, Math.min(startIndex, items.size() - 1));
        lm.scrollToPositionWithOffset(start, 0);
        // Set directly because nothing is laid out yet and updateCaption would find no position;
        // the post repeats the check after the first layout.
        caption.setText(items.get(start).caption);
        captionSub.setText(items.get(start).sub);
        pager.post(updateCaption);

        dlg.setContentView(root);
        dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dlg.setOnDismissListener(dif -> {
            // shutdownNow interrupts a running decode and drops queued ones; removing callbacks
            // discards results already posted, so no bitmap is set after closing.
            exec.shutdownNow();
            ui.removeCallbacksAndMessages(null);
        });
        dlg.show();
    }

    /** Сообщает отступ сверху: сразу — высоту статус-бара (минимум), затем — по WindowInsets
     *  с учётом выреза экрана (API 28+), но не меньше этого минимума. */
    static void onTopInset(Context ctx, View root, IntConsumer apply) {
        // The platform dimen is looked up by name; a result of 0 means not found, and 24dp is used
        // instead.
        int resId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        final int minTop = resId > 0 ? ctx.getResources().getDimensionPixelSize(resId)
                : (int)(24 * ctx.getResources().getDisplayMetrics().density);
        // Applied synchronously, before any insets arrive, so the first layout is already offset.
        apply.accept(minTop);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int top = insets.getSystemWindowInsetTop();
            // On API 28+ a display cutout's safe top inset can exceed the system window inset; the
            // larger one is used.
            if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
            }
            // Never below minTop, e.g. a top inset of 0 still yields the status-bar height.
            apply.accept(Math.max(top, minTop));
            // Insets are returned unconsumed, so they still reach the views below root.
            return insets;
        });
    }

    /**
     * Top padding of the header and top margin of the button become 10dp plus topPx; left and
     * right values match those set in show, and setLayoutParams requests a new layout.
     */
    private static void placeTop(LinearLayout header, TextView close, int topPx, float density) {
        header.setPadding((int)(16 * density), (int)(10 * density) + topPx, (int)(72 * density), (int)(10 * density));
        FrameLayout.LayoutParams compact = (FrameLayout.LayoutParams) close.getLayoutParams();
        compact.topMargin = (int)(10 * density) + topPx;
        close.setLayoutParams(compact);
    }

    /**
     * Each page is a FrameLayout holding the image and a hidden "not found" label; binding starts
     * an asynchronous decode of that page's file.
     */
    private static final class PageAdapter extends RecyclerView.Adapter<PageAdapter.VH> {
        private final Context ctx;
        private final List<Item> items;
        private final ExecutorService exec;
        private final Handler ui;
        /**
         * Longer screen side in pixels, passed to decode.
         */
        private final int target;

        PageAdapter(Context ctx, List<Item> items, ExecutorService exec, Handler ui, int target) {
            this.ctx = ctx; this.items = items; this.exec = exec; this.ui = ui; this.target = target;
        }

        static final class VH extends RecyclerView.ViewHolder {
            final ImageView img;
            final TextView missing;
            int token;  // защита от гонки: результат декода отбрасывается, если страницу уже перепривязали
            VH(FrameLayout root, ImageView img, TextView missing) { super(root); this.img = img; this.missing = missing; }
        }

        @NonNull
        @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
            // The page fills the pager, so the snap helper moves one photo per screen.
            FrameLayout page = new FrameLayout(ctx);
            page.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
            final ImageView img = new ImageView(ctx);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            page.addView(img, new FrameLayout.LayoutParams(-1, -1));
            TextView missing = new TextView(ctx);
            missing.setText("Фото не найдено");
            missing.setTextColor(0xFFAAAAAA);
            missing.setTextSize(18f);
            missing.setGravity(Gravity.CENTER);
            missing.setVisibility(View.GONE);
            page.addView(missing, new FrameLayout.LayoutParams(-1, -1));

            final GestureDetector gd = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
                // Returning true from onDown keeps the detector receiving the rest of the gesture,
                // which it needs to recognise a double tap.
                @Override public boolean onDown(MotionEvent e) { return true; }
                @Override public boolean onDoubleTap(MotionEvent e) {
                    // Zoom scales the view, not the bitmap; setting the pivot at the tap keeps the
                    // tapped spot in place.
                    if (img.getScaleX() > 1f) { img.setScaleX(1f); img.setScaleY(1f); }
                    else { img.setPivotX(e.getX()); img.setPivotY(e.getY()); img.setScaleX(ZOOM); img.setScaleY(ZOOM); }
                    return true;
                }
            });
            img.setOnTouchListener((v, e) -> gd.onTouchEvent(e));
            return new VH(page, img, missing);
        }

        @Override public void onBindViewHolder(@NonNull VH holder, int position) {
            // Raising the token makes any decode still running for an earlier bind of this holder
            // be ignored when its result is posted.
            holder.token++;
            final int token = holder.token;
            // Reset zoom and clear the old image so a recycled page does not show the previous
            // photo while the new one loads.
            holder.img.setScaleX(1f); holder.img.setScaleY(1f);
            holder.img.setImageDrawable(null);
            holder.missing.setVisibility(View.GONE);
            // The task captures the file, not the position, which can change before the decode
            // finishes.
            final File f = items.get(position).file;
            try {
                // Decoding runs on exec; the result is posted to the main Handler because views
                // are only changed on the UI thread.
                exec.execute(() -> {
                    final Bitmap bmp = decode(f, target);
                    ui.post(() -> {
                        if (holder.token != token) return;  // страницу уже переиспользовали под другое фото, пока мы читали с диска
                        // null covers a missing file, data the decoder can't read, and running out
                        // of memory.
                        if (bmp == null) holder.missing.setVisibility(View.VISIBLE);
                        else holder.img.setImageBitmap(bmp);
                    });
                });
            } catch (RuntimeException ignore) { /* exec уже остановлен (окно закрылось) — некому это показывать */ }
        }

        /**
         * Page count is the size of the list passed to show.
         */
        @Override public int getItemCount() { return items.size(); }
    }

    /** Подвыборка больших фото (сторона ≥ 2x размера экрана) + поворот по EXIF. */
    static Bitmap decode(File f, int target) {
        try {
            // A missing, non-regular or empty file returns null and the page shows the "not found"
            // label.
            if (f == null || !f.isFile() || f.length() == 0L) return null;
            BitmapFactory.Options bo = new BitmapFactory.Options();
            // A bounds-only pass reads the dimensions without allocating pixels.
            bo.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), bo);
            if (bo.outWidth <= 0 || bo.outHeight <= 0) return null;
            // samp doubles while the halved long side still reaches target, so the decoded long
            // side stays at or above target: 4000px with target 1080 gives samp 2 (2000px), while
            // target 2400 keeps samp 1.
            int big = Math.max(bo.outWidth, bo.outHeight), samp = 1;
            while (big / (samp * 2) >= target) samp *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The decoder divides each side by this power of two.
            opts.inSampleSize = samp;
            Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
            if (bmp == null) return null;
            int rot = 0;
            try {
                // A missing tag counts as normal; only the three pure rotations set rot, and other
                // values, mirrored ones included, leave it at 0.
                int o = new ExifInterface(f.getAbsolutePath())
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                if (o == ExifInterface.ORIENTATION_ROTATE_90) rot = 90;
                else if (o == ExifInterface.ORIENTATION_ROTATE_180) rot = 180;
                else if (o == ExifInterface.ORIENTATION_ROTATE_270) rot = 270;
            } catch (Exception ignore) { /* Без EXIF — как есть */ }
            if (rot != 0) {
                Matrix m = new Matrix(); m.postRotate(rot);
                // createBitmap can return the source itself, so the source is recycled only when a
                // new bitmap was made.
                Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                if (r != bmp) bmp.recycle();
                bmp = r;
            }
            return bmp;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }
}
