/*
 * Turns raw byte counts, rates, milliseconds and ratios into short display strings. The size, rate
 * and speed helpers all pass through formatBytes, and percent goes through percentOf.
 */
package app.network;

import java.util.Locale;

/** Human-readable sizes, rates, durations and percentages for progress lines and lists. */
public final class FormatUtils {
    private FormatUtils() {
    }

    /** 1024-based size: "512 B", "1.5 KB", "23.4 MB", "1.02 GB". */
    public static String formatBytes(long bytes) {
        // Below 1024 the raw count is shown, negatives included.
        if (bytes < 1024L) return bytes + " B";
        double v = bytes / 1024.0;
        String[] units = {"KB", "MB", "GB", "TB"};
        int u = 0;
        // Stops at TB, so larger values stay in TB with a large number.
        while (v >= 1024.0 && u < units.length - 1) {
            v /= 1024.0;
            u++;
        }
        // Fewer decimals as the value grows: 1536 bytes is 1.5, under 10, so two decimals give
        // "1.50 KB". 25000000 bytes is 23.84 MB, so one decimal gives "23.8 MB".
        return String.format(Locale.US, v >= 100 ? "%.0f %s" : v >= 10 ? "%.1f %s" : "%.2f %s", v, units[u]);
    }

    public static String formatSize(long bytes) {
        return formatBytes(bytes);
    }

    /** Bytes per second as a size per second, e.g. "1.20 MB/s". */
    public static String formatRate(long bytesPerSec) {
        return formatBytes(Math.max(0L, bytesPerSec)) + "/s";
    }

    public static String formatSpeed(double bytesPerSec) {
        // The cast drops fractions and turns NaN into 0.
        return formatRate((long) bytesPerSec);
    }

    /** Bytes per second shown in MB/s with one decimal. */
    public static String formatMegabytesPerSec(double bytesPerSec) {
        if (Double.isNaN(bytesPerSec) || bytesPerSec < 0) bytesPerSec = 0;
        return String.format(Locale.US, "%.1f MB/s", bytesPerSec / (1024.0 * 1024.0));
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(long ms) {
        long s = Math.max(0L, ms) / 1000L;
        long h = s / 3600L;
        long m = (s / 60L) % 60L;
        long sec = s % 60L;
        // 3725000 ms is 3725 s, which gives "1:02:05"; below an hour the minutes are not
        // zero-padded.
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, sec);
        return String.format(Locale.US, "%d:%02d", m, sec);
    }

    /** part/total as 0..100; 0 when the total is unknown. */
    public static int percentOf(long part, long total) {
        if (total <= 0L) return 0;
        long p = part * 100L / total;
        // Clamped, so a part above the total gives 100 and a negative part gives 0.
        return (int) Math.max(0L, Math.min(100L, p));
    }

    public static int percent(long part, long total) {
        return percentOf(part, total);
    }

    /** Cuts s to at most maxChars characters, ending in "…" when cut. */
    public static String ellipsize(int maxChars, String s) {
        if (s == null || s.length() <= maxChars) return s;
        // A maxChars of 0 or less gives "", and 1 gives the first character with no ellipsis;
        // "abcdefg" at 5 gives "abcd…".
        if (maxChars <= 1) return s.substring(0, Math.max(0, maxChars));
        return s.substring(0, maxChars - 1) + "…";
    }
}
