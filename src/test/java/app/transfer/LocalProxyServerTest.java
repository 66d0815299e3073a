/*
 * Checks that the proxy serves byte ranges of a file the receiver is still taking in. Half of a
 * 1000-byte file is uploaded first, and a middle range is read from that half. A suffix range is
 * then requested before its bytes exist, and must come back once a second thread uploads the rest.
 */
package app.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LocalProxyServerTest {
    /**
     * Started by the test; tearDown stops it, and Loopback.stop ignores null.
     */
    private HttpServer receiver;

    @After
    public void tearDown() throws Exception {
        Loopback.stop(receiver);
    }

    @Test
    public void servesRangesOfAFileStillBeingReceived() throws Exception {
        receiver = Loopback.startServer();
        byte[] data = new byte[1000];
        // The fixed seed gives the same bytes every run.
        new Random(7).nextBytes(data);
        String session = Loopback.begin(receiver.port, "movie.mp4", data.length, null).getString("session");
        // Only the first 500 bytes go out here; the second post starts at offset 500.
        TransferClient.postChunk("127.0.0.1", receiver.port, session, 0, data, 500);

        LocalProxyServer proxy = LocalProxyServer.getInstance();
        proxy.start();
        String url = proxy.buildUrl("movie.mp4");

        // This range lies inside the 500 bytes already received.
        HttpURLConnection mid = Loopback.open(url, "GET", "bytes=100-199");
        assertEquals(206, mid.getResponseCode());
        assertEquals("bytes 100-199/1000", mid.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 100, 200), Loopback.body(mid));

        // The last 100 bytes have not arrived yet: the proxy waits for them instead of serving the start.
        Thread rest = new Thread(() -> {
            try {
                Thread.sleep(300);
                TransferClient.postChunk("127.0.0.1", receiver.port, session, 500,
                        Arrays.copyOfRange(data, 500, 1000), 500);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        rest.start();
        // A suffix of 100 bytes resolves against the declared size 1000 to 900-999, even though
        // those bytes have not yet arrived.
        HttpURLConnection tail = Loopback.open(url, "GET", "bytes=-100");
        assertEquals(206, tail.getResponseCode());
        assertEquals("bytes 900-999/1000", tail.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 900, 1000), Loopback.body(tail));
        // Waits for the uploader before tearDown stops the receiver.
        rest.join();
    }
}
