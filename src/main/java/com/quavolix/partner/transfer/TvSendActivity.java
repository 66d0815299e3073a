/*
 * Drives the TV side of a file send through three ViewFlipper pages: device discovery (0), local
 * file selection (1) and send progress (2). A peer taken from the launching intent skips straight
 * to page 1; otherwise each onResume without a peer starts a background discovery thread whose
 * results come back through ScanCallbacks. The views, adapters and the peer, sender and flag
 * fields are public, and the listener and task objects built here are each given this activity.
 * onResume starts the PeerRegistry heartbeat and registers a pending FileListLoader, and onPause
 * undoes both.
 */
package com.quavolix.partner.transfer;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.focus.FocusHelper;
import app.network.FormatUtils;

import app.transfer.ActionClickListener;
import app.transfer.Device;
import app.transfer.DeviceCardAdapter;
import app.transfer.DiscoveryTask;
import app.transfer.FileAdapter;
import app.transfer.FileListLoader;
import app.transfer.FocusFirstChild;
import app.transfer.PeerRegistry;
import app.transfer.ScanCallbacks;
import app.transfer.TransferJob;
import app.transfer.TransferTaskAdapter;

import app.ui.callbacks.UiUtils;

import com.quavolix.partner.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 收发 · 电视发送页。
 * 页面流:[状态·找设备] → [文件列表·选择] → [发送进度]。
 */
public class TvSendActivity extends AppCompatActivity {

    public static final int DEFAULT_MODE = 0;

    public ViewFlipper viewFlipper;
    public TextView statusText, emptyHint, messageText, selectionText;
    public RecyclerView deviceList;
    public Button refreshButton, sendButton, cancelSendButton, backToFilesButton;

    /**
     * The adapters are final and built with the activity, so they exist before onCreate attaches
     * them to their lists; deviceAdapter and sendFileAdapter each get their own ScanCallbacks.
     */
    public final DeviceCardAdapter deviceAdapter = new DeviceCardAdapter();
    public final FileAdapter sendFileAdapter = new FileAdapter();
    public final TransferTaskAdapter progressAdapter = new TransferTaskAdapter();
    public final ArrayList localFiles = new ArrayList();
    public final ArrayList pendingFiles = new ArrayList();

