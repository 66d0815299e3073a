/*
 * Applies one progress update to a screen, chosen by kind and read from the fields set at
 * construction. The four-argument constructor always makes kind 1, and the five-argument one takes
 * kind from the caller with payload as a text. run casts target to the screen type that kind
 * expects, so a mismatched target fails with a ClassCastException.
 */
package app.update2;

import callback.CheckOwner;
import app.text.StringUtils;
import app.ui.callbacks.UiUtils;

import com.quavolix.partner.update.RecAppsActivity;
import com.quavolix.partner.update.UpdateActivity;

/**
 * kind 0 finishes a one-click install run and kind 1 shows download progress for one ReleaseInfo
 * (total then holds the row position).
 * Any other kind reports scan progress on an UpdateActivity reached through a CheckCallbacks.
 */
public final class UiTask implements Runnable {

	public final int kind;
	public final Object target;
	public final int progress, total;
	public final Object payload;

	public UiTask(RecAppsActivity activity, ReleaseInfo item, int progress, int position){
		this.kind = 1;
		this.target = activity;
		this.payload = item;
		this.progress = progress;
		this.total = position;
	}

	public UiTask(Object holder, int progress, int total, String text, int kind){
		this.kind = kind;
		this.target = holder;
		this.progress = progress;
		this.total = total;
		this.payload = text;
	}

	@Override
	public final void run(){
		switch(kind){
			case 0:
				RecAppsActivity activity = (RecAppsActivity)target;
				// An extra clause is appended only when skippedCount is positive.
				String text = activity.skippedCount > 0 ? StringUtils.appendNumberAndSuffix(new StringBuilder("\uff0c\u53e6\u5916 "), " \u4e2a\u624b\u673a\u5e94\u7528\u9700\u70b9\u5bf9\u5e94\u884c\u7684\u300c\u63a8\u9001\u5230\u624b\u673a\u300d\u51fa\u4e8c\u7ef4\u7801\u88c5", activity.skippedCount) : "";
				// progress is the number of install screens shown. A positive total is the number
				// of items skipped, which is wrapped into the summary.
				text = "一键安装全部完成：已逐个弹出 " + progress + " 个安装界面" + (total > 0 ? StringUtils.wrapNumber(total, "，其中 ", " 个因下载/校验失败或不是有效包被跳过") : "") + text + "。每个界面点「安装」后才会真正装上。";
				// A non-empty payload text replaces the whole summary built above.
				if(payload != null && ((String)payload).length() > 0){
					text = (String)payload;
				}
				activity.statusText.setText(text);
				UiUtils.showMessage(activity, text);
				if(activity.progressBar != null){
					activity.progressBar.setProgress(100);
					// Only when progressBar exists, it posts RecAppsTask(activity, 4) to run 1500
					// ms later.
					activity.progressBar.postDelayed(new RecAppsTask(activity,4), 1500);
				}
				break;
			case 1:
				activity = (RecAppsActivity)target;
				String name = ((ReleaseInfo)payload).name;
				activity.statusText.setText("\u6b63\u5728\u4e0b\u8f7d\u517c\u5bb9\u7248 " + name + " " + progress + "%");
				// In this kind, total carries the adapter row position rather than a total.
				activity.adapter.updateProgress(total,progress);
				break;
			default:
				UpdateActivity self = (UpdateActivity)((CheckOwner)target).owner;
				// Does nothing once the activity is destroyed, so the views of a finished screen
				// are not touched.
				if(self.destroyed){
					break;
				}
				// Maps scan progress into the 10–60 range: 10 + progress*50/total. Example:
				// progress 3 of 10 gives 25, and total 0 gives 10. The label shows progress+1 as a
				// 1-based index.
				int scanned = total > 0 ? (10+progress * 50 / total) : 10;
				self.setProgress(scanned, "\u6b63\u5728\u67e5\u627e " + payload + "\uff08" + (progress+1) + "/" + total + "\uff09");
				break;
		}
	}
}
