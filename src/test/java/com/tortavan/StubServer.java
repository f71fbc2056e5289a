package com.tortavan;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/** Starts one of the Python stand-ins of stubs/ on 127.0.0.1 at a free port, for one test. */
final class StubServer implements AutoCloseable {
    final int port;
    private final Process process;

    StubServer(String script, String probePath) throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        process = new ProcessBuilder("python3", script, "--port", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/" + new File(script).getParentFile().getName() + ".log"))
                .start();
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url(probePath)).openConnection();
                c.getResponseCode();
                c.disconnect();
                return;
            } catch (java.io.IOException notYet) {
                if (System.currentTimeMillis() > end || !process.isAlive()) throw new IllegalStateException("stub did not start: " + script);
                Thread.sleep(50);
            }
        }
    }

    String url(String path) { return "http://127.0.0.1:" + port + path; }

    @Override public void close() { process.destroy(); }
}
