package app.update2;

/**
 * One asset entry: a title, its URL and a kind code.
 */
public final class RepoSearchHit {
    public String title;
    public String url;
    public int kind;
}
