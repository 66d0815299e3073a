/*
 * Keeps the expected size, hash and source label given at construction; the activity argument is
 * not kept. check tests a file against them in that order and stops at the first mismatch.
 */
package app.update2;

import com.quavolix.partner.update.RecAppsActivity;

import java.io.File;

/** Checks a downloaded catalog file against the expected size and SHA-256 (each when known). */
public final class ApkVerifier {
    public final long size;
    public final String sha256;
    public final String source;

    public ApkVerifier(RecAppsActivity activity, long size, String sha256, String source) {
        this.size = size;
        this.sha256 = sha256;
        this.source = source;
    }

    /** null when the file is good, else what is wrong. */
    public final String check(File file) {
        // A size of 0 or less means unknown and skips this test. The message shows the actual and
        // expected byte counts.
        if (size > 0 && file.length() != size) {
            return "文件大小对不上（" + file.length() + "/" + size + "），已删掉，请再试一次";
        }
        if (sha256 != null && sha256.length() > 0) {
            String actual = UpdateUtils.sha256Hex(file);
            // A file that cannot be hashed (null) fails like a mismatch. Letter case of the hex
            // text is ignored.
            if (actual == null || !actual.equalsIgnoreCase(sha256)) {
                return "校验没通过（SHA-256 对不上）" + (source == null || source.length() == 0 ? "" : "，来源 " + source)
                        + "，已删掉，请再试一次";
            }
        }
        return null;
    }
}
