package com.google.android.material.sidesheet;

import com.quavolix.partner.update.RecAppsActivity;

import app.ui.callbacks.UiUtils;
import app.update2.ProgressCallback;

/** Download progress of one recommended-app row (b = row position), drawn on the UI thread. */
public final class RowDownloadProgress implements ProgressCallback {
    public final RecAppsActivity a;
    public final int b;

    public RowDownloadProgress(RecAppsActivity activity, int position) {
        this.a = activity;
        this.b = position;
    }

    @Override
    public final void onProgress(final int percent) {
        UiUtils.post(new Runnable() {
            @Override
            public void run() {
                if (!a.destroyed) a.adapter.setProgress(b, percent);
            }
        });
    }
}
