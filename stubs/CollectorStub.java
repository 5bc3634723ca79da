/*
 * Stand-in for the collector server that the agent uploads to; not the real server. A single-file
 * program on the JDK alone:
 *
 *     java stubs/CollectorStub.java PORT [SETTINGS_FILE]
 *
 * It listens on 127.0.0.1:PORT for JSON POSTs to /<apiVersion>/<name>, prints each request as one
 * line (name and body), and computes every reply from the request:
 *   settings {appKey, channel}          -> {"channel", "sensors":[{"type","gears"}, ...]} from
 *                                          SETTINGS_FILE (default stubs/settings.properties)
 *   device   {appKey, deviceId, profile} -> keeps the profile, answers a config object built from it
 *   token    {appKey, deviceId}         -> {"token"}: SHA-256 of appKey and deviceId, so one device
 *                                          always gets the same token
 *   events   {header..., events:[...]}  -> keeps the batch, answers {"stored", "batches"}
 * A body without appKey is answered 400, an unknown name 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CollectorStub {
    private static String settingsFile = "stubs/settings.properties";
    private static final Map<String, Object> devices = new LinkedHashMap<>();
    private static final List<Object> batches = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        if (args.length > 1) {
            settingsFile = args[1];
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CollectorStub::handle);
        server.start();
        System.out.println("collector stand-in listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(name + " " + body);
        int status = 200;
        Object reply;
        try {
            reply = answer(name, (Map<?, ?>) new Json(body).value());
        } catch (IllegalArgumentException | ClassCastException e) {
            status = 400;
            reply = Map.of("error", String.valueOf(e.getMessage()));
        }
        if (reply == null) {
            status = 404;
            reply = Map.of("error", "unknown request " + name);
        }
        byte[] bytes = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static synchronized Object answer(String name, Map<?, ?> request) throws IOException {
        String appKey = field(request, "appKey");
        Map<String, Object> reply = new LinkedHashMap<>();
        switch (name) {
            case "settings": {
                String channel = String.valueOf(request.get("channel"));
                Properties settings = new Properties();
                try (InputStream in = new FileInputStream(settingsFile)) {
                    settings.load(in);
                }
                String listed = settings.getProperty(channel, settings.getProperty("default", ""));
                List<Object> sensors = new ArrayList<>();
                for (String pair : listed.split(",")) {
                    if (!pair.isBlank()) {
                        String[] typeAndGears = pair.trim().split(":");
                        sensors.add(Map.of("type", Integer.parseInt(typeAndGears[0]),
                                "gears", Integer.parseInt(typeAndGears[1])));
                    }
                }
                reply.put("channel", channel);
                reply.put("sensors", sensors);
                return reply;
            }
            case "device": {
                String deviceId = field(request, "deviceId");
                Map<?, ?> profile = (Map<?, ?>) request.get("profile");
                devices.put(appKey + "/" + deviceId, profile);
                reply.put("deviceId", deviceId);
                reply.put("model", profile.get("model"));
                reply.put("sdkInt", profile.get("sdkInt"));
                reply.put("profileFields", profile.size());
                reply.put("devicesKnown", devices.size());
                return reply;
            }
            case "token": {
                reply.put("token", sha256(appKey + "/" + field(request, "deviceId")).substring(0, 32));
                return reply;
            }
            case "events": {
                List<?> events = (List<?>) request.get("events");
                batches.add(request);
                reply.put("stored", events.size());
                reply.put("batches", batches.size());
                return reply;
            }
            default:
                return null;
        }
    }

    private static String field(Map<?, ?> request, String key) {
        Object value = request.get(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new IllegalArgumentException(key + " missing");
        }
        return (String) value;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A small JSON reader (objects as maps, arrays as lists, numbers as doubles) and writer.
     */
    static final class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            if (pos >= text.length()) {
                throw new IllegalArgumentException("body is not JSON");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                skipSpace();
                if (peek('}')) {
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                skipSpace();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            int start = pos;
            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos);
            switch (word) {
                case "true":
                    return true;
                case "false":
                    return false;
                case "null":
                    return null;
                default:
                    try {
                        return Double.parseDouble(word);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("bad JSON value " + word);
                    }
            }
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (text.charAt(pos) != '"') {
                char c = text.charAt(pos++);
                if (c == '\\') {
                    c = text.charAt(pos++);
                    switch (c) {
                        case 'n': c = '\n'; break;
                        case 't': c = '\t'; break;
                        case 'r': c = '\r'; break;
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'u':
                            c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                            pos += 4;
                            break;
                        default: break;
                    }
                }
                out.append(c);
            }
            pos++;
            return out.toString();
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private boolean peek(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw new IllegalArgumentException("expected " + c + " at " + pos);
            }
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(out.length() > 1 ? "," : "").append(write(String.valueOf(entry.getKey())))
                            .append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    out.append(out.length() > 1 ? "," : "").append(write(item));
                }
                return out.append(']').toString();
            }
            if (value instanceof String) {
                return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }
            if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
                return String.valueOf(((Double) value).longValue());
            }
            return String.valueOf(value);
        }
    }
}
