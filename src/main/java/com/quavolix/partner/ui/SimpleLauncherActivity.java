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
        FocusHelper.setupFocusNavigation(this, true);

        // Listener ids are 0 for search, 1 for file and 2 for settings. Each lookup is guarded, so
        // a missing button is skipped.
        LauncherClickListener searchClick = new LauncherClickListener(this, 0);
        try {
            View search = findViewById(R.id.btnLauncherSearch);
            if (search != null) search.setOnClickListener(searchClick);
        } catch (Throwable ignored) {}
        LauncherClickListener fileClick = new LauncherClickListener(this, 1);
        try {
            View filePick = findViewById(R.id.btnLauncherFile);
            if (filePick != null) filePick.setOnClickListener(fileClick);
        } catch (Throwable ignored) {}
        LauncherClickListener settingsClick = new LauncherClickListener(this, 2);
        try {
            View msgBtn = findViewById(R.id.btnLauncherSettings);
            if (msgBtn != null) msgBtn.setOnClickListener(settingsClick);
        } catch (Throwable ignored) {}
        View search = findViewById(R.id.btnLauncherSearch);
        // Posted on the search button, so it runs after onCreate returns.
        if (search != null) search.post(new InitialFocusTask(search, 2));
    }

}
