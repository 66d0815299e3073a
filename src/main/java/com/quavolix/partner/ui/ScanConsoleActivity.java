/*
 * Binds the QR image and status views, wires back to a ButtonClickListener, starts the foreground
 * TransferService and hands the remaining work to a background thread. The views are bound and the
 * status set before the thread starts, so both fields are non-null by the time TargetTask runs.
 */
package com.quavolix.partner.ui;

import app.focus.FocusHelper;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.helper.widget.TargetTask;
import androidx.core.content.ContextCompat;

import com.quavolix.partner.R;
import com.quavolix.partner.transfer.TransferService;
import com.google.android.material.datepicker.ButtonClickListener;

/**
 * 扫码遥控:启动传输服务并显示二维码。
 */
public class ScanConsoleActivity extends AppCompatActivity {

    public static final int DEFAULT_MODE = 0;

    public ImageView qrImage;
    public TextView statusText;
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_scan_console);
        FocusHelper.setupFocusNavigation(this, true);
        qrImage = findViewById(R.id.qrImage);
        statusText = findViewById(R.id.statusText);
        findViewById(R.id.backButton).setOnClickListener(new ButtonClickListener(this, 5));
        // 启动前台传输服务,再在后台线程准备二维码。
        try { ContextCompat.startForegroundService(this, new Intent(this, TransferService.class)); }
        catch (Throwable ignored) { /* ignore */ }
        // A failure to start the service is swallowed, so the page still shows this status and
        // starts the thread.
        statusText.setText("正在准备…");
        Thread t = new Thread(new TargetTask(this, 12), "scan-console-qr");
        t.start();
    }

}
