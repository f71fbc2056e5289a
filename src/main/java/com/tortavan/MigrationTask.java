package com.tortavan;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Переносит файлы между двумя {@link AppStorage}: читает список имён и
 * копирует по одному, передавая прогресс в UI-поток.
 *
 * Временные файлы получают «.migrating» перед расширением и после проверки размера
 * переименовываются в финальное имя. Конфликты имён разрешаются с автопереименованием.
 */
class MigrationTask {

    interface Callback {
        /** Вызывается на UI-потоке: скопировано done для total. */
        void onProgress(int done, int total);
        /** Вызывается на UI-потоке при завершении или ошибке. */
        void onDone(Result result);
    }

    static class Result {
        boolean success;
        int copied;
        int total;
        String error;
        /** Финальные имена успешно скопированных файлов. */
        final List<String> copiedNames = new ArrayList<>();
    }

    /**
     * One worker thread runs migrations and deletions strictly in submission order, never in
     * parallel.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * Асинхронно копирует все файлы из src в dst. Результат — через callback на UI-потоке.
     * При ошибке частично созданные в dst файлы удаляются; источник НЕ трогается.
     */
    static void migrateAsync(final AppStorage src, final AppStorage dst,
                             final List<String> names, final Callback cb) {
        IO.execute(() -> {
            Result res = new Result();
            res.total = names.size();

            for (int i = 0; i < names.size(); i++) {
                final String name = names.get(i);
                String tempName = null;
                try {
                    String targetName = uniqueName(dst, name);
                    // ".migrating" goes before the extension, so AppStorage puts the temporary
                    // file in the same folder as the final one (".gpx" in the tracks folder).
                    int dot = targetName.lastIndexOf('.');
                    tempName = dot < 0 ? targetName + ".migrating"
                            : targetName.substring(0, dot) + ".migrating" + targetName.substring(dot);

                    long written;
                    try (InputStream in = src.openRead(name);
                         OutputStream out = dst.openWrite(tempName)) {
                        written = copy(in, out);
                    }

                    // Размер проверяется уже после закрытия потоков
                    long expected = src.sizeOf(name);
                    // A size of 0 or less skips the check, so the copy is accepted as written.
                    if (expected > 0 && written != expected) {
                        dst.delete(tempName);
                        rollback(dst, res.copiedNames);
                        res.error = "Размеры не совпали для " + name
                                + " (записано " + written + " из " + expected + ")";
                        break;
                    }

                    if (!dst.rename(tempName, targetName)) {
                        dst.delete(tempName);
                        rollback(dst, res.copiedNames);
                        res.error = "Не удалось переименовать " + tempName;
                        break;
                    }

                    res.copiedNames.add(targetName);
                    res.copied++;
                    // Copied into a local because res.copied keeps changing before the posted
                    // lambda runs.
                    final int doneNow = res.copied;
                    UI.post(() -> cb.onProgress(doneNow, res.total));

                } catch (Exception e) {
                    // Null means the failure came from uniqueName, before any temporary file
                    // existed.
                    if (tempName != null) {
                        try { dst.delete(tempName); } catch (Exception ignored) {}
                    }
                    // Removes only files already renamed to their final names; the current
                    // temporary file is deleted separately above.
                    rollback(dst, res.copiedNames);
                    res.error = "Ошибка на " + name + ": " + e.getMessage();
                    break;
                }
            }

            // An empty list gives total 0 and counts as success.
            res.success = (res.error == null && res.copied == res.total);
            UI.post(() -> {
                // A last progress report with the real count, so the UI also matches after a
                // break.
                cb.onProgress(res.copied, res.total);
                cb.onDone(res);
            });
        });
    }

    /**
     * Асинхронно удаляет файлы из источника. Результат — через callback на UI-потоке.
     */
    static void deleteFromSourceAsync(final AppStorage src, final List<String> names,
                                      final Callback cb) {
        IO.execute(() -> {
            Result res = new Result();
            res.total = names.size();
            for (int i = 0; i < names.size(); i++) {
                final int done = i;
                // Reports i before deleting item i, so the first report is always 0.
                UI.post(() -> cb.onProgress(done, res.total));
                if (src.delete(names.get(i))) res.copied++;
            }
            // A false return from delete is counted as a failure but does not stop the loop.
            res.success = (res.copied == res.total);
            UI.post(() -> {
                cb.onProgress(res.copied, res.total);
                cb.onDone(res);
            });
        });
    }

    private static void rollback(AppStorage dst, List<String> copied) {
        for (String n : copied) {
            try { dst.delete(n); } catch (Exception ignored) {}
        }
    }

    /** Если name уже существует в dst — подбирает свободное имя с суффиксом " (2)", " (3)"... */
    private static String uniqueName(AppStorage dst, String name) {
        if (!dst.exists(name)) return name;
        int dot = name.lastIndexOf('.');
        String base = dot >= 0 ? name.substring(0, dot) : name;
        String ext = dot >= 0 ? name.substring(dot) : "";
        // Tries at most 998 candidates: "map.tar.gz" becomes "map.tar (2).gz", then " (3)"; with
        // no dot, "notes" becomes "notes (2)".
        for (int n = 2; n < 1000; n++) {
            String candidate = base + " (" + n + ")" + ext;
            if (!dst.exists(candidate)) return candidate;
        }
        // This fallback name is not checked with exists().
        return name + "." + System.currentTimeMillis();
    }

    private static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        int n;
        long total = 0;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }
}
