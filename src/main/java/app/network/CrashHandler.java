/*
 * Records uncaught exceptions before the process dies. install puts one CrashHandler in front of
 * whatever default handler was already set. On a crash, the handler writes the thread name and
 * stack trace through PayloadTask on the crashing thread. It then passes the same thread and
 * exception on to the saved handler.
 */
package app.network;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Default uncaught-exception handler: writes the trace to logs/crash.log (PayloadTask kind 5), then
 * hands the crash on to the previous handler.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context appContext;
    public final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context appContext, Thread.UncaughtExceptionHandler previous) {
        this.appContext = appContext;
        this.previous = previous;
    }

    /** Installs the handler once per process. */
    public static void install(Context context) {
        Thread.UncaughtExceptionHandler cur = Thread.getDefaultUncaughtExceptionHandler();
        // Returning when the current handler is already a CrashHandler keeps repeated install
        // calls from chaining it onto itself.
        if (cur instanceof CrashHandler) return;
        // Keeping the application context avoids holding on to whichever activity called install.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context.getApplicationContext(), cur));
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Catching Throwable means a failed write still reaches the previous handler below.
        try {
            StringWriter sw = new StringWriter();
            sw.write("thread " + t.getName() + "\n");
            e.printStackTrace(new PrintWriter(sw));
            // Written on the crashing thread so the trace is on disk before the process ends.
            new androidx.constraintlayout.motion.widget.PayloadTask(5, this, sw.toString()).run();
        } catch (Throwable ignored) {
            Log.e("CrashHandler", "write crash.log", ignored);
        }
        if (previous != null) previous.uncaughtException(t, e);
    }
}
