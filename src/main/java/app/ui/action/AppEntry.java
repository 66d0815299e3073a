/*
 * Pairs a package name with its display label as an immutable value set once in the constructor.
 */
package app.ui.action;

/**
 * One package on the Optimize screen: its name and the label shown for it.
 */
public final class AppEntry {
    public final String packageName;
    public final String label;

    public AppEntry(String packageName, String label) {
        this.packageName = packageName;
        this.label = label;
    }
}
