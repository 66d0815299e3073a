/*
 * Carries a UI update onto the main thread as a Runnable, where mode decides how target and
 * payload are cast and used. Each mode expects specific types, so pairing a mode with the wrong
 * objects throws ClassCastException when run.
 */
package app.ui.callbacks;

import android.content.Context;
import android.widget.Toast;

import com.quavolix.partner.ui.ScanConsoleActivity;
import com.quavolix.partner.update.RecAppsActivity;
import com.quavolix.partner.update.UpdateActivity;
import com.quavolix.partner.update.UpdateDetailActivity;

import net.jalvovia.CheckResult;
import app.network.GeoInfo;
import app.update2.AppInfo;
import app.update2.ResultCallback;

public final class MainThreadTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object payload;
    public MainThreadTask(int mode, Object target, Object payload) { this.mode = mode; this.target = target; this.payload = payload; }
    @Override public void run() {
        switch (mode) {
            case 0: { ScanConsoleActivity activity = (ScanConsoleActivity) target;
                activity.statusText.setText((String) payload); break; }
            // Modes 1 and 2 differ only in toast duration, and both show the text through the
            // application context.
            case 1: { Toast.makeText(((Context) target).getApplicationContext(), (CharSequence) payload, Toast.LENGTH_SHORT).show(); break; }
            case 2: { Toast.makeText(((Context) target).getApplicationContext(), (String) payload, Toast.LENGTH_LONG).show(); break; }
            case 3: { RecAppsActivity activity = (RecAppsActivity) target; AppInfo app = (AppInfo) payload; activity.statusText.setText(app.name + " 不是有效的安装包，已跳过"); break; }
            case 4: { ((ResultCallback) target).onResult((CheckResult) payload); break; }
            // Ignored once the activity is destroyed. Otherwise it stops the check ticker and
            // copies location fields only when identified. If a check was waiting, it clears
            // waitingGeo before starting that check, so the check starts once.
            case 5: { UpdateActivity act = (UpdateActivity) target; if (act.destroyed) return; act.handler.removeCallbacks(act.checkTicker); GeoInfo info = (GeoInfo) payload; if (info.identified) { act.networkInfo.ip = info.ip; act.networkInfo.countryCode = info.countryCode; act.networkInfo.location = info.location; act.networkInfo.identified = true; } act.geoResolved = true; act.refreshNetworkText(); if (act.waitingGeo) { act.waitingGeo = false; act.startCheck(); } break; }
            // Null notes show a fixed message; otherwise the markdown is converted to plain text.
            default: { UpdateDetailActivity act = (UpdateDetailActivity) target; String notes = (String) payload; if (notes != null) { act.notesView.setText(UpdateDetailActivity.markdownToPlain(notes)); } else { act.notesView.setText("这个版本作者没有写更新说明。\n可以点下面「下载并安装」直接装上，装完看看功能有没有变化。"); } break; }
        }
    }
}
