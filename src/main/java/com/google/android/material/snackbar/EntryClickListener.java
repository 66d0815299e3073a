/*
 * One click listener class backs several lists and screens. kind picks the case, owner is cast to
 * the adapter or activity that case expects, and item carries the row's data: a Subscription, an
 * AppInfo, a Class, a TextView or a HomeMenuItem. Most cases only hand off to a dialog, a callback
 * or another screen, and do the real work elsewhere.
 */
package com.google.android.material.snackbar;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quavolix.partner.subs.SubsActivity;
import com.quavolix.partner.tools.ToolsActivity;
import com.quavolix.partner.ui.AboutActivity;
import com.quavolix.partner.ui.HomeActivity;

import java.util.ArrayList;

import app.apps.AppInfo;
import app.apps.AppManagerAdapter;
import app.focus.CommonUtils;
import app.focus.FocusHelper;
import app.install.InstallActions;
import app.proxy.subscription.SubsAdapter;
import app.proxy.subscription.SubsDialogHandler;
import app.proxy.subscription.SubsHelper;
import app.proxy.subscription.Subscription;
import app.ui.action.ClickHandler;
import app.ui.callbacks.HomeMenuAdapter;
import app.ui.callbacks.TransferChoiceCallback;
import app.update.HomeMenuItem;
import app.update2.UpdateChecker;
import device.DeviceUtils;

/**
 * Row and button clicks picked by kind: 3 subscription row menu, 4 uninstall an app, 5 open a
 * tools page, 7 received-file row, 8 about page update check, 9 home menu tile. owner is the
 * adapter or activity and item the row's item.
 */
public final class EntryClickListener implements View.OnClickListener {
    /**
     * Kinds not listed in the switch fall through, and the click does nothing.
     */
    public final int kind;
    public final Object owner;
    public final Object item;

    public EntryClickListener(int kind, Object owner, Object item) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 3: {
                // 订阅行：重新转换 / 编辑 / 删除
                SubsActivity activity = ((SubsAdapter) owner).activity;
                Subscription sub = (Subscription) item;
                new AlertDialog.Builder(activity)
                        .setTitle(TextUtils.isEmpty(sub.name) ? SubsHelper.maskUrl(sub.url) : sub.name)
                        .setItems(new String[]{"重新转换", "编辑", "删除"}, new SubsDialogHandler(activity, sub, 0))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return;
            }
            case 4: {
                // 应用管理行：确认后交给系统卸载界面
                AppManagerAdapter adapter = (AppManagerAdapter) owner;
                AppInfo app = (AppInfo) item;
                CommonUtils.showConfirmDialog(adapter.activity, "卸载应用",
                        "要卸载「" + app.label + "」吗？", "卸载", true,
                        new InstallActions(adapter.activity, app, 0));
                return;
            }
            case 5: {
                ToolsActivity activity = (ToolsActivity) owner;
                // item holds the Class of the tools page, so which page opens is decided when the
                // listener is built.
                activity.startActivity(new Intent(activity, (Class<?>) item));
                return;
            }
            case 7: {
                // 收到的文件行：交给接收页弹出打开/分享/删除
                app.transfer.FileListAdapter adapter = (app.transfer.FileListAdapter) owner;
                // While no host is attached, clicks on received files are ignored.
                if (adapter.host != null) adapter.host.onItem(item);
                return;
            }
            case 8: {
                // 关于页「检查更新」：结果由 ClickHandler.onResult 写进提示行并弹更新窗口
                AboutActivity about = (AboutActivity) owner;
                TextView status = (TextView) item;
                // A check already running ignores further presses until its result arrives.
                if (about.checkingUpdate) return;
                // Set before the check starts, so presses while it runs return early; this
                // listener never clears it.
                about.checkingUpdate = true;
                // status may be null, in which case the check still runs without updating any
                // text.
                if (status != null) status.setText("正在检查更新…");
                UpdateChecker.checkSelfUpdate(about, new ClickHandler(status, 8, about), true);
                return;
            }
            case 9: {
                HomeMenuAdapter adapter = (HomeMenuAdapter) owner;
                HomeMenuItem item = (HomeMenuItem) this.item;
                HomeActivity activity = adapter.activity;
                // 传文件：先选方向；电视/盒子端是收文件和发给手机，手机端是发给电视和从电视拉。
                if ("transfer".equals(item.id)) {
                    // box picks which two labels are offered and is passed on, so
                    // TransferChoiceCallback can read the chosen index the same way.
                    boolean box = DeviceUtils.isBravia();
                    ArrayList<String> options = new ArrayList<>();
                    if (box) {
                        options.add("接收手机发来的文件");
                        options.add("把电视上的文件发给手机");
                    } else {
                        options.add("发文件到电视");
                        options.add("从电视上拿文件");
                    }
                    FocusHelper.showChoiceDialog(activity, item.title, "选一个方向", options,
                            new TransferChoiceCallback(activity, box));
                    return;
                }
                // Every tile other than transfer opens its screen by class name, with null as the
                // second argument.
                activity.openActivityByName(item.className, null);
                return;
            }
        }
    }
}
