/*
 * Gathers helpers the transfer tests share: bringing an HttpServer up and down on loopback,
 * pumping Robolectric's main looper while waiting on a condition, and opening and draining HTTP
 * connections. Two of the helpers wrap the begin and finish calls of the upload protocol. Tests
 * pair startServer with stop in their teardown, so ports and executor threads do not leak into
 * later tests.
 */
package app.transfer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Starts a receiver on 127.0.0.1 the way TransferService does, and small HTTP helpers for the tests. */
final class Loopback {
    private Loopback() {}

    /** Binds the first free port of 47823..47862 (IPv4) and runs the accept loop, as TransferService does. */
    static HttpServer startServer() {
        HttpServer s = new HttpServer(RuntimeEnvironment.getApplication());
        // Stops at the first port that opens; openSocket gives null for a busy port, so e.g. 47823
        // taken leads to 47824.
        for (int p = 47823; p < 47863 && s.serverSocket == null; p++) {
            ServerSocket ss = s.openSocket(p, false);
            if (ss != null) {
                s.serverSocket = ss;
                s.port = p;
            }
        }
        assertTrue("no free port", s.serverSocket != null);
        // Marks the server running before the loop is submitted; stop clears the flag again.
        s.running.set(true);
        s.executor.execute(new androidx.constraintlayout.helper.widget.TargetTask(s, 9));
        return s;
    }

    static void stop(HttpServer s) throws Exception {
        if (s == null) return;
        s.running.set(false);
        // Closing the socket makes any blocked accept throw; shutdownNow then interrupts the
        // executor's threads.
        s.serverSocket.close();
        s.executor.shutdownNow();
    }

    /** Runs the main looper until cond holds (server threads post their UI work there). */
    static void await(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Each 20 ms round runs the work posted to the main looper before checking again; without
        // idling, posted UI updates never run under Robolectric.
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle and check after the deadline, so a condition met in the final round still
        // passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", cond.getAsBoolean());
    }

    static HttpURLConnection open(String url, String method, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(5000);
        // The long read timeout lets a request wait for data the server has not yet received, as
        // the range tests need.
        c.setReadTimeout(70000);
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    static byte[] body(HttpURLConnection c) throws Exception {
        // Error responses carry their body on the error stream, and getInputStream throws for
        // codes of 400 and up.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        // Stops at end of stream; in may be null when an error response has no body.
        for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        c.disconnect();
        return out.toByteArray();
    }

    /** The client's begin request (TaskRunnable case 1), with an optional sha256. */
    static JSONObject begin(int port, String name, long size, String sha) throws Exception {
        String url = "http://127.0.0.1:" + port + "/api/begin?name=" + name + "&size=" + size
                + (sha == null ? "" : "&sha256=" + sha);
        HttpURLConnection c = open(url, "POST", null);
        c.setDoOutput(true);
        // Writes an empty body so the POST is actually sent; name and size travel in the query
        // string.
        c.getOutputStream().write(new byte[0]);
        return new JSONObject(TransferClient.readResponseBody(c));
    }

    static JSONObject finish(int port, String session) throws Exception {
        return new JSONObject(new String(body(open("http://127.0.0.1:" + port + "/api/finish?session=" + session,
                "GET", null)), "UTF-8"));
    }

    static void write(OutputStream out, String s) throws Exception {
        out.write(s.getBytes("UTF-8"));
    }
}
