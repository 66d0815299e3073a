/*
 * Exercises three discovery paths on loopback: a UDP responder that answers probes, an HTTP subnet
 * scan over a pinned range, and a UDP probe that gathers beacons. The broadcast property set in
 * setUp routes every test's broadcasts to 127.0.0.1. tearDown stops any responder thread through
 * the shared stop flag, and joins it before clearing that property. All UDP cases share port
 * 47821, so setUp first waits for an earlier holder to let it go.
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** UDP discovery on 47821, kept on loopback by pointing the broadcast address at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DiscoveryTest {
    /**
     * Given to WorkRunnable as its stop signal; tearDown sets it and then joins the thread.
     */
    private final AtomicBoolean stop = new AtomicBoolean();
    /**
     * Whichever thread the test started; tearDown waits up to 3 s for it so its socket is released
     * before the next test.
     */
    private Thread responder;

    @Before
    public void setUp() throws Exception {
        System.setProperty("quavolix.broadcast", "127.0.0.1");
        // A responder of an earlier test (TransferService's) may still be letting go of 47821.
        for (int i = 0; i < 50; i++) {
            try (DatagramSocket free = new DatagramSocket(47821)) {
                break;
            } catch (java.net.SocketException busy) {
                Thread.sleep(100);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        stop.set(true);
        if (responder != null) responder.join(3000);
        System.clearProperty("quavolix.broadcast");
    }

    /**
     * Sends one UTF-8 datagram to the discovery port on loopback.
     */
    private static void send(DatagramSocket s, String text) throws Exception {
        byte[] b = text.getBytes("UTF-8");
        s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 47821));
    }

    @Test
    public void responderAnswersProbesToTheProberOnlyAndIgnoresBeacons() throws Exception {
        // The responder announces port 47840, role tv and this name; the beacon checks below
        // expect exactly these values.
        responder = new Thread(new WorkRunnable(stop, 47840, "客厅电视", "tv"), "discovery-serve");
        responder.start();
        // Gives the responder time to bind before the probe goes out; UDP has no connection, so a
        // probe sent earlier would simply be lost.
        Thread.sleep(300);
        // Port 0 lets the OS pick a free port, so a reply only arrives here if the responder
        // answers the probe's source address.
        try (DatagramSocket prober = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            prober.setSoTimeout(3000);
            // The reply is the six-character prefix plus a JSON object, which is why substring(6)
            // is what gets parsed.
            send(prober, "EZTV1|?");
            DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
            prober.receive(p);
            String beacon = new String(p.getData(), 0, p.getLength(), "UTF-8");
            assertTrue(beacon, beacon.startsWith("EZTV1|"));
            JSONObject o = new JSONObject(beacon.substring(6));
            assertEquals("客厅电视", o.getString("name"));
            assertEquals(47840, o.getInt("port"));
            assertEquals("tv", o.getString("role"));

            // A beacon is not a question: answering it would set responders off against each other.
            prober.setSoTimeout(800);
            send(prober, beacon);
            try {
                prober.receive(new DatagramPacket(new byte[4096], 4096));
                fail("beacon was answered");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void subnetScanFindsTheServerOnThePinnedSubnet() throws Exception {
        System.setProperty("quavolix.scan_subnet", "127.0.0.0/30");
        HttpServer other = Loopback.startServer();
        try {
            List<Device> found = new ArrayList<>();
            // Runs on this thread with a deadline 3 s ahead and fills found in place.
            new SubnetScanner(found, other.port, System.currentTimeMillis() + 3000, new AtomicBoolean()).run();
            // Every 127.x address reaches the server, so 127.0.0.2 may be listed as well.
            int at = found.indexOf(new Device("", "127.0.0.1", "", 0));
            assertTrue(at >= 0);
            // The port is read from the entry the scan found, so it must be the server's real
            // port, not the zero in the lookup value.
            assertEquals(other.port, found.get(at).port);
        } finally {
            Loopback.stop(other);
            System.clearProperty("quavolix.scan_subnet");
        }
    }

    @Test
    public void udpProbeCollectsBeaconsFromOtherDevices() throws Exception {
        // Stand-in for a TV elsewhere on the LAN: answers the probe with its own address.
        try (DatagramSocket tv = new DatagramSocket(47821, InetAddress.getByName("127.0.0.1"))) {
            tv.setSoTimeout(3000);
            responder = new Thread(() -> {
                try {
                    DatagramPacket q = new DatagramPacket(new byte[256], 256);
                    tv.receive(q);
                    byte[] b = ("EZTV1|{\"name\":\"卧室盒子\",\"ip\":\"127.0.0.2\",\"port\":47824,\"role\":\"tv\"}")
                            .getBytes("UTF-8");
                    // Answers the probe's source address, which is the collector's own socket.
                    tv.send(new DatagramPacket(b, b.length, q.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            responder.start();
            List<Device> found = new ArrayList<>();
            // Runs on this thread and returns once collection ends, with found filled in.
            new androidx.constraintlayout.helper.widget.TargetTask(found, 8).run();
            // Exactly one device, the single beacon sent.
            assertEquals(1, found.size());
            assertEquals("127.0.0.2", found.get(0).ip);
            assertEquals(47824, found.get(0).port);
            assertEquals("卧室盒子", found.get(0).name);
        }
    }
}
