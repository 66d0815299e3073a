/*
 * Implements ProgressCallback with an empty onProgress, so progress passed to it is discarded;
 * mode is stored but never read here.
 */
package app.ui.adapters;

import app.update2.ProgressCallback;

/**
 * Progress callback that ignores every report, whatever the mode.
 */
public final class SilentProgressCallback implements ProgressCallback {
    public final int mode;

    public SilentProgressCallback(int mode) {
        this.mode = mode;
    }

    @Override
    public void onProgress(int percent) {
    }
}
