/*
 * Both fields are public and can be changed after the constructor sets them; nothing checks the
 * template.
 */
package app.update2;

/** A search page: name is the engine's name, urlTemplate the query address with %s for the words. */
public final class SearchEngine {
    public String name;
    public String urlTemplate;

    public SearchEngine(String name, String urlTemplate) {
        this.name = name;
        this.urlTemplate = urlTemplate;
    }
}
