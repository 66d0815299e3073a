/*
 * Sets up a screen with a QR image, an address line and a code input. onCreate starts
 * TransferService in the foreground, applies keyboard handling and wires the enter and refresh
 * buttons to ScanClickListener. It then starts ScanTask on a thread named show-qr while the
 * address line shows a waiting message.
 */
package com.quavolix.partner.transfer;

import app.focus.FocusHelper;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.quavolix.partner.R;

import input.InputHelper;
import input.KeyboardSupport;

import app.transfer.ScanClickListener;
import app.transfer.ScanTask;

/** 显示本机地址二维码，也可手动输入地址。 */
public class ScanActivity extends AppCompatActivity {

    public static final int NO_FLAGS = 0;

    public ImageView qrImage;
    public TextView addressText;
    public EditText codeInput;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FocusHelper.applyUiScale(this);
        setContentView(R.layout.activity_scan);
        FocusHelper.setupFocusNavigation(this, true);

        qrImage = findViewById(R.id.qrImage);
        addressText = findViewById(R.id.addressText);
        codeInput = findViewById(R.id.codeInput);
        KeyboardSupport.apply(this);
        // KeyboardSupport is applied to the whole activity before the single EditText is
        // configured.
        InputHelper.setupEditText(codeInput);

        findViewById(R.id.enterBtn).setOnClickListener(new ScanClickListener(this, 0));
        findViewById(R.id.refreshBtn).setOnClickListener(new ScanClickListener(this, 1));

        ContextCompat.startForegroundService(this, new Intent(this, TransferService.class));

        addressText.setText("正在获取本机地址…");
        new Thread(new ScanTask(this, 0), "show-qr").start();
    }
}
