/*
 * Receives events from the send screen. A changed file selection refreshes the selection text, a
 * chosen device becomes the activity's peer and triggers loading of the local files, and a
 * finished scan fills the device list. onFound shows either the new result or the saved peers,
 * sets the status text and empty hint, and posts a task that focuses the list.
 */
package app.transfer;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.callbacks.UiUtils;

import com.quavolix.partner.transfer.TvSendActivity;

import java.util.ArrayList;

/**
 * 扫描及设备选择回调：更新选择文字 / 选中设备后加载文件 / 处理扫描结果。
 */
public final class ScanCallbacks implements DeviceListener, SelectionListener, DiscoveryListener {

    public final TvSendActivity activity;

    public ScanCallbacks(TvSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelectionChanged() {
        activity.updateSelectionText();
    }

    @Override
    public void onDeviceSelected(Device d) {
        activity.peer = d;
        activity.loadLocalFiles();
    }

    @Override
    public void onFound(ArrayList devices) {
        TvSendActivity f = activity;

        // Only a non-empty scan result is saved, so the last record survives an empty scan.
        if (devices.isEmpty()) {
            // An empty scan is replaced by the saved list, and the message depends on whether that
            // list is empty too.
            devices = PeerRegistry.loadSavedPeers();
            f.statusText.setText(devices.isEmpty()
                    ? "3 秒没发现设备，点「刷新」再扫一次"
                    : "以下为上次记录，点按尝试；点「刷新」可重扫");
        } else {
            PeerRegistry.savePeers(devices);
            f.statusText.setText("发现 " + devices.size() + " 台设备，点按选择");
        }
        f.deviceAdapter.setItems(devices);
        // devices is now either the scan result or the saved list, so the empty hint shows only
        // when both are empty.
        UiUtils.setVisible(f.emptyHint, devices.isEmpty());
        RecyclerView list = f.deviceList;
        if (list != null) {
            list.post(new FocusFirstChild(list, 1));
        }
    }

}
