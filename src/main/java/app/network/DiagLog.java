/*
 * Appends timestamped diagnostic lines. Each line always goes to logcat. When a context is given,
 * it also goes to logs/diag.log under the external files dir, or under the internal files dir if
 * that is unavailable.
 */
package app.network;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Diagnostic lines for update downloads and installs: logcat plus logs/diag.log in the app's files. */
public final class DiagLog {
    private DiagLog() {
    }

    public static void appendToLog(Context context, String line) {
        Log.i("DiagLog", line);
        if (context == null) return;
        // The class lock keeps concurrent appends within the process from interleaving in the
        // file.
        synchronized (DiagLog.class) {
            try {
                File base = context.getExternalFilesDir(null);
                if (base == null) base = context.getFilesDir();
                File dir = new File(base, "logs");
                // If the folder cannot be made, the line stays in logcat only.
                if (!dir.exists() && !dir.mkdirs()) return;
                try (Writer w = new FileWriter(new File(dir, "diag.log"), true)) {
                    String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
                    w.write(ts + " " + line + "\n");
                }
            } catch (Throwable ignored) {
                // Logging never fails the caller.
            }
        }
    }
}
