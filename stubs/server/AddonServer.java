/*
 * Stand-in for the addon server, which cannot be had here: a small HTTP server on the JDK's own
 * com.sun.net.httpserver, serving the addons in addons.json and the files under files/. The
 * "{server}" in the data becomes this server's own address in every answer.
 *
 *   GET  /addons[?addonid=ID]           all addons, or the one, as a JSON array
 *   GET  /translate?addonid=ID&lang=L   the addon's description phrases and their translations
 *   POST /download?addonid=ID           counts a download in stat.download.count
 *   POST /rate?addonid=ID&rate=N        adds a 1 to 5 rating to stat.rate; answers the rate map
 *   POST /report?addonid=ID&reason=R    keeps a report
 *   GET  /files/NAME                    a file to download
 *
 * An unknown addon gets 404 and {"message": ...}. Run: AddonServer [port] [data folder].
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class AddonServer {

    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private final File dataDir;
    private final List<Map<String, Object>> addons;
    private final Map<String, Object> translations;
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final HttpServer server;

    public AddonServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        Map data = gson.fromJson(new String(Files.readAllBytes(new File(dataDir, "addons.json").toPath()), StandardCharsets.UTF_8), Map.class);
        addons = (List<Map<String, Object>>) data.get("addons");
        translations = (Map<String, Object>) data.get("translations");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AddonServer addonServer = new AddonServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787,
                new File(args.length > 1 ? args[1] : "stubs/server"));
        System.out.println("Addon server at " + addonServer.getAddress());
    }

    public String getAddress() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public HttpServer getHttpServer() {
        return server;
    }

    public synchronized List<Map<String, String>> getReports() {
        return new ArrayList<>(reports);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/files/")) {
            File file = new File(new File(dataDir, "files"), path.substring("/files/".length()));
            if (file.isFile() && file.getParentFile().equals(new File(dataDir, "files"))) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                sendJson(exchange, 404, message("No file " + path));
            }
            return;
        }
        Map<String, Object> addon = findAddon(params.get("addonid"));
        if (path.equals("/addons") && !params.containsKey("addonid")) {
            sendJson(exchange, 200, addons);
        } else if (addon == null) {
            sendJson(exchange, 404, message("No addon with id " + params.get("addonid")));
        } else if (path.equals("/addons")) {
            sendJson(exchange, 200, List.of(addon));
        } else if (path.equals("/translate")) {
            Object phrases = ((Map) translations.getOrDefault(addon.get("id"), Map.of())).get(params.get("lang"));
            sendJson(exchange, 200, phrases != null ? phrases : Map.of());
        } else if (path.equals("/download")) {
            Map<String, Object> download = statEntry(addon, "download");
            download.put("count", ((Number) download.getOrDefault("count", 0L)).longValue() + 1);
            sendJson(exchange, 200, download);
        } else if (path.equals("/rate")) {
            int rate = Integer.parseInt(params.getOrDefault("rate", "0"));
            if (rate < 1 || rate > 5) {
                sendJson(exchange, 400, message("A rate is 1 to 5"));
                return;
            }
            Map<String, Object> rateInfo = statEntry(addon, "rate");
            long count = ((Number) rateInfo.getOrDefault("count", 0L)).longValue() + 1;
            double sum = ((Number) rateInfo.getOrDefault("sum", 0L)).doubleValue() + rate;
            rateInfo.put("count", count);
            rateInfo.put("sum", sum);
            rateInfo.put("avg", Math.round(sum / count * 10) / 10.0);
            sendJson(exchange, 200, rateInfo);
        } else if (path.equals("/report")) {
            reports.add(Map.of("addonid", String.valueOf(addon.get("id")), "reason", params.getOrDefault("reason", "")));
            sendJson(exchange, 200, message("Report received"));
        } else {
            sendJson(exchange, 404, message("No such path " + path));
        }
    }

    private Map<String, Object> findAddon(String addonId) {
        for (Map<String, Object> addon : addons) {
            if (String.valueOf(addon.get("id")).equals(addonId)) return addon;
        }
        return null;
    }

    private static Map<String, Object> statEntry(Map<String, Object> addon, String name) {
        Map<String, Object> stat = (Map<String, Object>) addon.computeIfAbsent("stat", key -> new LinkedHashMap<>());
        return (Map<String, Object>) stat.computeIfAbsent(name, key -> new LinkedHashMap<>());
    }

    private static Map<String, Object> message(String text) {
        Map<String, Object> map = new HashMap<>();
        map.put("message", text);
        return map;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private void sendJson(HttpExchange exchange, int code, Object body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, code, gson.toJson(body).replace("{server}", getAddress()).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
