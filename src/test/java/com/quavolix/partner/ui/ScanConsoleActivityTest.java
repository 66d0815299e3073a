/*
 * Checks that setting up the scan console under a set device model starts TransferService. Its QR
 * worker thread must replace the preparing text with an address ending in /m or with a reason
 * there is none. The back button must finish the screen.
 */
package com.quavolix.partner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.quavolix.partner.R;
import com.quavolix.partner.transfer.TransferService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ScanConsoleActivityTest {

    @Test
    public void startsServiceWaitsForAddressAndBackCloses() throws Exception {
        // Set before the activity is built, so anything that reads the model during setup sees
        // this value.
        ShadowBuild.setModel("BRAVIA 4K GB");
        ScanConsoleActivity scan = Robolectric.buildActivity(ScanConsoleActivity.class).setup().get();
        assertEquals(TransferService.class.getName(),
                shadowOf(scan).getNextStartedService().getComponent().getClassName());
        TextView status = scan.findViewById(R.id.statusText);
        // The worker ends with the QR and "<url>/m", or says why there is none.
        ShellTestSupport.joinThread("scan-console-qr");
        String shown = status.getText().toString();
        assertNotEquals("正在准备…", shown);
        // Any of three outcomes passes, because whether a usable local address exists depends on
        // the machine running the test.
        assertTrue(shown, shown.endsWith("/m") || shown.contains("Wi-Fi") || shown.startsWith("本地服务还没起来"));

        scan.findViewById(R.id.backButton).performClick();
        assertTrue(scan.isFinishing());
    }
}
