// Stand-in for the signage API that PairingActivity pairs against: the two pairing calls only,
// served from a data file of pairing codes and the screens each may pair with. Pairings are kept
// in memory and printed. Run: java stubs/signage-api/SignageApi.java [port] [data file]
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SignageApi {
    /** The screens each pairing code may still pair with; a paired screen is removed. */
    private final Map<String, List<String>> freeScreens = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, Paths.get(args.length > 1 ? args[1] : "stubs/signage-api/screens.txt"));
        System.out.println("Signage API stand-in on http://127.0.0.1:" + port);
    }

    /** Reads lines of "code=screen,screen" (# starts a comment) and serves them on loopback. */
    public static HttpServer start(int port, Path data) throws IOException {
        SignageApi api = new SignageApi();
        for (String line : Files.readAllLines(data, UTF_8)) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) continue;
            List<String> screens = new ArrayList<>();
            for (String screen : line.substring(eq + 1).split(",")) {
                if (!screen.isBlank()) screens.add(screen.trim());
            }
            api.freeScreens.put(line.substring(0, eq).trim(), screens);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/pairing/available-screens", api::availableScreens);
        server.createContext("/api/pairing/verify", api::verify);
        server.start();
        return server;
    }

    private void availableScreens(HttpExchange exchange) throws IOException {
        String code = null;
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("pairing_code=")) code = pair.substring("pairing_code=".length());
        }
        List<String> screens = freeScreens.get(code);
        if (screens == null) {
            send(exchange, 404, "{\"error\":\"unknown pairing code\"}");
        } else {
            send(exchange, 200, "{\"available_screens\":["
                    + screens.stream().map(SignageApi::quote).collect(Collectors.joining(",")) + "]}");
        }
    }

    private void verify(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        String deviceId = field(body, "device_id");
        String screen = field(body, "screen_name");
        List<String> screens = freeScreens.get(field(body, "pairing_code"));
        if (screens == null) {
            send(exchange, 404, "{\"error\":\"unknown pairing code\"}");
        } else if (deviceId == null || !screens.remove(screen)) {
            send(exchange, 409, "{\"error\":\"no such free screen\"}");
        } else {
            System.out.println("Paired device " + deviceId + " (" + field(body, "device_name") + ") with screen " + screen);
            send(exchange, 201, "{\"device_id\":" + quote(deviceId) + ",\"screen_name\":" + quote(screen) + "}");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The string value of a top-level JSON field, unescaped, or null when it is absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String raw = m.group(1);
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\') {
                value.append(c);
            } else if ((c = raw.charAt(++i)) == 'u') {
                value.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                int k = "bfnrt".indexOf(c);
                value.append(k >= 0 ? "\b\f\n\r\t".charAt(k) : c);
            }
        }
        return value.toString();
    }
}
