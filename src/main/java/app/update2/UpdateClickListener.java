/*
 * Dispatches every button on the update screen by the action code it was built with, calling back
 * into the UpdateActivity. Actions 0 and 3 both start a check, and 1 starts a batch update over
 * items not in state 1 or 2. Action 2 runs a test on its own thread, 4 to 6 open other screens,
 * and any other value toggles the daily auto-check setting. Flags such as batchUpdating and
 * githubTesting live on the activity and are shared with the tasks it starts.
 */
package app.update2;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quavolix.partner.R;
import com.quavolix.partner.update.RecAppsActivity;
import com.quavolix.partner.update.RelayActivity;
import com.quavolix.partner.update.RepoActivity;
import com.quavolix.partner.update.UpdateActivity;

import java.util.ArrayList;

import app.apps.BackgroundTask;
import app.network.NetUtils;
import app.ui.callbacks.UiUtils;

/**
 * 更新页上各个按钮共用的 OnClickListener，按 action 分派。
 */
public final class UpdateClickListener implements View.OnClickListener {
    public final int action;
    public final UpdateActivity activity;

    public UpdateClickListener(UpdateActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        UpdateActivity a = activity;
        switch (action) {
            case 0: {
                a.startCheck();
                return;
            }
            case 1: {
                // batchUpdating stops a second batch from starting. This listener sets it and
                // leaves clearing it to the batch code.
                if (a.batchUpdating) {
                    UiUtils.toast(a, "正在更新中，这一轮跑完再点");
                    return;
                }
                ArrayList<UpdateItem> todo = new ArrayList<UpdateItem>();
                for (UpdateItem item : a.items) {
                    // Items in state 1 or 2 are skipped; every other state is queued.
                    if (item.state != 1 && item.state != 2)
                        todo.add(item);
                }
                if (todo.isEmpty()) {
                    UiUtils.toast(a, "没有需要更新的应用");
                    return;
                }
                a.batchUpdating = true;
                a.totalCount = todo.size();
                a.doneCount = 0;
                a.successCount = 0;
                a.failCount = 0;
                a.refreshUpdateAllButton();
                // Starts the batch at index 0; the activity carries on from there.
                a.updateFrom(todo, 0);
                return;
            }
            case 2: {
                // githubTesting blocks a second test thread. This listener sets it but never clears
                // it. UiUpdateTask clears it when the test ends.
                if (a.githubTesting) return;
                a.githubTesting = true;
                TextView label = a.findViewById(R.id.gh_text);
                // The label's current text is captured before it changes to the testing text, and
                // is handed to BackgroundTask along with the label.
                String origText = label.getText().toString();
                label.setText("正在测…");
                new Thread(new BackgroundTask(a, label, origText, 7), "upd-gh-test").start();
                return;
            }
            case 3: {
                a.startCheck();
                return;
            }
            case 4: {
                a.startActivity(new Intent(a, RepoActivity.class));
                return;
            }
            case 5: {
                try {
                    // Only this screen launch is wrapped; a failure shows a toast instead of
                    // propagating.
                    a.startActivity(new Intent(a, RelayActivity.class));
                } catch (Throwable t) {
                    UiUtils.toast(a, "下载加速这一页没打开，稍后再试");
                }
                return;
            }
            case 6: {
                a.startActivity(new Intent(a, RecAppsActivity.class));
                return;
            }
            default: {
                // Reads the new state from the switch itself, flips it and stores it under
                // upd_auto_check, so the switch and the saved preference stay in step.
                boolean wasOn = a.autoCheckSwitch.isChecked();
                boolean nowOn = !wasOn;
                a.autoCheckSwitch.setChecked(nowOn);
                NetUtils.saveBoolean("upd_auto_check", nowOn);
                if (nowOn) UiUtils.toast(a, "已开启：每天自动检查一次，有新版本在首页提示");
                else UiUtils.toast(a, "已关闭：只在点「检查更新」时检查");
                return;
            }
        }
    }
}
