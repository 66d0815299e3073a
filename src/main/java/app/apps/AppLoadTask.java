/*
 * Loads the app list and reports the result, with the mode choosing which job runs. Mode 0
 * collects installed apps that are neither system apps nor updated system apps, sorts them largest
 * first, and posts the list to the UI thread through PayloadTask. Any other mode writes an error
 * to the status text and shows a toast. It touches views directly, so it must run on the UI
 * thread, which is where mode 0 posts a mode-1 instance after a failure.
 */
package app.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.ui.callbacks.UiUtils;
import com.quavolix.partner.tools.AppManagerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class AppLoadTask implements Runnable {

	public final AppManagerActivity activity;
	public final int mode;

	public AppLoadTask(AppManagerActivity act, int mode) {
		this.mode = mode;
		this.activity = act;
	}

	@Override
	public void run() {
		AppManagerActivity act = this.activity;
		switch (this.mode) {
		case 0:
			ArrayList<AppInfo> list = new ArrayList<AppInfo>();
			try {
				PackageManager pm = act.getPackageManager();
				List<ApplicationInfo> infos = pm.getInstalledApplications(0);
				for (ApplicationInfo info : infos) {
					// Both flags are checked, so updated preinstalled apps are skipped as well as
					// the base system apps.
					if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
						continue;
					AppInfo app = new AppInfo();
					app.versionName = "";
					app.packageName = info.packageName;
					app.label = String.valueOf(pm.getApplicationLabel(info));
					try {
						app.icon = pm.getApplicationIcon(info);
					} catch (Throwable ignored) {}
					try {
						android.content.pm.PackageInfo pi = pm.getPackageInfo(app.packageName, 0);
						// A null versionName falls back to the versionCode as text, and a failed
						// lookup leaves the empty string.
						app.versionName = pi.versionName != null ? pi.versionName : String.valueOf(pi.versionCode);
					} catch (Throwable ignored) {}
					// The size counts only the base APK file; it is 0 when sourceDir is null or
					// the file is missing.
					app.size = (info.sourceDir != null) ? new File(info.sourceDir).length() : 0L;
					list.add(app);
				}
			} catch (Throwable t) {
				// A failure in the listing as a whole drops the entire list, whereas failures for
				// a single app's icon or version are swallowed.
				UiUtils.runOnUiThread(new AppLoadTask(act, 1));
				return;
			}
			java.util.Collections.sort(list, new SortComparator(0));
			UiUtils.runOnUiThread(new androidx.constraintlayout.motion.widget.PayloadTask(8, act, list));
			break;
		default:
			act.statusText.setText("没能读完应用列表，请重试一次");
			UiUtils.showToast(act, "读取应用列表失败，请再点一次刷新");
			break;
		}
	}
}
