/*
 * Dispatches button clicks on the subscription screen by mode: submit the form, open a text prompt
 * for a subscription link, share the generated Clash config, or choose a client to import into.
 * The client chooser checks each candidate from ProxyUtils.clientTable against the package
 * manager. It passes the installed ones, in table order, to a DialogChoiceHandler in mode 0.
 */
package app.proxy.subscription;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.quavolix.partner.R;
import com.quavolix.partner.subs.SubsActivity;

import java.io.File;
import java.util.ArrayList;

import app.transfer.TextInputDialogs;

import app.ui.callbacks.UiUtils;

public final class SubsClickHandler implements View.OnClickListener {
    /** 0: 提交订阅; 1: 输入订阅链接; 2: 分享 Clash 配置; 其他: 选客户端导入 */
    public final int mode;
    public final SubsActivity activity;

    public SubsClickHandler(SubsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                {
                    this.activity.addSubscription();
                    return;
                }
            case 1:
                {
                    // The binder receives the entered text, writes it into urlInput, and calls
                    // addSubscription, so this prompt is a shortcut for typing and submitting.
                    TextInputDialogs.showTextInput(activity, "\u586b\u8ba2\u9605\u94fe\u63a5",
                            "\u5728\u624b\u673a\u4e0a\u7c98\u8d34\u8ba2\u9605\u5730\u5740\uff0chttp \u6216 https \u5f00\u5934\u90fd\u53ef\u4ee5",
                            new SubsTextBinder(activity));
                    return;
                }
            case 2:
                {
                    // Sharing needs a finished conversion with at least one node and a non-empty
                    // Clash config.
                    if (SubsHelper.nodeCount > 0 && !TextUtils.isEmpty(SubsHelper.clashContent)) {
                        StringBuilder builder = new StringBuilder().append(activity.getString(R.string.subs_config_path)).append(" ");
                        // The subs directory under internal files is created if missing before its
                        // config.yaml path is shown. Nothing here writes the file, and a null
                        // client is passed to shareText.
                        File dir = new File(activity.getFilesDir(), "subs");
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        UiUtils.showMessage(activity,
                                builder.append(new File(dir, "config.yaml").getAbsolutePath()).toString());
                        ProxyUtils.shareText(activity, null, "config.yaml", SubsHelper.clashContent);
                    } else {
                        UiUtils.showToast(activity, activity.getString(R.string.subs_no_result));
                    }
                    return;
                }
            default:
                {
                    if (TextUtils.isEmpty(activity.currentUrl)) {
                        UiUtils.showToast(activity, activity.getString(R.string.subs_no_result));
                        return;
                    }
                    ArrayList<ClientApp> installed = new ArrayList<>();
                    ArrayList<ClientApp> clients = new ArrayList<>();
                    String[][] table = ProxyUtils.clientTable;
                    // Exactly the first 10 rows of the client table are used, so the table must
                    // have at least 10 rows or this throws.
                    for (int i = 0; i < 10; i++) {
                        String[] row = table[i];
                        clients.add(new ClientApp(row[0], row[1], row[2]));
                    }
                    // 只保留本机已安装的客户端
                    for (ClientApp client : clients) {
                        String packageName = client.packageName;
                        if (TextUtils.isEmpty(packageName)) {
                            continue;
                        }
                        // getApplicationInfo throws NameNotFoundException for packages that are
                        // not installed, which is used here as the installed test; rows with an
                        // empty package are skipped first.
                        try {
                            activity.getPackageManager().getApplicationInfo(packageName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            continue;
                        }
                        installed.add(client);
                    }
                    if (installed.isEmpty()) {
                        UiUtils.showToast(activity, activity.getString(R.string.subs_no_client));
                    } else {
                        // Labels keep the installed list's order, and DialogChoiceHandler depends
                        // on that when it maps which back to a ClientApp.
                        String[] labels = new String[installed.size()];
                        for (int i = 0; i < installed.size(); i++) {
                            labels[i] = installed.get(i).label;
                        }
                        new AlertDialog.Builder(activity).setTitle(R.string.subs_choose_client)
                                .setItems(labels, new DialogChoiceHandler(activity, installed, 0)).show();
                    }
                    return;
                }
        }
    }
}
