/*
 * The app's HTTP client. Every call runs on a background thread and hands its result to the main
 * thread: a 2xx reply's JSON value to ok, or a message to error (the reply's "message", the HTTP
 * status, or a network error text). Paths are relative to origin() + "/api".
 */
package cn.melrovan.xxst;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runs each HTTP exchange on a pooled background thread and delivers the outcome through the
 * main-looper handler, so callers' ok and error callbacks may touch views. request and upload both
 * turn the activity's origin plus "/api" and a path into a URL and wrap the blocking work in a
 * Callable for run. send performs the single exchange: it writes the body when there is one and
 * reads either the success stream or the error stream. It then returns parsed JSON for 2xx, or
 * throws Failure carrying text meant for the user. run maps every other exception to one of two
 * fixed messages.
 */
final class Api {
    private final MainActivity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A cached pool gives each concurrent call its own thread, so two requests started together
     * have no guaranteed order between their callbacks.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool();

    Api(MainActivity activity) {
        this.activity = activity;
    }

    void request(String method, String path, JSONObject body, Consumer<Object> ok, Consumer<String> error) {
        String url = activity.origin() + "/api" + path;
        // A null body leaves both the content type and the bytes null, so send never calls
        // setDoOutput and a GET carries no body.
        run(() -> send(method, url, body == null ? null : "application/json; charset=utf-8",
            body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8)), ok, error);
    }

    void run(Callable<Object> work, Consumer<Object> ok, Consumer<String> error) {
        threads.execute(() -> {
            try {
                // Exception is caught last, so it only sees what is neither a Failure nor an
                // IOException; a Failure's own text is passed on unchanged.
                Object value = work.call();
                main.post(() -> ok.accept(value));
            } catch (Failure failure) {
                main.post(() -> error.accept(failure.getMessage()));
            } catch (IOException failure) {
                // Any IOException ends here, including timeouts and errors while reading a picked
                // file in upload, and the user sees the fixed network-failure text.
                main.post(() -> error.accept("网络连接失败，请检查网络后重试"));
            } catch (Exception failure) {
                main.post(() -> error.accept("操作失败：" + failure.getMessage()));
            }
        });
    }

    /**
     * Sends multipart/form-data: each field as text, then the file's bytes as the part named field.
     */
    void upload(ContentResolver resolver, Uri uri, String fileName, String field, String path,
                JSONObject fields, Consumer<Object> ok, Consumer<String> error) {
        String url = activity.origin() + "/api" + path;
        run(() -> {
            // The whole multipart body is assembled in memory before sending, so the file is held
            // entirely in the byte array.
            String boundary = "xxst" + UUID.randomUUID();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // fields.opt(key) is joined as a string, so a number 3 is sent as "3" and a JSON
                // null as "null".
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key
                    + "\"\r\n\r\n" + fields.opt(key) + "\r\n");
            }
            // Double quotes are dropped so the name cannot close the quoted filename early;
            // a"b.pdf is sent as ab.pdf.
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
                + "\"; filename=\"" + fileName.replace("\"", "") + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            try (InputStream input = resolver.openInputStream(uri)) {
                // openInputStream can return null; a Failure makes the user see the
                // can't-read-file text instead of a generic error.
                if (input == null) throw new Failure("无法读取所选文件");
                input.transferTo(out);
            }
            // The closing delimiter starts with CRLF because the file bytes end without one, and
            // ends with "--" to mark the last part.
            write(out, "\r\n--" + boundary + "--\r\n");
            return send("POST", url, "multipart/form-data; boundary=" + boundary, out.toByteArray());
        }, ok, error);
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Object send(String method, String url, String type, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Exceeding either timeout throws an IOException, which run reports as a network failure.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            // For 4xx and 5xx, getInputStream would throw, so the error stream is read instead;
            // that stream can be null when the reply has no body.
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = "";
            if (stream != null) {
                try (InputStream input = stream) {
                    text = new String(input.readAllBytes(), StandardCharsets.UTF_8).trim();
                }
            }
            // An empty 2xx reply (such as 204) becomes an empty JSONObject, so ok never receives
            // null; otherwise the value can be an object, array or plain value.
            if (status / 100 == 2) return text.isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
            // Any non-2xx status lands here, including 3xx. For example, a 404 without a "message"
            // field yields the HTTP-404 text.
            String message = Json.parse(text).optString("message");
            throw new Failure(message.isEmpty() ? "请求失败（HTTP " + status + "）" : message);
        } finally {
            // Disconnecting in finally releases the connection when Failure or an I/O error leaves
            // the method, too.
            connection.disconnect();
        }
    }

    /** A reply or check whose message is shown to the user as it is. */
    private static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }
}
