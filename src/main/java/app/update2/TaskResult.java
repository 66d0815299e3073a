/*
 * Pairs an installed app with its match, null when resolving failed.
 */
package app.update2;

import net.jalvovia.exchange.RepoMatch;

public final class TaskResult {
    public InstalledAppInfo source;
    public RepoMatch result;
}
