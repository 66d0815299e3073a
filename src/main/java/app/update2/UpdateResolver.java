/*
 * Builds a RepoMatch from two sources: web search results scored against the app, then the GitHub
 * repository search, which serves as a fallback or as an override.
 */
package app.update2;

import com.quavolix.partner.update.UpdateActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jalvovia.exchange.RepoMatch;

/** Finds the repository of an installed app with no known match. */
public abstract class UpdateResolver {

    /**
     * Web search first (blocked is set when no search page answered), scored by
     * AppNameMatcher.pickBestMatch; without a sure match the GitHub repository search.
     */
    public static RepoMatch resolveUpdate(InstalledAppInfo info, UpdateActivity activity, boolean useWeb,
            AtomicBoolean blocked) {
        RepoMatch result = new RepoMatch();
        if (useWeb) {
            // The query is the label, after stripSuffixes, followed by the word github.
            String query = AppNameMatcher.stripSuffixes(info.label) + " github";
            ArrayList<SearchResult> found = WebSearch.search(query);
            // null means no search page answered. An empty list means the pages answered with
            // nothing, and result then stays the empty RepoMatch.
            if (found == null) {
                blocked.set(true);
            } else if (!found.isEmpty()) {
                result = AppNameMatcher.pickBestMatch(info, found);
            }
        }
        // Unless the web result already has status 2, the repository search also runs.
        if (result.status != 2) {
            RepoMatch byApi = AppNameMatcher.searchMatch(info);
            // The API answer replaces the web one when it reaches status 2 or when the web result
            // was not successful; otherwise the web result stands.
            if (byApi.status == 2 || !result.isSuccessful()) result = byApi;
        }
        return result;
    }
}
