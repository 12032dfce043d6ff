/*
 * Stand-in for the promotion module's servers, which can't be had here: the VIP selector, the
 * promotion server and the log server, played by one small HTTP server on this machine (JDK only).
 * It answers each request that NetworkManager makes from the request itself and from the triggers
 * and templates of a data file (promotion-data.tsv beside this file), serves the promotion page,
 * and keeps what it received (tokens, acks, install logs, error logs) so a run can show it.
 *
 * Run it on its own with: java -cp target/classes standin.PromotionServer [port] [data file]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PromotionServer {
    /** The port that the app's setting pion_vip_selector_url names. */
    public static final int DEFAULT_PORT = 18765;
    public static final String DEFAULT_DATA = "stubs/standin/promotion-data.tsv";

    private final HttpServer server;
    /** Rows of the data file: appId, trigger, promotionId, channel, type, frameType, orientation, titleText. */
    private final List<String[]> rows = new ArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public PromotionServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        PromotionServer server = new PromotionServer(port, Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA));
        server.start();
        System.out.println("Promotion server stand-in on " + server.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** What the server received and kept, one line each: "path name=value&...". */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = form("GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery() : body);
        switch (path) {
            case "/vip":
                vip(exchange, params);
                break;
            case "/promotion/inspect":
                inspect(exchange, params);
                break;
            case "/promotion/webview":
                page(exchange, params);
                break;
            case "/promotion/token":
            case "/promotion/ack":
            case "/promotion/install":
            case "/nelo":
                keep(exchange, path, params, body);
                break;
            case "/received":
                answer(exchange, 200, "text/plain", String.join("\n", received()));
                break;
            default:
                answer(exchange, 404, "text/plain", "no such path " + path);
        }
    }

    private boolean knownApp(String appId) {
        for (String[] row : rows) {
            if (row[0].equals(appId)) {
                return true;
            }
        }
        return false;
    }

    /** The region is the asker's country; the promotion server of every region is this one. */
    private void vip(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!knownApp(params.get("appId"))) {
            answer(exchange, 403, "text/plain", "unknown app " + params.get("appId"));
            return;
        }
        String country = params.getOrDefault("country", "");
        String region = country.isEmpty() ? "GLOBAL" : country.toUpperCase(Locale.ENGLISH);
        answer(exchange, 200, "application/json", "{\"data\":{\"region\":" + quote(region) + ",\"geoCountry\":" + quote(country)
                + "},\"promotion\":{" + quote(region) + ":" + quote(url() + "/promotion") + "}}");
    }

    /** The templates of the app's trigger; a row whose promotionId is "-" is a trigger without any. */
    private void inspect(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!knownApp(params.get("appId"))) {
            answer(exchange, 403, "text/plain", "unknown app " + params.get("appId"));
            return;
        }
        received.add("/promotion/inspect " + encode(params));
        String orientation = null;
        StringBuilder templates = new StringBuilder();
        for (String[] row : rows) {
            if (!row[0].equals(params.get("appId")) || !row[1].equals(params.get("trigger"))) {
                continue;
            }
            orientation = row[6];
            if (row[2].equals("-")) {
                continue;
            }
            templates.append(templates.length() == 0 ? "" : ",")
                    .append("{\"promotionId\":").append(quote(row[2]))
                    .append(",\"channel\":").append(quote(row[3]))
                    .append(",\"type\":").append(quote(row[4]))
                    .append(",\"frameType\":").append(row[5].isEmpty() ? "null" : quote(row[5]))
                    .append(",\"frame\":{\"titleText\":").append(quote(row[7])).append('}')
                    .append(",\"defaultLanguage\":").append(quote(params.getOrDefault("language", "en"))).append('}');
        }
        if (orientation == null) {
            answer(exchange, 404, "text/plain", "no trigger " + params.get("trigger"));
            return;
        }
        answer(exchange, 200, "application/json", "{\"config\":{\"orientation\":" + quote(orientation) + "},\"templates\":[" + templates + "]}");
    }

    /** The promotion page, made from what it is asked with; its links post to PIONPRM_ANDROID. */
    private void page(HttpExchange exchange, Map<String, String> params) throws IOException {
        String title = html(params.get("promotionId")) + " / " + html(params.get("trigger"));
        answer(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>template " + html(params.get("templateId"))
                + ", language " + html(params.get("language")) + "</p>"
                + "<button onclick=\"PIONPRM_ANDROID.postMessage(JSON.stringify({type:'close-window'}))\">Close</button>"
                + "</body></html>");
    }

    private void keep(HttpExchange exchange, String path, Map<String, String> params, String body) throws IOException {
        if (path.equals("/promotion/ack") && params.getOrDefault("trackingId", "").isEmpty()) {
            answer(exchange, 400, "text/plain", "no trackingId");
            return;
        }
        received.add(path + " " + body);
        System.out.println("received " + path + " " + params);
        answer(exchange, 200, "text/plain", "OK");
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String encode(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        params.forEach((name, value) -> text.append(text.length() == 0 ? "" : "&").append(name).append('=').append(value));
        return text.toString();
    }

    private static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
