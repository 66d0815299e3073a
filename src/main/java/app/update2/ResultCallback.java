package app.update2;

import app.update2.ReleaseInfo;

/**
 * Receives the outcome of UpdateChecker.checkSelfUpdate.
 */
public interface ResultCallback {
    void onResult(ReleaseInfo r);
}
