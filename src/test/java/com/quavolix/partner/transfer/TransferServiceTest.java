/*
 * Checks the transfer service lifecycle in one pass. Starting it binds a server on a port from
 * 47823 to 47862 and publishes that port in TransferService.currentPort. The server answers an
 * identity request on loopback, and the service posts a foreground notification whose tap opens
 * the receive screen. A second start command must reuse the same server object, and destroy, run
 * in finally so it happens even after a failed assertion, must stop the server and close its
 * socket.
 */
package com.quavolix.partner.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import app.transfer.TransferClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest {

    @Test
    public void startServesOnLoopbackShowsNotificationAndStopsOnDestroy() {
        ServiceController<TransferService> controller =
                Robolectric.buildService(TransferService.class).create().startCommand(0, 1);
        TransferService service = controller.get();
        try {
            int port = service.port;
            assertTrue("bound port " + port, port >= 47823 && port <= 47862);
            assertEquals(port, TransferService.currentPort);

            // fetchIdentity makes a real request to the bound port. The response's port field must
            // match, showing that the server that answered belongs to this service.
            JSONObject identity = TransferClient.fetchIdentity(port, "127.0.0.1");
            assertNotNull(identity);
            assertEquals(port, identity.optInt("port"));

            Notification n = shadowOf(service).getLastForegroundNotification();
            assertNotNull(n);
            assertEquals("transfer", n.getChannelId());
            String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            assertTrue(text, text.startsWith("等待接收"));
            // The text names the port actually bound (or says there is no Wi-Fi).
            assertTrue(text, text.endsWith(":" + port) || text.endsWith("未连接 Wi-Fi"));
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(ReceiveActivity.class.getName(), tap.getComponent().getClassName());

            // A second start keeps the same server.
            Object server = service.server;
            controller.startCommand(0, 2);
            // Uses reference equality, so a restart that built a new server would fail here even
            // if it bound the same port.
            assertTrue(server == service.server);
        } finally {
            controller.destroy();
        }
        // Read after destroy through the server reference the service object still holds.
        assertFalse(service.server.running.get());
        assertTrue(service.server.serverSocket.isClosed());
    }
}
