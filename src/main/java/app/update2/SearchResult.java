/*
 * Holds one web search hit: a GitHub owner/repo string in url, plus trimmed title and snippet
 * text.
 */
package app.update2;

public final class SearchResult {
    public String url;
    public String title;
    public String snippet;
}
