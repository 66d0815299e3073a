/*
 * findDownloadRelease tries each page base in turn and returns the first release that scrape can
 * build. scrape follows the latest-release redirect to learn the tag, then reads the asset list
 * page and collects its download links into a ReleaseInfo shaped like parseRelease's result. That
 * result has no sizes, checksums, notes or dates. fetch is a separate path that returns a raw
 * release JSON for parseRelease.
 */
package app.update2;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Reads a repo's latest release from the GitHub web pages (no API quota), directly or through the
 * best relay: "<web>/<repo>/releases/latest" redirects to ".../releases/tag/<tag>", and
 * ".../releases/expanded_assets/<tag>" lists the files.
 */
public abstract class ReleaseScraper {

    /**
     * Captures the tag after /releases/tag/ up to the next slash, ?, # or quote; in
     * /o/r/releases/tag/v2.1?x it captures v2.1.
     */
    public static final Pattern TAG = Pattern.compile("/releases/tag/([^/?#\"]+)");

    /** null when a page base answers without a release; UpdateException when none answers. */
    public static ReleaseInfo findDownloadRelease(String repo) throws UpdateException {
        String relay = UpdateUtils.pickBestRelay(null);
        // The direct web base always goes first. A relay-prefixed base is added only when some
        // relay has a measured delay.
        String[] bases = relay.length() > 0
                ? new String[]{UpdateUtils.githubWeb, relay + "/" + UpdateUtils.githubWeb}
                : new String[]{UpdateUtils.githubWeb};
        boolean answered = false;
        for (String base : bases) {
            try {
                ReleaseInfo rel = scrape(base, repo);
                // A base that answered without a release does not end the loop: the next base is
                // still tried, and answered records that at least one base replied.
                if (rel != null) return rel;
                answered = true;
            } catch (Throwable ignored) {
            }
        }
        if (!answered) throw new UpdateException(repo + " 连不上更新源", false);
        return null;
    }

    static ReleaseInfo scrape(String base, String repo) throws Exception {
        HttpURLConnection conn = UpdateUtils.open(base + "/" + repo + "/releases/latest", 8000);
        // Redirects must be followed so that the final address names the tag.
        conn.setInstanceFollowRedirects(true);
        int code = conn.getResponseCode();
        // Read after getResponseCode, so this is the address after redirects, not the one
        // requested.
        String finalUrl = conn.getURL().toString();
        String page = code == 200 ? UpdateUtils.readText(conn.getInputStream()) : "";
        conn.disconnect();
        // Any answer other than 200 counts as no release, not as an error.
        if (code != 200) return null;
        Matcher m = TAG.matcher(finalUrl);
        if (!m.find()) {
            // When the redirect did not reveal the tag, the page body is searched for a tag link
            // instead.
            m = TAG.matcher(page);
            if (!m.find()) return null;
        }
        String tag = m.group(1);
        ReleaseInfo rel = new ReleaseInfo();
        rel.tagName = tag;
        rel.name = tag;
        rel.body = "";
        rel.publishedAt = "";
        rel.version = UpdateUtils.extractVersion(tag);
        String assets = UpdateUtils.httpGetText(base + "/" + repo + "/releases/expanded_assets/" + tag);
        // If the asset list page cannot be fetched, links on the latest-release page are used
        // instead.
        if (assets == null) assets = page;
        // repo and tag are quoted so that dots and other regex characters match literally. Group 1
        // is the site-relative path and group 2 the encoded file name.
        Matcher a = Pattern.compile("href=\"(/" + Pattern.quote(repo) + "/releases/download/"
                + Pattern.quote(tag) + "/([^\"]+))\"").matcher(assets);
        while (a.find()) {
            ReleaseInfo asset = new ReleaseInfo();
            asset.name = java.net.URLDecoder.decode(a.group(2), "UTF-8");
            // Asset links always point at githubWeb, even when the page came through a relay;
            // downloadRace adds relays later based on the host.
            asset.url = UpdateUtils.githubWeb + a.group(1);
            asset.version = rel.version;
            boolean seen = false;
            // The same link can appear more than once on a page; only its first occurrence is
            // kept.
            for (ReleaseInfo r : rel.assets) seen |= r.url.equals(asset.url);
            if (!seen) rel.assets.add(asset);
        }
        // rel.url stays unset when no APK suits this device.
        ReleaseInfo best = UpdateUtils.pickApkForAbi(rel);
        if (best != null) rel.url = best.url;
        return rel;
    }

    /** A release JSON from pageUrl. */
    public static JSONObject fetch(String pageUrl) throws Exception {
        // A failed fetch or any answer other than 200 throws here; invalid JSON throws from the
        // JSONObject constructor.
        String text = UpdateUtils.httpGetText(pageUrl);
        if (text == null) throw new Exception("no page " + pageUrl);
        return new JSONObject(text);
    }
}
