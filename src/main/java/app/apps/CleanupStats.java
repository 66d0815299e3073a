package app.apps;

import java.util.ArrayList;

/**
 * Counters filled in during one cleanup run and posted to the UI when it ends. title and message
 * start empty, not null.
 */
public final class CleanupStats {
    public String title = "";
    public String message = "";
    public int scanned;
    public int removed;
    public int cleaned;
    public int skipped;
    public int errors;
    public long freedBytes;
    // set when empty folders were still found after the last pass
    public boolean finished;
    public final ArrayList items = new ArrayList<>();
}