    /**
     * A null peer means no target yet, and onResume then scans; loadLocalFiles dereferences peer,
     * so it must be set before that call.
     */
    public Device peer;
    public TransferJob currentSender;
    /**
     * Once filesLoaded is true, loadLocalFiles only switches to the file page and starts no
     * further read thread.
     */
    public boolean filesLoaded;
    public boolean transferring;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_tvsend);
        FocusHelper.setupFocusNavigation(this, true);

        viewFlipper = findViewById(R.id.viewFlipper);
        statusText = findViewById(R.id.statusText);
        emptyHint = findViewById(R.id.titleText);
        messageText = findViewById(R.id.messageText);
        selectionText = findViewById(R.id.selectionText);
        deviceList = findViewById(R.id.localFileList);
        refreshButton = findViewById(R.id.chooseButton);
        sendButton = findViewById(R.id.sendButton);
        cancelSendButton = findViewById(R.id.selectAllButton);
        backToFilesButton = findViewById(R.id.stopButton);

        deviceList.setLayoutManager(new LinearLayoutManager(this));
        deviceList.setAdapter(deviceAdapter);
        deviceAdapter.listener = new ScanCallbacks(this);
        RecyclerView sendFileList = findViewById(R.id.peerFileList);
        sendFileList.setLayoutManager(new LinearLayoutManager(this));
        sendFileList.setAdapter(sendFileAdapter);
        sendFileAdapter.listener = new ScanCallbacks(this);
        RecyclerView progressList = findViewById(R.id.progressList);
        progressList.setLayoutManager(new LinearLayoutManager(this));
        progressList.setAdapter(progressAdapter);

        // Each button gets its own ActionClickListener with a distinct integer, 0 for the back
        // view through 4 for backToFilesButton.
        findViewById(R.id.backButton).setOnClickListener(new ActionClickListener(this, 0));
        refreshButton.setOnClickListener(new ActionClickListener(this, 1));
        sendButton.setOnClickListener(new ActionClickListener(this, 2));
        cancelSendButton.setOnClickListener(new ActionClickListener(this, 3));
        backToFilesButton.setOnClickListener(new ActionClickListener(this, 4));

        // 意图里带了目标设备 → 直接进文件页;否则在 onResume 里扫网查找。
        peer = PeerRegistry.peerFromIntent(getIntent());
        // Loading here shows page 1 during onCreate, and onResume then skips discovery because
        // peer is non-null.
        if (peer != null) loadLocalFiles();
    }

    @Override public final void onResume() {
        super.onResume();
        // The heartbeat and a fresh FileListLoader in pendingTask are set on every resume and both
        // are cleared in onPause.
        PeerRegistry.startHeartbeat();
        PeerRegistry.pendingTask = new FileListLoader(this, 0);
        if (peer == null) {
            // A new discovery thread starts on each resume while peer is still null, running off
            // the UI thread.
            showPage(0);
            statusText.setText("正在扫描设备，最多等 3 秒…");
            Thread t = new Thread(new DiscoveryTask(new ScanCallbacks(this), 0), "peer-find");
            t.start();
        }
    }

    @Override public final void onPause() {
        // 切走即停心跳。
        PeerRegistry.heartbeatStarted.set(false);
        // The field is copied to a local before the null check and interrupt, and any Throwable
        // from interrupt is swallowed so onPause always reaches super.onPause.
        Thread hb = PeerRegistry.heartbeatThread;
        if (hb != null) { try { hb.interrupt(); } catch (Throwable t) { /* ignore */ } }
        PeerRegistry.pendingTask = null;
        super.onPause();
    }

    @Override public final void onBackPressed() {
        handleBack();
    }

    public final void handleBack() {
        // Routing by page: 2 returns to the file page, 1 returns to discovery only when the intent
        // carried no peer, and every other case (page 0, or page 1 opened with a peer) finishes
        // the activity.
        int current = viewFlipper.getDisplayedChild();
        if (current == 2) {
            // A running send is stopped by setting both its cancelled flag and its client's
            // cancel flag. This happens only when transferring is true and a sender exists.
            // Leaving page 2 otherwise cancels nothing.
            if (transferring && currentSender != null) { currentSender.cancelled.set(true); ((AtomicBoolean) currentSender.client.cancelFlag).set(true); }
            showPage(1);
        } else if (current == 1 && PeerRegistry.peerFromIntent(getIntent()) == null) {
            // 从主页扫网进入:回到扫描页
            showPage(0);
        } else {
            finish();
        }
    }

    public final void showPage(int page) {
        viewFlipper.setDisplayedChild(page);
        // Page 0 posts its focus request so it runs after the RecyclerView has laid out its
        // children; any page other than 0 or 1 focuses backToFilesButton.
        if (page == 0) {
            if (deviceList != null) deviceList.post(new FocusFirstChild(deviceList, 1));
        } else if (page == 1) {
            findViewById(R.id.peerFileList).requestFocus();
        } else {
            backToFilesButton.requestFocus();
        }
    }

    public final void loadLocalFiles() {
        // Falls back to the IP when the name is null or empty; the page switch comes before the
        // filesLoaded check, so repeat calls still show page 1 without rereading.
        statusText.setText("发送到 " + (peer.name == null || peer.name.isEmpty() ? peer.ip : peer.name));
        showPage(1);
        if (filesLoaded) return;
        messageText.setText("正在读取本机文件…");
        UiUtils.setVisible(messageText, true);
        Thread t = new Thread(new FileListLoader(this, 2), "tv-files");
        t.start();
    }

    /**
     * The count and size come from the send file adapter's selection, not from localFiles.
     */
    public final void updateSelectionText() {
        // The label is rebuilt from the adapter on each call, so it must be called after every
        // selection change to stay current.
        selectionText.setText("已选 " + sendFileAdapter.selected.size() + " 项 · " + FormatUtils.formatBytes(sendFileAdapter.selectedBytes()));
    }
}
