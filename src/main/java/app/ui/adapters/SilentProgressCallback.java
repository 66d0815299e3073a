package app.ui.adapters;

import com.quavolix.partner.update.RecAppsActivity;

import app.update2.ProgressCallback;

/**
 * Progress callback that ignores every report, whatever the mode.
 */
public final class SilentProgressCallback implements ProgressCallback {
    public final int mode;

    public SilentProgressCallback(int i) {
        this.mode = i;
    }

    @Override
    public void onProgress(int i) {
        int requestCode = RecAppsActivity.NO_REQUEST_CODE;
    }
}
