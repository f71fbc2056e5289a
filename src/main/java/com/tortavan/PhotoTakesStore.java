package com.tortavan;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.json.JSONObject;

/** Файловый слой журнала взятий: photo_takes.json в metaDir, файлы фото —
 *  по относительным путям от photosParentDir. */
final class PhotoTakesStore {
    private static final String NAME = "photo_takes.json";

    private final File metaDir;
    private final File photosParentDir;
    /**
     * Null until the first get(). After that, the same instance is always returned.
     */
    private PhotoTakes takes;         // лениво по первому обращению

    PhotoTakesStore(File metaDir, File photosParentDir) {
        this.metaDir = metaDir;
        this.photosParentDir = photosParentDir;
    }

    private File journal() {
        return new File(metaDir, NAME);
    }

    /** Текущая модель (загрузка с диска по первому обращению). */
    synchronized PhotoTakes get() {
        if (takes == null) takes = load();
        return takes;
    }

    private PhotoTakes load() {
        File f = journal();
        // A missing journal starts an empty model and is not an error.
        if (!f.exists()) return new PhotoTakes();
        try {
            String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            return PhotoTakes.fromJson(new JSONObject(s));
        } catch (Exception broken) {
            // испорченный журнал сохраняем рядом как .bad и начинаем с пустой модели
            try {
                // Each failure overwrites the previous .bad copy. The next save() replaces the
                // broken journal with the empty model.
                Files.copy(f.toPath(), new File(metaDir, NAME + ".bad").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {}
            return new PhotoTakes();
        }
    }

    /** Снимок модели на диск (через временный файл и rename). */
    synchronized void save() {
        // The whole model is serialized on every save.
        PhotoTakes t = get();
        try {
            // mkdirs failure is not checked here. A missing directory then surfaces as an
            // IOException from the write.
            if (!metaDir.isDirectory()) metaDir.mkdirs();
            File tmp = new File(metaDir, NAME + ".tmp");
            Files.write(tmp.toPath(), t.toJson().toString().getBytes(StandardCharsets.UTF_8));
            // rename может не перезаписать существующий файл: удалить старый и повторить
            File dst = journal();
            if (!tmp.renameTo(dst)) {
                dst.delete();
                tmp.renameTo(dst);
            }
        } catch (IOException e) {
            // ошибка записи игнорируется, модель в памяти остаётся
        }
    }

    /** Файл фото по относительному пути. */
    File fileOf(String relative) {
        // Journal entries hold paths relative to photosParentDir, and this is the only place they
        // are resolved.
        return new File(photosParentDir, relative);
    }

    /** Относительный путь под новый снимок: takes/<takeId>_<ms>.jpg; папка takes создаётся. */
    String newPhotoPath(String takeId) {
        File dir = new File(photosParentDir, "takes");
        if (!dir.isDirectory()) dir.mkdirs();
        // Example: take id "a1" at 123456 ms gives "takes/a1_123456.jpg". Two calls for the same
        // take in the same millisecond return the same path.
        return "takes/" + takeId + "_" + System.currentTimeMillis() + ".jpg";
    }

    /** Удалить с диска файлы фото убранных взятий (clear/undo), модель не трогается. */
    void deleteFiles(final java.util.List<com.tortavan.PhotoTakes.Take> gone) {
        // A null list is accepted and deletes nothing.
        if (gone == null) return;
        for (PhotoTakes.Take t : gone) {
            for (PhotoTakes.Photo p : t.photos) deleteFile(p.file);
        }
    }

    /** Удалить с диска один файл фото. */
    void deleteFile(final String relative) {
        if (relative == null) return;
        // The delete result is ignored, so an already missing file is not an error.
        fileOf(relative).delete();
    }
}
