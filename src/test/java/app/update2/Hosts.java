/*
 * Prepares each update test by clearing the static path cache that FileProvider keeps, so file
 * URIs resolve inside the new temporary folder. It then opens a ReleaseServer on that folder and
 * points UpdateUtils' API and web hosts at it, with an empty relay list. await pumps the
 * Robolectric main looper until a condition holds or the time runs out.
 */
package app.update2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.ReleaseServer;

/** Starts the release stand-in on a test's folder, with the update code aimed at it. */
public final class Hosts {

    public static ReleaseServer start(File folder) throws Exception {
        // FileProvider caches the first test's folders statically; each test has new ones.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (androidx.core.content.FileProvider.class) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
        ReleaseServer server = new ReleaseServer(folder, 0);
        UpdateUtils.githubApi = server.url("/api");
        UpdateUtils.githubWeb = server.url("/web");
        // With no relays in the array, only the two URLs set above are configured for the update
        // code.
        UpdateUtils.builtinRelays = new String[0];
        return server;
    }

    /** Runs the main looper until cond holds (background threads post to it). */
    public static void await(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // The loop idles before it tests cond, so cond sees what background threads posted;
            // the 20 ms sleep gives those threads time to run between passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
