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
 * Main-thread task picked by c: b is the target, a the number it needs. Kind 2: BoxSendActivity,
 * a = row to focus again; 3: ColdServer, a = bound port; 4: TransferClient of a SendActivity,
 * a = transcode percent.
 */
public final class NumberTask implements Runnable {
    public final Object b;
    public final int a;
    public final int c;

    public NumberTask(Object target, int value, int kind) {
        this.b = target;
        this.a = value;
        this.c = kind;
    }

    @Override
    public final void run() {
        switch (c) {
            case 2: {
                // The QR of the clicked row is showing; focus goes back to that row.
                RecyclerView list = ((BoxSendActivity) b).appList;
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(a);
                if (holder != null) holder.itemView.requestFocus();
                break;
            }
            case 3: {
                ColdServer server = (ColdServer) b;
                ColdInstallActivity activity = (ColdInstallActivity) server.callback.context;
                if (activity.destroyed) break;
                String ip = NetUtils.getRoutableIpv4();
                activity.statusText.setText("下载服务已开启。在电视的浏览器里输入下面的地址，打开后点「下载安装包」");
                activity.hintText.setText("http://" + ip + ":" + a + "/");
                activity.hintText.setVisibility(View.VISIBLE);
                break;
            }
            case 4: {
                SendActivity activity = (SendActivity) ((TransferClient) b).cancelFlag;
                activity.setPrimaryText("正在转码视频… " + a + "%");
                break;
            }
            case 5: {
                // Root install of the downloaded recommended apps starts (a = how many).
                com.quavolix.partner.update.RecAppsActivity act = (com.quavolix.partner.update.RecAppsActivity) b;
                act.statusText.setText("下载完成 " + a + " 个，正在后台静默安装（这台设备有 root，不用点）");
                act.updateProgressBar(50);
                break;
            }
            default:
                break;
        }
    }
}
