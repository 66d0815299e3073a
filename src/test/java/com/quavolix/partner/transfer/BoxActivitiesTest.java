package com.quavolix.partner.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.transfer.BoxPullListener;
import app.transfer.Device;
import app.transfer.PeerRegistry;

import com.quavolix.partner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;

/** Phone pulls from a TV's /box page (BoxPullActivity); the TV offers it (BoxSendActivity). */
@RunWith(RobolectricTestRunner.class)
public class BoxActivitiesTest {

    @Test
    public void phoneOpensTheLastTvsBoxPageInTheBrowser() throws Exception {
        Loop.loopbackOnly();
        ArrayList<Device> last = new ArrayList<>();
        last.add(new Device("客厅电视", "127.0.0.2", "tv", 47830));
        PeerRegistry.savePeers(last);

        BoxPullActivity activity = Robolectric.buildActivity(BoxPullActivity.class).setup().get();
        // A scan that finds nobody shows the saved TVs and keeps them saved.
        new BoxPullListener(activity).onFound(new ArrayList());
        assertEquals("以下为上次连过的设备，点一下试试", activity.statusText.getText().toString());
        assertTrue(app.network.NetUtils.getPrefString("last_peer", "").contains("127.0.0.2"));
        Loop.row(activity.peerList, 0).performClick();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.2:47830/box", browser.getDataString());
    }

    @Test
    public void tvShowsTheBoxPageCodeAndTheAppCode() throws Exception {
        ServiceController<TransferService> service =
                Robolectric.buildService(TransferService.class).create().startCommand(0, 1);
        try {
            BoxSendActivity activity = Robolectric.buildActivity(BoxSendActivity.class).setup().get();
            Loop.waitFor("address", () -> activity.localUrl != null);
            assertTrue(activity.localUrl, activity.localUrl.endsWith(":" + service.get().port));
            assertEquals(activity.localUrl + "/box", activity.addressText.getText().toString());
            assertNotNull(activity.qrImage.getDrawable());
            Loop.waitFor("list", () -> activity.statusText.getText().toString().startsWith("共 ")
                    || activity.statusText.getText().toString().startsWith("电视上还没有"));

            activity.findViewById(R.id.sendApkBtn).performClick();
            assertEquals(activity.localUrl + "/api/box/apk?pkg=" + activity.getPackageName(),
                    activity.addressText.getText().toString());
        } finally {
            service.destroy();
        }
    }
}
