/*
 * Launches the send screen for a scanned peer in two steps. Mode 0 asks the peer at its scanned ip
 * and port for its identity through TransferClient. It then posts one of two tasks to the UI: a
 * mode 2 ScanTask error toast, or a mode 1 copy of this task holding the resolved Device. Mode 1
 * opens the send activity and passes the peer's name, ip and port as extras.
 */
package app.transfer;

import android.content.Intent;

import app.ui.callbacks.UiUtils;
import device.DeviceUtils;

import com.quavolix.partner.transfer.ScanActivity;
import com.quavolix.partner.transfer.SendActivity;
import com.quavolix.partner.transfer.TvSendActivity;

import org.json.JSONObject;

public final class PeerLaunchTask implements Runnable {
    public final int mode;
    public final ScanActivity activity;
    public final Device peer;

    public PeerLaunchTask(ScanActivity scanActivity, Device device, int mode) {
        this.mode = mode;
        this.activity = scanActivity;
        this.peer = device;
    }

    @Override
    public final void run() {
        Class cls;
        Device device = this.peer;
        switch (this.mode) {
            case 0:
                ScanActivity scanActivity = this.activity;
                String scannedIp = device.ip;
                // Mode 0 reads the peer's fields at once, so it needs a non-null Device. The null
                // check further down only matters for mode 1.
                JSONObject fetchIdentity = TransferClient.fetchIdentity(device.port, scannedIp);
                if (fetchIdentity == null) {
                    UiUtils.runOnUi(new ScanTask(scanActivity, 2));
                    return;
                }
                // Missing identity fields fall back to the scanned values: no name shows the ip,
                // and no port keeps device.port. The ip is always the scanned one.
                String name = fetchIdentity.optString("name", scannedIp);
                int port = fetchIdentity.optInt("port", device.port);
                String role = fetchIdentity.optString("role");
                Device resolvedPeer = new Device(name, scannedIp, role, port);
                UiUtils.runOnUi(new PeerLaunchTask(scanActivity, resolvedPeer, 1));
                return;
            default:
                // The device check in DeviceUtils picks the TV-specific send screen. Every other
                // device gets the plain SendActivity.
                if (DeviceUtils.isBravia()) {
                    cls = TvSendActivity.class;
                } else {
                    cls = SendActivity.class;
                }
                Intent intent = new Intent(activity, cls);
                if (device != null) {
                    intent.putExtra("eztv.peer.name", device.name);
                    intent.putExtra("eztv.peer.ip", device.ip);
                    intent.putExtra("eztv.peer.port", device.port);
                }
                activity.startActivity(intent);
                return;
        }
    }
}
