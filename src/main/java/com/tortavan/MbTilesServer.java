/*
 * Serves map tiles over HTTP/1.0 from one or more read-only .mbtiles databases. start opens a
 * socket on a system-chosen port and runs an accept loop on a daemon thread, which starts one
 * thread per connection. handle reads a /z/x/y.ext path, converts the XYZ row to the file's
 * bottom-up row, asks getTile, and respond writes the reply. The database list is copy-on-write,
 * so request threads can iterate it while files are added or removed without a
 * ConcurrentModificationException.
 */
package com.tortavan;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

/** Локальный HTTP сервер для раздачи тайлов из одного или нескольких .mbtiles файлов. */
class MbTilesServer {
    private volatile boolean running;
    private ServerSocket server;
    /**
     * Meaningful only after start, since it is read from the bound socket.
     */
    int port;
    private final CopyOnWriteArrayList<SQLiteDatabase> databases = new CopyOnWriteArrayList<>();
    private Thread thread;

    MbTilesServer() {}

    MbTilesServer(File f) { addDatabase(f); }

    void addDatabase(File f) {
        databases.add(SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY));
    }

    /**
     * Closes only the first database whose path matches.
     */
    void removeDatabase(File f) {
        String path = f.getAbsolutePath();
        for (SQLiteDatabase db : databases) {
            if (db.getPath().equals(path)) {
                databases.remove(db);
                try { db.close(); } catch (Exception ignored) {}
                return;
            }
        }
    }

    void start() throws Exception {
        // Port 0 asks the system for any free port.
        server = new ServerSocket(0);
        port = server.getLocalPort();
        running = true;
        thread = new Thread(this::loop, "mbtiles-server");
        thread.setDaemon(true);
        thread.start();
    }

    void stop() {
        running = false;
        // Closing the socket makes the blocked accept throw, which ends the loop.
        try { server.close(); } catch (Exception ignored) {}
        for (SQLiteDatabase db : databases) {
            try { db.close(); } catch (Exception ignored) {}
        }
        databases.clear();
    }

    private void loop() {
        while (running) {
            try {
                Socket conn = server.accept();
                new Thread(() -> handle(conn)).start();
            } catch (Exception e) { break; }
        }
    }

    private void handle(Socket conn) {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String requestLine = br.readLine();
            // Headers are read up to the blank line and discarded; only the request line is used.
            while (true) {
                String hdr = br.readLine();
                if (hdr == null || hdr.isEmpty()) break;
            }
            if (requestLine == null) { conn.close(); return; }
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) { respond(conn, 404, null); return; }
            // Example: "GET /14/9000/5000.png HTTP/1.1" splits into "", "14", "9000", "5000.png",
            // which is why at least four segments are required.
            String[] seg = parts[1].split("/");
            if (seg.length < 4) { respond(conn, 404, null); return; }
            int z = Integer.parseInt(seg[1]);
            int x = Integer.parseInt(seg[2]);
            // Everything from the first dot is dropped, so "5000.png" becomes 5000.
            int yXyz = Integer.parseInt(seg[3].replaceAll("\\..*", ""));
            // XYZ -> TMS: в mbtiles строки считаются снизу
            int yTms = (1 << z) - 1 - yXyz;
            // Example: at zoom 2 the XYZ row 0 becomes row 3.
            byte[] tile = getTile(z, x, yTms);
            // A missing tile yields 204 with no body.
            respond(conn, tile != null ? 200 : 204, tile);
        } catch (Exception ignored) {
        } finally {
            try { conn.close(); } catch (Exception ignored) {}
        }
    }

    private void respond(Socket conn, int status, byte[] body) throws Exception {
        OutputStream out = conn.getOutputStream();
        if (status == 200 && body != null) {
            // Tiles starting with bytes FF D8 are labelled JPEG; everything else is labelled PNG.
            boolean isJpeg = body.length > 2 && (body[0] & 0xFF) == 0xFF && (body[1] & 0xFF) == 0xD8;
            String ct = isJpeg ? "image/jpeg" : "image/png";
            String hdr = "HTTP/1.0 200 OK\r\nContent-Type: " + ct +
                         "\r\nContent-Length: " + body.length + "\r\nCache-Control: max-age=86400\r\n\r\n";
            out.write(hdr.getBytes("US-ASCII"));
            out.write(body);
        } else {
            String hdr = "HTTP/1.0 " + status + " \r\n\r\n";
            out.write(hdr.getBytes("US-ASCII"));
        }
        out.flush();
    }

    private byte[] getTile(int z, int x, int y) {
        for (SQLiteDatabase db : databases) {
            // Databases are queried in the order they were added and the first hit wins; an error
            // in one database moves on to the next.
            try (Cursor c = db.rawQuery(
                    "SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                    new String[]{String.valueOf(z), String.valueOf(x), String.valueOf(y)})) {
                if (c.moveToFirst()) return c.getBlob(0);
            } catch (Exception ignored) {}
        }
        return null;
    }
}
