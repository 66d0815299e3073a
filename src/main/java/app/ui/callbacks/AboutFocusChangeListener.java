/*
 * When a view gains focus and the About screen's dpadUsed flag is set, posts a BackgroundTask with
 * mode 4 for that view and the scroll view; losing focus, or gaining it without dpadUsed, does
 * nothing.
 */
package app.ui.callbacks;

import android.view.View;
import android.widget.ScrollView;

import com.quavolix.partner.ui.AboutActivity;

import app.apps.BackgroundTask;

public final class AboutFocusChangeListener implements View.OnFocusChangeListener {
    public final AboutActivity activity;
    public final ScrollView scrollView;
    public AboutFocusChangeListener(AboutActivity activity, ScrollView scrollView) { this.activity = activity; this.scrollView = scrollView; }
    @Override public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            if (!activity.dpadUsed) return;
            view.post(new BackgroundTask(activity, view, scrollView, 4));
        }
    }
}
