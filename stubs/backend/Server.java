/*
 * Stand-in backend for 星刷题: the real server can't be had here, so this small HTTPS server on
 * 127.0.0.1 answers the endpoints that the app calls (see the README), keeping everything in
 * memory. The port comes from the "backend.port" setting (0 = any free port) and the key pair from
 * "backend.keystore" (made at build time by keytool). Routes are "METHOD /api/path/{name}"; a
 * route returns the JSON value to send, or a Reply for files, and throws Failure for a 4xx.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Server {
    public interface Route {
        Object handle(Request request) throws Exception;
    }

    /** A 4xx (or other status) whose message the app shows. */
    public static final class Failure extends RuntimeException {
        final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A file reply. */
    public static final class Reply {
        final String type;
        final byte[] data;

        public Reply(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    public static final class Part {
        public final String fileName;
        public final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    public static final class Request {
        public final Map<String, String> path = new HashMap<>(), query = new HashMap<>();
        public final Map<String, Part> parts = new HashMap<>();
        public JSONObject body = new JSONObject();

        /** A path, query, JSON body or form field, in that order; "" when absent. */
        public String get(String name) {
            if (path.containsKey(name)) return path.get(name);
            if (query.containsKey(name)) return query.get(name);
            Part part = parts.get(name);
            if (part != null && part.fileName == null) return new String(part.data, StandardCharsets.UTF_8);
            return body.has(name) && !body.isNull(name) ? body.optString(name) : "";
        }

        /** A required value: empty is a 400 with the given message. */
        public String need(String name, String message) {
            String value = get(name).trim();
            if (value.isEmpty()) throw new Failure(400, message);
            return value;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    public final Store store = new Store();
    final Accounts accounts;
    final Banks banks;
    /** Files served under /files/{name}, such as question images. */
    public final Map<String, byte[]> files = new HashMap<>();
    public final List<String> log = new ArrayList<>();
    private final HttpsServer http;
    private final List<Object[]> routes = new ArrayList<>();

    public Server() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("backend.keystore", "target/backend.p12"))) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1",
            Integer.parseInt(System.getProperty("backend.port", "0"))), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        // One request at a time, so the store needs no locks.
        http.setExecutor(Executors.newSingleThreadExecutor());
        http.createContext("/", this::serve);
        accounts = new Accounts(this);
        banks = new Banks(this);
        new Study(this);
        new Imports(this);
        http.start();
    }

    public String origin() {
        return "https://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Writes a line to the server's log (stdout too), where the stand-in gateways put codes. */
    public void log(String line) {
        log.add(line);
        System.out.println("[backend] " + line);
    }

    public void route(String method, String pattern, Route route) {
        Matcher names = Pattern.compile("\\{(\\w+)}").matcher(pattern);
        List<String> keys = new ArrayList<>();
        while (names.find()) keys.add(names.group(1));
        Pattern regex = Pattern.compile(pattern.replaceAll("\\{\\w+}", "([^/]+)"));
        // A path with no {name} is matched before the patterns, so /banks/taxonomy is not a {uid}.
        routes.add(keys.isEmpty() ? 0 : routes.size(), new Object[]{method, regex, keys, route});
    }

    /** A new 24-hex id. */
    public static String id() {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < 24; i++) value.append(Integer.toHexString(RANDOM.nextInt(16)));
        return value.toString();
    }

    public static int random(int bound) {
        return RANDOM.nextInt(bound);
    }

    @SuppressWarnings("unchecked")
    private void serve(HttpExchange exchange) {
        int status = 200;
        Object result;
        try {
            Request request = new Request();
            String uri = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] item = pair.split("=", 2);
                    request.query.put(decode(item[0]), item.length > 1 ? decode(item[1]) : "");
                }
            }
            byte[] data = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) multipart(data, type, request.parts);
            else if (data.length > 0) {
                Object value = new JSONTokener(new String(data, StandardCharsets.UTF_8)).nextValue();
                if (value instanceof JSONObject) request.body = (JSONObject) value;
            }
            Route found = null;
            for (Object[] route : routes) {
                Matcher match = ((Pattern) route[1]).matcher(uri);
                if (!route[0].equals(exchange.getRequestMethod()) || !match.matches()) continue;
                List<String> keys = (List<String>) route[2];
                for (int i = 0; i < keys.size(); i++) request.path.put(keys.get(i), decode(match.group(i + 1)));
                found = (Route) route[3];
                break;
            }
            if (found == null) throw new Failure(404, "接口不存在：" + exchange.getRequestMethod() + " " + uri);
            result = found.handle(request);
        } catch (Failure failure) {
            status = failure.status;
            result = new JSONObject(Map.of("message", failure.getMessage()));
        } catch (Exception error) {
            status = 500;
            result = new JSONObject(Map.of("message", "服务器错误：" + error));
        }
        try {
            Reply reply = result instanceof Reply ? (Reply) result : new Reply("application/json; charset=utf-8",
                String.valueOf(result == null ? new JSONObject() : result).getBytes(StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(status, reply.data.length);
            exchange.getResponseBody().write(reply.data);
        } catch (Exception ignored) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** Splits a multipart/form-data body into its parts; file parts keep their file name. */
    static void multipart(byte[] data, String type, Map<String, Part> parts) {
        byte[] boundary = ("--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(data, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length;
            if (start + 2 > data.length || data[start] == '-' && data[start + 1] == '-') break;
            int head = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(data, boundary, head + 4);
            if (head < 0 || next < 0) break;
            String headers = new String(data, start, head - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            byte[] content = Arrays.copyOfRange(data, head + 4, Math.max(head + 4, next - 2));
            if (name.find()) parts.put(name.group(1), new Part(file.find() ? file.group(1) : null, content));
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** JSON helpers for the routes. */
    public static JSONObject obj(Object... items) throws Exception {
        JSONObject result = new JSONObject();
        for (int i = 0; i < items.length; i += 2) result.put((String) items[i], items[i + 1]);
        return result;
    }

    public static JSONArray list(Iterable<?> items) {
        JSONArray result = new JSONArray();
        for (Object item : items) result.put(item);
        return result;
    }
}
