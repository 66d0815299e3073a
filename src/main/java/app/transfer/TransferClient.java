/*
 * Sends files to a receiving device over plain HTTP. streamFile posts a whole file from offset 0
 * to /api/chunk, and postChunk posts one byte range with its X-Offset. scanVideoLayout works out a
 * send order for large MP4/MOV/M4V files whose moov box sits after mdat. fetchIdentity reads
 * /api/identity through readResponseBody, which caps the body at 8 MB. All URLs come from
 * buildUrl, and streamFile checks the shared cancelFlag before every buffer.
 */
package app.transfer;

import android.util.Log;

import app.apps.SortComparator;
import app.network.NetUtils;
import app.ui.callbacks.UiUtils;
import app.text.StringUtils;

import com.quavolix.partner.transfer.SendActivity;

import net.jalvovia.exchange.FileSendRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 发送端:连接接收端，把照片/视频发过去。
 */
public final class TransferClient {

    /** 取消标志(AtomicBoolean)，或用来上报进度的 SendActivity。 */
    public final Object cancelFlag;
    /**
     * Comparator used by scanVideoLayout to sort its range list before the gap-filling walk.
     */
    public static final SortComparator rangeOrder =
            new SortComparator(3);

    /**
     * Starts with an unset flag; setting it to true makes streamFile throw before writing its next
     * buffer.
     */
    public TransferClient() {
        this.cancelFlag = new AtomicBoolean(false);
    }

    public TransferClient(SendActivity activity) {
        this.cancelFlag = activity;
    }
    
    /**
     * Clamps to 0..100 before posting to the UI thread, so 150 becomes 100 and -5 becomes 0.
     */
    public void setProgress(int progress) {
        if (progress < 0) progress = 0; else {
			if (progress > 100) progress = 100;
		}

        UiUtils.runOnUi(new androidx.core.content.res.NumberTask(this, progress, 4));
    }

