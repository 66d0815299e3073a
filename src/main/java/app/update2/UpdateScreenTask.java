/*
 * One Runnable per small job, chosen by kind in run. Kinds 0, 1, 2 and 4 touch views and must run
 * on the main thread. Kind 3 waits on the network and then posts its result back as a
 * MainThreadTask, so it runs off the main thread.
 */
package app.update2;

import android.view.View;

import com.quavolix.partner.update.UpdateActivity;

import org.json.JSONObject;

import app.network.GeoInfo;
import app.network.NetUtils;
import app.ui.callbacks.MainThreadTask;
import app.ui.callbacks.UiUtils;

/**
 * Small jobs of the update screen: 0 starts a check, 1 focuses the check button, 2 the first row,
 * 3 looks up where this network comes out (worker thread), 4 focuses the check button unless in
 * touch mode.
 */
public final class UpdateScreenTask implements Runnable {
    /** IP location service (JSON with ip, country, region, city): a setting; a run on one machine points it at 127.0.0.1. */
    public static String geoUrl = "https://ipinfo.io/json";

    public final UpdateActivity activity;
    public final int kind;

    public UpdateScreenTask(UpdateActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        UpdateActivity a = activity;
        switch (kind) {
            case 0:
                // The upd_auto_check preference defaults to true, so a check starts automatically
                // unless that setting has been turned off; a destroyed screen never starts one.
                if (!a.destroyed && NetUtils.getPrefBoolean("upd_auto_check", true)) a.startCheck();
                return;
            case 1:
                a.checkButton.requestFocus();
                return;
            case 2: {
                // getChildAt(0) is the first row currently laid out, or null when the list has no
                // children yet.
                View first = a.listView.getChildAt(0);
                if (first != null) first.requestFocus();
                return;
            }
            case 3: {
                // info is posted even when the lookup fails, so the screen always receives an
                // answer; its fields then keep their defaults.
                GeoInfo info = new GeoInfo();
                try {
                    String text = UpdateUtils.httpGetText(geoUrl);
                    if (text != null) {
                        JSONObject j = new JSONObject(text);
                        info.ip = j.optString("ip", null);
                        info.countryCode = j.optString("country", null);
                        String region = j.optString("region", "");
                        String city = j.optString("city", "");
                        // Region A with city B gives AB. An equal region and city, or a blank
                        // region, gives just the city.
                        info.location = region.equals(city) || region.length() == 0 ? city : region + city;
                        // identified is true only when a non-empty country code came back.
                        info.identified = info.countryCode != null && info.countryCode.length() > 0;
                    }
                } catch (Throwable ignored) {
                }
                // The result is posted with kind 5 to the main thread, whether or not the lookup
                // worked.
                UiUtils.post(new MainThreadTask(5, a, info));
                return;
            }
            default:
                // In touch mode the button is left unfocused.
                if (!a.checkButton.isInTouchMode()) a.checkButton.requestFocus();
                return;
        }
    }
}
