/*
 * Handles clicks for the device check screen. Action 0 starts the probe, and any other action
 * opens the album screen by class name and then closes the check screen.
 */
package app.apps;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.quavolix.partner.tools.DeviceCapActivity;

import app.ui.callbacks.UiUtils;

public final class DeviceCapClickListener implements View.OnClickListener {
    public final int action;
    public final DeviceCapActivity activity;
    @Override
    public final void onClick(View v) { switch (this.action) {
        case 0: {
            this.activity.startProbe();
            break;
        }
        default: {
            DeviceCapActivity act = this.activity;
            try {
                // The class is looked up at run time; if it is absent or the launch throws, a
                // toast is shown instead.
                Intent it = new Intent(act, Class.forName("com.quavolix.partner.cast.AlbumActivity"));
                act.startActivity(it);
            }
            catch (ClassNotFoundException e) {
                Log.w("EtvCap", "album not found");
                UiUtils.showToast(act, "检测结果已保存，按建议运行");
            }
            catch (Throwable e) {
                Log.w("EtvCap", "open album", e);
                UiUtils.showToast(act, "检测结果已保存，按建议运行");
            }
            // finish runs after both a successful and a failed launch.
            act.finish();
        }
    }
}

public DeviceCapClickListener(DeviceCapActivity deviceCapActivity, int action) {
    this.action = action;
    this.activity = deviceCapActivity;
}
}
