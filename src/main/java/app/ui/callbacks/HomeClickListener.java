/*
 * Handles two Home screen buttons selected by mode. Mode 0 starts the transfer service and opens
 * the box send screen. Any other mode opens a theme picker whose result goes to
 * ThemeUpdateHandler.
 */
package app.ui.callbacks;

import android.content.Intent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.quavolix.partner.transfer.BoxSendActivity;
import com.quavolix.partner.transfer.TransferService;
import com.quavolix.partner.ui.HomeActivity;

import java.util.ArrayList;

import app.focus.FocusHelper;
import app.network.NetUtils;

public final class HomeClickListener implements View.OnClickListener {
    public final HomeActivity activity;
    public final int mode;
    public HomeClickListener(HomeActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override public void onClick(View view) {
        switch (mode) {
            // A failure to start the foreground service is swallowed, so the send screen opens
            // regardless; the pkg extra carries this app's package name.
            case 0: { try { ContextCompat.startForegroundService(activity, new Intent(activity, TransferService.class)); } catch (Throwable e) {} Intent intent = new Intent(activity, BoxSendActivity.class); intent.putExtra("pkg", activity.getPackageName()); activity.startActivity(intent); break; }
            // Option order system, light, dark matches indices 0, 1, 2 in
            // ThemeUpdateHandler.select; a stored mode other than 1 or 2 is labelled as system.
            default: { int current = NetUtils.getThemeMode(); ArrayList<String> choices = new ArrayList<>(); String sys = "跟随系统"; choices.add(sys); String light = "浅色"; choices.add(light); String dark = "深色"; choices.add(dark); StringBuilder sb = new StringBuilder(); sb.append("现在用的是「"); String curLabel = sys; if (current == 1) { curLabel = light; } else if (current == 2) { curLabel = dark; } sb.append(curLabel); sb.append("」。选一个看着舒服的。"); FocusHelper.showChoiceDialog(activity, "明暗外观", sb.toString(), choices, new ThemeUpdateHandler(activity)); break; }
        }
    }
}