    /**
     * Sends the whole file as one POST body in 256 KB reads, reporting progress through req's job
     * owner and index, and throws on cancel or a non-2xx reply.
     */
    public void streamFile(String host, int port, String sessionId, RandomAccessFile file, long fileSize, FileSendRequest req) throws IOException {
        URL url = new URL(buildUrl(port, host) + "/api/chunk?session=" + sessionId);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(30_000);
        conn.setReadTimeout(30_000);
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setRequestProperty("X-Etv-Token", "1");
        conn.setRequestProperty("X-Offset", String.valueOf(0));
        // Declares the body length up front, so HttpURLConnection streams the body instead of
        // buffering the whole file in memory.
        conn.setFixedLengthStreamingMode((int)fileSize);
        
        try {
            OutputStream out = conn.getOutputStream();
            byte[] buffer = new byte[262144];
            long totalWritten = 0;
            long lastReportTime = System.currentTimeMillis();
            long lastReportSize = 0;
        
            // The body is declared as starting at offset 0, so the handle is rewound in case
            // earlier use moved it.
            file.seek(0);
        
            while (totalWritten < fileSize) {
                // 检查取消标志
                if (((AtomicBoolean)cancelFlag).get()) {
                    // On cancel the connection is dropped and the throw fails this file, so the caller
                    // never reaches /api/finish.
                    conn.disconnect();
                    throw new IOException("\u5df2\u53d6\u6d88");
                }
            
                // Caps the last read so nothing past fileSize is sent; for 600,000 bytes the reads
                // are 262,144, 262,144 and 75,712.
                int bytesRead = file.read(buffer, 0, (int)Math.min(buffer.length, fileSize - totalWritten));
                // A return of -1 at end of file ends the loop.
                if (bytesRead <= 0) break;
            
                out.write(buffer, 0, bytesRead);
                totalWritten += bytesRead;
            
                // 每写入4MB或达到结尾，上报进度
                if (totalWritten - lastReportSize >= 4*1024*1024 || totalWritten >= fileSize) {
                    long elapsed = System.currentTimeMillis() - lastReportTime;
                    // lastReportTime is set once before the loop, so this is the average since the
                    // start: 8,388,608 bytes after 2000 ms gives 4,194,304 bytes per second.
                    double speed = elapsed > 0 ? (totalWritten * 1000.0) / elapsed : 0;
                    UiUtils.runOnUi(new ProgressUpdateTask(((TransferJob) req.job).owner, req.index, totalWritten, speed));
                    lastReportSize = totalWritten;
                }
            }
        
            out.flush();
        
            // Blocks until the receiver answers, and any status outside 200..299 becomes an
            // IOException carrying the code.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException(StringUtils.concat(code, "stream rejected: "));
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Opens one connection per chunk and sends the first len bytes of data; X-Offset tells the
     * receiver where they belong in the file.
     */
    public static void postChunk(String host, int port, String sessionId, long offset, byte[] data, int len) throws IOException {
        URL url = new URL(buildUrl(port, host) + "/api/chunk?session=" + sessionId);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(30_000);
        conn.setReadTimeout(30_000);
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setRequestProperty("X-Offset", String.valueOf(offset));
        conn.setRequestProperty("X-Etv-Token", "1");
        conn.setFixedLengthStreamingMode(len);
        
        try {
            OutputStream out = conn.getOutputStream();
            try {
                out.write(data, 0, len);
                out.flush();
            } finally {
                // The stream is closed before getResponseCode so the request body is complete when
                // the status is read.
                out.close();
            }
        
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException(StringUtils.concat(code, "chunk rejected: "));
            }
        } finally {
            conn.disconnect();
        }
    }

    // 扫描 mp4 的 box 结构:moov 在 mdat 之后时，先发 mdat 之前的部分、moov 和 mdat 开头一段，
    // 其余部分按顺序补发。不适用时返回 null。
    public static ArrayList scanVideoLayout(File file, long size) {
        // Files under 8,388,608 bytes get no plan and are sent in their original order.
        if (size < 8 * 1024 * 1024) return null;
        try {
            String ext = "";
            String nm = file.getName();
            String nml = nm == null ? "" : file.getName().toLowerCase(Locale.US);
            int dot = nml.lastIndexOf('.');
            if (dot >= 0) ext = nml.substring(dot + 1);
            // Matches on the lower-cased extension only, so "CLIP.MOV" qualifies.
            boolean media = "mp4".equals(ext) || "mov".equals(ext) || "m4v".equals(ext);
            if (!media) return null;
            RandomAccessFile read = new RandomAccessFile(file, "r");
            try {
                long moovOff = -1, moovLen = 0, mdatOff = -1, mdatLen = 0;
                long pos = 0;
                // Walks at most 64 top-level boxes, each starting with a 4-byte big-endian size
                // followed by a 4-character type.
                for (int n = 0; n < 64 && pos + 8 <= size; n++) {
                    read.seek(pos);
                    byte[] head = new byte[8];
                    if (read.read(head) != 8) return null;
                    long box = ((head[0] & 0xffL) << 24) | ((head[1] & 0xffL) << 16)
                            | ((head[2] & 0xffL) << 8) | (head[3] & 0xffL);
                    String kind = new String(head, 4, 4, "ISO-8859-1");
                    // A size of 1 means a 64-bit size follows, and anything under 16 is rejected
                    // because the header alone is 16 bytes.
                    if (box == 1) {
                        byte[] ext64 = new byte[8];
                        if (read.read(ext64) != 8) return null;
                        long big = 0;
                        for (int i = 0; i < 8; i++) big = (big << 8) | (ext64[i] & 0xff);
                        if (big < 16) return null;
                        box = big;
                    } else if (box == 0) {
                        box = size - pos;
                    }
                    // A box smaller than a header or running past the end rejects the whole plan.
                    if (box < 8 || box > size - pos) return null;
                    if ("moov".equals(kind)) { moovOff = pos; moovLen = box; }
                    else if ("mdat".equals(kind)) { mdatOff = pos; mdatLen = box; }
                    pos += box;
                    if (moovOff >= 0 && mdatOff >= 0) break;
                }
                if (moovOff < 0 || moovLen <= 0 || mdatOff < 0 || mdatLen <= 0) return null;
                // When moov already precedes mdat, the file is sent in its original order.
                if (moovOff < mdatOff) return null;
                long head = 2 * 1024 * 1024;
                ArrayList segs = new ArrayList();
                ArrayList ranges = new ArrayList();
                // With mdat at 32 (length 90,000,000) and moov at 90,000,032, the first three
                // segments are [0,32), the moov range, then [32,2,097,184).
                addRange(segs, ranges, 0, mdatOff);
                addRange(segs, ranges, moovOff, moovOff + moovLen);
                // Only the first 2,097,152 bytes of mdat go early; the rest is filled in by the
                // walk below.
                addRange(segs, ranges, mdatOff, Math.min(mdatOff + mdatLen, mdatOff + head));
                Collections.sort(ranges, rangeOrder);
                long prev = 0;
                for (Iterator it = ranges.iterator(); it.hasNext();) {
                    long[] r = (long[])it.next();
                    // Skips ranges already covered, and adds any uncovered stretch before the next
                    // range as its own segment.
                    if (r[1] <= prev) continue;
                    if (r[0] > prev) segs.add(new long[]{prev, r[0]});
                    prev = r[1];
                }
                // Whatever lies after the last covered byte is sent last.
                if (prev < size) segs.add(new long[]{prev, size});
                return segs.isEmpty() ? null : segs;
            } finally {
                read.close();
            }
        } catch (Throwable e) {
            Log.w("TransferClient", "视频结构扫描失败，按原顺序发送", e);
            return null;
        }
    }

    /**
     * Stores separate arrays in the two lists, so sorting ranges never reorders out; an empty
     * range such as [0,0) is dropped.
     */
    public static void addRange(ArrayList out, ArrayList ranges, long start, long end) {
        if (end <= start) return;
        out.add(new long[]{start, end});
        ranges.add(new long[]{start, end});
    }

    /**
     * Uses 6-second timeouts and returns null on any failure, including a non-2xx status, an
     * oversized body or invalid JSON.
     */
    public static JSONObject fetchIdentity(int port, String host) {
        try {
            String url = buildUrl(port, host) + "/api/identity";
            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setConnectTimeout(6000); conn.setReadTimeout(6000);
            String body;
            try { body = readResponseBody(conn); } finally { conn.disconnect(); }
            return new JSONObject(body);
        } catch (Exception e) { return null; }
    }

    /**
     * Two segments of a 90,500,032-byte file print as "[0,32) → [90000032,90500032) 共 90500032
     * 字节".
     */
    public static String describeRanges(ArrayList segs, long size) {
        StringBuilder out = new StringBuilder();
        for (Iterator it = segs.iterator(); it.hasNext();) {
            long[] seg = (long[])it.next();
            if (out.length() > 0) out.append(" → ");
            out.append('[').append(seg[0]).append(',').append(seg[1]).append(')');
        }
        return out.append(" 共 ").append(size).append(" 字节").toString();
    }

    /**
     * Hashes the file in 64 KB reads and returns 64 lowercase hex characters, or null on any
     * error.
     */
    public static String sha256Hex(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            try (FileInputStream in = new FileInputStream(file)) {
                for (int read; (read = in.read(buffer)) > 0; ) digest.update(buffer, 0, read);
            }
            byte[] bytes = digest.digest();
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            // The formatter treats a negative byte as unsigned, so -1 prints as "ff".
            for (byte b : bytes) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Throwable e) {
            Log.w("TransferClient", "sha256 " + file.getName(), e);
            return null;
        }
    }

    public static String buildUrl(int port, String host) {
        return "http://" + NetUtils.formatHost(host) + ":" + port;
    }

    /** 读响应体，超过 8MB 时中止。 */
    public static String readResponseBody(HttpURLConnection conn) throws IOException {
        // The status is checked before any body is read, so error pages are never returned as
        // text.
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) throw new IOException(StringUtils.concat(code, "http "));
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int total = 0, n;
        try {
            while ((n = in.read(chunk)) > 0) {
                total += n;
                // Counts bytes before buffering them, so reading stops as soon as the total passes
                // 8,388,608.
                if (total > 8 * 1024 * 1024) throw new IOException("对端返回的数据太大，已中止");
                buf.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(buf.toByteArray(), "UTF-8");
    }
}
