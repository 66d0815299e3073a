/*
 * Serves the Home screen in two roles. As an update-check callback, it shows a release's change
 * log once per tag. As a choice listener, it applies the picked light or dark theme and recreates
 * the activity.
 */
package app.ui.callbacks;

import androidx.appcompat.app.AppCompatDelegate;

import com.quavolix.partner.R;
import com.quavolix.partner.ui.HomeActivity;

import app.network.NetUtils;
import app.update2.ChangeLog;
import app.update2.ReleaseInfo;
import app.update2.ResultCallback;
import app.update2.UpdateUtils;
import net.jalvovia.CheckResult;

public final class ThemeUpdateHandler implements ResultCallback, OnChoiceListener {
    public final HomeActivity activity;
    public ThemeUpdateHandler(HomeActivity activity) { this.activity = activity; }
    @Override public void onResult(CheckResult result) {
        if (result.found) {
            if (result.changeLog == null) return;
            boolean showLog = false;
            String tag = result.tag;
            // A null or empty tag leaves showLog false, so nothing is shown; if reading the stored
            // tag throws, showLog stays true.
            if (tag != null) {
                if (tag.length() != 0) {
                    showLog = true;
                    try {
                        String shownTag = NetUtils.getPrefString("upd_self_shown_tag", "");
                        showLog = !tag.equals(shownTag);
                    } catch (Throwable e) {}
                }
            }
            if (showLog) {
                String pendingTag = result.tag;
                if (pendingTag != null) {
                    if (pendingTag.length() != 0) {
                        // The tag is stored before the dialog opens, so a failed dialog still
                        // counts as shown for that tag.
                        try { NetUtils.saveString("upd_self_shown_tag", pendingTag); } catch (Throwable e) {}
                    }
                }
                ChangeLog changeLog = result.changeLog;
                ReleaseInfo info = result.releaseInfo;
                if (activity.isFinishing()) return;
                if (changeLog == null) return;
                // A dialog failure is reported as an update-check failure message instead.
                try { UpdateUtils.showDetailDialog(activity, changeLog, info); } catch (Throwable e) { UiUtils.showMessage(activity, activity.getString(R.string.app_check_update_fail, "未知原因")); }
            }
        }
    }
    @Override public void select(int choice) {
        // Choice 0 maps to mode 0 (system), 1 to mode 1 (light), and anything else to mode 2
        // (dark); picking the current mode does nothing.
        int target = 2;
        if (choice == 0) {
            target = 0;
        } else if (choice == 1) {
            target = 1;
        }
        int current = NetUtils.getThemeMode();
        if (target == current) return;
        int mode = target;
        if (mode < 0 || mode > 2) { mode = 0; }
        try { NetUtils.saveInt("theme", mode); } catch (Throwable e) {}
        try { int nightMode; if (mode == 1) { nightMode = AppCompatDelegate.MODE_NIGHT_NO; } else if (mode == 2) { nightMode = AppCompatDelegate.MODE_NIGHT_YES; } else { nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM; } AppCompatDelegate.setDefaultNightMode(nightMode); } catch (Throwable e) {}
        // Recreating applies the new default night mode to this screen.
        activity.recreate();
    }
}
