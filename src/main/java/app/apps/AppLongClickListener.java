/*
 * Opens the long-pressed app through its launcher intent from PackageManager, and shows a toast
 * when the app has none. It returns true in both cases, so the long press is always consumed.
 */
package app.apps;

import android.content.Intent;
import android.view.View;

import app.network.NetUtils;
import app.ui.callbacks.UiUtils;
import com.quavolix.partner.tools.AppManagerActivity;

public final class AppLongClickListener implements View.OnLongClickListener {

	public final AppManagerAdapter adapter;
	public final AppInfo app;

	public AppLongClickListener(AppManagerAdapter adapt, AppInfo app) {
		this.adapter = adapt;
		this.app = app;
	}

	@Override
	public boolean onLongClick(View v) {
		AppManagerAdapter adapt = this.adapter;
		AppManagerActivity act = adapt.activity;
		String pkg = app.packageName;
		Intent intent = act.getPackageManager().getLaunchIntentForPackage(pkg);
		boolean ok;
		if(intent == null) {
			ok = false;
		} else {
			NetUtils.startIntent(act, intent);
			ok = true;
		}
		if (!ok) {
			UiUtils.showToast(act, "该应用没有可打开的界面");
		}
		return true;
	}
}
