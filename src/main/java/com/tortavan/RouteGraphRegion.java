package com.tortavan;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Читает один регион маршрутного графа ({@code .routegraph}): общее ядро графа,
 * постоянно загруженное в RAM, и набор сегментированных по ячейкам периферий графа,
 * загружаемых лениво (LRU) и выгружаемых при необходимости.
 */
class RouteGraphRegion {
    // Размер ячейки периферии в градусах.
    private static final double CELL_DEG = 0.005;

    // Сколько ячеек периферии держать разобранными в RAM одновременно.
    private static final int MAX_RESIDENT_CELLS = 6;

    static class CellKey {
        final int cellLat, cellLon;

        CellKey(int cellLat, int cellLon) {
            this.cellLat = cellLat;
            this.cellLon = cellLon;
        }

        @Override public boolean equals(Object o) {
            if (!(o instanceof CellKey)) return false;
            CellKey k = (CellKey) o;
            return k.cellLat == cellLat && k.cellLon == cellLon;
        }

        @Override public int hashCode() {
            return cellLat * 31 + cellLon;
        }
    }

    private static class CellTableEntry {
        final long offset;
        final int length;

        CellTableEntry(long offset, int length) {
            this.offset = offset;
            this.length = length;
        }
    }

    private final RandomAccessFile file;
    private final Map<CellKey, CellTableEntry> cellTable;
    final CoreGraph core; // общее ядро графа, постоянно в RAM после открытия

