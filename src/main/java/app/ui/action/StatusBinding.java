/*
 * Pairs one AppEntry with the TextView that shows its status.
 */
package app.ui.action;

import android.widget.TextView;

public final class StatusBinding {
    public final AppEntry entry;
    public final TextView label;
    public StatusBinding(TextView label, AppEntry entry) {this.entry=entry; this.label = label; }
}
