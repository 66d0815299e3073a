package app.update2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import app.install.InstallActions;
import app.network.NetUtils;
import app.ui.callbacks.UiUtils;

import java.io.File;

/**
 * Installs an already-downloaded APK. Otherwise it reports the failed download and re-enables the
 * action button.
 */
public final class ApkInstallTask implements Runnable {

	public final boolean downloaded;
	public final File apkFile;
	public final TextView statusView;
	public final Activity activity;
	public final Dialog dialog;
	public final String[] error;
	public final TextView actionButton;

	public ApkInstallTask(boolean downloaded, File apkFile, TextView statusView, Activity activity, Dialog dialog, String[] error, TextView actionButton){
		this.downloaded = downloaded;
		this.apkFile = apkFile;
		this.statusView = statusView;
		this.activity = activity;
		this.dialog = dialog;
		this.error = error;
		this.actionButton = actionButton;
	}

	@Override
	public void run(){
		TextView status = statusView;
		Context context = activity;
		// Only an existing, non-empty file with downloaded set is used. A file failing the check
		// is deleted so it is not reused, the check's message, or a fallback, is shown, and the
		// action button is enabled again for the new download.
		if(downloaded && apkFile.exists() && apkFile.length() > 0){
			status.setText(context.getString(com.quavolix.partner.R.string.status_download_progress, 100));
			ApkCheckResult check = UpdateUtils.verifyApk(context, context.getPackageName(), apkFile);
			if(!check.ok){
				apkFile.delete();
				String message = check.message == null || check.message.length() == 0 ? "这个安装包没通过检查，请重新下载" : check.message;
				status.setText(message);
				UiUtils.showMessage(context, message);
				actionButton.setEnabled(true);
				return;
			}
			NetUtils.installFromFile(context, apkFile, new InstallActions(8, context, dialog));
			return;
		}
		// Only error[0] is used, so error must hold at least one element.
		String reason = error[0];
		status.setText(context.getString(com.quavolix.partner.R.string.status_download_failed, reason != null && reason.length() > 0 ? error[0] : "下载没能完成，请再试一次"));
		actionButton.setEnabled(true);
	}
}