    /**
     * The third argument, true, selects access order, so get moves a cell to the end.
     * removeEldestEntry then evicts the least recently used cell once a seventh one is added.
     */
    private final LinkedHashMap<CellKey, PeripheryCell> residentCells = new LinkedHashMap<CellKey, PeripheryCell>(
            MAX_RESIDENT_CELLS + 1, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<CellKey, PeripheryCell> eldest) {
            return size() > MAX_RESIDENT_CELLS;
        }
    };

    private RouteGraphRegion(RandomAccessFile file, Map<CellKey, CellTableEntry> cellTable, CoreGraph core) {
        this.file = file;
        this.cellTable = cellTable;
        this.core = core;
    }

    static RouteGraphRegion open(File routeGraphFile) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(routeGraphFile, "r");
        try {
            byte[] magic = new byte[4];
            raf.readFully(magic);
            // Header order: 4-byte ASCII signature, version int (only 3 is accepted), core graph,
            // cellCount, then per cell cellLat int, cellLon int, offset long, length int, which is
            // 20 bytes each.
            if (!"FMRG".equals(new String(magic, StandardCharsets.US_ASCII))) {
                throw new IOException("Неверная сигнатура .routegraph");
            }
            int version = raf.readInt();
            if (version != 3) throw new IOException("Неподдерживаемая версия .routegraph: " + version);

            CoreGraph core = CoreGraph.readFrom(raf);

            int cellCount = raf.readInt();
            // Защита от битого значения cellCount в файле: без проверки можно получить
            // бессмысленно большое оглавление или упасть на EOF далеко от реальной причины.
            if (cellCount < 0 || cellCount > 10000000) {
                throw new IOException("Некорректный cellCount в .routegraph: " + cellCount);
            }
            Map<CellKey, CellTableEntry> table = new HashMap<>();
            for (int i = 0; i < cellCount; i++) {
                int cellLat = raf.readInt();
                int cellLon = raf.readInt();
                long offset = raf.readLong();
                int length = raf.readInt();
                table.put(new CellKey(cellLat, cellLon), new CellTableEntry(offset, length));
            }

            return new RouteGraphRegion(raf, table, core);
        } catch (IOException | RuntimeException e) {
            // The file is closed on any failure during open, runtime exceptions from parsing
            // included. On success the region owns it until close().
            raf.close();
            throw e;
        }
    }

    /** Возвращает разобранный граф ячейки (из кэша, либо загружает и прочитывает с диска). */
    PeripheryCell cellGraph(CellKey key) throws IOException {
        // seek and readFully on the shared file must not interleave. An access-ordered map also
        // changes on get, so cache lookups need the same lock.
        synchronized (file) {
            PeripheryCell cached = residentCells.get(key);
            if (cached != null) return cached;

            CellTableEntry entry = cellTable.get(key);
            if (entry == null) {
                throw new IOException("Неизвестная ячейка периферии: " + key.cellLat + "," + key.cellLon);
            }

            byte[] block = new byte[entry.length];
            file.seek(entry.offset);
            file.readFully(block);

            PeripheryCell cell = PeripheryCell.readFrom(new DataInputStream(new ByteArrayInputStream(block)));
            residentCells.put(key, cell);
            return cell;
        }
    }

    /**
     * Результат привязки точки (тапа) к узлу графа: либо ближайший узел ядра, либо
     * ближайший узел периферии. {@code null} означает, что в радиусе до {@code maxDistanceM}
     * метров узлов вовсе нет (вне покрытия).
     */
    static class SnapResult {
        final boolean inCore;
        final int coreIdx;
        final CellKey cell;          // если inCore == false
        final int localIdx;          // локальный индекс узла внутри ячейки периферии

        SnapResult(boolean inCore, int coreIdx, CellKey cell, int localIdx) {
            this.inCore = inCore;
            this.coreIdx = coreIdx;
            this.cell = cell;
            this.localIdx = localIdx;
        }
    }

    /**
     * Ищет ближайший узел (ядра или ячеек периферии вокруг точки) в пределах
     * {@code maxDistanceM} метров от заданной точки. Возвращает {@code null}, если такого нет.
     */
    SnapResult nearestNode(double queryLat, double queryLon, double maxDistanceM) throws IOException {
        int bestCoreIdx = -1;
        // bestDist starts at the radius, so only nodes strictly closer than maxDistanceM are
        // accepted.
        double bestDist = maxDistanceM;

        for (int i = 0; i < core.nodeCount(); i++) {
            double d = distanceMeters(queryLat, queryLon, core.lat[i], core.lon[i]);
            if (d < bestDist) {
                bestDist = d;
                bestCoreIdx = i;
            }
        }

        // Ищем в квадрате ячеек, достаточно большом, чтобы покрыть maxDistanceM при любой широте
        // (минимальная ширина ячейки по любой из двух осей даёт гарантию покрытия).
        CellKey bestCell = null;
        int bestLocalIdx = -1;
        // Cell index is floor(degrees / 0.005). For example, lon 37.6173 gives 7523, and lon
        // -0.001 gives -1 because floor rounds toward negative infinity.
        long cx = (long) Math.floor(queryLon / CELL_DEG);
        long cy = (long) Math.floor(queryLat / CELL_DEG);
        double latCellM = CELL_DEG * 111000.0;
        // Worked example at lat 60°: cos is 0.5, so lonCellM = 277.5 and latCellM = 555. Then 200
        // / 277.5 rounds up to 1, plus 1 gives maxRing 2. The 1e-6 floor keeps the divisor nonzero
        // near the poles.
        double lonCellM = CELL_DEG * 111000.0 * Math.max(Math.cos(Math.toRadians(queryLat)), 1e-6);
        double minCellM = Math.min(latCellM, lonCellM);
        int maxRing = (int) Math.ceil(maxDistanceM / minCellM) + 1;
        for (int ring = 0; ring <= maxRing; ring++) {
            for (long dx = -ring; dx <= ring; dx++) {
                for (long dy = -ring; dy <= ring; dy++) {
                    // Only cells on the border of the current square are visited, so each cell is
                    // checked exactly once.
                    if (Math.max(Math.abs(dx), Math.abs(dy)) != ring) continue;
                    CellKey key = new CellKey((int) (cy + dy), (int) (cx + dx));
                    if (!cellTable.containsKey(key)) continue;
                    // Cells missing from the table cost no I/O. Loading more cells than the cache
                    // holds during one search evicts cells loaded earlier.
                    PeripheryCell cell = cellGraph(key);
                    for (int i = 0; i < cell.nodeCount(); i++) {
                        double d = distanceMeters(queryLat, queryLon, cell.lat[i], cell.lon[i]);
                        // A periphery node must be strictly closer than the current best to win,
                        // so on a tie an earlier core node stays.
                        if (d < bestDist) {
                            bestDist = d;
                            bestCell = key;
                            bestLocalIdx = i;
                            // Resetting the core index makes a periphery winner take precedence in
                            // the result below.
                            bestCoreIdx = -1;
                        }
                    }
                }
            }
        }

        if (bestCoreIdx == -1 && bestCell == null) return null;
        if (bestCell != null) return new SnapResult(false, -1, bestCell, bestLocalIdx);
        return new SnapResult(true, bestCoreIdx, null, -1);
    }

    /** Расстояние между двумя координатами на сфере (метры), формула гаверсинуса. */
    static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius in metres.
        final double R = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * R * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    void close() throws IOException {
        file.close();
    }
}
