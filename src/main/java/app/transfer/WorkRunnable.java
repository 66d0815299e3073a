/*
 * Runs one of six tasks, chosen by kind. Kind 0 listens on UDP for discovery probes and answers
 * each one with a presence beacon until interrupted. Kind 1 finishes preparing a send on
 * SendActivity, and kind 2 sizes home menu rows to fill the list. Kind 3 updates the download
 * status line and bar, and kind 4 downloads and verifies one recommended app, then posts the
 * result to the UI thread. Any other kind tallies an update result and schedules the next step.
 */
package app.transfer;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.callbacks.HomeMenuAdapter;
import app.ui.callbacks.UiUtils;
import app.update2.ApkVerifier;
import app.update2.AppInfo;
import app.update2.CacheEntry;
import app.update2.DownloadResultTask;
import app.update2.ReleaseInfo;
import app.update2.ReleaseScraper;
import app.update2.UpdateItem;
import app.update2.UpdateUtils;

import com.quavolix.partner.transfer.SendActivity;
import com.quavolix.partner.ui.HomeActivity;
import com.quavolix.partner.update.RecAppsActivity;
import com.quavolix.partner.update.UpdateActivity;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按 kind 分派的几个后台/界面任务。
 */
public final class WorkRunnable implements Runnable {
    /**
     * What context, first, second and count hold depends on kind.
     */
    public final int kind;
    /**
     * Holds the activity for most kinds, but the interrupt flag for kind 0.
     */
    public final Object context;
    public final Object first;
    public final Object second;
    /**
     * An int slot reused as the port (kind 0), failed count (1), row count (2), total (3), list
     * position (4), or a value passed on unchanged (default).
     */
    public final int count;

    /**
     * Used for kind 1 (SendActivity), 2 (HomeActivity), 4 (RecAppsActivity) and any other value
     * (UpdateActivity).
     */
    public WorkRunnable(AppCompatActivity activity, Object first, Object second, int count, int kind) {
        // Stores the arguments unchanged; run casts them according to kind.
        this.kind = kind;
        this.context = activity;
        this.first = first;
        this.second = second;
        this.count = count;
    }

    /**
     * Kind 0: the discovery listener.
     */
    public WorkRunnable(AtomicBoolean interrupted, int port, String name, String role) {
        // Kind is fixed at 0 here, and the port goes in count because that is the only int field.
        this.kind = 0;
        this.context = interrupted;
        this.count = port;
        this.first = name;
        this.second = role;
    }

    /**
     * Kind 3: the download status line.
     */
    public WorkRunnable(RecAppsActivity activity, AtomicInteger done, int total, Set ready) {
        // done is read when run executes, so the status shows the count at that moment, not at
        // construction.
        this.kind = 3;
        this.context = activity;
        this.first = done;
        this.count = total;
        this.second = ready;
    }

