/*
 * Passes discovery results, peer taps and selection changes on to SendActivity. Found peers
 * refresh the device list and status line. A non-empty result is saved to PeerRegistry, and an
 * empty one falls back to the saved list. A tapped peer becomes the activity's current peer and
 * starts a capability query on a thread named peer-caps.
 */
package app.transfer;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.callbacks.UiUtils;

import com.quavolix.partner.transfer.SendActivity;

import java.util.ArrayList;

public final class SendActivityListener implements DiscoveryListener, DeviceListener, SelectionListener {
    public final SendActivity activity;

    public SendActivityListener(SendActivity sendActivity) {
        this.activity = sendActivity;
    }

    @Override
    public void onSelectionChanged() {
        // Any change in the selected items recomputes the activity's summary.
        this.activity.updateSummary();
    }

    @Override
    public void onDeviceSelected(Device device) {
        SendActivity sendActivity = this.activity;
        sendActivity.peer = device;
        sendActivity.showPeerTitle();
        // The peer is read back from the activity after showPeerTitle, and the query starts only
        // when it is non-null. Selecting a null device therefore starts no thread.
        Device peer = sendActivity.peer;
        if (peer != null) {
            new Thread(new androidx.profileinstaller.ScreenTask(sendActivity, peer.ip, peer.port, 3), "peer-caps").start();
        }
    }

    @Override
    public void onFound(ArrayList foundDevices) {
        SendActivity sendActivity = this.activity;
        // Only a non-empty result is saved, so an empty scan still falls back to the saved list.
        if (foundDevices.isEmpty()) {
            foundDevices = PeerRegistry.loadSavedPeers();
            // Four messages are possible: no saved peers or some saved peers, each worded for
            // mirror mode or for plain sending.
            sendActivity.primaryText.setText(foundDevices.isEmpty() ? sendActivity.mirrorMode ? "3 秒没找到电视，点上方「刷新」再扫一次" : "3 秒没发现设备，点上方「刷新」再扫一次" : sendActivity.mirrorMode ? "没找到在线电视，以下是上次连过的；点「刷新」可重扫" : "未发现在线设备，以下为上次记录；点「刷新」可重扫");
        } else {
            PeerRegistry.savePeers(foundDevices);
            sendActivity.primaryText.setText(sendActivity.mirrorMode ? "找到 " + foundDevices.size() + " 台设备，点要投的那台电视" : "发现 " + foundDevices.size() + " 台设备，点按选择");
        }
        sendActivity.deviceAdapter.setItems(foundDevices);
        // The empty hint and the empty view share one visibility flag, computed after any fallback
        // to the saved list.
        boolean isEmpty = foundDevices.isEmpty();
        UiUtils.setVisible(sendActivity.emptyHint, isEmpty);
        UiUtils.setVisible(sendActivity.emptyView, isEmpty);
        RecyclerView recyclerView = sendActivity.deviceList;
        // FocusFirstChild is posted to the list, so it runs on a later UI pass rather than during
        // this update.
        recyclerView.post(new FocusFirstChild(recyclerView, 0));
    }
}
