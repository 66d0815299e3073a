/*
 * Filled by searchRepos; a missing JSON field leaves empty text or zero stars.
 */
package app.update2;

/**
 * One repository found by the GitHub search: its full name as title, its page URL and its star
 * count.
 */
public final class RepoSearchHit {
    public String title;
    public String url;
    public int stars;
}
