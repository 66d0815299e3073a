/*
 * One runnable type that carries four unrelated jobs, picked by kind, with the generic fields cast
 * to different types in each branch. Kind 0 shows a device capability step, kind 1 uploads one
 * file to a transfer server, kind 2 reports an install on the recommended apps screen, and any
 * other kind checks or downloads an app package and reports the result. The upload and download
 * branches hand UI updates to UiUtils.runOnMain, while kinds 0 and 2 set views directly.
 */
package app.apps;

import android.util.Log;

import app.network.FormatUtils;
import app.transfer.ProgressUpdateTask;
import app.transfer.StatusUpdateTask;
import app.transfer.TransferClient;
import app.transfer.TransferJob;
import app.transfer.WorkRunnable;
import app.ui.adapters.SilentProgressCallback;
import app.ui.callbacks.UiUtils;
import app.update2.AppInfo;
import app.update2.ReleaseInfo;
import app.update2.UpdateUtils;

import com.quavolix.partner.tools.DeviceCapActivity;
import com.quavolix.partner.update.RecAppsActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.jalvovia.exchange.FileSendRequest;

import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object context;
    public final int index;
    public final Object label;
    public final Object extra;
    public final Object payload;

    /**
     * Builds a kind 0 task for one step of the four-step capability display.
     */
    public TaskRunnable(DeviceCapActivity activity, int step, String title, String detail, String hint) {
        kind = 0;
        context = activity;
        index = step;
        label = title;
        extra = detail;
        payload = hint;
    }

    /**
     * Builds a kind 3 task: the set collects ids of packages that passed the checks and the
     * counter counts finished packages.
     */
    public TaskRunnable(RecAppsActivity activity, AppInfo appInfo, Set<String> set, AtomicInteger atomicInteger, int position) {
        kind = 3;
        context = activity;
        label = appInfo;
        extra = set;
        payload = atomicInteger;
        index = position;
    }

    /**
     * Generic form used for kinds 1 and 2; the label must be a String. For kind 1 context is the
     * TransferClient, label the host, extra the File, index the port and payload the
     * FileSendRequest; for kind 2 context is the RecAppsActivity, label a name, extra the AppInfo
     * and payload the list whose size scales the progress.
     */
    public TaskRunnable(Object context, String label, Object extra, int index, Object payload, int kind) {
        this.kind = kind;
        this.context = context;
        this.label = label;
        this.extra = extra;
        this.index = index;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                DeviceCapActivity act = (DeviceCapActivity) context;
                int step = index;
                String name = (String) label;
                String status = (String) extra;
                String hint = (String) payload;
                // Updates are dropped while the activity is not active, and view errors are only
                // logged, so a step update never throws out of run.
                if (act.active) {
                    try {
                        act.titleView.setText("第 " + step + " 步 / 共 4 步：" + name);
                        act.detailView.setText(status);
                        act.hintView.setText(hint);
                        act.progressBar.setProgress(step);
                    } catch (Throwable t) {
                        Log.w("EtvCap", "showStep", t);
                    }
                }
                return;
            }
            case 1: {
                String host = (String) label;
                File file = (File) extra;
                int port = index;
                FileSendRequest req = (FileSendRequest) payload;
                TransferClient client = (TransferClient) context;
                try {
                    JSONObject resp;
                    long totalSize = file.length();
                    String safeName = file.getName();
                    try { safeName = URLEncoder.encode(safeName, "UTF-8"); } catch (Exception ignored) {}
                    // The begin request announces the name and byte size; the reply gives a
                    // session and the offset the server already holds.
                    String url = TransferClient.buildUrl(port, host) + "/api/begin?name=" + safeName + "&size=" + totalSize;
                    if (totalSize >= 1073741824L) { // files of 1 GiB or more send their sha256 along
                        try {
                            String hash = TransferClient.sha256Hex(file);
                            if (hash != null) {
                                String safeHash = hash;
                                try { safeHash = URLEncoder.encode(hash, "UTF-8"); } catch (Exception ignored) {}
                                url += "&sha256=" + safeHash;
                            }
                        } catch (Throwable hashError) {
                            Log.w("TransferClient", "sha256 skip " + file.getName(), hashError);
                        }
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(new byte[0]);
                    String body = TransferClient.readResponseBody(conn);
                    conn.disconnect();
                    resp = new JSONObject(body);
                    String session = resp.optString("session");
                    // A missing or empty session ends the upload here and nothing else is sent.
                    if (session.isEmpty()) {
                        req.fail("会话建立失败");
                        return;
                    }
                    long startOffset = resp.optLong("offset", 0L);
                    boolean useProgressive = totalSize >= 1073741824L; // files of 1 GiB or more always take the ranged path
                    // The server offset is clamped into 0..totalSize, e.g. an offset of 500 for a
                    // 300-byte file becomes 300, and a negative one becomes 0.
                    long finalOffset = Math.max(0L, Math.min(startOffset, totalSize));
                    TransferJob parent = (TransferJob) req.job;
                    // A fresh upload under 1 GiB goes out in one stream; a resume or any large
                    // file goes through the chunked range loop below.
                    if (finalOffset == 0L && !useProgressive) {
                        Log.i("TransferClient", file.getName() + " 直传（" + FormatUtils.formatSize(totalSize) + "，单连接）");
                        RandomAccessFile raf = new RandomAccessFile(file, "r");
                        try {
                            client.streamFile(host, port, session, raf, totalSize, req);
                        } finally {
                            raf.close();
                        }
                    } else {
                        java.util.ArrayList<long[]> ranges = null;
                        // A resume sends the rest in file order from the offset; only a fresh
                        // large file asks scanVideoLayout for an ordered range list, and when that
                        // returns null a single range from the offset to the end is used.
                        if (finalOffset > 0L) {
                            Log.i("TransferClient", file.getName() + " 从 " + finalOffset + " 续传，按原顺序发送");
                        } else {
                            ranges = TransferClient.scanVideoLayout(file, totalSize);
                        }
                        if (ranges == null) {
                            ranges = new java.util.ArrayList<long[]>();
                            ranges.add(new long[]{finalOffset, totalSize});
                        } else {
                            Log.i("TransferClient", file.getName() + " 索引优先发送：" + TransferClient.describeRanges(ranges, totalSize));
                        }
                        RandomAccessFile raf = new RandomAccessFile(file, "r");
                        try {
                            // Chunks are at most 16 MiB and never larger than the file, with a
                            // floor of 1, e.g. a 100-byte file gets a 100-byte buffer.
                            int chunkSize = (int) Math.max(1L, Math.min((long) 16777216, Math.max(totalSize, 1L)));
                            byte[] buffer = new byte[chunkSize];
                            // sent starts at the resume offset and grows by each chunk in send
                            // order, so it tracks progress even when ranges jump around the file.
                            long sent = finalOffset;
                            java.util.Iterator<long[]> iter = ranges.iterator();
                            while (iter.hasNext()) {
                                long[] range = iter.next();
                                long pos = range[0];
                                raf.seek(pos);
                                while (pos < range[1]) {
                                    // Cancellation is checked before each chunk; returning here
                                    // still closes the file through the finally block.
                                    if (((AtomicBoolean) client.cancelFlag).get()) {
                                        req.fail("已取消");
                                        return;
                                    }
                                    int readLen = raf.read(buffer, 0, (int) Math.min((long) chunkSize, range[1] - pos));
                                    // A read of zero or fewer bytes ends only the current range,
                                    // and the loop moves on to the next one.
                                    if (readLen <= 0) break;
                                    long chunkStart = System.currentTimeMillis();
                                    TransferClient.postChunk(host, port, session, pos, buffer, readLen);
                                    // Elapsed time has a floor of 1 ms so the speed never divides
                                    // by zero; e.g. 16777216 bytes in 2000 ms gives 8388608 bytes
                                    // per second.
                                    long chunkTime = Math.max(1L, System.currentTimeMillis() - chunkStart);
                                    pos += readLen;
                                    sent += readLen;
                                    double speed = readLen * 1000.0 / chunkTime;
                                    UiUtils.runOnMain(new ProgressUpdateTask(parent.owner, req.index, sent, speed));
                                    Log.v("TransferClient", file.getName() + " " + FormatUtils.percent(sent, totalSize) + "% " + FormatUtils.formatSpeed(speed));
                                }
                            }
                        } finally {
                            raf.close();
                        }
                    }
                    // The finish request is a plain GET with shorter 6 second timeouts than the 30
                    // second begin request.
                    String finishUrl = TransferClient.buildUrl(port, host) + "/api/finish?session=" + session;
                    HttpURLConnection finishConn = (HttpURLConnection) new URL(finishUrl).openConnection();
                    finishConn.setConnectTimeout(6000);
                    finishConn.setReadTimeout(6000);
                    String finishBody = TransferClient.readResponseBody(finishConn);
                    finishConn.disconnect();
                    JSONObject finishResp = new JSONObject(finishBody);
                    if (finishResp.optBoolean("ok")) {
                        // Success needs ok true and a verified field that is either absent or
                        // true; only then is the owner's count raised, the row marked with status
                        // 1 and the latch released.
                        if (finishResp.has("verified") && !finishResp.optBoolean("verified")) {
                            req.fail("文件校验失败，请重新发送");
                        } else {
                            parent.owner.count++;
                            UiUtils.runOnMain(new StatusUpdateTask(parent.owner, req.index, 1));
                            ((CountDownLatch) req.latch).countDown();
                        }
                    } else {
                        req.fail("服务端未确认");
                    }
                } catch (Exception e) {
                    Log.w("TransferClient", "send " + file.getName(), e);
                    String msg = e.getMessage();
                    // Any exception fails the request with its message, or with a default text
                    // when the message is null.
                    req.fail(msg == null ? "发送失败" : msg);
                }
                return;
            }
            case 2: {
                RecAppsActivity act = (RecAppsActivity) context;
                String name = (String) label;
                AppInfo appInfo = (AppInfo) extra;
                ArrayList<?> result = (ArrayList<?>) payload;
                act.statusText.setText("正在后台安装 " + name + "：" + appInfo.name + "（不用点，等就行）");
                // Progress runs from 50 to 100 across the list, e.g. index 2 of 4 gives 75; the
                // max with 1 keeps an empty list from dividing by zero.
                act.updateProgressBar(50 + (index * 50 / Math.max(1, result.size())));
                return;
            }
            default: {
                RecAppsActivity act = (RecAppsActivity) context;
                // A destroyed activity skips the whole branch, including the completed counter and
                // the follow-up WorkRunnable.
                if (!act.destroyed) {
                    AppInfo appInfo = (AppInfo) label;
                    File apkFile = UpdateUtils.getApkFile(act, appInfo);
                    // One-element array passed to downloadRace as an out slot; its first element
                    // is sent with the failure report.
                    String[] errCell = new String[]{""};
                    boolean exists = apkFile.exists();
                    Set<String> validSet = (Set<String>) extra;
                    String expectedHash = appInfo.checksum;
                    long expectedSize = appInfo.size;
                    // A cached copy is used when it matches; otherwise it is downloaded and checked again
                    verify: {
                        // A cached file is reused only when its length equals the expected size
                        // and its hash matches or no expected hash is given; a mismatching copy is
                        // deleted.
                        if (exists && apkFile.length() == expectedSize) {
                            String hash = UpdateUtils.sha256Hex(apkFile);
                            if (expectedHash == null || expectedHash.length() == 0 || hash != null && hash.equalsIgnoreCase(expectedHash)) {
                                validSet.add(appInfo.id);
                                break verify;
                            }
                            apkFile.delete();
                        }
                        ReleaseInfo rel = new ReleaseInfo();
                        rel.name = appInfo.packageName;
                        rel.url = appInfo.downloadUrl;
                        rel.size = expectedSize;
                        // A download counts only if downloadRace returns true and leaves a
                        // non-empty file, which then faces the same hash rule.
                        if (UpdateUtils.downloadRace(rel, apkFile, new SilentProgressCallback(10), errCell, null, null) && apkFile.exists()
                                && apkFile.length() != 0L) {
                            String hash = UpdateUtils.sha256Hex(apkFile);
                            if (expectedHash == null || expectedHash.length() <= 0 || hash != null && hash.equalsIgnoreCase(expectedHash)) {
                                validSet.add(appInfo.id);
                                break verify;
                            }
                            apkFile.delete();
                        }
                        // Reached only when neither the cache nor the download passed; both
                        // accepting paths break out of the block and skip it.
                        UiUtils.runOnMain(new BackgroundTask(act, appInfo, errCell[0], 6));
                    }
                    AtomicInteger completed = (AtomicInteger) payload;
                    // The counter rises for passed and failed packages alike, so WorkRunnable sees
                    // every finished package together with the set of valid ones.
                    completed.incrementAndGet();
                    UiUtils.runOnMain(new WorkRunnable(act, completed, index, validSet));
                }
                return;
            }
        }
    }
}
