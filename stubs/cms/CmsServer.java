/*
 * Stand-in for the content server (CMS) that the player talks to. The real CMS is the maker's and
 * can't be had here; this one serves the player API from a content folder, with the JDK alone:
 *   POST /api/player/register          issues a new random token and player id, kept in memory
 *   GET  /api/player/playlist          reads <content>/playlist.json anew on every request
 *   POST /api/player/heartbeat         logs the heartbeat of a known token
 *   GET  /api/player/assets/<filename> serves <content>/assets/<filename>
 * Unknown tokens get 401. A restart forgets every token, so players must register again.
 * Run: java stubs/cms/CmsServer.java [port] [content folder]   (defaults 8000, stubs/cms/content)
 */
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CmsServer {
    private static final int HEARTBEAT_INTERVAL = 120;

    private final Path content;
    private final Map<String, Integer> players = new ConcurrentHashMap<>();
    private final AtomicInteger nextPlayerId = new AtomicInteger(1);
    private final SecureRandom random = new SecureRandom();

    private CmsServer(Path content) {
        this.content = content;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        Path content = Paths.get(args.length > 1 ? args[1] : "stubs/cms/content");
        HttpServer server = start(port, content);
        System.out.println("CMS stand-in listening on port " + server.getAddress().getPort()
                + ", content from " + content.toAbsolutePath());
    }

    /** Starts the server; port 0 takes a free port (read it from the returned server's address). */
    public static HttpServer start(int port, Path content) throws IOException {
        CmsServer cms = new CmsServer(content);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/player/", exchange -> {
            try {
                cms.handle(exchange);
            } catch (RuntimeException e) {
                cms.respond(exchange, 500, Map.of("error", String.valueOf(e)), e.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/player/register") && method.equals("POST")) {
            register(exchange, bodyOf(exchange));
        } else if (path.equals("/api/player/heartbeat") && method.equals("POST")) {
            heartbeat(exchange, bodyOf(exchange));
        } else if (path.equals("/api/player/playlist") && method.equals("GET")) {
            playlist(exchange);
        } else if (path.startsWith("/api/player/assets/") && method.equals("GET")) {
            asset(exchange, path.substring("/api/player/assets/".length()));
        } else {
            respond(exchange, 404, Map.of("error", "not found"), "");
        }
    }

    private void register(HttpExchange exchange, Map<String, Object> body) throws IOException {
        Object name = body.get("name");
        Object resolution = body.get("screen_resolution");
        Map<String, Object> answer = new LinkedHashMap<>();
        if (isBlank(name) || isBlank(resolution)) {
            answer.put("success", false);
            answer.put("error", "name and screen_resolution are required");
            respond(exchange, 200, answer, "refused");
            return;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        int playerId = nextPlayerId.getAndIncrement();
        players.put(token.toString(), playerId);
        answer.put("success", true);
        answer.put("token", token.toString());
        answer.put("player_id", playerId);
        answer.put("heartbeat_interval", HEARTBEAT_INTERVAL);
        respond(exchange, 200, answer, "player " + playerId + " \"" + name + "\" " + resolution);
    }

    private void heartbeat(HttpExchange exchange, Map<String, Object> body) throws IOException {
        Object token = body.get("token");
        Integer playerId = token == null ? null : players.get(token.toString());
        if (playerId == null) {
            respond(exchange, 401, Map.of("error", "invalid token"), "unknown token");
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.put("next_heartbeat", now() + HEARTBEAT_INTERVAL);
        respond(exchange, 200, answer, "player " + playerId + " " + body.get("status")
                + " version " + body.get("version"));
    }

    @SuppressWarnings("unchecked")
    private void playlist(HttpExchange exchange) throws IOException {
        Integer playerId = authorizedPlayer(exchange);
        if (playerId == null) {
            respond(exchange, 401, Map.of("error", "invalid token"), "unknown token");
            return;
        }
        Map<String, Object> file = (Map<String, Object>) new Json(
                Files.readString(content.resolve("playlist.json"))).parse();
        Object playlist = file.get("playlist");
        long validSeconds = file.get("valid_seconds") instanceof Number
                ? ((Number) file.get("valid_seconds")).longValue() : 300;
        long now = now();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("playlist", playlist);
        answer.put("server_time", now);
        answer.put("valid_until", now + validSeconds);
        answer.put("schedule_id", file.get("schedule_id"));
        answer.put("source", playlist == null ? "none" : "schedule");
        answer.put("orientation", file.get("orientation"));
        String name = playlist instanceof Map ? String.valueOf(((Map<String, Object>) playlist).get("name")) : "none";
        respond(exchange, 200, answer, "player " + playerId + " playlist " + name);
    }

    private void asset(HttpExchange exchange, String filename) throws IOException {
        Integer playerId = authorizedPlayer(exchange);
        if (playerId == null) {
            respond(exchange, 401, Map.of("error", "invalid token"), "unknown token");
            return;
        }
        Path folder = content.resolve("assets").toAbsolutePath().normalize();
        Path file = folder.resolve(filename).normalize();
        byte[] bytes;
        try {
            if (!file.getParent().equals(folder)) throw new NoSuchFileException(filename);
            bytes = Files.readAllBytes(file);
        } catch (NoSuchFileException e) {
            respond(exchange, 404, Map.of("error", "no such asset"), filename);
            return;
        }
        String type = Files.probeContentType(file);
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        log(exchange, 200, "player " + playerId + " " + filename + " (" + bytes.length + " bytes)");
    }

    private Integer authorizedPlayer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        return players.get(header.substring("Bearer ".length()).trim());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> bodyOf(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object body = text.isBlank() ? null : new Json(text).parse();
        return body instanceof Map ? (Map<String, Object>) body : Map.of();
    }

    private void respond(HttpExchange exchange, int status, Map<String, ?> answer, String detail)
            throws IOException {
        byte[] bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        log(exchange, status, detail);
    }

    private static void log(HttpExchange exchange, int status, String detail) {
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " "
                + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + " -> " + status + " " + detail);
    }

    private static boolean isBlank(Object value) {
        return value == null || value.toString().isBlank();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Just enough JSON: objects, arrays, strings, numbers, true, false and null. */
    static final class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Object parse() {
            Object value = value();
            skipSpace();
            if (pos != text.length()) throw error("trailing characters");
            return value;
        }

        private Object value() {
            skipSpace();
            if (pos >= text.length()) throw error("unexpected end");
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                if (peek() == '}') {
                    pos++;
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (next(',', '}') == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                if (peek() == ']') {
                    pos++;
                    return list;
                }
                do {
                    list.add(value());
                } while (next(',', ']') == ',');
                return list;
            }
            if (c == '"') return string();
            if (text.startsWith("true", pos)) return literal("true", Boolean.TRUE);
            if (text.startsWith("false", pos)) return literal("false", Boolean.FALSE);
            if (text.startsWith("null", pos)) return literal("null", null);
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
            String number = text.substring(start, pos);
            if (number.isEmpty()) throw error("unexpected character '" + c + "'");
            if (number.matches("-?\\d+")) return Long.parseLong(number);
            return Double.parseDouble(number);
        }

        private Object literal(String word, Object value) {
            pos += word.length();
            return value;
        }

        private String string() {
            if (peek() != '"') throw error("string expected");
            StringBuilder out = new StringBuilder();
            pos++;
            while (true) {
                if (pos >= text.length()) throw error("unterminated string");
                char c = text.charAt(pos++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: out.append(e);
                }
            }
        }

        private char peek() {
            skipSpace();
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        private void expect(char c) {
            if (peek() != c) throw error("'" + c + "' expected");
            pos++;
        }

        private char next(char a, char b) {
            char c = peek();
            if (c != a && c != b) throw error("'" + a + "' or '" + b + "' expected");
            pos++;
            return c;
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("JSON: " + message + " at " + pos);
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    write(entry.getKey().toString(), out);
                    out.append(':');
                    write(entry.getValue(), out);
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                boolean first = true;
                for (Object item : (List<?>) value) {
                    if (!first) out.append(',');
                    first = false;
                    write(item, out);
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') out.append('\\').append(c);
                    else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
                out.append('"');
            } else {
                out.append(value);
            }
        }
    }
}
