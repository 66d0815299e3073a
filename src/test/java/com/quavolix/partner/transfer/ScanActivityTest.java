/*
 * Tests that an address typed into the scan screen either opens a send screen for that peer or is
 * rejected with a toast. Before each test a real TransferService starts, so a peer listens on
 * loopback at its bound port. After each test it is destroyed and the static
 * DeviceUtils.deviceType, which one test changes, is set back. The connect helper types the text,
 * clicks the refresh button and polls for the next started activity.
 */
package com.quavolix.partner.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quavolix.partner.R;

import device.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    private ServiceController<TransferService> receiver;
    private int port;

    @Before
    public void startReceiver() {
        receiver = Robolectric.buildService(TransferService.class).create().startCommand(0, 1);
        port = receiver.get().port;
    }

    @After
    public void stopReceiver() {
        receiver.destroy();
        // deviceType is static and outlives a single test, so it is set back to 3 here after a
        // test changes it.
        DeviceUtils.deviceType = 3;
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 seconds), idling the main looper each round so a
     * result posted to the main thread can start the next screen. Returns null if no activity was
     * started in that time.
     */
    private static Intent connect(ScanActivity activity, String typed) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.codeInput)).setText(typed);
        activity.findViewById(R.id.refreshBtn).performClick();
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void typedAddressOpensTheSendScreenWithThePeer() throws Exception {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();

        Intent send = connect(activity, "http://127.0.0.1:" + port);
        assertNotNull(send);
        assertEquals(SendActivity.class.getName(), send.getComponent().getClassName());
        assertEquals("127.0.0.1", send.getStringExtra("eztv.peer.ip"));
        assertEquals(port, send.getIntExtra("eztv.peer.port", 0));

        // On a TV the same address opens the TV send screen.
        DeviceUtils.deviceType = 1;
        Intent tv = connect(activity, "127.0.0.1:" + port);
        assertNotNull(tv);
        assertEquals(TvSendActivity.class.getName(), tv.getComponent().getClassName());
    }

    @Test
    public void addressFormsAreParsedOrRejected() throws Exception {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.codeInput);

        // The bracketed IPv6 form is accepted with its brackets stripped, as the toast text shows.
        // Only the immediate toast is checked, not the connection.
        input.setText("[::1]:" + port);
        activity.findViewById(R.id.refreshBtn).performClick();
        assertEquals("正在连接 ::1…", ShadowToast.getTextOfLatestToast());

        // The rejected cases are an address with no port, a name rather than a numeric address, a
        // non-numeric port, and a bracketed IPv6 address with no port. Each must give the same
        // format toast, and the input is passed as the assertion message to show which case
        // failed.
        for (String bad : new String[]{"192.168.1.5", "host.example:47823", "127.0.0.1:abc", "[::1]"}) {
            input.setText(bad);
            activity.findViewById(R.id.refreshBtn).performClick();
            assertEquals(bad, "格式不对，应形如 http://192.168.1.5:47823", ShadowToast.getTextOfLatestToast());
        }

        // A well-formed address with nobody listening ends in the failure toast, no screen.
        input.setText("127.0.0.1:1");
        activity.findViewById(R.id.refreshBtn).performClick();
        // Port 1 passes the format check but nothing listens there. The failure toast therefore
        // arrives later and is polled for rather than read at once.
        Loop.waitFor("failure toast", () -> "连不上，请检查地址或对方是否在接收页".equals(ShadowToast.getTextOfLatestToast()));
    }
}
