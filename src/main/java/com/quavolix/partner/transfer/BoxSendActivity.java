/*
 * Shows this device's address and a QR code for it, plus a list of apps loaded through
 * BoxFileAdapter. onCreate starts TransferService in the foreground and reads the optional pkg and
 * file extras. It then starts two BoxStatusTask threads: box-addr, and box-list through
 * loadBoxApps. onResume reloads the app list only once localUrl is set. showApkQr needs localUrl
 * to build its download link, which it renders through showQr.
 */
package com.quavolix.partner.transfer;

import app.focus.FocusHelper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.core.state.TargetCallback;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

import app.transfer.BoxSendClick;
import app.transfer.BoxStatusTask;
import app.transfer.BoxFileAdapter;
import app.transfer.FileStore;

import app.ui.callbacks.UiUtils;

/** 电视端：显示给手机扫码用的二维码，并列出电视上的应用。 */
public class BoxSendActivity extends AppCompatActivity {

    public ImageView qrImage;
    public TextView addressText;
    public TextView hintText;
    public TextView statusText;
    public TextView loadingText;
    public RecyclerView appList;
    public Button retryButton;
    public final BoxFileAdapter appAdapter = new BoxFileAdapter();

    public String localUrl;     // 本机地址，没拿到就是 null
    public String targetPackage; // 为 null 就发本应用
    public String targetFile;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_box_send);
        FocusHelper.setupFocusNavigation(this, true);

        qrImage = findViewById(R.id.qrImage);
        addressText = findViewById(R.id.addressText);
        hintText = findViewById(R.id.hintText);
        statusText = findViewById(R.id.statusText);
        loadingText = findViewById(R.id.loadingText);
        appList = findViewById(R.id.appList);
        retryButton = findViewById(R.id.retryButton);

        appList.setLayoutManager(new LinearLayoutManager(this));
        appList.setAdapter(appAdapter);
        appAdapter.listener = new TargetCallback(this, 6);

        findViewById(R.id.refreshBtn).setOnClickListener(new BoxSendClick(this, 0));
        retryButton.setOnClickListener(new BoxSendClick(this, 1));
        findViewById(R.id.sendApkBtn).setOnClickListener(new BoxSendClick(this, 2));

        ContextCompat.startForegroundService(this, new Intent(this, TransferService.class));

        Intent intent = getIntent();
        // A missing intent or a missing extra leaves the field null.
        targetPackage = intent == null ? null : intent.getStringExtra("pkg");
        targetFile = intent == null ? null : intent.getStringExtra("file");

        addressText.setText("正在获取本机地址…");
        new Thread(new BoxStatusTask(this, 1), "box-addr").start();

        loadBoxApps();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The first onResume follows onCreate, which has already started a load; while localUrl is
        // still null, no second load is started.
        if (localUrl != null) loadBoxApps();
    }

    public final void loadBoxApps() {
        statusText.setText("正在读取电视上的应用…");
        // loadingText is hidden and the status text set before the box-list thread starts, so the
        // status shows while the read runs.
        UiUtils.setViewVisible(loadingText, false);
        new Thread(new BoxStatusTask(this, 0), "box-list").start();
    }

    /**
     * On success the image, the address line and the hint all change. If FileStore.createQrBitmap
     * returns null, the image is cleared, the address line asks the user to use the address below,
     * and the hint is left as it was.
     */
    public final void showQr(String url, String tip) {
        Bitmap bmp = FileStore.createQrBitmap(1080, url);
        if (bmp == null) {
            qrImage.setImageDrawable(null);
            addressText.setText("二维码生成失败，请改用下面的地址");
            return;
        }
        qrImage.setImageBitmap(bmp);
        addressText.setText(url);
        hintText.setText(tip);
    }

    /** 生成手机扫码即可下载安装包的二维码，地址取自本机地址。 */
    public final void showApkQr() {
        // Returns early with a toast while the address is unknown, since the link is built from
        // it.
        if (localUrl == null) {
            UiUtils.showToast(this, "本机地址还没就绪，稍候再点一次");
            return;
        }
        String pkg = targetPackage != null ? targetPackage : getPackageName();
        // The hint names the package the link serves. Falls back to "本应用" if the label lookup
        // throws.
        String label = "本应用";
        try {
            label = getPackageManager().getApplicationLabel(
                    getPackageManager().getApplicationInfo(pkg, 0)).toString();
        } catch (Throwable ignored) {
        }
        // Example: <localUrl>/api/box/apk?pkg=com.quavolix.partner.
        showQr(localUrl + "/api/box/apk?pkg=" + pkg,
                "手机扫码后直接下载「" + label + "」，装上就能跟电视互传");
    }

}
