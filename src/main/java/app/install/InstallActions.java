/*
 * Routes several UI callbacks (album action, uninstall, install permission, install failure, input
 * messages and relay speed-test completion) through one object whose behaviour is picked by mode.
 * The target and context fields hold different object types per mode and are cast inside each
 * callback, so the constructor arguments must match the mode later used. Mode 1 and mode 7 get
 * their own branches; every other value takes the default branch. The message and speed-test
 * methods ignore mode entirely.
 */
package app.install;

import app.ui.input.MessageForwarder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavolix.partner.cast.AlbumActivity;
import com.quavolix.partner.tools.AppManagerActivity;
import com.quavolix.partner.update.RelayActivity;
import com.quavolix.partner.update.UpdateActivity;

import app.album.BackgroundTask;
import app.apps.AppInfo;
import app.network.InstallCallback;
import app.network.NetUtils;
import app.ui.callbacks.ActionCallback;
import app.ui.callbacks.UiUtils;
import app.update2.UpdateItem;
import app.update2.UpdateUtils;
import input.InputHelper;
import input.ResultCallback;

import java.util.ArrayList;

/**
 * Each cast below throws ClassCastException when target or context holds a type other than the one
 * its branch expects.
 */
public final class InstallActions implements ActionCallback, ResultCallback, InstallCallback {
    public final int mode;
    public final Object target;
    public final Object context;

    @Override // app.ui.callbacks.ActionCallback
    public void onAction() {
        Object context = this.context;
        Object target = this.target;
        switch (this.mode) {
            case 1:
                AlbumActivity albumActivity = (AlbumActivity) context;
                String value = (String) target;
                // The target string is handed to BackgroundTask with the album activity, and
                // runAsync runs that task.
                albumActivity.runAsync(new BackgroundTask(0, albumActivity, value));
                return;
            default:
                // Target must be a non-null AppInfo here, because it is read before the checks;
                // the checks only guard the activity and the package name.
                String packageName = ((AppInfo) target).packageName;
                AppManagerActivity appManagerActivity = (AppManagerActivity) context;
                if (appManagerActivity == null || packageName == null || packageName.length() == 0) {
                    UiUtils.showError(appManagerActivity, "没有选中要卸载的应用");
                    return;
                }
                try {
                    // For package name com.example.app this builds the URI package:com.example.app
                    // with the DELETE action. Any exception from starting it falls to a message
                    // pointing the user to system settings instead.
                    NetUtils.startIntent(appManagerActivity, new Intent("android.intent.action.DELETE", Uri.parse("package:".concat(packageName))));
                    return;
                } catch (Exception e) {
                    Log.w("Install", "uninstall", e);
                    UiUtils.showError(appManagerActivity, "这台电视没有可用的卸载界面，请到「设置 - 应用」里卸");
                    return;
                }
        }
    }

    @Override
    public void onUnknownSourcesDenied() {
        switch (this.mode) {
            default:
                // This call means the package was downloaded but install permission is still
                // needed. The hint is shown and the unknown-sources settings opened before the
                // dialog is dismissed.
                Activity activity = (Activity) this.target;
                UiUtils.showMessage(activity, "安装包已经下好了。刚才打开的是「安装未知应用」页面，请在列表里找到「易用TV助手」，把右边的开关打开，再回来点「安装」");
                NetUtils.openUnknownSourcesSettings(activity);
                ((Dialog) this.context).dismiss();
                return;
            case 7:
                UpdateActivity updateActivity = (UpdateActivity) this.context;
                UiUtils.showMessage(updateActivity, "安装包已经下好了。刚才打开的是「安装未知应用」页面，请在列表里找到「易用TV助手」，把右边的开关打开，再回来点「安装」");
                updateActivity.statusText.setText("安装包已下好 · 需要先在系统设置里允许「易用TV助手」安装");
                UpdateItem updateItem = (UpdateItem) this.target;
                // The item's earlier error is cleared before its row is redrawn.
                updateItem.errorMessage = "";
                // indexOf gives -1 when the item has left the list; then only the row refresh is
                // skipped, and the status text and settings page still update.
                int rowIndex = updateActivity.items.indexOf(updateItem);
                if (rowIndex >= 0) {
                    updateActivity.adapter.notifyItemChanged(rowIndex);
                }
                NetUtils.openUnknownSourcesSettings(updateActivity);
                return;
        }
    }

