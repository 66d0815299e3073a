package app.update2;

import net.jalvovia.CheckResult;

/**
 * Receives the outcome of UpdateChecker.checkSelfUpdate.
 */
public interface ResultCallback {
    void onResult(CheckResult r);
}
