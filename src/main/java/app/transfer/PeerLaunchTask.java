package app.transfer;

import android.content.Intent;

import app.ui.callbacks.UiUtils;
import device.DeviceUtils;

import com.quavolix.partner.transfer.ScanActivity;
import com.quavolix.partner.transfer.SendActivity;
import com.quavolix.partner.transfer.TvSendActivity;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Mode 0 runs on a worker thread and fetches the peer's identity. Any other mode opens a send
 * screen and is posted to the UI thread by mode 0.
 */
public final class PeerLaunchTask implements Runnable {
    public final int mode;
    public final ScanActivity activity;
    public final Device peer;

    public PeerLaunchTask(ScanActivity scanActivity, Device device, int i) {
        this.mode = i;
        this.activity = scanActivity;
        this.peer = device;
    }

    @Override
    public final void run() {
        Class cls;
        PeerLaunchTask peerLaunchTask = this;
        Device device = peerLaunchTask.peer;
        switch (peerLaunchTask.mode) {
            case 0:
                ScanActivity scanActivity = peerLaunchTask.activity;
                int i = ScanActivity.NO_FLAGS;
                scanActivity.getClass();
                new AtomicBoolean(false);
                String str = device.ip;
                JSONObject fetchIdentity = TransferClient.fetchIdentity(device.port, str);
                // A null identity counts as unreachable: ScanTask mode 2 shows the connect-failure
                // toast.
                if (fetchIdentity == null) {
                    UiUtils.runOnUi(new ScanTask(scanActivity, 2));
                    return;
                }
                // Missing fields fall back: name to the IP, port to the scanned port, role to an
                // empty string.
                String optString = fetchIdentity.optString("name", str);
                int optInt = fetchIdentity.optInt("port", device.port);
                String optString2 = fetchIdentity.optString("role");
                // The IP always comes from the scanned device, never from the reply.
                Device device2 = new Device(optString, str, optString2, optInt);
                UiUtils.runOnUi(new PeerLaunchTask(scanActivity, device2, 1));
                return;
            default:
                ScanActivity scanActivity2 = peerLaunchTask.activity;
                int i2 = ScanActivity.NO_FLAGS;
                scanActivity2.getClass();
                // Bravia devices get the TV send screen; all others get the phone one.
                if (DeviceUtils.isBravia()) {
                    cls = TvSendActivity.class;
                } else {
                    cls = SendActivity.class;
                }
                Intent intent = new Intent(scanActivity2, cls);
                Map map = PeerRegistry.peersByIp;
                // With a null peer the send screen opens without any preset peer extras.
                if (device != null) {
                    intent.putExtra("eztv.peer.name", device.name);
                    intent.putExtra("eztv.peer.ip", device.ip);
                    intent.putExtra("eztv.peer.port", device.port);
                }
                scanActivity2.startActivity(intent);
                return;
        }
    }
}
