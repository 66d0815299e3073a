package app.update2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Test-only loopback HTTP host standing in for the release hosts: it answers each path (with
 * query) the test registered, with the given status and body; anything else is 404.
 */
public final class ReleaseHost {
    public final HttpServer server;
    public final String base;
    public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    public final Map<String, Integer> codes = new ConcurrentHashMap<>();
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();

    public ReleaseHost() throws Exception {
        // FileProvider caches the first test's folders statically; each test has new ones.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (androidx.core.content.FileProvider.class) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String key = ex.getRequestURI().getRawPath()
                    + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
            hits.merge(key, 1, Integer::sum);
            byte[] body = bodies.get(key);
            int code = codes.getOrDefault(key, body == null ? 404 : 200);
            if (body == null) body = new byte[0];
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public ReleaseHost put(String path, String body) {
        return put(path, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public ReleaseHost put(String path, byte[] body) {
        bodies.put(path, body);
        return this;
    }

    public String url(String path) {
        return base + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the main looper until cond holds (background threads post to it). */
    public static void await(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** A GitHub release JSON with one asset per (name, url, size) triple. */
    public static String release(String tag, String body, Object... assets) {
        StringBuilder sb = new StringBuilder("{\"tag_name\":\"" + tag + "\",\"name\":\"" + tag
                + "\",\"body\":\"" + body + "\",\"published_at\":\"2026-01-02T03:04:05Z\",\"assets\":[");
        for (int i = 0; i < assets.length; i += 3) {
            if (i > 0) sb.append(',');
            sb.append("{\"name\":\"").append(assets[i]).append("\",\"browser_download_url\":\"").append(assets[i + 1])
                    .append("\",\"size\":").append(assets[i + 2]).append('}');
        }
        return sb.append("]}").toString();
    }
}
