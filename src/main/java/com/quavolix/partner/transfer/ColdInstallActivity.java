/*
 * Runs a ColdServer from this activity and shows its state in statusText and hintText. startServer
 * needs a routable IPv4 address from NetUtils. It stops any previous server, builds a new one
 * around InstallActions for that address and boots it on a thread named cold-serve-boot. onDestroy
 * sets destroyed and stops the server.
 */
package com.quavolix.partner.transfer;

import app.install.InstallActions;

import app.focus.FocusHelper;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavolix.partner.R;

import app.network.NetUtils;

import app.transfer.ColdInstallClick;
import app.transfer.ColdServeTask;
import app.transfer.ColdServer;

/** 本机自己开一个下载服务，把安装包提供给同一 Wi-Fi 里的设备。 */
public class ColdInstallActivity extends AppCompatActivity {

    public TextView statusText;
    public TextView hintText;
    public Button copyButton;
    public Button restartButton;

    public ColdServer server;
    /**
     * volatile makes the write in onDestroy visible to other threads that read the flag.
     */
    public volatile boolean destroyed;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_cold_install);
        FocusHelper.setupFocusNavigation(this, true);

        statusText = findViewById(R.id.statusText);
        hintText = findViewById(R.id.hintText);
        // The field names differ from the view ids: copyButton holds retryBtn and restartButton
        // holds stopBtn.
        copyButton = findViewById(R.id.retryBtn);
        restartButton = findViewById(R.id.stopBtn);

        copyButton.setOnClickListener(new ColdInstallClick(this, 0));
        restartButton.setOnClickListener(new ColdInstallClick(this, 1));

        startServer();
    }

    /**
     * Without a routable IPv4 address, nothing is started. Only the message and the retry button
     * are shown, and focus moves to the button.
     */
    public final void startServer() {
        String ip = NetUtils.getRoutableIpv4();
        if (ip == null) {
            statusText.setText("手机还没连上Wi-Fi。先连Wi-Fi，保证和电视是同一个，再点「重试」");
            hintText.setVisibility(View.GONE);
            restartButton.setVisibility(View.VISIBLE);
            restartButton.requestFocus();
            return;
        }
        restartButton.setVisibility(View.GONE);
        statusText.setText("正在开启下载服务…");
        hintText.setVisibility(View.GONE);
        // Any earlier server is stopped before the field is overwritten, because after the
        // reassignment this activity no longer holds a reference through which to stop it.
        if (server != null) server.stop();
        ColdServer coldServer = new ColdServer(this, new InstallActions(this, ip, 5));
        server = coldServer;
        // 只启动一次后台线程
        if (!coldServer.running) {
            // running is set before the thread starts, so a later check on this same instance does
            // not boot it twice.
            coldServer.running = true;
            new Thread(new ColdServeTask(coldServer, 0), "cold-serve-boot").start();
        }
    }

    @Override
    public final void onDestroy() {
        destroyed = true;
        if (server != null) server.stop();
        super.onDestroy();
    }
}
