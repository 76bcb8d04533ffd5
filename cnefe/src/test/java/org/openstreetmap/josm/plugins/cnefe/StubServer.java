package org.openstreetmap.josm.plugins.cnefe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A server process the tests start (a stand-in of stubs/ or Python's static file server): its port is
 * read from the first line naming one, and every line it logs (requests among them) is kept.
 */
final class StubServer implements AutoCloseable {
    private static final Pattern PORT = Pattern.compile("port (\\d+)");
    private final Process process;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private volatile int port;

    private StubServer(Process process) {
        this.process = process;
        read(process.getInputStream());
        read(process.getErrorStream());
    }

    static StubServer start(String... command) throws Exception {
        StubServer server = new StubServer(new ProcessBuilder(command).start());
        long end = System.currentTimeMillis() + 20_000;
        while (server.port == 0) {
            if (System.currentTimeMillis() > end || !server.process.isAlive()) {
                throw new AssertionError("server did not start: " + server.log);
            }
            Thread.sleep(50);
        }
        return server;
    }

    private void read(InputStream in) {
        Thread t = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    Matcher m = PORT.matcher(line);
                    if (port == 0 && m.find()) {
                        port = Integer.parseInt(m.group(1));
                    }
                    log.add(line);
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        t.setDaemon(true);
        t.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    /** The logged requests (lines holding "GET " or "POST "). */
    List<String> requests() {
        return log.stream().filter(l -> l.contains("\"GET ") || l.contains("\"POST ")).collect(java.util.stream.Collectors.toList());
    }

    @Override
    public void close() {
        process.destroy();
    }
}
