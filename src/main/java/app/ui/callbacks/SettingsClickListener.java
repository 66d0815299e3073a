/*
 * Click handler bound to one network-mode option; a click passes its fixed index to
 * SettingsActivity.setNetMode, so each option needs its own instance.
 */
package app.ui.callbacks;

import android.view.View;

import com.quavolix.partner.ui.SettingsActivity;

public final class SettingsClickListener implements View.OnClickListener {
    public final int index;
    public final SettingsActivity activity;
    public SettingsClickListener(SettingsActivity activity, int index) { this.activity = activity; this.index = index; }
    @Override public void onClick(View view) { activity.setNetMode(index); }
}
