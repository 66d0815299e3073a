/*
 * Compares two objects by a rule chosen from kind, casting both to that kind's element type: path
 * depth, label collation, file time or score. Kinds without a case compare everything as equal.
 */
package androidx.constraintlayout.core.utils;

import java.util.Comparator;

import app.apps.ApkItem;

/**
 * Comparator picked by kind. Kind 2 orders the empty folders of a cleanup scan.
 */
public final class ItemComparator implements Comparator {
    public final int kind;

    public ItemComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (kind) {
            case 2: {
                // Deepest folder first, so a folder inside another goes before its parent.
                String leftKey = ((ApkItem) left).getKey();
                String rightKey = ((ApkItem) right).getKey();
                // split drops trailing empty parts, so "a/b/c" has 3 parts and "a/b/" has 2;
                // comparing 2 with 3 puts "a/b/c" first.
                return Integer.compare(rightKey.split("/").length, leftKey.split("/").length);
            }
            // String.valueOf turns a null name into the text "null", which is collated like any
            // other label.
            case 3:
                // App cards by label, in Chinese collation order.
                return java.text.Collator.getInstance(java.util.Locale.CHINA).compare(
                        String.valueOf(((app.transfer.InstalledApk) left).name),
                        String.valueOf(((app.transfer.InstalledApk) right).name));
            // A missing file has lastModified 0, so it sorts last.
            case 4:
                // Downloaded APK files (FileStore.listDownloadedApks), newest first.
                return Long.compare(((java.io.File) right).lastModified(), ((java.io.File) left).lastModified());
            case 6:
                // Repository candidates, highest score first.
                return Integer.compare(((app.update2.RepoCandidate) right).score, ((app.update2.RepoCandidate) left).score);
            default:
                return 0;
        }
    }
}
