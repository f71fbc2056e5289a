/*
 * Starts a Python stub HTTP server as a child process for a test, passing the chosen port and any
 * extra arguments on the command line. The constructor blocks until a GET of the probe path gets
 * any HTTP answer, or fails after 10 seconds or once the process has died. All the stub's output
 * goes to a log file under target, which printed searches; close stops the process.
 */
package com.tortavan;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/** Starts one of the Python stand-ins of stubs/ on 127.0.0.1 at a free port, for one test. */
final class StubServer implements AutoCloseable {
    final int port;
    private final Process process;

    /**
     * Stdout and stderr of the stub together, named after the script's folder and the port.
     */
    final File log;

    /**
     * Uses a port that was free a moment before the stub starts.
     */
    StubServer(String script, String probePath, String... args) throws Exception {
        this(script, freePort(), probePath, args);
    }

    static int freePort() {
        // Binding port 0 makes the system pick a free port; the socket is closed again before the
        // stub binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    StubServer(String script, int port, String probePath, String... args) throws Exception {
        this.port = port;
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList("python3", script, "--port", String.valueOf(port)));
        cmd.addAll(java.util.Arrays.asList(args));
        // For a script in stubs/geo and port 5000 this is target/geo-5000.log.
        log = new File("target/" + new File(script).getParentFile().getName() + "-" + port + ".log");
        process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url(probePath)).openConnection();
                // Any status code counts as up, error statuses too; only a failed connection means
                // the stub is not listening yet.
                c.getResponseCode();
                c.disconnect();
                return;
            } catch (java.io.IOException notYet) {
                // Stops waiting after 10 seconds, or at once if the process has exited.
                if (System.currentTimeMillis() > end || !process.isAlive()) throw new IllegalStateException("stub did not start: " + script);
                Thread.sleep(50);
            }
        }
    }

    String url(String path) { return "http://127.0.0.1:" + port + path; }

    /** The newest line of the server's console that starts with prefix, less the prefix. */
    String printed(String prefix) throws java.io.IOException {
        String found = null;
        // Reads the whole log on each call; a later match replaces an earlier one, and null comes
        // back if no line matches.
        for (String line : java.nio.file.Files.readAllLines(log.toPath()))
            if (line.startsWith(prefix)) found = line.substring(prefix.length());
        return found;
    }

    /**
     * Ends the stub process without waiting for it to exit.
     */
    @Override public void close() { process.destroy(); }
}
