/*
 * Finds peer devices on the local network and lists them in a RecyclerView through
 * DeviceCardAdapter, with BoxPullListener receiving both adapter events and discovery results.
 * findPeers runs on create and again on every resume. onResume also starts the PeerRegistry
 * heartbeat and sets its pendingTask. onPause lowers the heartbeat flag, interrupts its thread and
 * clears the task.
 */
package com.quavolix.partner.transfer;

import app.focus.FocusHelper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

import app.transfer.BoxPullClick;
import app.transfer.BoxPullListener;
import app.transfer.BoxPullTask;
import app.transfer.DeviceCardAdapter;
import app.transfer.DiscoveryTask;
import app.transfer.PeerRegistry;

import app.ui.callbacks.UiUtils;

/** 在同一个 Wi-Fi 里查找电视并列出来。 */
public class BoxPullActivity extends AppCompatActivity {

    public static final int NO_FLAGS = 0;

    public final DeviceCardAdapter peerAdapter = new DeviceCardAdapter();
    public RecyclerView peerList;
    public TextView statusText;
    public TextView emptyView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_box_pull);
        FocusHelper.setupFocusNavigation(this, true);

        peerList = findViewById(R.id.peerList);
        statusText = findViewById(R.id.statusText);
        emptyView = findViewById(R.id.emptyView);

        peerList.setLayoutManager(new LinearLayoutManager(this));
        peerList.setAdapter(peerAdapter);
        peerAdapter.listener = new BoxPullListener(this);

        findViewById(R.id.rescanBtn).setOnClickListener(new BoxPullClick(this, 0));
        findViewById(R.id.enterBtn).setOnClickListener(new BoxPullClick(this, 1));

        findPeers();
    }

    @Override
    public final void onResume() {
        super.onResume();
        PeerRegistry.startHeartbeat();
        PeerRegistry.pendingTask = new BoxPullTask(this, 0);
        findPeers();
    }

    @Override
    public final void onPause() {
        // The flag is lowered and the thread interrupted before pendingTask is cleared and
        // super.onPause runs; the interrupt is wrapped so that a failure there cannot stop the
        // rest of onPause.
        PeerRegistry.heartbeatStarted.set(false);
        Thread heartbeatThread = PeerRegistry.heartbeatThread;
        if (heartbeatThread != null) {
            try { heartbeatThread.interrupt(); } catch (Throwable ignored) {}
        }
        PeerRegistry.pendingTask = null;
        super.onPause();
    }

    public final void findPeers() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any connected active network counts. If getActiveNetworkInfo throws SecurityException,
        // or no ConnectivityManager is returned, the device is treated as offline.
        boolean hasLan = false;
        if (cm != null) {
            try {
                NetworkInfo net = cm.getActiveNetworkInfo();
                hasLan = net != null && net.isConnected();
            } catch (SecurityException ignored) {
            }
        }
        if (!hasLan) {
            statusText.setText("手机没连 Wi-Fi");
            // With no network the list is emptied, the empty view is shown and no discovery thread
            // is started.
            peerAdapter.setItems(null);
            UiUtils.setViewVisible(emptyView, true);
            return;
        }
        statusText.setText("正在找电视，最多等 3 秒…");
        UiUtils.setViewVisible(emptyView, false);
        // Discovery runs on its own thread named peer-find, so the UI thread is not blocked; the
        // empty view stays hidden while it runs.
        new Thread(new DiscoveryTask(new BoxPullListener(this), 0), "peer-find").start();
    }
}
