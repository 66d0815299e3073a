/*
 * Runs one step of the device check, chosen by step. Step 0 runs the full probe sequence and
 * sleeps between probes, so it must run off the main thread. Step 1 finishes the activity, and any
 * other value shows the panel and focuses the start button while the activity is still active.
 */
package app.apps;

import android.os.SystemClock;
import android.util.Log;

import com.quavolix.partner.R;
import com.quavolix.partner.tools.DeviceCapActivity;

import app.ui.callbacks.UiUtils;

public final class DeviceCapRunnable implements Runnable {
    public final int step;
    public final DeviceCapActivity activity;
    @Override
    public final void run() { switch (this.step) {
        case 0: {
            DeviceCapActivity act = activity;
            long start = SystemClock.elapsedRealtime();
            try {
                // The 25-second budget is checked only before the playback and image probes, so
                // probeDevice always runs and an overrunning probe is not cut short. If
                // probeDevice alone takes 26 s, both later probes are skipped and a reason is
                // recorded for each.
                long hardLimit = start + 25000L;
                act.probeDevice();
                try {
                    Thread.sleep(350L);
                }
                catch (Throwable ignored) {
                }
                // Stops without showing or saving anything once the activity is no longer active.
                if (!act.active) break;
                if (SystemClock.elapsedRealtime() < hardLimit) {
                    act.probePlayback();
                    try {
                        Thread.sleep(350L);
                    }
                    catch (Throwable ignored) {
                    }
                } else {
                    act.reasons.add("时间到，播放能力没测");
                }
                if (!act.active) break;
                if (SystemClock.elapsedRealtime() < hardLimit) {
                    act.probeImage();
                    try {
                        Thread.sleep(350L);
                    }
                    catch (Throwable ignored) {
                    }
                } else {
                    act.reasons.add("时间到，照片能力没测");
                }
                if (!act.active) break;
                act.showResult();
            }
            catch (Throwable e) {
                Log.w("EtvCap", "runSteps", e);
                try {
                    // Any failure forces tier 1, shows the fallback text as step 4 and saves the
                    // result; an error inside this fallback is only logged.
                    act.tier = 1;
                    act.reasons.add("检测没跑完，按最保险的方式运行");
                    String header = "这台设备属于【" + act.tierName() + "档】";
                    String tips = act.tier == 3 ? "照片按原尺寸显示，视频最高 4K，可以自动连播" : (act.tier == 2 ? "照片 1080p 显示，视频最高 1080p，可以自动连播" : "照片会缩小显示，视频最高 720p，不会自动播放下一个");
                    act.showStep("检测结果", header + "\n\n" + tips, "已按最保险的方式设置，可以继续使用。", 4);
                    act.saveResult();
                }
                catch (Throwable fallbackError) {
                    Log.w("EtvCap", "fallback", fallbackError);
                }
            }
            break;
        }
        case 1: {
            try {
                activity.finish();
            }
            catch (Throwable e) {
                Log.w("EtvCap", "finish", e);
            }
            break;
        }
        default: {
            DeviceCapActivity act = activity;
            // Does nothing once the activity is inactive; a failure to focus the button is
            // ignored.
            if (!act.active) break;
            UiUtils.setVisible(act.panelView, true);
            try {
                act.findViewById(R.id.cap_start_btn).requestFocus();
            }
            catch (Throwable ignored) {}
        }
    }
}

public DeviceCapRunnable(DeviceCapActivity deviceCapActivity, int step) {
    this.step = step;
    this.activity = deviceCapActivity;
}
}
