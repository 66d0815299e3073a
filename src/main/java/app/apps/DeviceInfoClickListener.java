/*
 * Routes a click on the device info screen by its mode: mode 0 refills the device information in
 * place, and every other mode opens DeviceCapActivity.
 */
package app.apps;

import android.content.Intent;
import android.view.View;

import com.quavolix.partner.tools.DeviceCapActivity;
import com.quavolix.partner.tools.DeviceInfoActivity;

public final class DeviceInfoClickListener implements View.OnClickListener {
    public final int mode;
    public final DeviceInfoActivity activity;

    public DeviceInfoClickListener(DeviceInfoActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        DeviceInfoActivity act = this.activity;
        // Any mode other than 0 falls to the default branch, so a new mode value opens the
        // capability screen unless a case is added for it.
        switch (mode) {
            case 0: {
                act.fillDeviceInfo();
                break;
            }
            default: {
                act.startActivity(new Intent(act, DeviceCapActivity.class));
                break;
            }
        }
    }
}
