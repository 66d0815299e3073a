/*
 * A mutable result that starts as not ok with empty texts. fail sets ok to false, fills both texts
 * and returns the same object, so a check can end with return r.fail(...). Fields set before the
 * failure are kept.
 */
package app.update2;

/**
 * Outcome of checking an APK file. reason and message hold the same text. When the APK needs a
 * newer Android, minSdk holds the SDK level it requires.
 */
public final class ApkCheckResult {
    public boolean ok;
    public String reason = "";
    public String message = "";
    public String packageName;
    public String versionName;
    public String signature = "";
    public int minSdk;

    public ApkCheckResult fail(String text) {
        ok = false;
        reason = text;
        message = text;
        return this;
    }
}
