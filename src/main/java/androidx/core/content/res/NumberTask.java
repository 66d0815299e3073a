/*
 * Holds a target object, one int and a kind code, and on run casts the target to the type that
 * kind expects and updates that screen on the main thread. The kind decides the cast, so a task
 * whose target does not match its kind throws ClassCastException when run. Unknown kinds do
 * nothing.
 */
package androidx.core.content.res;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.network.NetUtils;
import app.transfer.ColdServer;
import app.transfer.TransferClient;

import com.quavolix.partner.transfer.BoxSendActivity;
import com.quavolix.partner.transfer.ColdInstallActivity;
import com.quavolix.partner.transfer.SendActivity;

/**
 * Main-thread task picked by kind, with the number (value) its target needs. Kind 2:
 * BoxSendActivity, value = row to focus again; 3: ColdServer, value = bound port; 4: TransferClient
 * of a SendActivity, value = transcode percent.
 */
public final class NumberTask implements Runnable {
    public final Object target;
    public final int value;
    public final int kind;

    public NumberTask(Object target, int value, int kind) {
        this.target = target;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                // The QR of the clicked row is showing; focus goes back to that row.
                RecyclerView list = ((BoxSendActivity) target).appList;
                // This returns null when the row is scrolled off or not laid out yet; focus then
                // stays where it is.
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(value);
                if (holder != null) holder.itemView.requestFocus();
                break;
            }
            case 3: {
                ColdServer server = (ColdServer) target;
                ColdInstallActivity activity = (ColdInstallActivity) server.callback.context;
                // The server can report its port after the activity is gone, and its views are
                // then left alone.
                if (activity.destroyed) break;
                String ip = NetUtils.getRoutableIpv4();
                activity.statusText.setText("下载服务已开启。在电视的浏览器里输入下面的地址，打开后点「下载安装包」");
                activity.hintText.setText("http://" + ip + ":" + value + "/");
                activity.hintText.setVisibility(View.VISIBLE);
                break;
            }
            case 4: {
                // The activity is reached through the client's cancelFlag field, which must hold
                // the SendActivity for this cast to work.
                SendActivity activity = (SendActivity) ((TransferClient) target).cancelFlag;
                activity.setPrimaryText("正在转码视频… " + value + "%");
                break;
            }
            case 5: {
                // Root install of the downloaded recommended apps starts (value = how many).
                com.quavolix.partner.update.RecAppsActivity act = (com.quavolix.partner.update.RecAppsActivity) target;
                act.statusText.setText("下载完成 " + value + " 个，正在后台静默安装（这台设备有 root，不用点）");
                act.updateProgressBar(50);
                break;
            }
            default:
                break;
        }
    }
}
