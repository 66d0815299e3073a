package app.apps;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Counters filled in during one cleanup run and posted to the UI when it ends. blockedExample and
 * blockedDetail start empty, not null.
 */
public final class CleanupStats {
    public int apkCount;
    public int tempCount;
    public int emptyDirCount;
    public int blockedCount;
    public String blockedExample = "";
    public String blockedDetail = "";
    // folders that became empty after the temp files went
    public int newlyEmptyCount;
    public long freedBytes;
    // set when empty folders were still found after the last pass
    public boolean moreEmptyDirs;
    public final ArrayList<Uri> mediaUris = new ArrayList<>();
}
