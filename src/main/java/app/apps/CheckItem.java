/*
 * One row of the network checklist that NetworkChecker creates and updates.
 */
package app.apps;

public final class CheckItem {
    public String title;
    public String detail;
    public int state;
    public String status;
}