    @Override
    public final void run() {
        // Every case ends with its own return; no case falls through to the next.
        switch (kind) {
            case 0: {
                // 监听局域网发现请求，收到后回应一次
                AtomicBoolean interrupted = (AtomicBoolean) context;
                int port = count;
                String name = (String) first;
                String role = (String) second;
                // Declared outside the try so that finally can close it whether binding, receiving
                // or announcing fails.
                DatagramSocket socket = null;
                try {
                    // If the UDP port is taken, the exception is logged and the listener ends.
                    socket = new DatagramSocket(47821);
                    socket.setBroadcast(true);
                    // The 1500 ms timeout makes receive return so the loop rechecks interrupted at
                    // least that often. With a null flag it runs until a socket error.
                    socket.setSoTimeout(1500);
                    while (interrupted == null || !interrupted.get()) {
                        // A fresh buffer on each pass; a datagram longer than 2048 bytes is cut to
                        // that size by receive.
                        byte[] recvBuffer = new byte[2048];
                        DatagramPacket pkt = new DatagramPacket(recvBuffer, 2048);
                        try {
                            socket.receive(pkt);
                        } catch (IOException ioException) {
                            // Timeouts and other receive errors just restart the wait.
                            continue;
                        }
                        // Only the received length is decoded, not the whole buffer, so leftover
                        // zero bytes never reach the prefix check.
                        String msg = new String(pkt.getData(), 0, pkt.getLength(), "UTF-8");
                        // Only probes get an answer; beacons from other responders (and our own) do not,
                        // or responders would answer each other without end.
                        if (!msg.startsWith("EZTV1|?")) {
                            continue;
                        }
                        // One beacon per probe, sent back to the socket the prober listens on.
                        FileStore.announcePresence(port, name, role, pkt.getSocketAddress());
                    }
                } catch (Exception e) {
                    // Reached on a bind failure or any error outside receive; the loop does not
                    // restart after it.
                    Log.w("Discovery", "serve end", e);
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
                return;
            }
            case 1: {
                SendActivity activity = (SendActivity) context;
                // added goes into tempFiles, which deleteTempFiles clears on cancel; readable is
                // the list handed to prepareFiles.
                ArrayList added = (ArrayList) first;
                ArrayList readable = (ArrayList) second;
                int failed = count;
                // Items are added before branching, so the list holds them in every case.
                activity.tempFiles.addAll(added);
                // Once the send is cancelled, the copies are deleted and the selection page shows
                // again.
                if (activity.cancelled) {
                    // sending is cleared and the cancel button hidden in both stop branches, so
                    // the activity no longer shows an active send.
                    activity.sending = false;
                    activity.cancelButton.setVisibility(View.GONE);
                    activity.deleteTempFiles();
                    activity.setPrimaryText("\u53d1\u9001\u8fdb\u5ea6");
                    activity.showPage(1);
                } else if (readable.isEmpty()) {
                    activity.sending = false;
                    activity.cancelButton.setVisibility(View.GONE);
                    UiUtils.toast(activity,
                            "\u6ca1\u80fd\u8bfb\u51fa\u6240\u9009\u7684\u7167\u7247\u6216\u89c6\u9891\uff0c\u8bf7\u91cd\u65b0\u9009\u4e00\u6b21");
                    // Unlike the cancel branch, the copies stay in tempFiles and the primary text
                    // is left as it was.
                    activity.showPage(1);
                } else {
                    // The count of unreadable items is shown only when positive. Only readable
                    // items are sent.
                    if (failed > 0) {
                        UiUtils.toast(activity,
                                "\u6709 " + failed
                                + " \u4e2a\u8bfb\u4e0d\u51fa\u6765\uff0c\u5176\u4f59\u7684\u7167\u5e38\u53d1\u9001");
                    }
                    // Only this branch leaves sending and the cancel button as they were.
                    activity.prepareFiles(readable);
                }
                return;
            }
            case 2: {
                // 按列表可用高度和行数算出每项高度，限制在 84dp~150dp
                HomeActivity activity = (HomeActivity) context;
                View list = (RecyclerView) first;
                // Usable height excludes the list's own padding, so rows share only the content
                // area.
                int height = list.getHeight() - list.getPaddingTop() - list.getPaddingBottom();
                // A height of zero or less, before layout, or a non-positive row count leaves the
                // size unchanged.
                if (height > 0) {
                    int rows = count;
                    if (rows > 0) {
                        int margin = UiUtils.dp(activity, 2.0F) * 2;
                        int itemHeight = height / rows - margin;
                        // If dp(2) is 4 px, 900 px over 4 rows gives 900/4 - 8 = 217 px, kept
                        // between dp(84) and dp(150).
                        int clamped = Math.max(UiUtils.dp(activity, 84.0F), Math.min(itemHeight, UiUtils.dp(activity, 150.0F)));
                        // The adapter arrives in second; a new height takes effect as rows are
                        // rebound.
                        HomeMenuAdapter adapter = (HomeMenuAdapter) second;
                        // Rebinds only on a change, so repeated layouts don't redraw the whole
                        // list.
                        if (clamped != adapter.itemHeight) {
                            adapter.itemHeight = clamped;
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return;
            }
            case 3: {
                RecAppsActivity activity = (RecAppsActivity) context;
                TextView status = activity.statusText;
                AtomicInteger done = (AtomicInteger) first;
                int current = done.get();
                int total = count;
                // ready is only counted by size here; its elements are never read.
                status.setText("\u6b63\u5728\u4e0b\u8f7d " + current + "/" + total + " \u00b7 \u5df2\u5c31\u7eea "
                        + ((Set) second).size() + " \u4e2a");
                // Download progress fills the first half of the bar: 3 of 12 gives 12. max(1,
                // total) avoids dividing by zero.
                activity.updateProgressBar(done.get() * 50 / Math.max(1, total));
                return;
            }
            case 4: {
                AppInfo app = (AppInfo) first;
                String url = app.downloadUrl;
                File target = (File) second;
                int position = count;
                RecAppsActivity activity = (RecAppsActivity) context;
                // A one-element array gives download and the result task the same slot for an
                // error message.
                String[] error = new String[1];
                error[0] = "";
                boolean ok;
                // Declared before the try so the nested fetch can fill it; it stays null unless
                // the host check fails and the page parses.
                ReleaseInfo mirror = null;
                try {
                    // The lookup may return null, and each later use checks for that first.
                    CacheEntry cached = UpdateUtils.lookupReleaseAsset(activity, app);
                    long size;
                    // Cached size and checksum take priority over the app's own only when positive
                    // or non-empty.
                    if (cached == null || (size = cached.time) <= 0L) {
                        // For example, a cached time of 0 falls back to app.size, while 5000 keeps
                        // 5000.
                        size = app.size;
                    }
                    String checksum;
                    if (cached == null || (checksum = cached.label).length() <= 0) {
                        checksum = app.checksum;
                    }
                    // source is empty when there is no cache entry.
                    String source = cached != null ? (String) cached.payload : "";
                    // release starts from the app's own URL and version with the chosen size; a
                    // mirror may overwrite all three below.
                    ReleaseInfo release = new ReleaseInfo();
                    release.url = url;
                    release.version = app.version;
                    release.size = size;
                    int hostIndex = UpdateUtils.hostIndex(url);
                    // A mirror is looked up only when the host index is known and that host is
                    // unreachable.
                    if (hostIndex >= 0 && !UpdateUtils.isHostReachable(hostIndex)) {
                        try {
                            mirror = UpdateUtils.parseRelease(ReleaseScraper.fetch(app.pageUrl));
                        } catch (Throwable ignored) {
                            // 抓取失败时沿用原下载地址
                        }
                        if (mirror != null) {
                            String mirrorUrl = mirror.url;
                            // A mirror replaces the download only if it has a URL and version and
                            // the URL differs. Size and checksum then come from the mirror, so
                            // verification matches what is fetched.
                            if (mirrorUrl != null && mirror.version != null && !mirrorUrl.equals(url)) {
                                release.url = mirror.url;
                                release.version = mirror.version;
                                release.size = mirror.size;
                                size = mirror.size;
                                checksum = mirror.checksum;
                            }
                        }
                    }
                    // The verifier gets the final size, checksum and cache source; the progress
                    // object is built with the activity and the row position.
                    ok = UpdateUtils.download(release, target, new com.google.android.material.sidesheet.RowDownloadProgress(activity, position), error,
                            new ApkVerifier(activity, size, checksum, source));
                } catch (Throwable e) {
                    // Any throwable becomes this fixed message with ok false. The result is always
                    // posted back.
                    error[0] = "\u8fd9\u53f0\u7535\u89c6\u5185\u5b58\u4e0d\u591f\uff0c\u5173\u6389\u4e00\u4e9b\u5e94\u7528\u518d\u8bd5\u4e00\u6b21";
                    ok = false;
                }
                // Runs after both the success and the failure path, carrying the ok flag, target
                // file, position, error slot and app.
                UiUtils.runOnUi(new DownloadResultTask(activity, ok, target, position, error, app));
                return;
            }
            default: {
                // default covers every kind not listed, including any value above 4.
                UpdateActivity activity = (UpdateActivity) context;
                // State 2 counts as a success, every other state as failed.
                if (((UpdateItem) first).state == 2) {
                    activity.successCount++;
                } else {
                    activity.failCount++;
                }
                // Schedules the next runnable with the list and count 900 ms later.
                activity.handler.postDelayed(new androidx.profileinstaller.ScreenTask(activity, (ArrayList) second, count, 7), 900L);
                return;
            }
        }
    }
}
