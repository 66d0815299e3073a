/*
 * Runs one of several jobs, picked by kind, against a host screen and two payload objects whose
 * types depend on that kind. Kinds 0, 1 and 7 and the default case do blocking work: file
 * deletion, HTTP download, a reachability check and a release download. They hand their results
 * back through UiUtils.post. Kinds 2 to 6 set views directly, so they must run on the main thread.
 * host, value and extra are cast without checks in each case, so pairing the wrong objects with a
 * kind throws ClassCastException when run() executes.
 */
package app.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavolix.partner.tools.PushInstallActivity;
import com.quavolix.partner.transfer.ScanActivity;
import com.quavolix.partner.transfer.SendActivity;
import com.quavolix.partner.ui.AboutActivity;
import com.quavolix.partner.ui.ScanConsoleActivity;
import com.quavolix.partner.update.RecAppsActivity;
import com.quavolix.partner.update.UpdateActivity;
import com.quavolix.partner.update.UpdateDetailActivity;

import app.common.ScreenHolder;
import app.network.NetUtils;
import app.transfer.Device;
import app.transfer.FileStore;
import app.ui.callbacks.UiUtils;
import app.update2.AppInfo;
import app.update2.ReleaseInfo;
import app.update2.UiUpdateTask;
import app.update2.UpdateUtils;
import app.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the job in run(): 0 is cleanup, 1 is the pushed download, 2 to 6 update a screen, 7
     * is the update reachability check, and any other value runs the release download.
     */
    public final int kind;
    /**
     * The screen the job reports to; value and extra carry the per-kind inputs, such as the item
     * list and Context for kind 0 or the file name and URL for kind 1.
     */
    public final Object host;
    public final Object value;
    public final Object extra;
    @Override
    public final void run() { switch (kind) {
        // Deletes the checked items in three phases by category (1, then 2, then 3), then rescans
        // for folders the deletions left empty; every deletion adds to the one shared stats
        // object.
        case 0: {
            ScreenHolder address = (ScreenHolder) host;
            ArrayList<ApkItem> targets = (ArrayList<ApkItem>) value;
            CleanupStats stats = new CleanupStats();
            try {
                UiUtils.post(new androidx.constraintlayout.motion.widget.PayloadTask(address, 1, "正在清安装包…"));
                for (ApkItem item : targets) {
                    if (item.checked && item.getCategory() == 1) CleanupScanner.deleteItem((Context) extra, item, stats);
                }
                UiUtils.post(new androidx.constraintlayout.motion.widget.PayloadTask(address, 2, "正在清临时文件…"));
                for (ApkItem item : targets) {
                    if (item.checked && item.getCategory() == 2) CleanupScanner.deleteItem((Context) extra, item, stats);
                }
                UiUtils.post(new androidx.constraintlayout.motion.widget.PayloadTask(address, 3, "正在找空文件夹…"));
                HashSet<String> handled = new HashSet();
                for (ApkItem item : targets) {
                    if (item.getCategory() != 3) continue;
                    // Duplicate keys are dropped before the checked test, and unchecked folders
                    // are recorded too, so a later rescan never deletes a folder with a key the
                    // user left unchecked.
                    if (!handled.add(item.getKey())) continue;
                    if (item.checked) CleanupScanner.deleteItem((Context) extra, item, stats);
                }
                // Up to three rescans, because deleting an empty folder can leave its parent
                // empty; each round deletes every folder with a new key, checked or not.
                for (int round = 0; round < 3; ++round) {
                    UiUtils.post(new androidx.constraintlayout.motion.widget.PayloadTask(address, 3, "正在找空文件夹（第 " + (round + 1) + " 轮）…"));
                    ArrayList<ApkItem> nested = CleanupScanner.scanEmpties((Context) extra);
                    int newly = 0;
                    for (ApkItem folder : nested) {
                        if (!handled.add(folder.getKey())) continue;
                        ++newly;
                        CleanupScanner.deleteItem((Context) extra, folder, stats);
                    }
                    // newly counts only keys not seen before, so a round that deletes 2 parent
                    // folders adds exactly 2 here.
                    stats.newlyEmptyCount += newly;
                    // A round that finds nothing new ends the loop; only when rounds 0, 1 and 2
                    // all found something does control reach the final check below.
                    if (newly == 0) {
                        break;
                    }
                    // Rounds 0 and 1 go on to the next rescan; round 2, the last, falls through to
                    // a scan that only checks and deletes nothing.
                    if (round < 2) continue;
                    // after the last round, flag empty folders that are still there
                    try {
                        boolean anyLeft = false;
                        // Any empty folder whose key was never handled means empties remain, and
                        // this is reported through moreEmptyDirs.
                        for (ApkItem folder : CleanupScanner.scanEmpties((Context) extra)) {
                            if (handled.contains(folder.getKey())) continue;
                            anyLeft = true;
                            break;
                        }
                        if (anyLeft) {
                            stats.moreEmptyDirs = true;
                        }
                        break;
                    }
                    catch (Throwable ignore) {
                        // A failing check is only logged; the counter then reaches 3 and the loop
                        // ends anyway.
                        Log.w("CleanupScanner", "stillLeft", ignore);
                    }
                }
            }
            catch (Throwable e) {
                // A failure skips the remaining phases, but the counts gathered so far are still
                // posted below.
                Log.w("CleanupScanner", "deletePhased", e);
            }
            // Posted after both success and failure, carrying the counters back to the screen.
            UiUtils.post(new androidx.constraintlayout.motion.widget.PayloadTask(10, address, stats));
            break;
        }
        // Downloads a pushed file into the push folder under the incoming directory. It writes to
        // name.part first, renames the file only once the stream ends, and posts progress at most
        // every 250 ms.
        case 1: {
            PushInstallActivity activity = (PushInstallActivity) host;
            String fileName = (String) value;
            String url = (String) extra;
            File dir = new File(FileStore.getIncomingDir(), "push");
            if (!dir.exists()) dir.mkdirs();
            File target = new File(dir, fileName);
            HttpURLConnection conn = null;
            InputStream in = null;
            FileOutputStream out = null;
            try {
                String base = dir.getCanonicalPath() + File.separator;
                // Both the final name and the .part name must resolve inside the push folder. The
                // trailing separator stops a sibling such as push2 from passing the prefix test,
                // and a name like ../x is rejected before any connection opens.
                if (!target.getCanonicalPath().startsWith(base)
                        || !new File(dir, fileName + ".part").getCanonicalPath().startsWith(base)) {
                    throw new IllegalStateException("文件名无效：" + fileName);
                }
                conn = NetUtils.openConnectionWithProxy(new URL(url));
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) QuavoLixPartner");
                int code = conn.getResponseCode();
                // Only codes 200 to 399 pass; anything else is thrown and reported through the
                // catch below.
                if (code < 200 || code >= 400) {
                    throw new IllegalStateException("服务器返回 " + code);
                }
                long total;
                try {
                    total = conn.getContentLengthLong();
                }
                catch (Throwable ignore) {
                    total = -1L;
                }
                // fall back to the raw header when the length is not known
                if (total <= 0L) {
                    try {
                        String header = conn.getHeaderField("Content-Length");
                        if (header != null) {
                            // A non-numeric header throws and leaves total at -1, which the
                            // progress task then receives unchanged.
                            total = Long.parseLong(header.trim());
                        } else {
                            total = -1L;
                        }
                    }
                    catch (Throwable ignore2) {
                        total = -1L;
                    }
                }
                if ((in = conn.getInputStream()) == null) {
                    throw new IllegalStateException("拿不到内容");
                }
                // Built the same way as dir, so the .part file and target share one folder for the
                // rename.
                File part = new File(FileStore.getIncomingDir(), "push");
                if (!part.exists()) part.mkdirs();
                part = new File(part, fileName + ".part");
                out = new FileOutputStream(part);
                byte[] buf = new byte[65536];
                long got = 0L;
                long lastTick = 0L;
                int n;
                // Reads 64 KiB chunks until end of stream; a destroyed activity stops the copy
                // after the current read, and the partial file is deleted below.
                while ((n = in.read(buf)) > 0) {
                    if (activity.destroyed) break;
                    out.write(buf, 0, n);
                    got += n;
                    long now = System.currentTimeMillis();
                    // lastTick starts at 0, so the first chunk always posts progress. After a post
                    // at t=1000, a chunk at 1100 is skipped (100 ≤ 250) and one at 1300 posts.
                    if (now - lastTick <= 250L) continue;
                    lastTick = now;
                    UiUtils.post(new ProgressUpdateTask(activity, got, total, 0));
                }
                out.flush();
                // out is closed and nulled before the rename, so the data is written out first and
                // the catch does not close it again.
                PushInstallActivity.closeQuietly(out);
                out = null;
                if (activity.destroyed) {
                    part.delete();
                } else {
                    // If the rename fails, the .part file is kept and handed on in place of
                    // target.
                    target = part.renameTo(target) ? target : part;
                    // Results under 1024 bytes are not handed on: a warning with the byte count is
                    // posted and the file is deleted. At 1024 bytes or more, the file goes to the
                    // finish task.
                    if (got < 1024L) {
                        UiUtils.post(new SmallFileWarningTask(activity, got));
                        target.delete();
                    } else {
                        UiUtils.post(new InstallFinishTask(activity, got, target, 0));
                    }
                }
                PushInstallActivity.closeQuietly(in);
                conn.disconnect();
            }
            catch (Throwable e) {
                try {
                    Log.w("PushInstall", "download " + url, e);
                    // Falls back to toString when the exception has no message; the finally then
                    // releases whichever of stream, file and connection were opened.
                    String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                    UiUtils.post(new androidx.constraintlayout.motion.widget.PayloadTask(15, activity, msg));
                }
                finally {
                    PushInstallActivity.closeQuietly(in);
                    PushInstallActivity.closeQuietly(out);
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            break;
        }
        case 2: {
            ScanActivity activity = (ScanActivity) host;
            Bitmap bmp = (Bitmap) value;
            // A null bitmap means QR generation failed; the address text then shows a failure
            // message instead of the address in extra.
            if (bmp == null) {
                activity.addressText.setText("二维码生成失败");
            } else {
                activity.qrImage.setImageBitmap(bmp);
                activity.addressText.setText((String) extra);
            }
            break;
        }
        case 3: {
            SendActivity activity = (SendActivity) host;
            // Re-enabled before the null check, so the button works again after both failure and
            // success.
            activity.connectButton.setEnabled(true);
            Device found = (Device) value;
            if (found == null) {
                // extra holds the address that was tried, and it is shown in the message.
                UiUtils.showToast(activity, "连不上 " + (String) extra + "，请确认地址正确、两端在同一 Wi-Fi");
                break;
            }
            UiUtils.setVisible(activity.emptyView, false);
            activity.peer = found;
            activity.showPeerTitle();
            Device peer = activity.peer;
            // peer is read back from the activity after showPeerTitle, and the peer-caps thread
            // starts only while it is non-null.
            if (peer != null) {
                new Thread(new androidx.profileinstaller.ScreenTask(activity, peer.ip, peer.port, 3), "peer-caps").start();
            }
            break;
        }
        case 4: {
            AboutActivity act = (AboutActivity) host;
            View target = (View) value;
            ScrollView scroller = (ScrollView) extra;
            // Skips the scroll once the activity is destroyed; any other failure while scrolling
            // is ignored.
            if (act.destroyed) break;
            try {
                // Places the target a third of the way down: a top of 900 in a 600-high scroller
                // gives 900 - 200 = 700, and a top of 100 gives -100, clamped to 0.
                int y = Math.max(0, target.getTop() - scroller.getHeight() / 3);
                scroller.smoothScrollTo(0, y);
            }
            catch (Throwable ignore) {}
            break;
        }
        case 5: {
            ScanConsoleActivity activity = (ScanConsoleActivity) host;
            Bitmap qr = (Bitmap) value;
            // A null QR keeps the previous image, but the status text still updates.
            if (qr != null) {
                activity.qrImage.setImageBitmap(qr);
            }
            activity.statusText.setText((String) extra);
            break;
        }
        case 6: {
            RecAppsActivity activity = (RecAppsActivity) host;
            // Counts the failure, then shows the app name with the reason appended in full-width
            // parentheses only when the reason is non-null and non-empty.
            ++activity.failCount;
            String reason = (String) extra;
            activity.statusText.setText(((AppInfo) value).name + " 下载或校验没通过，已跳过" + (reason != null && reason.length() > 0 ? Strings.concat("（", reason, "）") : ""));
            break;
        }
        case 7: {
            UpdateActivity act = (UpdateActivity) host;
            boolean gh = false;
            try {
                // The check runs on this thread, and any throw counts as unreachable; the TextView
                // in value and the text in extra pass through unchanged.
                gh = UpdateUtils.isGithubReachable();
            }
            catch (Throwable ignored) {
                gh = false;
            }
            UiUtils.post(new UiUpdateTask(act, (TextView) value, (String) extra, gh));
            break;
        }
        default: {
            UpdateDetailActivity act = (UpdateDetailActivity) host;
            boolean ok;
            // A one-slot array, so downloadRace can hand back an error text; it starts empty.
            String[] errBox = new String[]{""};
            try {
                ok = UpdateUtils.downloadRace((ReleaseInfo) this.value, (File) this.extra, new androidx.constraintlayout.core.state.TargetCallback(act, 13), errBox, null, null);
            }
            catch (Throwable e) {
                // Any throw from the download, not only running out of memory, is reported with
                // the same fixed low-memory message and a failed result.
                errBox[0] = "这台电视内存不够，关掉一些应用再试一次";
                ok = false;
            }
            // Posted in every path with the result, the destination file from extra and the error
            // box.
            UiUtils.post(new UiUpdateTask(act, ok, (File) this.extra, errBox));
        }
    }
}

/**
 * The parameter order differs from the field order: kind comes last, after host, value and extra.
 */
public BackgroundTask(Object host, Object value, Object extra, int kind) {
    this.kind = kind;
    this.host = host;
    this.value = value;
    this.extra = extra;
}
}
