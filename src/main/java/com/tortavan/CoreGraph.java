package com.tortavan;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Ядро сетки маршрутизации: узлы, CSR-смежность и лениво читаемые с диска геометрии рёбер.
 *
 * Геометрия ребра хранится один раз в каноническом порядке (nodeA→nodeB), а смежность содержит
 * обе направленные копии (A→B и B→A): каноническое ребро {@code e} даёт направленные рёбра
 * {@code 2*e} (вперёд) и {@code 2*e+1} (реверс). Плоский CSR: {@code adjStart[n]..adjStart[n+1]}
 * — рёбра узла n. Граф ненаправленный, поэтому CSR симметричен.
 */
class CoreGraph {

    final double[] lat;
    final double[] lon;
    /** CSR: смежные направленные рёбра узла n — adjEdges[adjStart[n]..adjStart[n+1]). */
    final int[] adjStart;
    final int[] adjEdges;
    /** Цель и вес направленного ребра d∈[0,2E): для вперёд-ребра e→2*e, для реверса→2*e+1. */
    final int[] edgeTo;
    final float[] edgeWeight;

    private final RandomAccessFile source;
    private final long[] geomOffset;   // смещение геометрии для канонического ребра e

    private CoreGraph(double[] lat, double[] lon, int[] adjStart,
                      int[] adjEdges, int[] edgeTo, float[] edgeWeight,
                      RandomAccessFile source, long[] geomOffset) {
        this.lat = lat;
        this.lon = lon;
        this.adjStart = adjStart;
        this.adjEdges = adjEdges;
        this.edgeTo = edgeTo;
        this.edgeWeight = edgeWeight;
        this.source = source;
        this.geomOffset = geomOffset;
    }

    /** Число узлов ядра. */
    int nodeCount() {
        return lat.length;
    }

    /**
     * Читает секцию ядра графа от текущей позиции в routing-файле, оставляя хендл открытым для
     * ленивого чтения геометрий (хендл сохраняется в возвращаемом графе).
     *
     * @throws IOException при повреждённой/оборванной секции
     */
    static CoreGraph readFrom(RandomAccessFile in) throws IOException {
        final int n = in.readInt();
        // These bounds reject a corrupt count before any arrays of that size are allocated.
        if (n < 0 || n > 1_000_000) {
            throw new IOException("Некорректный coreNodeCount: " + n);
        }
        final double[] lat = new double[n];
        final double[] lon = new double[n];
        for (int i = 0; i < n; i++) {
            // Coordinates are stored as int32 scaled by 1e7, so 557512340 becomes 55.751234.
            lat[i] = in.readInt() / 1e7;
            lon[i] = in.readInt() / 1e7;
        }

        final int e = in.readInt();
        if (e < 0 || e > 5_000_000) {
            throw new IOException("Некорректный coreEdgeCount: " + e);
        }
        // Each canonical edge gives two directed copies. With e at most 5,000,000, the count stays
        // at most 10,000,000 and fits in an int.
        final int dir = 2 * e;
        final int[] dFrom = new int[dir];
        final int[] dTo = new int[dir];
        final float[] dW = new float[dir];
        final long[] offs = new long[e];

        int dk = 0;
        for (int i = 0; i < e; i++) {
            final int from = in.readInt();
            final int to = in.readInt();
            if (from < 0 || from >= n || to < 0 || to >= n) {
                throw new IOException("Некорректный индекс узла в ребре ядра: " + from + " -> " + to);
            }
            final float w = in.readFloat();
            if (!Float.isFinite(w) || w < 0f) {
                throw new IOException("Некорректный вес ребра ядра: " + w);
            }
            // The offset points at pCount, not at the first point, so geometryOfDirectedEdge reads
            // the count again from there.
            offs[i] = in.getFilePointer();
            final int pCount = in.readInt();
            if (pCount < 2 || pCount > 1_000_000) {
                throw new IOException("Некорректная длина геометрии ребра ядра: " + pCount);
            }
            // With pCount at most 1,000,000, pCount * 8 fits in an int.
            in.skipBytes(pCount * 8);   // 2× int32 на точку — тело не читаем
            // The forward copy lands at the even index 2*i and the reverse copy at 2*i+1. This is
            // why dir / 2 and dir % 2 recover the canonical edge and its direction.
            dFrom[dk] = from;
            dTo[dk] = to;
            dW[dk] = w;
            dk++;
            dFrom[dk] = to;
            dTo[dk] = from;
            dW[dk] = w;
            dk++;
        }

        // CSR-смежность по исходной вершине.
        final int[] outDeg = new int[n];
        // This is a counting sort by source node: count the degrees, take prefix sums, then place
        // each edge.
        for (int d = 0; d < dir; d++) {
            outDeg[dFrom[d]]++;
        }
        final int[] adjStart = new int[n + 1];
        for (int i = 0; i < n; i++) {
            // For example, degrees [2, 1, 3] give adjStart [0, 2, 3, 6].
            adjStart[i + 1] = adjStart[i] + outDeg[i];
        }
        final int[] adjEdges = new int[dir];
        // fill is the write cursor for each node, so within a node the directed edges keep
        // ascending d order.
        final int[] fill = Arrays.copyOf(adjStart, n);
        for (int d = 0; d < dir; d++) {
            adjEdges[fill[dFrom[d]]++] = d;
        }

        // The file handle stays open and now belongs to the graph. Its position is left just after
        // the last edge's geometry.
        return new CoreGraph(lat, lon, adjStart, adjEdges, dTo, dW, in, offs);
    }

    /**
     * Геометрия направленного ребра {@code dir} в порядке его направления.
     *
     * @return {@code [lats, lons]}; для реверс-ребра порядок разворачивается
     */
    double[][] geometryOfDirectedEdge(int dir) throws IOException {
        // seek followed by reads on the shared handle must not interleave between threads, so both
        // are done under one lock.
        synchronized (source) {
            final int e = dir / 2;
            final boolean forward = (dir % 2 == 0);
            source.seek(geomOffset[e]);
            final int pCount = source.readInt();
            // The count is checked again because the file is read lazily, long after readFrom.
            if (pCount < 2 || pCount > 1_000_000) {
                throw new IOException("Некорректная длина геометрии ребра ядра: " + pCount);
            }
            final double[] la = new double[pCount];
            final double[] lo = new double[pCount];
            for (int i = 0; i < pCount; i++) {
                la[i] = source.readInt() / 1e7;
                lo[i] = source.readInt() / 1e7;
            }
            if (forward) {
                return new double[][]{la, lo};
            }
            // The reversed copy makes the first point the start of the directed edge.
            final double[] ra = new double[pCount];
            final double[] ro = new double[pCount];
            for (int i = 0; i < pCount; i++) {
                ra[i] = la[pCount - 1 - i];
                ro[i] = lo[pCount - 1 - i];
            }
            return new double[][]{ra, ro};
        }
    }
}
