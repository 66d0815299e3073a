package app.update2;

/** A search page: html is the engine's name, url the query address with %s for the words. */
public final class SearchEngine {
    public String html;
    public String url;

    public SearchEngine(String name, String urlTemplate) {
        this.html = name;
        this.url = urlTemplate;
    }
}
