/*
 * Holds one entry as five final public fields that the constructor sets once. Nothing is checked,
 * so null texts or a zero icon id are stored as they are.
 */
package app.update;

/**
 * Immutable home screen menu entry: its id, title, subtitle, icon drawable and the name of the
 * activity class it opens.
 */
public final class HomeMenuItem {
    public final String id;
    public final String title;
    public final String subtitle;
    public final int iconRes;
    public final String className;

    public HomeMenuItem(String id, String title, String subtitle, int iconRes, String className) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.iconRes = iconRes;
        this.className = className;
    }
}
