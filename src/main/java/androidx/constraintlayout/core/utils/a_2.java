package androidx.constraintlayout.core.utils;

import java.util.Comparator;

import app.apps.ApkItem;

/**
 * Comparator picked by a. Kind 2 orders the empty folders of a cleanup scan.
 */
public final class a_2 implements Comparator {
    public final int a;

    public a_2(int kind) {
        this.a = kind;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (a) {
            case 2: {
                // Deepest folder first, so a folder inside another goes before its parent.
                String x = ((ApkItem) o1).getKey();
                String y = ((ApkItem) o2).getKey();
                return Integer.compare(y.split("/").length, x.split("/").length);
            }
            case 3:
                // App cards by label, in Chinese collation order.
                return java.text.Collator.getInstance(java.util.Locale.CHINA).compare(
                        String.valueOf(((app.transfer.FileEntry2) o1).name),
                        String.valueOf(((app.transfer.FileEntry2) o2).name));
            case 4:
                // Downloaded APK files (FileStore.listDownloadedApks), newest first.
                return Long.compare(((java.io.File) o2).lastModified(), ((java.io.File) o1).lastModified());
            case 6:
                // Repository candidates, highest score first.
                return Integer.compare(((app.update2.RepoCandidate) o2).score, ((app.update2.RepoCandidate) o1).score);
            default:
                return 0;
        }
    }
}
