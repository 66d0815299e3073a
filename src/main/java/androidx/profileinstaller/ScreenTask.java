package androidx.profileinstaller;

import android.util.Log;

import app.album.PacketHeader;
import app.transfer.BoxStatusTask;
import app.transfer.TransferClient;
import app.ui.callbacks.UiUtils;

import com.quavolix.partner.transfer.BoxSendActivity;
import com.quavolix.partner.transfer.ReceiveActivity;
import com.quavolix.partner.transfer.SendActivity;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Task picked by d: b is the screen, c and e what it needs. Kind 1: BoxSendActivity, its box list
 * and app count (main thread); 2: ReceiveActivity, host and port of its own server (main
 * thread); 3: SendActivity, the peer's ip and port: reads the peer's codec capabilities (worker
 * thread) and hands them to the activity as its connection.
 */
public final class ScreenTask implements Runnable {
    public final Object b;
    public final Object c;
    public final int e;
    public final int d;

    public ScreenTask(Object target, Object value, int number, int kind) {
        this.b = target;
        this.c = value;
        this.e = number;
        this.d = kind;
    }

    /** Kind 5: silent installs of the recommended apps ended (number installed, failures text). */
    public ScreenTask(int number, int kind, Object target, Object value) {
        this.b = target;
        this.c = value;
        this.e = number;
        this.d = kind;
    }

    @Override
    public final void run() {
        switch (d) {
            case 1: {
                BoxSendActivity activity = (BoxSendActivity) b;
                ArrayList list = (ArrayList) c;
                activity.appAdapter.items.clear();
                activity.appAdapter.items.addAll(list);
                activity.appAdapter.notifyDataSetChanged();
                activity.statusText.setText(list.isEmpty()
                        ? "电视上还没有能给手机下载的东西"
                        : "共 " + list.size() + " 项，其中应用 " + e + " 个；点一项显示它的下载码");
                activity.appList.post(new BoxStatusTask(activity, 2));
                break;
            }
            case 2: {
                ReceiveActivity activity = (ReceiveActivity) b;
                String host = (String) c;
                activity.titleText.setText(host == null
                        ? "本机端口 " + e + "，未连接 Wi-Fi"
                        : "本机地址 " + host + ":" + e);
                break;
            }
            case 3: {
                SendActivity activity = (SendActivity) b;
                PacketHeader caps = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(TransferClient.buildUrl(e, (String) c) + "/api/caps").openConnection();
                    conn.setConnectTimeout(3000);
                    // The peer may take a few seconds to probe its decoders on first ask.
                    conn.setReadTimeout(8000);
                    if (conn.getResponseCode() / 100 == 2) {
                        JSONObject json = new JSONObject(TransferClient.readResponseBody(conn));
                        caps = new PacketHeader();
                        // Code 1 marks a peer that decodes 720p at most; its photos go at 1280 px.
                        int level = json.optInt("level", 0);
                        caps.code = level == 1 ? 1 : 0;
                        caps.version = level;
                        caps.body = json;
                    }
                } catch (Throwable t) {
                    Log.w("Send", "peer caps", t);
                } finally {
                    if (conn != null) conn.disconnect();
                }
                if (caps != null) UiUtils.postToMain(new androidx.constraintlayout.motion.widget.PayloadTask(29, activity, caps));
                break;
            }
            case 5: {
                com.quavolix.partner.update.RecAppsActivity act = (com.quavolix.partner.update.RecAppsActivity) b;
                String failures = (String) c;
                act.finishInstall(failures == null || failures.length() == 0 ? null
                        : "静默装好 " + e + " 个；这些没装上：" + failures);
                break;
            }
            case 6: {
                // A recommended-app row: download it, or check and install the file already here.
                com.quavolix.partner.update.RecAppsActivity act = (com.quavolix.partner.update.RecAppsActivity) b;
                app.update2.AppInfo info = (app.update2.AppInfo) c;
                if (act.busy) {
                    UiUtils.toast(act, "正在一键安装，等这一轮跑完");
                    break;
                }
                java.io.File apk = app.update2.UpdateUtils.getApkFile(act, info);
                if (apk.exists() && apk.length() > 0) {
                    if (info.phone) {
                        UiUtils.showMessage(act, info.name + " 是手机上用的：在手机上打开「易用TV助手」扫码，从电视下载安装");
                    } else {
                        act.onDownloaded(e, apk, info);
                    }
                } else {
                    act.startDownload(e, apk, info);
                }
                break;
            }
            case 7: {
                // The next row of「全部更新」.
                com.quavolix.partner.update.UpdateActivity act = (com.quavolix.partner.update.UpdateActivity) b;
                if (!act.destroyed) act.updateFrom((ArrayList) c, e + 1);
                break;
            }
            default:
                break;
        }
    }
}
