package app.update2;

import java.util.concurrent.ConcurrentHashMap;

public abstract class RecentKeys {
    // key -> time in millis until which the key counts as recent
    public static final ConcurrentHashMap recentKeys = new ConcurrentHashMap();

    public static void remember(String key) {
        if (key == null) {
            return;
        }
        // The key counts as recent for 120000 ms (two minutes). A null key is dropped because
        // ConcurrentHashMap rejects it.
        recentKeys.put(key, System.currentTimeMillis() + 120000L);
    }
}
