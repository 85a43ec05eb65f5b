/*
 * Stand-in for the app's backend, which can't be had. A small HTTP server on 127.0.0.1:80 (the
 * hosts file in stubs/ points the backend's host names here) that keeps apps in a data folder,
 * apps/<app id>/, and answers from it:
 *   /PreviewAppStatus?subdomain=&email=  whether the app at that subdomain may be previewed
 *   /AppContent?id=                      apps/<id>/content.json
 *   /AppState?id=                        apps/<id>/state.json
 *   /File?app=&name=[&w=]                apps/<app>/files/<name>, whatever the width
 *   /Feed?app=&name=                     apps/<app>/feeds/<name>.json
 *   /AppAnalytics?..., POST /AppForm?... recorded; getEvents() and events.log in the data folder
 *                                        give them back
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class BackendServer {

    private final File dataDir;
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private HttpServer server;

    public BackendServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public File getDataDir() {
        return dataDir;
    }

    /**
     * The recorded AppAnalytics and AppForm requests, oldest first: the path and the query.
     */
    public List<String> getEvents() {
        return events;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        server.createContext("/PreviewAppStatus", new Handler() {
            @Override
            void handle(HttpExchange exchange, Map<String, String> query) throws IOException {
                String subdomain = query.get("subdomain");
                String email = query.get("email");
                String json;
                if (email == null || !email.contains("@")) {
                    json = "{\"previewable\": false, \"error_message\": \"A valid email address is needed.\"}";
                } else if (subdomain == null || !appDir(subdomain).isDirectory()) {
                    json = "{\"previewable\": false, \"error_message\": \"No app is published at "
                            + String.valueOf(subdomain).replace("\"", "") + ".\"}";
                } else {
                    json = "{\"id\": \"" + subdomain + "\", \"previewable\": true}";
                }
                reply(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/AppContent", fileHandler("id", null, "content.json"));
        server.createContext("/AppState", fileHandler("id", null, "state.json"));
        server.createContext("/File", fileHandler("app", "files", null));
        server.createContext("/Feed", fileHandler("app", "feeds", ".json"));
        server.createContext("/AppAnalytics", recordingHandler());
        server.createContext("/AppForm", recordingHandler());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private File appDir(String appId) {
        return new File(new File(dataDir, "apps"), appId);
    }

    /**
     * Serves a file of the app named by the given parameter: a fixed file name, or the "name"
     * parameter in a subfolder, with the given suffix.
     */
    private Handler fileHandler(final String appParameter, final String folder, final String fileName) {
        return new Handler() {
            @Override
            void handle(HttpExchange exchange, Map<String, String> query) throws IOException {
                String appId = query.get(appParameter);
                String name = fileName;
                if (folder != null) {
                    name = folder + "/" + query.get("name") + (fileName == null ? "" : fileName);
                }
                File file = appId == null ? null : new File(appDir(appId), name);
                if (file == null || !isSafe(appId) || !isSafe(query.get("name")) || !file.isFile()) {
                    reply(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                }
            }
        };
    }

    private static boolean isSafe(String name) {
        return name == null || !(name.contains("/") || name.contains("\\") || name.startsWith("."));
    }

    private Handler recordingHandler() {
        return new Handler() {
            @Override
            void handle(HttpExchange exchange, Map<String, String> query) throws IOException {
                String event = exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery();
                events.add(event);
                synchronized (events) {
                    try (Writer writer = new FileWriter(new File(dataDir, "events.log"), true)) {
                        writer.write(event + "\n");
                    }
                }
                reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private abstract static class Handler implements HttpHandler {
        abstract void handle(HttpExchange exchange, Map<String, String> query) throws IOException;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                exchange.getRequestBody().readAllBytes();
                handle(exchange, parseQuery(exchange.getRequestURI().getRawQuery()));
            } finally {
                exchange.close();
            }
        }

        static Map<String, String> parseQuery(String rawQuery) {
            Map<String, String> query = new HashMap<String, String>();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) {
                        query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            return query;
        }

        static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
