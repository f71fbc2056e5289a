package com.tortavan;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Кладёт готовый JPEG снимка в галерею устройства —
 * {@code Pictures/TortaVan[/<папка>]}.
 * На API 29+ запись идёт через MediaStore, ниже — прямым копированием в общий каталог
 * Pictures с последующим сканированием.
 * Запрос разрешения — за вызывающим ({@link #needsPermission}).
 */
public final class TakeGallery {
    private static final String ROOT = "TortaVan";

    private TakeGallery() {
    }

    /**
     * Нужен ли запрос {@code WRITE_EXTERNAL_STORAGE} (только на API < 29 и пока не выдан).
     */
    public static boolean needsPermission(Context ctx) {
        if (Build.VERSION.SDK_INT >= 29) return false;
        return ctx.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Копирует {@code src} под {@code folderName}/{@code displayName} в галерею.
     * @return true, если файл записан; false — вход битый, папка недоступна или запись упала.
     *         Любой throwable превращается в false.
     */
    public static boolean save(Context ctx, File src, String folderName, String displayName) {
        try {
            // A directory, a missing source or an empty name gives false before any storage is
            // touched.
            if (ctx == null || src == null || !src.isFile() || displayName == null || displayName.isEmpty())
                return false;
            String folder = sanitize(folderName);
            return Build.VERSION.SDK_INT >= 29
                    ? saveQ(ctx, src, folder, displayName)
                    : saveLegacy(ctx, src, folder, displayName);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Убирает символы, недопустимые в имени папки/файла. */
    private static String sanitize(String s) {
        // Slashes are stripped as well, so "a/b" becomes "ab" and never adds a nesting level. Null
        // input, or input made only of forbidden characters, gives "", which means no subfolder.
        return s == null ? "" : s.replaceAll("[\\\\/:*?\"<>|]", "").trim();
    }

    // Android 10+: MediaStore, запись через pending-элемент.
    private static boolean saveQ(Context ctx, File src, String folder, String displayName) {
        ContentResolver cr = ctx.getContentResolver();
        String rel = Environment.DIRECTORY_PICTURES + "/" + ROOT + (folder.isEmpty() ? "" : "/" + folder);
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
        // A pending item stays hidden from other apps until the update below clears the flag.
        cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        if (uri == null) return false;
        boolean ok = false;
        try {
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = cr.openOutputStream(uri)) {
                // Returning here still runs the finally block with ok false, so the inserted row
                // is deleted.
                if (out == null) return false;
                copy(in, out);
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            cr.update(uri, done, null, null);
            // ok becomes true only after the pending flag is cleared. Every earlier exit, whether
            // a return or an exception, removes the row.
            ok = true;
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            if (!ok) try {
                cr.delete(uri, null, null);   // убрать недописанную pending-запись
            } catch (Throwable ignore) {
            }
        }
    }

    // Android ≤ 9: прямое копирование в общий Pictures/TortaVan + сканирование для галереи.
    private static boolean saveLegacy(Context ctx, File src, String folder, String displayName) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ROOT);
        if (!folder.isEmpty()) dir = new File(dir, folder);
        // isDirectory is checked again after a failed mkdirs, in case the directory was created in
        // between.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) return false;
        File dst = new File(dir, displayName);
        // Не перезаписываем существующий файл: подбираем свободное имя "base (2).jpg", "base (3).jpg", ...
        if (dst.exists()) {
            String base = displayName, ext = "";
            int dot = displayName.lastIndexOf('.');
            // The dot > 0 check keeps a name like ".jpg" whole as the base. Only the last dot
            // splits, so "a.b.jpg" becomes "a.b (2).jpg".
            if (dot > 0) { base = displayName.substring(0, dot); ext = displayName.substring(dot); }
            for (int i = 2; ; i++) {
                dst = new File(dir, base + " (" + i + ")" + ext);
                if (!dst.exists()) break;
            }
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        } catch (Throwable t) {
            dst.delete();    // битую копию не оставляем
            return false;
        }
        // Without a scan the copied file is not listed in the gallery. The scan runs only for a
        // completed copy.
        MediaScannerConnection.scanFile(ctx, new String[]{dst.getAbsolutePath()},
                new String[]{"image/jpeg"}, null);
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        out.flush();
    }
}
