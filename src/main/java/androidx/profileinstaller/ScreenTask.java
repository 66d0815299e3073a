/*
 * Runs one of several screen actions chosen by kind: target is cast to the activity that kind
 * expects, value to the object it needs, and number is an int argument. Most kinds only touch
 * views and must run on the main thread. Kind 3 makes a blocking HTTP request on a worker thread
 * and then posts its result back as a PayloadTask of kind 29. Kinds 6 and 7 pass row positions on
 * to RecAppsActivity and UpdateActivity.
 */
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
 * Task picked by kind: target is the screen, value and number what it needs. Kind 1:
 * BoxSendActivity, its box list and app count (main thread); 2: ReceiveActivity, host and port of
 * its own server (main thread); 3: SendActivity, the peer's ip and port: reads the peer's codec
 * capabilities (worker thread) and hands them to the activity as its connection.
 */
public final class ScreenTask implements Runnable {
    public final Object target;
    public final Object value;
    public final int number;
    public final int kind;

    public ScreenTask(Object target, Object value, int number, int kind) {
        this.target = target;
        this.value = value;
        this.number = number;
        this.kind = kind;
    }

    /** Kind 5: silent installs of the recommended apps ended (number installed, failures text). */
    public ScreenTask(int number, int kind, Object target, Object value) {
        // This gives the same task as the other constructor; only the argument order differs.
        this.target = target;
        this.value = value;
        this.number = number;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                BoxSendActivity activity = (BoxSendActivity) target;
                ArrayList list = (ArrayList) value;
                // The adapter's list is refilled in place, so the adapter keeps its own reference,
                // and every row is then redrawn.
                activity.appAdapter.items.clear();
                activity.appAdapter.items.addAll(list);
                activity.appAdapter.notifyDataSetChanged();
                activity.statusText.setText(list.isEmpty()
                        ? "电视上还没有能给手机下载的东西"
                        : "共 " + list.size() + " 项，其中应用 " + number + " 个；点一项显示它的下载码");
                // BoxStatusTask kind 2 is queued on the list view, so it runs after this task and
                // after the adapter change.
                activity.appList.post(new BoxStatusTask(activity, 2));
                break;
            }
            case 2: {
                ReceiveActivity activity = (ReceiveActivity) target;
                String host = (String) value;
                // A null host means no Wi-Fi address was found, so only the port is shown.
                activity.titleText.setText(host == null
                        ? "本机端口 " + number + "，未连接 Wi-Fi"
                        : "本机地址 " + host + ":" + number);
                break;
            }
            case 3: {
                SendActivity activity = (SendActivity) target;
                PacketHeader caps = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(TransferClient.buildUrl(number, (String) value) + "/api/caps").openConnection();
                    conn.setConnectTimeout(3000);
                    // The peer may take a few seconds to probe its decoders on first ask.
                    conn.setReadTimeout(8000);
                    // Any 2xx status counts as success (200 / 100 = 2). Other statuses leave caps
                    // null, and nothing is posted.
                    if (conn.getResponseCode() / 100 == 2) {
                        JSONObject json = new JSONObject(TransferClient.readResponseBody(conn));
                        caps = new PacketHeader();
                        // Code 1 marks a peer that decodes 720p at most; its photos go at 1280 px.
                        int level = json.optInt("level", 0);
                        // Only level 1 gives code 1; every other level gives 0, including the
                        // default 0 when the key is missing. The whole answer stays in body for
                        // MediaPrep.judgeVideo.
                        caps.code = level == 1 ? 1 : 0;
                        caps.version = level;
                        caps.body = json;
                    }
                } catch (Throwable t) {
                    // Timeouts, network errors and bad JSON all end here with caps still null.
                    Log.w("Send", "peer caps", t);
                } finally {
                    if (conn != null) conn.disconnect();
                }
                if (caps != null) UiUtils.postToMain(new androidx.constraintlayout.motion.widget.PayloadTask(29, activity, caps));
                break;
            }
            case 5: {
                com.quavolix.partner.update.RecAppsActivity act = (com.quavolix.partner.update.RecAppsActivity) target;
                String failures = (String) value;
                // A null or empty failures text means every install worked, and finishInstall gets
                // null.
                act.finishInstall(failures == null || failures.length() == 0 ? null
                        : "静默装好 " + number + " 个；这些没装上：" + failures);
                break;
            }
            case 6: {
                // A recommended-app row: download it, or check and install the file already here.
                com.quavolix.partner.update.RecAppsActivity act = (com.quavolix.partner.update.RecAppsActivity) target;
                app.update2.AppInfo info = (app.update2.AppInfo) value;
                // While a batch install runs, single-row actions are turned away with a toast.
                if (act.busy) {
                    UiUtils.toast(act, "正在一键安装，等这一轮跑完");
                    break;
                }
                java.io.File apk = app.update2.UpdateUtils.getApkFile(act, info);
                // A non-empty file already on disk is used instead of downloading again; a
                // zero-length file counts as missing.
                if (apk.exists() && apk.length() > 0) {
                    if (info.phone) {
                        UiUtils.showMessage(act, info.name + " 是手机上用的：在手机上打开「易用TV助手」扫码，从电视下载安装");
                    } else {
                        act.onDownloaded(number, apk, info);
                    }
                } else {
                    act.startDownload(number, apk, info);
                }
                break;
            }
            case 7: {
                // The next row of「全部更新」.
                com.quavolix.partner.update.UpdateActivity act = (com.quavolix.partner.update.UpdateActivity) target;
                // number is the row just finished, so the run goes on at number + 1 of the same
                // list, and stops once the activity is destroyed.
                if (!act.destroyed) act.updateFrom((ArrayList) value, number + 1);
                break;
            }
            default:
                break;
        }
    }
}
