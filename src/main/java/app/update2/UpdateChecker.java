package app.update2;

import android.content.Context;

import androidx.constraintlayout.helper.widget.TargetTask;

import app.network.NetUtils;
import app.ui.action.UpdateTask;
import app.ui.callbacks.UiUtils;

import java.util.regex.Pattern;

/** 安装器自更新：查远端最新版 + 字符串级版本比较。 */
public abstract class UpdateChecker {

    public static final Pattern NUMERIC_PATTERN = Pattern.compile("^\\d+$");

    /** 自更新检查：未强制时，暂缓期内或当天已查过就直接在主线程回调；否则开线程去查。 */
    public static void checkSelfUpdate(final Context ctx, final ResultCallback cb, boolean force) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        // force skips both the snooze gate and the once-per-day gate.
        if (!force) {
            boolean snoozed = false;
            if (app != null) {
                try {
                    // Times are in milliseconds, and the default 0 means no snooze. Errors reading
                    // prefs count as not snoozed.
                    long until = NetUtils.getPrefs().getLong("self_update_snooze_until", 0L);
                    if (until > System.currentTimeMillis()) snoozed = true;
                } catch (Throwable ignored) {}
            }
            boolean checkedToday = false;
            if (!snoozed && app != null) {
                try {
                    long last = NetUtils.getPrefs().getLong("upd_self_last_check", 0L);
                    // last of 0 means the check has never run.
                    if (last > 0 && UpdateUtils.isSameDay(last, System.currentTimeMillis())) {
                        checkedToday = true; // 当天已查过
                    }
                } catch (Throwable ignored) {}
            }
            if (snoozed || checkedToday) {
                // A skipped check still posts to the main thread and starts no thread.
                UiUtils.runOnMain(new TargetTask(cb, 15));
                return;
            }
        }
        new Thread(new UpdateTask(app, force, cb, 2), "self-update").start();
    }

    /** 远端版本 vs 当前 versionCode：纯数字按 versionCode 比，否则按 versionName 比。 */
    public static boolean isNewerVersion(Context ctx, String remoteTag) {
        if (remoteTag == null || remoteTag.length() == 0) return false;
        // Only one leading v or V is stripped, so "v12" becomes "12".
        String v = remoteTag.trim().replaceAll("^[vV]", "");
        if (v.length() == 0) return false;
        // Digits only are compared to versionCode, e.g. "12" against 11 is newer. More digits than
        // an int holds makes parseInt throw, which gives false. If versionCode is unreadable it
        // counts as 0, so any positive tag is newer.
        if (NUMERIC_PATTERN.matcher(v).matches()) {
            try {
                int remote = Integer.parseInt(v);
                int current;
                try {
                    android.content.pm.PackageInfo pi = ctx.getPackageManager()
                            .getPackageInfo(ctx.getPackageName(), 0);
                    current = pi.versionCode;
                } catch (Throwable e) { current = 0; }
                return remote > current;
            } catch (Throwable e) { return false; }
        }
        // Any other tag, such as "1.2.3", is compared against versionName.
        return UpdateUtils.isVersionNewer(v, currentVersionName(ctx));
    }

    /** 当前安装器的 versionName（拿不到回落 "0.1"）。 */
    public static String currentVersionName(Context ctx) {
        try {
            String vn = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            // A missing or empty versionName also falls back to "0.1".
            return vn == null || vn.length() == 0 ? "0.1" : vn;
        } catch (Throwable e) { return "0.1"; }
    }
}
