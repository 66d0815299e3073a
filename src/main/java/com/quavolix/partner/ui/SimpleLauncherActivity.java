/*
 * Full-screen home screen with three large buttons: send, home and settings. Each button gets a
 * LauncherClickListener carrying its own code. Once the layout is up, a posted InitialFocusTask
 * runs on the send button, so remote-control navigation starts there.
 */
package com.quavolix.partner.ui;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.callbacks.LauncherClickListener;

import com.quavolix.partner.R;
import com.google.android.material.bottomappbar.InitialFocusTask;

import app.focus.FocusHelper;

/**
 * 简易首页：三个大按钮。
 */
public class SimpleLauncherActivity extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全屏
        try { this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); } catch (Throwable ignored) {}
        setContentView(R.layout.activity_launcher);
        // Called after setContentView, so the inflated buttons exist when focus navigation is set
        // up.
        FocusHelper.setupFocusNavigation(this, true);

        // Listener ids are 0 for send, 1 for home and 2 for settings. Each lookup is guarded, so
        // a missing button is skipped.
        LauncherClickListener sendClick = new LauncherClickListener(this, 0);
        try {
            View sendButton = findViewById(R.id.btnLauncherSearch);
            if (sendButton != null) sendButton.setOnClickListener(sendClick);
        } catch (Throwable ignored) {}
        LauncherClickListener homeClick = new LauncherClickListener(this, 1);
        try {
            View homeButton = findViewById(R.id.btnLauncherFile);
            if (homeButton != null) homeButton.setOnClickListener(homeClick);
        } catch (Throwable ignored) {}
        LauncherClickListener settingsClick = new LauncherClickListener(this, 2);
        try {
            View settingsButton = findViewById(R.id.btnLauncherSettings);
            if (settingsButton != null) settingsButton.setOnClickListener(settingsClick);
        } catch (Throwable ignored) {}
        // Looked up again because the earlier sendButton variable only exists inside its try
        // block.
        View sendButton = findViewById(R.id.btnLauncherSearch);
        // Posted on the send button, so it runs after onCreate returns.
        if (sendButton != null) sendButton.post(new InitialFocusTask(sendButton, 2));
    }

}
