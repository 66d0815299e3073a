/*
 * Keeps all receive state in the sessions map. begin creates or resumes a Session and publishes
 * its size and ranges list to LocalProxyServer under the file name. chunk writes bytes at their
 * offset and merges them into that list, and finish checks the total and the hash before FileStore
 * stores the file. The ranges list is the lock these paths share, while hashAhead also locks the
 * Session for its running digest. The static fields let request threads reach screens in front,
 * and progress and results are posted through UiUtils.post. Every response carries Connection:
 * close, so each connection serves one request.
 */
package app.transfer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import app.network.FormatUtils;
import app.network.NamedDaemonThreadFactory;
import app.network.NetUtils;
import app.proxy.subscription.SubsTextBinder;
import app.ui.callbacks.UiUtils;

import device.DeviceUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 接收端 HTTP 服务（跑在 TransferService 里）。
 *
 * <ul>
 * <li>{@code /api/identity}：本机名字、地址、端口、角色，供发现、手动连接和找本机地址；</li>
 * <li>{@code /api/begin} → {@code /api/chunk}… → {@code /api/finish}：收文件，先写进缓存目录的
 * {@code <name>.part}（边收边给本地播放代理用），收齐并校验后存进接收目录；</li>
 * <li>{@code /api/caps}：本机解码能力（发送端据此决定要不要转码）；</li>
 * <li>{@code /}、{@code /box}、{@code /m}、{@code /kb}：给手机浏览器的页面，以及页面用到的下载和提交接口。</li>
 * </ul>
 *
 * 每个连接由 PayloadTask(22) 读请求行和头，再交给 {@link #route}。
 */
public final class HttpServer {
    private static final String TAG = "HttpServer";

    /** Codec capabilities as JSON; null until CapabilityTask(0) has run. */
    public static volatile String capsCache;
    /**
     * Set before the probe thread starts, so the constructor and caps() skip starting another
     * probe while one runs or after it has finished.
     */
    public static volatile boolean capsProbeStarted;
    /** The subscription screen while it is in front; text typed on the phone fills its URL box. */
    public static volatile SubsTextBinder remoteInputSink;
    /** The receive screen while it is in front; told when a transfer starts, moves and ends. */
    public static volatile InstallCallback progressListener;
    public static volatile androidx.constraintlayout.core.state.TargetCallback callback;

    /**
     * The application context when there is one, so the server holds no Activity.
     */
    public final Context context;
    public final AtomicBoolean running = new AtomicBoolean(false);
    public ServerSocket serverSocket;
    /**
     * Grows one daemon thread per concurrent connection, named http-worker-N, and reuses idle
     * ones, with no upper bound.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool(new NamedDaemonThreadFactory(0));
    /**
     * The default listening port; identity() reports whatever value this holds.
     */
    public int port = 47823;
    /** Address family of the last successful bind. */
    public boolean ipv6;
    /** Open receive sessions by id; a session lives from begin until a finish that stores it. */
    public final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** One file being received. */
    public static final class Session {
        /**
         * Hex text built in begin; chunk and finish look sessions up by it.
         */
        public final String id;
        public final String name;
        /**
         * The expected total length in bytes. chunk refuses writes past it, and finish needs
         * exactly this many bytes received.
         */
        public final long size;
        public final String sha256;
        /**
         * The <name>.part file in FileStore.getIncomingDir(), written at arbitrary offsets by
         * chunk.
         */
        public final File part;
        /** Received [start, end) ranges, merged; shared with LocalProxyServer.ranges. */
        public final List<long[]> ranges = new ArrayList<>();
        /** Running hash of the bytes [0, hashed); null when no sha256 was sent. */
        public final MessageDigest digest;
        /**
         * Guarded by the Session's own lock in hashAhead. It only moves forward, by the bytes fed
         * to the digest.
         */
        public long hashed;
        /**
         * The time of the last posted progress update, used for the 200 ms throttle in
         * reportProgress.
         */
        public long lastProgressAt;

        Session(String id, String name, long size, String sha256, File part) throws Exception {
            this.id = id;
            this.name = name;
            this.size = size;
            this.sha256 = sha256;
            this.part = part;
            // An exception from the constructor reaches begin's catch, which answers 500.
            this.digest = sha256 == null ? null : MessageDigest.getInstance("SHA-256");
        }
    }

    public HttpServer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Moves files an older version kept in the app's own download folder; runs once.
        FileStore.migrateLegacyFiles();
        // Starting the probe at construction gives it time to finish before the first /api/caps
        // request.
        if (capsCache == null && !capsProbeStarted) {
            capsProbeStarted = true;
            Thread probe = new Thread(new CapabilityTask(0), "caps-probe");
            // A daemon, so the probe does not keep the process alive.
            probe.setDaemon(true);
            probe.start();
        }
    }

    /** Binds the port on every address of the family; null when it is taken or the family is missing. */
    public ServerSocket openSocket(int port, boolean ipv6) {
        // Any failure, such as the port already being in use, closes the half-made socket and
        // returns null.
        ServerSocket s = null;
        try {
            s = new ServerSocket();
            // Set before bind, so the port can be bound again at once after a previous socket on
            // it was closed.
            s.setReuseAddress(true);
            // Binds the wildcard address of the chosen family, with a backlog of 50 pending
            // connections.
            s.bind(new InetSocketAddress(InetAddress.getByName(ipv6 ? "::" : "0.0.0.0"), port), 50);
            // ipv6 changes only on a successful bind.
            this.ipv6 = ipv6;
            return s;
        } catch (Throwable e) {
            FileStore.closeQuietly(s);
            return null;
        }
    }

    /** Plain TCP connect with a short timeout; no request is sent. */
    public static boolean probePort(int port, String host) {
        Socket s = new Socket();
        try {
            // The connect timeout is 800 ms, but host is resolved first, which may block longer.
            s.connect(new InetSocketAddress(host, port), 800);
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            try { s.close(); } catch (Throwable ignored) {}
        }
    }

    /** Reads one header line byte by byte (the body stays in the stream); "" at end of stream. */
    public static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        // Stops at LF and drops every CR, so GET / HTTP/1.1 followed by CR LF gives "GET /
        // HTTP/1.1".
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') buf.write(b);
            // A line longer than 8192 bytes is cut after 8193 bytes; the rest stays in the stream
            // and is read as the next line.
            if (buf.size() > 8192) break;
        }
        // Bytes are decoded as UTF-8 only after the whole line is read, so multi-byte characters
        // are not split.
        return buf.toString("UTF-8");
    }

    public void route(String method, String path, HashMap<String, String> params, HashMap<String, String> headers,
                      InputStream in, BufferedOutputStream out, Socket s) throws IOException {
        // Only the upload and submit routes check this; identity, finish, caps, the downloads and
        // the pages answer any method.
        boolean post = "POST".equalsIgnoreCase(method);
        // path must not be null, since a switch on a null String throws NullPointerException;
        // matching is exact, so /box/ gets 404.
        switch (path) {
            case "/api/identity":
                sendJson(out, 200, identity().toString());
                return;
            case "/api/begin":
                if (!post) break;
                begin(params, out);
                return;
            case "/api/chunk":
                if (!post) break;
                chunk(params, headers, in, out);
                return;
            case "/api/finish":
                finish(params, out);
                return;
            case "/api/caps":
                caps(out);
                return;
            case "/api/kb":
                if (!post) break;
                remoteText(headers, in, out);
                return;
            case "/api/settings":
                if (!post) break;
                settings(headers, in, out);
                return;
            case "/api/box/apk":
                boxApk(params, headers, out);
                return;
            case "/api/box/local":
                boxLocal(params, headers, out);
                return;
            case "/api/file":
                storedFile(params, headers, out);
                return;
            case "/":
            case "/index.html":
                sendHtml(out, indexPage());
                return;
            case "/box":
                sendHtml(out, boxPage());
                return;
            case "/m":
                sendHtml(out, consolePage());
                return;
            case "/kb":
                sendHtml(out, keyboardPage());
                return;
            default:
                sendText(out, 404, "Not Found");
                return;
        }
        // Only the upload and submit routes get here, when called with another method.
        sendText(out, 405, "Method Not Allowed");
    }

    // ---- identity and receiving ----

    public JSONObject identity() {
        JSONObject o = new JSONObject();
        try {
            o.put("name", DeviceUtils.getNickname());
            o.put("ip", NetUtils.getLocalAddress());
            o.put("port", port);
            o.put("role", DeviceUtils.isBravia() ? "tv" : "phone");
        } catch (Exception ignored) {}
        return o;
    }

    private void begin(HashMap<String, String> params, BufferedOutputStream out) throws IOException {
        // The sanitized name must not be null, because isEmpty() is called on it directly.
        String name = FileStore.sanitizeFileName(params.get("name"));
        // A missing or non-numeric size becomes -1 and is refused; size 0 is allowed.
        long size = parseLong(params.get("size"), -1L);
        String sha = params.get("sha256");
        // A blank sha256 means no check, the same as leaving it out.
        if (sha != null && sha.trim().isEmpty()) sha = null;
        if (name.isEmpty() || size < 0) {
            sendText(out, 400, "bad name or size");
            return;
        }
        Session ses = null;
        // A begin for the same file as an unfinished session resumes it; the client then sends
        // from the returned offset.
        for (Session x : sessions.values()) {
            // Resuming needs the same name, the same size and the same sha256 (compared
            // case-insensitively), or no sha256 on either side.
            if (x.name.equals(name) && x.size == size
                    && (sha == null ? x.sha256 == null : sha.equalsIgnoreCase(x.sha256))) {
                ses = x;
                break;
            }
        }
        if (ses == null) {
            // Another session for the same name shares the .part file, so it is dropped.
            for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
                if (it.next().name.equals(name)) it.remove();
            }
            File part = new File(FileStore.getIncomingDir(), name + ".part");
            try {
                // The id is the hex of a non-negative random long followed by the hex of
                // System.nanoTime(), so it holds only hex digits and has no separator.
                ses = new Session(Long.toHexString(random.nextLong() & Long.MAX_VALUE)
                        + Long.toHexString(System.nanoTime()), name, size, sha, part);
                RandomAccessFile raf = new RandomAccessFile(part, "rw");
                // Truncates any leftover .part from earlier, so a new session always starts from
                // zero bytes.
                raf.setLength(0L);
                raf.close();
            } catch (Exception e) {
                Log.w(TAG, "begin " + name, e);
                sendText(out, 500, "cannot create file");
                return;
            }
            sessions.put(ses.id, ses);
        }
        // Publishes the size and the very list object that chunk updates under its lock, so
        // LocalProxyServer can serve the file while it is still arriving.
        LocalProxyServer.knownLengths.put(name, size);
        LocalProxyServer.ranges.put(name, ses.ranges);
        long offset;
        synchronized (ses.ranges) {
            // The resume point is the end of the run that starts at byte 0. With ranges [0,100)
            // and [200,300) it is 100, so bytes from 100 are sent again, and the re-sent [200,300)
            // merges.
            offset = contiguousEnd(ses.ranges, 0L);
        }
        InstallCallback listener = progressListener;
        // Tells the receive screen, on the UI thread, that a transfer started.
        if (listener != null) UiUtils.post(new app.apps.InstallFinishTask(listener, size, name, 1));
        Log.i(TAG, "begin " + name + " size=" + size + " offset=" + offset);
        JSONObject o = new JSONObject();
        try {
            o.put("session", ses.id);
            o.put("offset", offset);
        } catch (Exception ignored) {}
        sendJson(out, 200, o.toString());
    }

    private void chunk(HashMap<String, String> params, HashMap<String, String> headers, InputStream in,
                       BufferedOutputStream out) throws IOException {
        // Requests without an X-Etv-Token header of 1 (header keys are looked up in lower case)
        // get 403 before any session lookup.
        if (!"1".equals(headers.get("x-etv-token"))) {
            sendText(out, 403, "Forbidden");
            return;
        }
        // A missing session parameter becomes the text null, which never equals an id, since ids
        // hold only hex digits.
        Session ses = sessions.get(String.valueOf(params.get("session")));
        if (ses == null) {
            sendText(out, 404, "no such session");
            return;
        }
        // A missing X-Offset means 0; Content-Length is required.
        long offset = parseLong(headers.get("x-offset"), 0L);
        long len = parseLong(headers.get("content-length"), -1L);
        // The chunk must fit inside the declared size: with size 1000, offset 900 and length 200
        // it ends at 1100 and is refused.
        if (offset < 0 || len < 0 || offset + len > ses.size) {
            sendText(out, 400, "bad offset or length");
            return;
        }
        long got = 0;
        // Opened per chunk and closed in finally, so concurrent chunks of one session write
        // through separate handles at their own offsets.
        RandomAccessFile raf = new RandomAccessFile(ses.part, "rw");
        try {
            raf.seek(offset);
            // Reads in 256 KiB pieces; the last read asks only for the bytes still due.
            byte[] buf = new byte[262144];
            while (got < len) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, len - got));
                if (n < 0) break;
                raf.write(buf, 0, n);
                synchronized (ses.ranges) {
                    // Each piece is recorded as soon as it is written, so the proxy and the
                    // progress report also see partial chunks.
                    addRange(ses.ranges, offset + got, offset + got + n);
                }
                got += n;
                // Signals LocalProxyServer for this name after every piece, in step with the
                // ranges update.
                LocalProxyServer.notifyWaiters(ses.name);
                reportProgress(ses);
            }
        } finally {
            raf.close();
            // Runs in finally, so bytes that arrived before a short body or an IO error are still
            // hashed in order.
            hashAhead(ses);
        }
        if (got < len) {
            // What did arrive is kept; a new begin resumes after the received bytes.
            sendText(out, 400, "short body: " + got + "/" + len);
            return;
        }
        sendJson(out, 200, "{\"ok\":true}");
    }

    private void finish(HashMap<String, String> params, BufferedOutputStream out) throws IOException {
        // finish answers every failure with 200 and ok:false in the JSON, unlike chunk's error
        // status codes.
        Session ses = sessions.get(String.valueOf(params.get("session")));
        if (ses == null) {
            sendJson(out, 200, "{\"ok\":false,\"error\":\"no such session\"}");
            return;
        }
        long have;
        synchronized (ses.ranges) {
            have = received(ses.ranges);
        }
        // addRange merges overlapping re-sends, so have counts each byte once. For size 0 the file
        // check is skipped.
        if (have != ses.size || (ses.size > 0 && !ses.part.isFile())) {
            // The session stays open, so the sender can begin again and resume.
            Log.w(TAG, "finish " + ses.name + ": " + have + "/" + ses.size);
            sendJson(out, 200, "{\"ok\":false,\"received\":" + have + "}");
            return;
        }
        boolean checked = ses.digest != null;
        if (checked) {
            hashAhead(ses);
            String hex;
            synchronized (ses) {
                // digest() returns the hash and resets the MessageDigest; the lock keeps hashAhead
                // from updating it at the same moment.
                hex = toHex(ses.digest.digest());
            }
            if (!hex.equalsIgnoreCase(ses.sha256)) {
                Log.w(TAG, "sha256 mismatch " + ses.name);
                // On a mismatch the session ends and the .part file is deleted, so a retry starts
                // from zero. The reply is ok:true with verified:false.
                drop(ses);
                ses.part.delete();
                sendJson(out, 200, "{\"ok\":true,\"verified\":false}");
                return;
            }
        }
        File saved = FileStore.saveFileToStore(ses.part, ses.name, FileStore.resolveMimeType(ses.name, null));
        // The session ends whether or not storing worked. On failure the .part file stays, but the
        // next begin truncates it.
        drop(ses);
        if (saved == null) {
            sendJson(out, 200, "{\"ok\":false,\"error\":\"store failed\"}");
            return;
        }
        // The .part file is deleted only after a successful store.
        ses.part.delete();
        Log.i(TAG, "received " + ses.name + " -> " + saved);
        InstallCallback listener = progressListener;
        if (listener != null) {
            // Tells the receive screen the name the file was stored under.
            UiUtils.post(new androidx.constraintlayout.motion.widget.PayloadTask(26, listener, saved.getName()));
        }
        JSONObject o = new JSONObject();
        try {
            o.put("ok", true);
            if (checked) o.put("verified", true);
            o.put("name", saved.getName());
        } catch (Exception ignored) {}
        sendJson(out, 200, o.toString());
    }

    private void drop(Session ses) {
        sessions.remove(ses.id);
        LocalProxyServer.ranges.remove(ses.name);
        LocalProxyServer.knownLengths.remove(ses.name);
        // Signals LocalProxyServer after its entries for this name are removed.
        LocalProxyServer.notifyWaiters(ses.name);
    }

    private static void reportProgress(Session ses) {
        InstallCallback listener = progressListener;
        long now = System.currentTimeMillis();
        // Allows at most one update per 200 ms per session, so chunks arriving every 50 ms give
        // about five updates a second.
        if (listener == null || now - ses.lastProgressAt < 200L) return;
        ses.lastProgressAt = now;
        long have;
        synchronized (ses.ranges) {
            have = received(ses.ranges);
        }
        // Posted to the UI thread with the received bytes and the total size.
        UiUtils.post(new app.apps.ProgressUpdateTask(listener, have, ses.size, 1));
    }

    /** Hashes whatever has arrived in order after the bytes already hashed, so finish has little left to do. */
    private static void hashAhead(Session ses) {
        if (ses.digest == null) return;
        // The lock order is the Session, then its ranges. Elsewhere in this class ranges is locked
        // alone, so the two locks cannot wait on each other.
        synchronized (ses) {
            long end;
            synchronized (ses.ranges) {
                // SHA-256 must see bytes in order, so only the run that contains hashed counts.
                // With ranges [0,500) and hashed 200, end is 500 and 300 bytes get hashed; a hole
                // at hashed gives end equal to hashed and nothing to do.
                end = contiguousEnd(ses.ranges, ses.hashed);
            }
            if (end <= ses.hashed) return;
            try (RandomAccessFile raf = new RandomAccessFile(ses.part, "r")) {
                raf.seek(ses.hashed);
                byte[] buf = new byte[262144];
                while (ses.hashed < end) {
                    int n = raf.read(buf, 0, (int) Math.min(buf.length, end - ses.hashed));
                    // A short file stops the loop, and hashed then records exactly what was fed to
                    // the digest.
                    if (n <= 0) break;
                    ses.digest.update(buf, 0, n);
                    ses.hashed += n;
                }
            } catch (IOException e) {
                // A read error is only logged; hashing resumes from hashed on a later call.
                Log.w(TAG, "hash " + ses.name, e);
            }
        }
    }

    /** Adds [start, end) and merges it with every range it touches. Caller holds the list's lock. */
    public static void addRange(List<long[]> list, long start, long end) {
        if (end <= start) return;
        for (Iterator<long[]> it = list.iterator(); it.hasNext(); ) {
            long[] r = it.next();
            // Inclusive comparisons also merge ranges that only touch: with [0,100) and [200,300)
            // present, adding [100,200) removes both and adds [0,300).
            if (r[1] >= start && r[0] <= end) {
                start = Math.min(start, r[0]);
                end = Math.max(end, r[1]);
                it.remove();
            }
        }
        // The list is not kept sorted; the merged range goes to the end.
        list.add(new long[]{start, end});
    }

    /** End of the received run that covers pos, or pos when pos has not arrived. */
    public static long contiguousEnd(List<long[]> list, long pos) {
        for (long[] r : list) {
            // Ranges are half-open, so a pos equal to a range's end is outside it; since touching
            // ranges are merged, no run begins exactly there.
            if (pos >= r[0] && pos < r[1]) return r[1];
        }
        return pos;
    }

    public static long received(List<long[]> list) {
        long sum = 0;
        // This is a valid byte count because addRange leaves the ranges disjoint.
        for (long[] r : list) sum += r[1] - r[0];
        return sum;
    }

    // ---- codec capabilities, phone typing, settings ----

    private void caps(BufferedOutputStream out) throws IOException {
        if (capsCache == null && !capsProbeStarted) {
            capsProbeStarted = true;
            new Thread(new CapabilityTask(0), "caps-probe").start();
        }
        // The probe takes a moment after start; a sender asking that early waits for it.
        for (int i = 0; i < 50 && capsCache == null; i++) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                break;
            }
        }
        String caps = capsCache;
        // Returns {} when the probe has not finished, so the sender gets an empty capability set.
        sendJson(out, 200, caps == null ? "{}" : caps);
    }

    /** Text typed on the phone's /kb page goes to whatever on the TV asked for it. */
    private void remoteText(HashMap<String, String> headers, InputStream in, BufferedOutputStream out) throws IOException {
        if (!"1".equals(headers.get("x-etv-token"))) {
            sendText(out, 403, "Forbidden");
            return;
        }
        // A body above 64 KiB, one without Content-Length, or one cut short is refused.
        byte[] body = readBody(in, headers, 64 * 1024);
        if (body == null) {
            sendText(out, 400, "bad body");
            return;
        }
        // Trimmed, so a body of only whitespace counts as empty.
        String text = new String(body, "UTF-8").trim();
        if (text.isEmpty()) {
            sendJson(out, 200, "{\"ok\":false,\"error\":\"empty\"}");
            return;
        }
        androidx.transition.TypingDialog dialog = TransferState.dialogHolder;
        SubsTextBinder subs = remoteInputSink;
        MessageListener listener = TransferState.messageListener;
        // The order is the open typing dialog, then the subscription screen, then the message
        // listener, and only the first one present gets the text.
        boolean delivered = true;
        if (dialog != null) {
            // The typing dialog that showed the QR code takes the text and closes.
            dialog.deliver(text);
        } else if (subs != null) {
            UiUtils.post(new androidx.constraintlayout.helper.widget.TargetTask(text, 10));
        } else if (listener != null) {
            UiUtils.post(new androidx.constraintlayout.motion.widget.PayloadTask(27, listener, text));
        } else {
            delivered = false;
        }
        // ok:false tells the page that nothing on the TV was waiting for text.
        sendJson(out, 200, "{\"ok\":" + delivered + "}");
    }

    private void settings(HashMap<String, String> headers, InputStream in, BufferedOutputStream out) throws IOException {
        if (!"1".equals(headers.get("x-etv-token"))) {
            sendText(out, 403, "Forbidden");
            return;
        }
        // The limit is 1 MiB; the body is handed to FileStore as an in-memory stream.
        byte[] body = readBody(in, headers, 1024 * 1024);
        if (body == null || body.length == 0) {
            sendText(out, 400, "bad body");
            return;
        }
        File saved = FileStore.saveSettingsFile(new ByteArrayInputStream(body));
        sendJson(out, 200, saved == null ? "{\"ok\":false}" : "{\"ok\":true}");
    }

    // ---- downloads for the phone's browser ----

    private void boxApk(HashMap<String, String> params, HashMap<String, String> headers, BufferedOutputStream out)
            throws IOException {
        String pkg = params.get("pkg");
        File apk = null;
        try {
            // An unknown or null package throws and is caught, which ends in 404. sourceDir is the
            // installed base APK.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pkg, 0);
            if (ai.sourceDir != null) apk = new File(ai.sourceDir);
        } catch (Throwable ignored) {
        }
        if (apk == null || !apk.isFile()) {
            sendText(out, 404, "Not Found");
            return;
        }
        // The file is offered as <pkg>.apk; the Range header lets a download resume.
        sendStream(out, new FileInputStream(apk), apk.length(),
                "application/vnd.android.package-archive", pkg + ".apk", headers.get("range"));
    }

    private void boxLocal(HashMap<String, String> params, HashMap<String, String> headers, BufferedOutputStream out)
            throws IOException {
        String name = params.get("file");
        // With no separators and no .., the name can only address a direct child of files/apk, so
        // ../x gets 400.
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            sendText(out, 400, "Bad Request");
            return;
        }
        File f = new File(new File(context.getFilesDir(), "apk"), name);
        if (!f.isFile()) {
            sendText(out, 404, "Not Found");
            return;
        }
        sendStream(out, new FileInputStream(f), f.length(),
                "application/vnd.android.package-archive", name, headers.get("range"));
    }

    private void storedFile(HashMap<String, String> params, HashMap<String, String> headers, BufferedOutputStream out)
            throws IOException {
        FileEntry e = FileStore.findFileEntry(params.get("name"));
        InputStream in = null;
        try {
            if (e != null) in = FileStore.openEntryStream(e);
        } catch (IOException ignored) {
        }
        if (in == null) {
            sendText(out, 404, "Not Found");
            return;
        }
        // Entries whose size is 0 or less fall back to the file's length, or to 0 when only a URI
        // reaches the file.
        long size = e.size > 0 ? e.size : (e.file != null ? e.file.length() : 0L);
        sendStream(out, in, size, FileStore.resolveMimeType(e.name, null), e.name, headers.get("range"));
    }

    /** Sends length bytes of in (closed afterwards), or the part a "bytes=a-b" / "bytes=-n" Range asks for. */
    private static void sendStream(BufferedOutputStream out, InputStream in, long length, String mime,
                                   String downloadName, String range) throws IOException {
        try {
            // The defaults cover the whole file: with length 1000, start is 0 and end is 999.
            long start = 0, end = length - 1;
            boolean partial = false;
            // Only a single bytes= range is honoured. A list with a comma, another unit or no dash
            // gets the full 200 response.
            if (range != null && range.toLowerCase(Locale.US).startsWith("bytes=") && range.indexOf(',') < 0) {
                String spec = range.substring(6).trim();
                int dash = spec.indexOf('-');
                if (dash >= 0) {
                    String a = spec.substring(0, dash).trim();
                    String b = spec.substring(dash + 1).trim();
                    // Suffix form: bytes=-100 on 1000 bytes starts at 900, and a suffix longer
                    // than the file starts at 0. -0 or non-numeric text is ignored.
                    if (a.isEmpty()) {
                        long n = parseLong(b, -1L);
                        if (n > 0) {
                            start = Math.max(0L, length - n);
                            partial = true;
                        }
                    } else {
                        start = parseLong(a, 0L);
                        // An end past the file is clamped, so bytes=0-99999 on 1000 bytes ends at
                        // 999; an open end, as in bytes=200-, keeps 999.
                        if (!b.isEmpty()) end = Math.min(end, parseLong(b, end));
                        partial = true;
                    }
                }
                // A start at or beyond the length, or after the end, gets 416 with the total size,
                // as bytes=1500- on 1000 bytes does.
                if (partial && (start >= length || start > end)) {
                    out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                    return;
                }
            }
            // The count is inclusive, so 200 to 999 is 800 bytes; an empty file without a range
            // gives 0.
            long count = Math.max(0L, end - start + 1);
            StringBuilder h = new StringBuilder();
            h.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            if (partial) h.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
            h.append("Content-Type: ").append(mime).append("\r\n");
            h.append("Content-Length: ").append(count).append("\r\n");
            // filename* with percent-encoded UTF-8 keeps non-ASCII names. URLEncoder writes spaces
            // as +, which is turned into %20.
            h.append("Content-Disposition: attachment; filename*=UTF-8''")
                    .append(URLEncoder.encode(downloadName, "UTF-8").replace("+", "%20")).append("\r\n");
            h.append("Accept-Ranges: bytes\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n");
            out.write(h.toString().getBytes("UTF-8"));
            long skip = start;
            // Skips to start; if the stream cannot skip, the response ends after the headers with
            // no body.
            while (skip > 0) {
                long n = in.skip(skip);
                if (n <= 0) return;
                skip -= n;
            }
            byte[] buf = new byte[65536];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n <= 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        } finally {
            // The input is closed on every path, including the 416 reply.
            FileStore.closeQuietly(in);
        }
    }

    // ---- pages ----

    private String pageHead(String title, String css) {
        // The shared page head: the theme CSS passed in supplies custom properties such as --wb
        // and --wt, and the title is HTML-escaped.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + FileStore.escapeHtml(title) + "</title><style>" + css
                + "body{margin:0;padding:16px;background:var(--wb);color:var(--wt);font-family:sans-serif;}"
                + "h2{margin:8px 0 4px;color:var(--wh,var(--wt));}"
                + ".tip{color:var(--wm);font-size:14px;margin:6px 0 14px;}"
                + "a.row{display:block;padding:14px;margin:8px 0;background:var(--wc);border:1px solid var(--wbd);"
                + "border-radius:10px;color:var(--wt);text-decoration:none;}"
                + ".n{font-size:17px;font-weight:bold;}.s{font-size:13px;color:var(--wm);margin-top:4px;}"
                + "textarea{width:100%;box-sizing:border-box;min-height:120px;font-size:18px;padding:10px;"
                + "background:var(--wib,var(--wf));color:var(--wt);border:1px solid var(--wbd);border-radius:10px;}"
                + "button{width:100%;margin-top:12px;padding:14px;font-size:18px;font-weight:bold;border:0;"
                + "border-radius:10px;background:var(--wa);color:var(--woa);}"
                + "#st{margin-top:10px;font-size:15px;color:var(--wm);}"
                + "</style></head><body>";
    }

    private String indexPage() {
        String name = DeviceUtils.getNickname();
        return pageHead(name, FileStore.themeCss(context))
                + "<h2>" + FileStore.escapeHtml(name) + "</h2>"
                + "<div class=\"tip\">手机和电视连在同一个 Wi-Fi 下就能用</div>"
                + "<a class=\"row\" href=\"/box\"><div class=\"n\">下载电视上的东西</div>"
                + "<div class=\"s\">应用安装包、收到的文件</div></a>"
                + "<a class=\"row\" href=\"/kb\"><div class=\"n\">在手机上打字</div>"
                + "<div class=\"s\">电视上要输入文字时，在这里打好发过去</div></a>"
                + "<a class=\"row\" href=\"/m\"><div class=\"n\">手机遥控页</div></a>"
                + "</body></html>";
    }

    private String boxPage() {
        StringBuilder sb = new StringBuilder(4096);
        String name = DeviceUtils.getNickname();
        sb.append(pageHead("电视上的东西", FileStore.themeCss(context)));
        sb.append("<h2>").append(FileStore.escapeHtml(name)).append(" 上的东西</h2>");
        sb.append("<div class=\"tip\">点一下就下载到手机</div>");
        // Each row links to the item's href, which is escaped like every other text value.
        ArrayList<BoxFile> rows = FileStore.listBoxFiles(context);
        for (BoxFile d : rows) {
            sb.append("<a class=\"row\" href=\"").append(FileStore.escapeHtml(d.href)).append("\">")
                    .append("<div class=\"n\">").append(FileStore.escapeHtml(d.name)).append("</div>")
                    .append("<div class=\"s\">").append(FileStore.escapeHtml(d.description)).append(" · ")
                    .append(FileStore.escapeHtml(FormatUtils.formatBytes(d.size))).append("</div></a>");
        }
        if (rows.isEmpty()) sb.append("<div class=\"tip\">电视上还没有能下载的东西</div>");
        return sb.append("</body></html>").toString();
    }

    private String consolePage() {
        StringBuilder sb = new StringBuilder(4096);
        String name = DeviceUtils.getNickname();
        sb.append(pageHead("手机遥控", FileStore.themeCss(context)));
        sb.append("<h2>").append(FileStore.escapeHtml(name)).append("</h2>");
        // Rows follow the order of FileStore.tabNames; tabs other than these four get no row.
        for (String tab : FileStore.tabNames) {
            String title = FileStore.getTabTitle(tab);
            if ("transfer".equals(tab)) {
                sb.append("<a class=\"row\" href=\"/box\"><div class=\"n\">").append(FileStore.escapeHtml(title))
                        .append("</div><div class=\"s\">下载电视上的应用和文件</div></a>");
            } else if ("subs".equals(tab) || "install".equals(tab)) {
                sb.append("<a class=\"row\" href=\"/kb\"><div class=\"n\">").append(FileStore.escapeHtml(title))
                        .append("</div><div class=\"s\">在电视上打开这一页，再在手机上把网址打好发过去</div></a>");
            } else if ("settings".equals(tab)) {
                // A div rather than a link, because the row holds a file picker and a button.
                sb.append("<div class=\"row\" style=\"display:block;padding:14px;margin:8px 0;background:var(--wc);"
                        + "border:1px solid var(--wbd);border-radius:10px;\"><div class=\"n\">")
                        .append(FileStore.escapeHtml(title)).append("</div>")
                        .append("<div class=\"s\">把导出的设置文件传到电视上</div>")
                        .append("<input type=\"file\" id=\"sf\" accept=\".json,application/json\">")
                        .append("<button onclick=\"up()\">传到电视</button><div id=\"st\"></div></div>");
            }
        }
        // The script posts the chosen file as the raw body, with the token header that settings()
        // checks.
        sb.append("<script>function up(){var f=document.getElementById('sf').files[0];var st=document.getElementById('st');"
                + "if(!f){st.textContent='先选一个设置文件';return;}"
                + "fetch('/api/settings',{method:'POST',headers:{'X-Etv-Token':'1'},body:f})"
                + ".then(function(r){return r.json();}).then(function(j){st.textContent=j.ok?'已存到电视上':'没存上，再试一次';})"
                + ".catch(function(){st.textContent='连不上电视';});}</script>");
        return sb.append("</body></html>").toString();
    }

    private String keyboardPage() {
        // The title falls back from TransferState.title to statusText to a fixed prompt; the tip
        // falls back from message to addressText to empty.
        String title = TransferState.title;
        if (title == null || title.isEmpty()) title = TransferState.statusText;
        if (title == null || title.isEmpty()) title = "在手机上打字";
        String msg = TransferState.message;
        if (msg == null || msg.isEmpty()) msg = TransferState.addressText;
        if (msg == null) msg = "";
        // Uses the compact theme CSS. The script sends plain UTF-8 text with the token header that
        // remoteText() checks.
        return pageHead(title, FileStore.compactThemeCss(context))
                + "<h2>" + FileStore.escapeHtml(title) + "</h2>"
                + "<div class=\"tip\">" + FileStore.escapeHtml(msg) + "</div>"
                + "<textarea id=\"t\" placeholder=\"在这里输入\"></textarea>"
                + "<button onclick=\"send()\">发到电视</button><div id=\"st\"></div>"
                + "<script>function send(){var t=document.getElementById('t').value;var st=document.getElementById('st');"
                + "if(!t.trim()){st.textContent='还没输入内容';return;}"
                + "fetch('/api/kb',{method:'POST',headers:{'X-Etv-Token':'1','Content-Type':'text/plain;charset=utf-8'},body:t})"
                + ".then(function(r){return r.json();}).then(function(j){st.textContent=j.ok?'已发到电视':'电视上没有打开输入框';})"
                + ".catch(function(){st.textContent='连不上电视';});}</script>"
                + "</body></html>";
    }

    // ---- plumbing ----

    private static byte[] readBody(InputStream in, HashMap<String, String> headers, int max) throws IOException {
        long len = parseLong(headers.get("content-length"), -1L);
        // A missing Content-Length (-1) or one above max gives null; a length of 0 gives an empty
        // array.
        if (len < 0 || len > max) return null;
        byte[] body = new byte[(int) len];
        int got = 0;
        while (got < len) {
            int n = in.read(body, got, (int) len - got);
            // End of stream before len bytes also gives null.
            if (n < 0) return null;
            got += n;
        }
        return body;
    }

    private static long parseLong(String s, long def) {
        if (s == null) return def;
        try {
            // Trims first, so " 42 " gives 42.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        // %02x formats a Byte as unsigned, so -1 becomes ff and 10 becomes 0a.
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    public static void sendJson(BufferedOutputStream out, int code, String json) throws IOException {
        send(out, code, "application/json; charset=utf-8", json.getBytes("UTF-8"));
    }

    public static void sendText(BufferedOutputStream out, int code, String text) throws IOException {
        send(out, code, "text/plain; charset=utf-8", text.getBytes("UTF-8"));
    }

    public static void sendHtml(BufferedOutputStream out, String html) throws IOException {
        send(out, 200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
    }

    public static void send(BufferedOutputStream out, int code, String type, byte[] body) throws IOException {
        String reason;
        // Only these codes get their own reason phrase, and 500 or any other code goes out as
        // Error. 206 and 416 are written by sendStream.
        switch (code) {
            case 200: reason = "OK"; break;
            case 400: reason = "Bad Request"; break;
            case 403: reason = "Forbidden"; break;
            case 404: reason = "Not Found"; break;
            case 405: reason = "Method Not Allowed"; break;
            default: reason = "Error";
        }
        // Content-Length is the byte count of the encoded body, and Connection: close ends the
        // connection after this one response.
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(body);
    }
}
