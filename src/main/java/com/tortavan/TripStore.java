package com.tortavan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Хранилище режима: рабочий сеанс (session.json), раскладка (layout.json), архив завершённых
 * выездов — по файлу на выезд (history/&lt;startMs&gt;.json).
 *
 * Запись идёт фоновым потоком через очередь: на файл хранится только последняя версия,
 * на диск она попадает через tmp → fsync → rename. {@link #flush} ждёт, пока очередь
 * дойдёт до диска.
 */
final class TripStore {

    /** Маркер удаления файла в очереди; сравнивается по ссылке, поэтому отдельный экземпляр строки. */
    private static final String DELETE = new String("<delete>");

    /**
     * One static daemon thread for all stores. Tasks run in submit order, and the thread does not
     * hold the process open.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TripStore-io");
        t.setDaemon(true);
        return t;
    });

    /** Файл → последняя версия, ещё не попавшая на диск. Доступ — под {@code synchronized (pending)}. */
    private final Map<File, String> pending = new HashMap<>();

    private final File dir;

    TripStore(File dir) { this.dir = dir; }

    private File sessionFile() { return new File(dir, "session.json"); }
    private File layoutFile() { return new File(dir, "layout.json"); }
    private File historyDir() { return new File(dir, "history"); }

    /** Сеанс на старте; нет файла или он битый → null. */
    TripSession loadSession() {
        // Without this, a save still in the queue could be missed and an older file read.
        flush(); //дождаться незаписанных изменений перед чтением
        JSONObject o = readJson(sessionFile());
        if (o == null) return null;
        try {
            return TripSession.fromJson(o);
        } catch (RuntimeException e) {
            return null;
        }
    }

    void saveSession(TripSession s) { enqueue(sessionFile(), s.toJson().toString()); }

    void deleteSession() { enqueue(sessionFile(), DELETE); }

    /**
     * Раскладка: нет файла или она битая → дефолт. Пустые списки заполняются дефолтом; если в
     * списке нет плитки отрезка, в начало добавляется дефолтная основная.
     */
    TripLayout loadLayout() {
        flush();
        JSONObject o = readJson(layoutFile());
        TripLayout def = TripLayout.defaults();
        if (o == null) return def;
        TripLayout layout;
        try {
            layout = TripLayout.fromJson(o);
        } catch (RuntimeException e) {
            return def;
        }
        if (layout.full.isEmpty()) layout.full.addAll(def.full);
        if (layout.half.isEmpty()) layout.half.addAll(def.half);
        repair(layout.full, def.full.get(0));
        repair(layout.half, def.half.get(0));
        return layout;
    }

    private static void repair(List<TripLayout.Item> list, TripLayout.Item defMain) {
        // Any segmentDistance tile leaves the list untouched.
        for (TripLayout.Item i : list) if (i.kind == TripLayout.Kind.segmentDistance) return;
        list.add(0, defMain);
    }

    void saveLayout(TripLayout l) { enqueue(layoutFile(), l.toJson().toString()); }

    /** Архив: имя файла — startMs выезда. */
    void archive(TripSession s) {
        // A second archive with the same startMs overwrites the earlier file.
        enqueue(new File(historyDir(), s.startMs() + ".json"), s.toJson().toString());
    }

    /** История, новый вверху (startMs в имени). Битые при чтении отбрасывает {@link #readTrip}. */
    List<File> history() {
        flush();
        List<File> out = new ArrayList<>();
        // A missing directory gives null, handled below as an empty history. The filter also skips
        // leftover ".json.tmp" files.
        File[] fs = historyDir().listFiles((d, n) -> n.endsWith(".json"));
        if (fs == null) return out;
        Collections.addAll(out, fs);
        //по startMs из имени, новые первыми
        Collections.sort(out, new Comparator<File>() {
            @Override public int compare(File a, File b) {
                // Arguments are swapped for descending order. Names that do not parse count as 0
                // and sort last.
                return Long.compare(startOf(b), startOf(a));
            }
        });
        return out;
    }

    /** Разбор одного выезда из файла; битый → null. */
    static TripSession readTrip(File f) {
        JSONObject o = readJson(f);
        if (o == null) return null;
        try {
            TripSession s = TripSession.fromJson(o);
            // A trip without a positive startMs is treated as broken.
            return s.startMs() > 0 ? s : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static long startOf(File f) {
        String n = f.getName();
        try {
            return Long.parseLong(n.substring(0, n.length() - ".json".length()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JSONObject readJson(File f) {
        if (!f.isFile()) return null;
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private void enqueue(File f, String json) {
        synchronized (pending) {
            //хранится только последняя версия; более поздние задачи найдут её уже снятой и ничего не сделают
            pending.put(f, json);
        }
        // Each enqueue schedules a task, but the first one to run takes the newest version. Later
        // tasks for the same file find nothing.
        io.execute(() -> {
            String j;
            synchronized (pending) {
                j = pending.remove(f);
            }
            if (j == null) return;
            if (j == DELETE) f.delete();
            else writeAtomic(f, j);
        });
    }

    /** Дождаться (не дольше 10 с), пока всё поставленное в очередь запишется на диск. */
    void flush() {
        try {
            // An empty task on the single thread finishes only after everything queued before it.
            // Writes queued after this call are not waited for.
            io.submit(() -> { }).get(10L, TimeUnit.SECONDS);
        } catch (Exception e) {
            //таймаут или прерывание — продолжаем без ожидания
        }
    }

    /** Запись через tmp → fsync → rename; вызывается только из фонового потока. */
    private static void writeAtomic(File f, String json) {
        File parent = f.getParentFile();
        if (parent != null) parent.mkdirs();
        // tmp sits next to the target, so the rename stays within one directory.
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
            // Syncs before the rename, so the target never points at unwritten contents.
            out.getFD().sync();
        } catch (IOException e) {
            tmp.delete();
            return; //старый файл остаётся целым
        }
        if (!tmp.renameTo(f)) {
            //rename поверх существующего не удался: удалить старый и повторить
            f.delete();
            if (!tmp.renameTo(f)) tmp.delete();
        }
    }
}
