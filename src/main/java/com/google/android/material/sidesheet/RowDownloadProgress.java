/*
 * Progress callback that moves each percent report onto the UI thread and writes it into one row
 * of the recommended-apps adapter. The row is fixed at construction.
 */
package com.google.android.material.sidesheet;

import com.quavolix.partner.update.RecAppsActivity;

import app.ui.callbacks.UiUtils;
import app.update2.ProgressCallback;

/** Download progress of the recommended-app row at position, drawn on the UI thread. */
public final class RowDownloadProgress implements ProgressCallback {
    public final RecAppsActivity activity;
    public final int position;

    public RowDownloadProgress(RecAppsActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onProgress(final int percent) {
        UiUtils.post(new Runnable() {
            @Override
            public void run() {
                // The check runs when the posted task runs, not when it is posted, so a report
                // that arrives after destroy is dropped.
                if (!activity.destroyed) activity.adapter.setProgress(position, percent);
            }
        });
    }
}
