package com.tortavan;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test data: writes a small ".routegraph" (FMRG version 3, big-endian) by the format that
 * RouteGraphRegion, CoreGraph and PeripheryCell read. Core: C0 (0,0), C1 (0,500 m east),
 * C2 (500 m north, 500 m east), roads C0–C1 and C1–C2, and a long detour road C0–C2. One periphery
 * cell south of C0: P0 (300 m south) linked to C0, P1 (600 m south) linked to P0 both ways.
 */
final class RouteGraphWriter {
    static final double[][] CORE = {{0, 0}, {0, 500}, {500, 500}};
    static final double[] P0 = {-300, 0}, P1 = {-600, 0};

    private RouteGraphWriter() {}

    static double lat(double northM) { return Env.at(northM, 0).getLatitude(); }
    static double lon(double eastM) { return Env.at(0, eastM).getLongitude(); }

    private static void point(DataOutputStream o, double northM, double eastM) throws IOException {
        o.writeInt((int) Math.round(lat(northM) * 1e7));
        o.writeInt((int) Math.round(lon(eastM) * 1e7));
    }

    private static void coreEdge(DataOutputStream o, int from, int to, float w, double[]... via) throws IOException {
        o.writeInt(from);
        o.writeInt(to);
        o.writeFloat(w);
        o.writeInt(2 + via.length);
        point(o, CORE[from][0], CORE[from][1]);
        for (double[] v : via) point(o, v[0], v[1]);
        point(o, CORE[to][0], CORE[to][1]);
    }

    private static void cellEdge(DataOutputStream o, int from, float w, int cellLat, int cellLon, int target,
                                 double[] a, double[] b) throws IOException {
        o.writeInt(from);
        o.writeFloat(w);
        o.writeInt(cellLat);
        o.writeInt(cellLon);
        o.writeInt(target);
        o.writeInt(2);
        point(o, a[0], a[1]);
        point(o, b[0], b[1]);
    }

    static int cellLat() { return (int) Math.floor(lat(P0[0]) / 0.005); }
    static int cellLon() { return (int) Math.floor(lon(P0[1]) / 0.005); }

    static File write(File f) throws IOException {
        ByteArrayOutputStream cellBytes = new ByteArrayOutputStream();
        DataOutputStream c = new DataOutputStream(cellBytes);
        c.writeInt(2);
        point(c, P0[0], P0[1]);
        point(c, P1[0], P1[1]);
        c.writeInt(3);
        cellEdge(c, 0, 300, Integer.MIN_VALUE, 0, 0, P0, CORE[0]);
        cellEdge(c, 0, 300, cellLat(), cellLon(), 1, P0, P1);
        cellEdge(c, 1, 300, cellLat(), cellLon(), 0, P1, P0);

        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(head);
        o.writeBytes("FMRG");
        o.writeInt(3);
        o.writeInt(CORE.length);
        for (double[] n : CORE) point(o, n[0], n[1]);
        o.writeInt(3);
        coreEdge(o, 0, 1, 500);
        coreEdge(o, 1, 2, 500, new double[]{250, 520});
        coreEdge(o, 0, 2, 1500, new double[]{500, -300});
        o.writeInt(1);
        o.writeInt(cellLat());
        o.writeInt(cellLon());
        o.writeLong(head.size() + 8 + 4);       // this offset, the length, then the cell block
        o.writeInt(cellBytes.size());
        o.write(cellBytes.toByteArray());
        Files.write(f.toPath(), head.toByteArray());
        return f;
    }
}