    @Override // app.network.InstallCallback
    public void onInstallFailed(String message) {
        switch (this.mode) {
            default:
                Activity activity = (Activity) this.target;
                // The message must be non-null; an empty one is replaced by a generic failure text
                // before the prefix is added.
                if (message.length() == 0) {
                    message = "安装没有成功";
                }
                UiUtils.showError(activity, "安装失败：".concat(message));
                return;
            case 7:
                UpdateItem updateItem = (UpdateItem) this.target;
                if (message.length() == 0) {
                    message = "安装没有成功";
                }
                // The text is stored on the item first and read back, so the row, the status line
                // and the error popup all show the same wording.
                updateItem.errorMessage = message;
                UpdateActivity updateActivity = (UpdateActivity) this.context;
                int rowIndex = updateActivity.items.indexOf(updateItem);
                if (rowIndex >= 0) {
                    updateActivity.adapter.notifyItemChanged(rowIndex);
                }
                String error = updateItem.errorMessage;
                updateActivity.statusText.setText("安装失败：".concat(error));
                UiUtils.showError(updateActivity, "安装失败：".concat(error));
                return;
        }
    }

    @Override // input.ResultCallback
    public void onMessage(String message) {
        // Target and context may each be null; a null one is skipped while logging still happens.
        TextView textView = (TextView) this.target;
        if (textView != null) {
            textView.setText(message);
        }
        InputHelper.log(message);
        MessageForwarder address = (MessageForwarder) this.context;
        if (address != null) {
            address.record(message);
        }
    }

    public void runSpeedTest() {
        // The relay list size is read before loadRelays, so the message reports how many relays
        // the finished test covered, for example 3.
        int size = ((ArrayList) this.target).size();
        RelayActivity relayActivity = (RelayActivity) this.context;
        relayActivity.speedTesting = false;
        // Errors while resetting the button are swallowed so the relay reload and pick still run.
        try {
            relayActivity.testButton.setText("开始测速");
            relayActivity.testButton.setEnabled(true);
        } catch (Throwable ignored) {
        }
        relayActivity.loadRelays();
        String relay = null;
        try {
            // A failure in pickBestRelay leaves relay null, which is handled the same way as
            // finding no usable relay.
            relay = UpdateUtils.pickBestRelay(relayActivity);
        } catch (Throwable ignored) {
        }
        if (TextUtils.isEmpty(relay)) {
            UiUtils.showMessage(relayActivity, "测完了，" + size + " 个里没有一个能用。可以在下面加一个别的中转站再试。");
            return;
        }
        UiUtils.showMessage(relayActivity, "测完了，现在走 ".concat(RelayActivity.normalizeUrl(relay)));
    }

    /**
     * The mode is always 1, whatever count holds.
     */
    public InstallActions(AlbumActivity albumActivity, int count, String totalSizeText) {
        this.mode = 1;
        this.context = albumActivity;
        this.target = totalSizeText;
    }

    public InstallActions(AppCompatActivity appCompatActivity, Object actionTarget, int mode) {
        this.mode = mode;
        this.context = appCompatActivity;
        this.target = actionTarget;
    }

    /**
     * Same as the previous constructor except for argument order and the plain Object context.
     */
    public InstallActions(int mode, Object actionTarget, Object actionContext) {
        this.mode = mode;
        this.target = actionTarget;
        this.context = actionContext;
    }
}
