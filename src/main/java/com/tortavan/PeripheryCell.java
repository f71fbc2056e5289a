/*
 * Reads one periphery cell of a graph from a binary stream and keeps it in compressed sparse row
 * form. readFrom checks each count and edge as it reads and turns fixed-point coordinates into
 * degrees. It then reorders the edges by source vertex with a counting sort, so the outgoing edges
 * of vertex v sit at indices adjStart[v] up to, but not including, adjStart[v+1]. edgeTarget,
 * edgeWeight and both path arrays share that one edge index. readFrom is the only caller of the
 * private constructor.
 */
package com.tortavan;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Ячейка периферии графа; список рёбер хранится как CSR (плоские массивы).
 *
 * Цель ребра — либо вершина ядра (coreIdx), либо вершина другой ячейки,
 * заданная как (cellLat, cellLon, localIdx).
 *
 * Координаты хранятся в потоке в fixed-point градусах*1e7 и при чтении
 * переводятся в double[].
 */
class PeripheryCell {

    /**
     * Holds one of two kinds of target. A core target uses only coreIdx, and readFrom leaves the
     * three cell fields at 0. A cell target uses targetCellLat, targetCellLon and targetLocalIdx,
     * with coreIdx set to -1.
     */
    static class EdgeTarget {
        final boolean isCore;
        final int coreIdx;
        final int targetCellLat, targetCellLon, targetLocalIdx;
        EdgeTarget(boolean isCore, int coreIdx, int cellLat, int cellLon, int localIdx) {
            this.isCore = isCore;
            this.coreIdx = coreIdx;
            this.targetCellLat = cellLat;
            this.targetCellLon = cellLon;
            this.targetLocalIdx = localIdx;
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    //  ДАННЫЕ CSR
    // ────────────────────────────────────────────────────────────────────────

    final double[]      lat;            // [nodeCount]
    final double[]      lon;            // [nodeCount]
    /**
     * Prefix sums of the out-degrees, so adjStart[0] is 0 and adjStart[nodeCount] equals the edge
     * count.
     */
    final int[]         adjStart;       // [nodeCount+1]
    final EdgeTarget[]  edgeTarget;     // [edgeCount]
    final float[]       edgeWeight;     // [edgeCount]
    /**
     * Polyline of each edge in degrees, with at least two points, in the same sorted order as
     * edgeTarget.
     */
    final double[][]    edgePathLat;    // [edgeCount][]
    final double[][]    edgePathLon;    // [edgeCount][]

    private PeripheryCell(double[] lat, double[] lon,
                          int[] adjStart, EdgeTarget[] edgeTarget, float[] edgeWeight,
                          double[][] edgePathLat, double[][] edgePathLon) {
        this.lat          = lat;
        this.lon          = lon;
        this.adjStart     = adjStart;
        this.edgeTarget   = edgeTarget;
        this.edgeWeight   = edgeWeight;
        this.edgePathLat  = edgePathLat;
        this.edgePathLon  = edgePathLon;
    }

    /**
     * There is no separate counter, so the vertex count is the length of the coordinate array.
     */
    int nodeCount() { return lat.length; }

    /** Читает одну ячейку из потока. */
    static PeripheryCell readFrom(DataInput in) throws IOException {
        // Stream layout is the vertex count, then one latitude/longitude int pair per vertex, then
        // the edge count and the edge records.
        int nodeCount = in.readInt();
        if (nodeCount < 0 || nodeCount > 1_000_000)
            throw new IOException("Некорректный nodeCount в ячейке периферии: " + nodeCount);

        double[] lat = new double[nodeCount];
        double[] lon = new double[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            // Divides fixed-point degrees times 1e7 back to degrees, so a stored 557558000 becomes
            // 55.7558.
            lat[i] = in.readInt() / 1e7;
            lon[i] = in.readInt() / 1e7;
        }

        int edgeCount = in.readInt();
        if (edgeCount < 0 || edgeCount > 5_000_000)
            throw new IOException("Некорректный edgeCount в ячейке периферии: " + edgeCount);

        int[] fromLocalIdx = new int[edgeCount];
        float[] weight = new float[edgeCount];
        EdgeTarget[] target = new EdgeTarget[edgeCount];
        double[][] pathLat = new double[edgeCount][];
        double[][] pathLon = new double[edgeCount][];
        // Each record holds the source index, the float weight, the target cell lat and lon ints,
        // the target index, the point count and then the point pairs. All of them are read in that
        // order even when an edge points to the core.
        for (int i = 0; i < edgeCount; i++) {
            int from = in.readInt();
            if (from < 0 || from >= nodeCount)
                throw new IOException("Некорректный fromLocalIdx в ячейке периферии: " + from);
            float w = in.readFloat();
            // Rejects NaN, either infinity and negative weights, so every stored weight is finite
            // and at least zero.
            if (!Float.isFinite(w) || w < 0f)
                throw new IOException("Некорректный вес ребра периферии: " + w);
            int targetCellLat = in.readInt();
            int targetCellLon = in.readInt();
            int targetIdx = in.readInt();
            if (targetIdx < 0)
                throw new IOException("Некорректный targetIdx ребра периферии: " + targetIdx);
            int pointCount = in.readInt();
            // Fewer than two points is rejected, so every path has distinct start and end entries.
            if (pointCount < 2 || pointCount > 1_000_000)
                throw new IOException("Некорректная длина геометрии ребра периферии: " + pointCount);
            double[] pLat = new double[pointCount];
            double[] pLon = new double[pointCount];
            for (int p = 0; p < pointCount; p++) {
                pLat[p] = in.readInt() / 1e7;
                pLon[p] = in.readInt() / 1e7;
            }
            fromLocalIdx[i] = from;
            weight[i] = w;
            EdgeTarget edge;
            // Integer.MIN_VALUE в targetCellLat означает ребро в вершину ядра.
            if (targetCellLat == Integer.MIN_VALUE) {
                // targetCellLon has already been read to keep the stream aligned, but here it is
                // dropped, and targetIdx becomes the core index.
                edge = new EdgeTarget(true, targetIdx, 0, 0, 0);
            } else {
                edge = new EdgeTarget(false, -1, targetCellLat, targetCellLon, targetIdx);
            }
            target[i] = edge;
            pathLat[i] = pLat;
            pathLon[i] = pLon;
        }

        // Строим CSR.
        int[] outDegree = new int[nodeCount];
        // Counts the edges of each source vertex. The source index was already bounds-checked, so
        // the increment cannot go out of range.
        for (int i = 0; i < edgeCount; i++) outDegree[fromLocalIdx[i]]++;
        int[] adjStart = new int[nodeCount + 1];
        // Example: with 3 vertices and edge sources [2, 0, 2], outDegree is [1, 0, 2] and adjStart
        // becomes [0, 1, 1, 3].
        for (int i = 0; i < nodeCount; i++) adjStart[i + 1] = adjStart[i] + outDegree[i];

        EdgeTarget[] orderedTarget = new EdgeTarget[edgeCount];
        float[] orderedWeight = new float[edgeCount];
        double[][] orderedPathLat = new double[edgeCount][];
        double[][] orderedPathLon = new double[edgeCount][];
        // Next free slot for each source, starting at that vertex's block start. Only the first
        // nodeCount entries are copied, because the last adjStart entry belongs to no vertex.
        int[] fillPos = Arrays.copyOf(adjStart, nodeCount);
        for (int i = 0; i < edgeCount; i++) {
            int src = fromLocalIdx[i];
            // The sort is stable. With sources [2, 0, 2], edge 1 lands at slot 0 and edges 0 and 2
            // land at slots 1 and 2, so edges of one vertex keep their stream order.
            int pos = fillPos[src]++;
            orderedTarget[pos]  = target[i];
            orderedWeight[pos]  = weight[i];
            orderedPathLat[pos] = pathLat[i];
            orderedPathLon[pos] = pathLon[i];
        }

        return new PeripheryCell(lat, lon, adjStart, orderedTarget, orderedWeight,
                orderedPathLat, orderedPathLon);
    }
}
