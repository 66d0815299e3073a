/*
 * Handles a tap in a dialog, with the constructor's mode deciding both the action and how target
 * and extra are cast. Mode 0 hands the current subscription to the client chosen from the list
 * SubsClickHandler built. It tries, in order, sharing a generated config, a client deep link,
 * sharing the config again, and finally just launching the client. It reads the shared conversion
 * state in SubsHelper and writes selectedPackage back to it. The other modes submit typed text to
 * a MessageCallback, delete a received file, or remove a repository index URL.
 */
package app.proxy.subscription;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.EditText;

import com.quavolix.partner.R;
import com.quavolix.partner.subs.SubsActivity;
import com.quavolix.partner.transfer.ReceiveActivity;
import com.quavolix.partner.update.RepoActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import app.transfer.FileEntry;
import app.transfer.FileStore;
import app.transfer.MessageCallback;

import app.network.FormatUtils;
import app.network.NetUtils;

import app.ui.callbacks.UiUtils;

import app.update2.UpdateUtils;

public final class DialogChoiceHandler implements DialogInterface.OnClickListener {
    /** 0: 选导入目标客户端; 1: 提交输入的文字; 2: 删除一个收到的文件; 其他: 删除一个仓库地址 */
    public final int mode;
    /**
     * Its concrete type depends on mode: SubsActivity, EditText, ReceiveActivity or RepoActivity.
     */
    public final KeyEvent.Callback target;
    /**
     * Also depends on mode: the installed ClientApp list, a MessageCallback, a FileEntry, or an
     * index URL string.
     */
    public final Object extra;

    public DialogChoiceHandler(KeyEvent.Callback target, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                {
                    SubsActivity activity = (SubsActivity) this.target;
                    ArrayList clients = (ArrayList) this.extra;
                    // which indexes the installed list in the same order the dialog labels were
                    // built, so position i is the client whose label was tapped.
                    ClientApp client = (ClientApp) clients.get(which);
                    String url = activity.currentUrl;
                    if (client == null) return;
                    String format = "";
                    if (TextUtils.isEmpty(url)) {
                        UiUtils.showToast(activity, activity.getString(R.string.subs_no_result));
                        return;
                    }
                    // The cached config and format only belong to this subscription if
                    // SubsHelper's last conversion was for the same URL; otherwise format stays
                    // empty.
                    boolean sameUrl = url.equals(SubsHelper.currentUrl);
                    if (sameUrl) {
                        format = SubsHelper.currentFormat;
                    }
                    // Clash clients get the YAML config, and every other kind gets the v2
                    // subscription text, each under a matching file name.
                    String content = "clash".equals(client.kind)
                            ? SubsHelper.clashContent : SubsHelper.v2Content;
                    String fileName = "clash".equals(client.kind)
                            ? "config.yaml" : "sub.txt";
                    // 该订阅已有生成好的配置
                    boolean configReady = sameUrl
                            && SubsHelper.nodeCount > 0
                            && !TextUtils.isEmpty(content);
                    // && binds tighter than ||, so the last two clauses hold even without
                    // configReady. The share below still requires configReady.
                    boolean shareFileFirst = configReady && client.packageName.equals(SubsHelper.selectedPackage)
                            || "nodes".equals(format) && "clash".equals(client.kind)
                            || "clash-yaml".equals(format) && !"clash".equals(client.kind);
                    if (shareFileFirst
                            && configReady
                            && ProxyUtils.shareText(activity, client, fileName, content)) {
                        UiUtils.showToast(activity, activity.getString(R.string.subs_pushed_to, client.label));
                        return;
                    }
                    boolean importedBySubscription = false;
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            // The subscription URL is encoded into the client's install scheme and
                            // the intent is pinned to the chosen package. If no activity handles
                            // it, the exception leaves importedBySubscription false.
                            Intent intent = "clash".equals(client.kind)
                                    ? new Intent("android.intent.action.VIEW", Uri.parse("clash://install-config?url=" + Uri.encode(url)))
                                    : new Intent("android.intent.action.VIEW", Uri.parse("v2rayng://install-sub?url=" + Uri.encode(url)));
                            intent.setPackage(client.packageName);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                            importedBySubscription = true;
                        } catch (Exception exception) {
                            // 客户端不接受订阅链接时，改为发送配置文件或直接打开客户端
                        }
                    }
                    if (!importedBySubscription) {
                        // Fallback when the deep link failed or was skipped: share the generated
                        // file if there is one, otherwise open the app's launcher activity.
                        if (configReady && ProxyUtils.shareText(activity, client, fileName, content)) {
                            UiUtils.showToast(activity, activity.getString(R.string.subs_pushed_to, client.label));
                            return;
                        }
                        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(client.packageName);
                        if (intent == null) {
                            UiUtils.showToast(activity, "无法打开 " + client.label + "，请确认已安装");
                            return;
                        } else {
                            NetUtils.startIntent(activity, intent);
                            UiUtils.showToast(activity, activity.getString(R.string.subs_client_opened));
                            return;
                        }
                    }
                    // Remembering the package makes the first shareFileFirst clause true next
                    // time. That is why the message below tells the user to push again to get the
                    // generated config instead of the subscription link.
                    if (configReady) {
                        SubsHelper.selectedPackage = client.packageName;
                    }
                    String label = client.label;
                    String message;
                    if (configReady) {
                        message = "已让 " + label
                                + " 自己去拉这个订阅（以后能自动更新）；要是 " + label
                                + " 里显示导入失败，回订阅助手再点一次推送，会把助手生成的配置发给它";
                    } else {
                        message = activity.getString(R.string.subs_pushed_to, label);
                    }
                    UiUtils.showToast(activity, message);
                    return;
                }
            case 1:
                {
                    // Input is trimmed, and only non-blank text is reported; blank text just
                    // closes the dialog.
                    EditText input = (EditText) this.target;
                    String text = "";
                    if (input.getText() != null) {
                        text = input.getText().toString().trim();
                    }
                    if (!text.isEmpty()) {
                        ((MessageCallback) this.extra).report(text);
                    }
                    return;
                }
            case 2:
                {
                    ReceiveActivity activity = (ReceiveActivity) this.target;
                    // The list is refreshed whether or not the delete worked. A freed byte count
                    // of 0 or less is reported as a failure.
                    long freed = FileStore.deleteEntry((FileEntry) this.extra);
                    activity.refreshList();
                    UiUtils.showToast(activity, freed > 0L
                            ? "已删除，释放 " + FormatUtils.formatBytes(freed) : "删除失败");
                    return;
                }
            default:
                {
                    RepoActivity activity = (RepoActivity) this.target;
                    String indexUrl = (String) this.extra;
                    if (indexUrl != null) {
                        // The index is copied into an insertion-ordered set, the trimmed URL is
                        // removed, and the rest is saved in its original order; a URL not present
                        // leaves the saved index unchanged.
                        LinkedHashSet repos = new LinkedHashSet(UpdateUtils.getRepoIndex());
                        repos.remove(indexUrl.trim());
                        UpdateUtils.saveRepoIndex(repos);
                    }
                    activity.loadRepos();
                    UiUtils.showToast(activity, "已删除 " + indexUrl);
                    return;
                }
        }
    }
}
