/*
 * Dispatches clicks on the send screen by a mode fixed at construction: 0 calls handleBack, 1
 * starts a device scan on a background thread, 2 builds and starts a send of the checked files, 3
 * cancels the current send, and any other value shows page 1. The send path reads the file
 * adapter's selection, refills the activity's pendingFiles and progress list, marks the activity
 * as transferring and stores the new TransferJob in currentSender, where mode 3 later finds it.
 * Both the scan and the send run on threads of their own.
 */
package app.transfer;

import android.view.View;

import androidx.constraintlayout.helper.widget.TargetTask;

import app.network.NetUtils;
import app.ui.callbacks.UiUtils;

import com.quavolix.partner.transfer.TvSendActivity;

import net.jalvovia.ProgressTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 按钮点击事件分发: 按 mode 区分行为.
 */
public final class ActionClickListener implements View.OnClickListener {

    public final TvSendActivity activity;

    public final int mode;

    public ActionClickListener(TvSendActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        TvSendActivity f = activity;
        switch (mode) {
        case 0:
            {
                f.handleBack();
                break;
            }

        case 1:
            {
                f.showPage(0);
                f.statusText.setText("正在扫描设备，最多等 3 秒…");
                ScanCallbacks callbacks = new ScanCallbacks(f);
                new Thread(new DiscoveryTask(callbacks, 0), "peer-find").start();
                break;
            }

        case 2:
            // A click is ignored while a send is already running (transferring is true) or when no
            // peer has been chosen.
            if (!f.transferring && f.peer != null) {
                FileAdapter adp = f.sendFileAdapter;
                ArrayList<File> files = new ArrayList<>();
                // Walks items by index and keeps those whose index is in selected and whose file
                // is non-null, e.g. selected {0, 2} where item 2 has a null file sends only item
                // 0.
                for (int idx = 0; idx < adp.items.size(); idx++) {
                    SendItem s = adp.items.get(idx);
                    File fn = s.file;
                    if (adp.selected.contains(idx) && fn != null) {
                        files.add(fn);
                    }
                }

                if (files.isEmpty()) {
                    UiUtils.toast(f, "先勾选要发送的文件");
                } else {
                    long maxSize = 0;
                    for (File fn : files) {
                        if (fn != null && fn.length() > maxSize) {
                            maxSize = fn.length();
                        }
                    }

                    // The hint shows only when the largest chosen file is at least 1 GiB
                    // (1,073,741,824 bytes) and the reported band is 2.4G; the send goes ahead
                    // either way.
                    if (maxSize >= 1024L * 1024L * 1024L && "2.4G".equals(NetUtils.getWifiBand(f))) {
                        UiUtils.toast(f, "当前是 2.4G Wi-Fi，传大文件建议改用 5G 更快");
                    }

                    // pendingFiles is rebuilt with one entry per chosen file, in send order; the
                    // same list is handed to the progress tracker and copied into the progress
                    // adapter, so both list the same files.
                    f.pendingFiles.clear();
                    for (File fn : files) {
                        SendEntry se = new SendEntry();
                        se.name = fn.getName();
                        se.size = fn.length();
                        f.pendingFiles.add(se);
                    }

                    ArrayList progressItems = f.progressAdapter.items;
                    progressItems.clear();
                    if (f.pendingFiles != null) {
                        progressItems.addAll(f.pendingFiles);
                    }
                    f.progressAdapter.notifyDataSetChanged();
                    // transferring is set here; the mode 1 FileListLoader given to the tracker
                    // clears it when run.
                    f.transferring = true;
                    f.cancelSendButton.setVisibility(View.VISIBLE);
                    f.showPage(2);

                    // Falls back to the peer's IP when its name is null or empty.
                    String peerLabel = (f.peer.name != null && !f.peer.name.isEmpty()) ? f.peer.name
                            : f.peer.ip;
                    TransferJob sender = new TransferJob(files, f.peer.ip, f.peer.port,
                            new ProgressTracker(f, f.pendingFiles, f.progressAdapter,
                                    f.cancelSendButton, peerLabel,
                                    new FileListLoader(f, 1)));
                    // Stored before the thread starts, so a cancel click (mode 3) can reach the
                    // job at once.
                    f.currentSender = sender;
                    new Thread(new TargetTask(sender, 11), "send-queue").start();
                }
            }
            break;

        case 3:
            TransferJob sender = f.currentSender;
            // Does nothing when no send has been started.
            if (sender != null) {
                // Both flags are set: the job's own cancelled flag and its client's cancel flag.
                sender.cancelled.set(true);
                ((AtomicBoolean) sender.client.cancelFlag).set(true);
            }
            break;

        default:
            {
                f.showPage(1);
                break;
            }
        }
    }

}
