/*
 * Application entry point for static setup: it stores the Context, starts NetUtils and the crash
 * handler, then sets the default night mode from the saved theme mode.
 */
package com.quavolix.partner;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import app.network.CrashHandler;
import app.network.NetUtils;
import app.transfer.FileStore;

/**
 * Seeds the app Context of the static helpers, installs the crash log handler and re-applies the
 * saved appearance at start.
 */
public final class PartnerApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so static users of FileStore.appContext
        // see it set.
        FileStore.appContext = this;
        NetUtils.init(this);
        CrashHandler.install(this);
        // Same mapping as the appearance dialog (ThemeUpdateHandler): 1 light, 2 dark, else system.
        int mode = NetUtils.getThemeMode();
        AppCompatDelegate.setDefaultNightMode(mode == 1 ? AppCompatDelegate.MODE_NIGHT_NO
                : mode == 2 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
