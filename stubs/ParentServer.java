/*
 * Stand-in for the parent's server, which cannot be had here. It serves every endpoint the app
 * calls and the parent's side that drives it, keeping its state in memory:
 *
 *   GET  /                      download page listing the APKs
 *   GET  /api/store/apps        catalog of the APK files in the folder given, named <package>.apk:
 *                               [{pkg, apk_url, sha256, size}], apk_url served by this server
 *   GET  /apk/<file>            the APK bytes
 *   POST /api/device/register   {model} -> {device_code, secret}
 *   POST /api/device/sync       {device_code, secret, events, state} -> {commands}; the device's
 *                               events and state are stored, its queued commands handed out once
 *   POST /api/pair/code         parent: {parent_phone} -> {pair_code}, valid 10 minutes, one use
 *   POST /api/pair/claim        device: {pair_code, device_code, secret} -> {parent_phone_masked},
 *                               or 400 {detail}
 *   POST /api/parent/command    parent: {device_code, type, ...} -> {id}; queued for the next sync
 *   GET  /api/parent/device?device_code=...  parent: {paired, parent_phone_masked, state, events}
 *
 * Run: java stubs/ParentServer.java [port, default 8790] [apk folder, default stubs/apks]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class ParentServer {
    static final SecureRandom RANDOM = new SecureRandom();
    static final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    static final Map<String, Object[]> pairCodes = new LinkedHashMap<>(); // code -> {phone, expiry}
    static int nextCommand = 1;
    static Path apkDir;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        apkDir = Path.of(args.length > 1 ? args[1] : "stubs/apks");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ParentServer::handle);
        server.start();
        System.out.println("ParentServer on http://localhost:" + port + " serving " + apkDir.toAbsolutePath());
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            Map<String, Object> in = "POST".equals(ex.getRequestMethod())
                ? asMap(Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
                : Map.of();
            switch (path) {
                case "/" -> {
                    StringBuilder html = new StringBuilder("<html><body><h1>下载</h1>");
                    for (Map<String, Object> a : catalog(base))
                        html.append("<p><a href=\"").append(a.get("apk_url")).append("\">").append(a.get("pkg")).append("</a></p>");
                    send(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
                }
                case "/api/store/apps" -> json(ex, 200, catalog(base));
                case "/api/device/register" -> {
                    String code;
                    do code = digits(8); while (devices.containsKey(code));
                    Map<String, Object> d = new LinkedHashMap<>();
                    d.put("secret", HexFormat.of().formatHex(bytes(16)));
                    d.put("model", in.get("model"));
                    d.put("events", new ArrayList<>());
                    d.put("commands", new ArrayList<>());
                    devices.put(code, d);
                    System.out.println("device registered: " + code);
                    json(ex, 200, Map.of("device_code", code, "secret", d.get("secret")));
                }
                case "/api/device/sync" -> {
                    Map<String, Object> d = device(in);
                    if (d == null) { json(ex, 403, Map.of("detail", "设备未注册或密钥不对")); return; }
                    events(d).addAll(asList(in.getOrDefault("events", List.of())));
                    d.put("state", in.get("state"));
                    d.put("last_seen", System.currentTimeMillis());
                    json(ex, 200, Map.of("commands", new ArrayList<>(commands(d))));
                    commands(d).clear();
                }
                case "/api/pair/code" -> {
                    String code;
                    do code = digits(6); while (pairCodes.containsKey(code));
                    pairCodes.put(code, new Object[] {String.valueOf(in.getOrDefault("parent_phone", "")),
                        System.currentTimeMillis() + 10 * 60_000L});
                    json(ex, 200, Map.of("pair_code", code));
                }
                case "/api/pair/claim" -> {
                    Map<String, Object> d = device(in);
                    Object[] pc = pairCodes.get(String.valueOf(in.get("pair_code")));
                    if (d == null) json(ex, 403, Map.of("detail", "设备未注册或密钥不对"));
                    else if (pc == null || (long) pc[1] < System.currentTimeMillis())
                        json(ex, 400, Map.of("detail", "配对码不对或已过期，请家长重新生成"));
                    else {
                        pairCodes.remove(String.valueOf(in.get("pair_code")));
                        d.put("parent_phone_masked", mask((String) pc[0]));
                        json(ex, 200, Map.of("parent_phone_masked", d.get("parent_phone_masked")));
                    }
                }
                case "/api/parent/command" -> {
                    Map<String, Object> d = devices.get(String.valueOf(in.get("device_code")));
                    if (d == null) { json(ex, 404, Map.of("detail", "没有这台设备")); return; }
                    Map<String, Object> cmd = new LinkedHashMap<>(in);
                    cmd.remove("device_code");
                    cmd.put("id", nextCommand++);
                    commands(d).add(cmd);
                    json(ex, 200, Map.of("id", cmd.get("id")));
                }
                case "/api/parent/device" -> {
                    String q = ex.getRequestURI().getQuery();
                    Map<String, Object> d = devices.get(q == null ? "" : q.replaceFirst("^device_code=", ""));
                    if (d == null) { json(ex, 404, Map.of("detail", "没有这台设备")); return; }
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("paired", d.containsKey("parent_phone_masked"));
                    out.put("parent_phone_masked", d.get("parent_phone_masked"));
                    out.put("last_seen", d.get("last_seen"));
                    out.put("state", d.get("state"));
                    out.put("events", events(d));
                    json(ex, 200, out);
                }
                default -> {
                    Path file = path.startsWith("/apk/") ? apkDir.resolve(path.substring(5)).normalize() : null;
                    if (file != null && file.startsWith(apkDir) && Files.isRegularFile(file))
                        send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
                    else json(ex, 404, Map.of("detail", "not found"));
                }
            }
        } catch (RuntimeException e) {
            json(ex, 400, Map.of("detail", "请求格式不对: " + e.getMessage()));
        }
    }

    static List<Map<String, Object>> catalog(String base) throws IOException {
        List<Map<String, Object>> out = new ArrayList<>();
        if (!Files.isDirectory(apkDir)) return out;
        try (var files = Files.list(apkDir)) {
            for (Path f : files.sorted().toList()) {
                String name = f.getFileName().toString();
                if (!name.endsWith(".apk")) continue;
                byte[] bytes = Files.readAllBytes(f);
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("pkg", name.substring(0, name.length() - 4));
                e.put("apk_url", base + "/apk/" + name);
                try { e.put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))); }
                catch (Exception x) { throw new IllegalStateException(x); }
                e.put("size", bytes.length);
                out.add(e);
            }
        }
        return out;
    }

    /** The registered device whose secret matches, or null. */
    static Map<String, Object> device(Map<String, Object> in) {
        Map<String, Object> d = devices.get(String.valueOf(in.get("device_code")));
        return d != null && d.get("secret").equals(in.get("secret")) ? d : null;
    }

    @SuppressWarnings("unchecked") static List<Object> events(Map<String, Object> d) { return (List<Object>) d.get("events"); }
    @SuppressWarnings("unchecked") static List<Object> commands(Map<String, Object> d) { return (List<Object>) d.get("commands"); }
    @SuppressWarnings("unchecked") static Map<String, Object> asMap(Object o) { return (Map<String, Object>) o; }
    @SuppressWarnings("unchecked") static List<Object> asList(Object o) { return (List<Object>) o; }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    /** 13812345678 -> 138****5678 */
    static String mask(String phone) {
        return phone.length() < 7 ? phone : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    static void json(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** Just enough JSON: objects, arrays, strings, numbers, booleans and null. */
    static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw new IllegalArgumentException("trailing text");
            return v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws(); String k = string(); ws(); expect(':');
                    m.put(k, value()); ws();
                    if (s.charAt(i++) == '}') return m;
                    if (s.charAt(i - 1) != ',') throw new IllegalArgumentException("expected ,");
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value()); ws();
                    if (s.charAt(i++) == ']') return l;
                    if (s.charAt(i - 1) != ',') throw new IllegalArgumentException("expected ,");
                }
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"})
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : word.equals("true"); }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw new IllegalArgumentException("unexpected " + c);
            return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
        }

        private void expect(char c) { if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c); }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> sb.append(e);
                }
            }
        }

        static String write(Object v) {
            if (v == null) return "null";
            if (v instanceof Map<?, ?> m) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                m.forEach((k, x) -> j.add(quote(String.valueOf(k)) + ":" + write(x)));
                return j.toString();
            }
            if (v instanceof List<?> l) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                l.forEach(x -> j.add(write(x)));
                return j.toString();
            }
            if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);
            return quote(String.valueOf(v));
        }

        private static String quote(String t) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : t.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            return sb.append('"').toString();
        }
    }
}
