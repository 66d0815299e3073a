/*
 * A mutable record built by buildRelayList. hidden is true exactly when delayMs is -1.
 */
package app.update2;

/**
 * A download relay that fetches "url/<file url>" for us. delayMs is -1 when unreachable and 0 or
 * less when not tested yet.
 */
public final class Relay {
    public String url;
    public boolean hidden;
    public boolean builtin;
    public long delayMs;
}
