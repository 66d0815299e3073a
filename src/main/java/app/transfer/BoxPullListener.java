/*
 * Reacts to the LAN scan and to a tap on a peer in the box-pull screen. onFound fills the peer
 * list: a non-empty result is saved through PeerRegistry, and an empty one is replaced by the
 * saved peers. It then posts a step that focuses the first row. onDeviceSelected builds the peer's
 * /box page address and opens it with a VIEW intent so a browser can show it.
 */
package app.transfer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.network.NetUtils;
import app.text.StringUtils;
import app.ui.callbacks.UiUtils;

import com.quavolix.partner.transfer.BoxPullActivity;

import java.util.ArrayList;

public final class BoxPullListener implements DeviceListener, DiscoveryListener {
    public final BoxPullActivity activity;

    public BoxPullListener(BoxPullActivity boxPullActivity) {
        this.activity = boxPullActivity;
    }

    @Override
    public void onDeviceSelected(Device device) {
        BoxPullActivity boxPullActivity = this.activity;
        // The page address is built from the peer's host, passed through NetUtils.formatHost,
        // together with its port and the /box path.
        StringBuilder builder = StringUtils.builderOf("http://", NetUtils.formatHost(device.ip), ":");
        String url = StringUtils.appendIntAndBuild(builder, "/box", device.port);
        try {
            boxPullActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            UiUtils.toastLong(boxPullActivity, "没有可用的浏览器打开 " + url);
        } catch (Throwable th) {
            UiUtils.toastLong(boxPullActivity, "打不开下载页，请手动在浏览器输入 " + url);
        }
    }

    @Override
    public void onFound(ArrayList foundDevices) {
        BoxPullActivity boxPullActivity = this.activity;
        // Only a non-empty result is saved. An empty scan then shows the last saved peers.
        if (foundDevices.isEmpty()) {
            foundDevices = PeerRegistry.loadSavedPeers();
            boxPullActivity.statusText.setText(foundDevices.isEmpty() ? "3 秒没找到电视，点「刷新」再扫一次" : "以下为上次连过的设备，点一下试试");
        } else {
            PeerRegistry.savePeers(foundDevices);
            boxPullActivity.statusText.setText("找到 " + foundDevices.size() + " 台设备，点电视打开它的下载页");
        }
        boxPullActivity.peerAdapter.setItems(foundDevices);
        UiUtils.setVisible(boxPullActivity.emptyView, foundDevices.isEmpty());
        // Mode 1 of BoxPullTask focuses the first row. Posting it to the list defers that step to
        // a later UI pass, after this update. With no rows it does nothing.
        boxPullActivity.peerList.post(new BoxPullTask(boxPullActivity, 1));
    }
}
