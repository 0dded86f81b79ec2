/*
 * STAND-IN for the app's server, which can't be had here: a small working replacement that runs on
 * this machine (loopback) on the port it is told. It serves
 *   GET  /api/notifications/stream  Server-Sent Events for "Authorization: Bearer <token>" (anything
 *                                   else gets 401): every line of the events file whose id is past
 *                                   ?since= as a "notification" event, a line {"event":"auth"} as an
 *                                   "auth" event that ends the stream, and ':' heartbeats. The file
 *                                   is read again on each beat, so lines added later are sent too.
 *   POST /api/auth/refresh          a new token for a valid one: {"token": "..."}
 *   GET  /files/<name>              plain downloads from the files folder; a Bearer token, when one
 *                                   is sent, must be valid
 *
 * Run on its own: java stubs/java/stubs/AppServer.java <port> <token> <events-file> <files-dir> [heartbeat-ms]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppServer {
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"?(\\d+)");
    private static final Pattern AUTH = Pattern.compile("\"event\"\\s*:\\s*\"auth\"");

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Path events;
    private final Path files;
    private final long heartbeatMs;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private volatile boolean closed;

    public AppServer(int port, String token, Path events, Path files, long heartbeatMs) throws IOException {
        tokens.add(token);
        this.events = events;
        this.files = files.toAbsolutePath().normalize();
        this.heartbeatMs = heartbeatMs;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/notifications/stream", this::stream);
        http.createContext("/api/auth/refresh", this::refresh);
        http.createContext("/files/", this::file);
        http.setExecutor(pool);
        http.start();
    }

    /** The address the app is given as its server: http://127.0.0.1:<port>. */
    public String address() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() {
        closed = true;
        http.stop(0);
        pool.shutdownNow();
    }

    private String bearer(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7) : null;
    }

    private static void send(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(body); }
        x.close();
    }

    private void stream(HttpExchange x) throws IOException {
        if (!tokens.contains(String.valueOf(bearer(x)))) { send(x, 401, new byte[0]); return; }
        String q = x.getRequestURI().getQuery();
        long sent = q != null && q.startsWith("since=") ? Long.parseLong(q.substring(6)) : 0;
        x.getResponseHeaders().set("Content-Type", "text/event-stream");
        x.sendResponseHeaders(200, 0);
        try (OutputStream out = x.getResponseBody()) {
            while (!closed) {
                StringBuilder b = new StringBuilder();
                List<String> lines = Files.exists(events) ? Files.readAllLines(events) : Collections.emptyList();
                boolean auth = false;
                for (String line : lines) {
                    if (AUTH.matcher(line).find()) { b.append("event: auth\ndata: {}\n\n"); auth = true; break; }
                    Matcher m = ID.matcher(line);
                    if (!m.find() || Long.parseLong(m.group(1)) <= sent) continue;
                    sent = Long.parseLong(m.group(1));
                    b.append("id: ").append(sent).append("\nevent: notification\ndata: ").append(line).append("\n\n");
                }
                b.append(": beat\n\n");
                out.write(b.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (auth) break;
                Thread.sleep(heartbeatMs);
            }
        } catch (IOException | InterruptedException gone) {
            // The app hung up or the server stops.
        }
        x.close();
    }

    private void refresh(HttpExchange x) throws IOException {
        if (!"POST".equals(x.getRequestMethod()) || !tokens.contains(String.valueOf(bearer(x)))) {
            send(x, 401, new byte[0]);
            return;
        }
        String fresh = UUID.randomUUID().toString();
        tokens.add(fresh);
        send(x, 200, ("{\"token\":\"" + fresh + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange x) throws IOException {
        String token = bearer(x);
        if (token != null && !tokens.contains(token)) { send(x, 401, new byte[0]); return; }
        Path f = files.resolve(x.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!f.startsWith(files) || !Files.isRegularFile(f)) { send(x, 404, new byte[0]); return; }
        send(x, 200, Files.readAllBytes(f));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: AppServer <port> <token> <events-file> <files-dir> [heartbeat-ms]");
            System.exit(2);
        }
        AppServer s = new AppServer(Integer.parseInt(args[0]), args[1], Paths.get(args[2]), Paths.get(args[3]),
                args.length > 4 ? Long.parseLong(args[4]) : 15_000);
        System.out.println("app server stand-in at " + s.address());
    }
}
