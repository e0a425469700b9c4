// Stand-in for the SDK's server (configuration, analytics and upload hosts): a small HTTP server on
// the JDK's com.sun.net.httpserver, bound to 127.0.0.1. It serves the configuration file it is given,
// answers the startup POST with history averages computed from what was posted, takes impressions and
// archive uploads, serves model files from a folder, and records every request. Never compresses.
package com.belrivia.atom.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Loopback server for tests, the example, and running by hand (see {@link #main}). */
public final class AtomServerStandIn {

    /** The SDK keeps 30 days of history (day index 0 = today) in 4 day parts. */
    private static final int DAYS = 31;
    private static final int DAY_PARTS = 4;
    private static final Pattern SESSIONS = Pattern.compile("\"sessions\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern COUNT = Pattern.compile("\"count\"\\s*:\\s*(\\d+)");
    private static final Pattern SECONDS = Pattern.compile("\"seconds\"\\s*:\\s*(\\d+)");

    /** One request as it arrived. query is the raw query string, "" when there is none. */
    public static final class RecordedRequest {
        public final String method, path, query;
        public final byte[] body;

        RecordedRequest(String method, String path, String query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query) + " (" + body.length + " bytes)";
        }
    }

    private final File configFile;
    private final File filesDir;
    private final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private HttpServer server;
    private boolean printRequests;

    public AtomServerStandIn(File configFile, File filesDir) {
        this.configFile = configFile;
        this.filesDir = filesDir;
    }

    /** Binds 127.0.0.1 on a free port and returns it. */
    public int start() throws IOException {
        return start(0);
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String configUrl() {
        return baseUrl() + "/config";
    }

    public List<RecordedRequest> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Uploaded archives by their fileName query value. */
    public Map<String, byte[]> uploads() {
        return new ConcurrentHashMap<>(uploads);
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery() != null ? exchange.getRequestURI().getRawQuery() : "";
            byte[] body = in.readAllBytes();
            RecordedRequest request = new RecordedRequest(method, path, query, body);
            requests.add(request);
            if (printRequests) {
                System.out.println(request + (body.length > 0 && !path.endsWith("/upload")
                        ? "\n  " + new String(body, StandardCharsets.UTF_8) : ""));
            }

            if ("GET".equals(method) && path.startsWith("/config")) {
                send(exchange, 200, "application/json", Files.readAllBytes(configFile.toPath()));
            } else if ("POST".equals(method) && path.equals("/start")) {
                send(exchange, 200, "application/json", averages(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(method) && path.equals("/impressions")) {
                send(exchange, 204, null, null);
            } else if ("POST".equals(method) && path.equals("/api/v1/atom/data/localdb/upload")) {
                uploads.put(queryValue(query, "fileName"), body);
                send(exchange, 200, null, null);
            } else if ("GET".equals(method) && path.startsWith("/models/")) {
                File model = new File(filesDir, path.substring("/models/".length()));
                if (model.isFile() && model.getParentFile().equals(filesDir)) {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(model.toPath()));
                } else {
                    send(exchange, 404, null, null);
                }
            } else {
                send(exchange, 404, null, null);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, null, null);
        }
    }

    /**
     * History averages from a posted startup body: the time average is the mean of seconds/count
     * over the posted sessions that have a count, the count average the mean count per posted
     * session. Every day and day part gets these values.
     */
    static String averages(String startupJson) {
        double secondsPerSession = 0, count = 0;
        int timed = 0, sessions = 0;
        Matcher list = SESSIONS.matcher(startupJson);
        if (list.find()) {
            Matcher object = OBJECT.matcher(list.group(1));
            while (object.find()) {
                int c = intValue(COUNT, object.group());
                int s = intValue(SECONDS, object.group());
                sessions++;
                count += c;
                if (c > 0) {
                    timed++;
                    secondsPerSession += (double) s / c;
                }
            }
        }
        String cell = String.format(Locale.ROOT, "{\"seconds\":%s,\"count\":%s}",
                timed > 0 ? secondsPerSession / timed : 0.0, sessions > 0 ? count / sessions : 0.0);
        StringBuilder days = new StringBuilder();
        for (int d = 0; d < DAYS; d++) {
            days.append(d > 0 ? "," : "").append("{\"sessions\":[");
            for (int p = 0; p < DAY_PARTS; p++) {
                days.append(p > 0 ? "," : "").append(cell);
            }
            days.append("]}");
        }
        return "{\"averages\":" + cell.substring(0, cell.length() - 1) + ",\"sessions\":[" + days + "]},\"appCategories\":[]}";
    }

    private static int intValue(Pattern pattern, String json) {
        Matcher m = pattern.matcher(json);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static String queryValue(String query, String key) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body == null || body.length == 0;
        exchange.sendResponseHeaders(code, code == 204 || empty ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!empty) {
                out.write(body);
            }
        }
    }

    /** Args: configFile filesDir [port]. Runs until killed, printing each request. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: AtomServerStandIn <config.json> <filesDir> [port]");
            System.exit(2);
        }
        AtomServerStandIn standIn = new AtomServerStandIn(new File(args[0]), new File(args[1]));
        standIn.printRequests = true;
        standIn.start(args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("Atom server stand-in at " + standIn.baseUrl() + " (config: " + standIn.configUrl() + ")");
    }
}
