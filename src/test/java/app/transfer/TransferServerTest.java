package app.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.widget.Button;

import app.network.NetUtils;

import com.quavolix.partner.transfer.ReceiveActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jalvovia.ProgressTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TransferServerTest {
    private HttpServer receiver;
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        receiver = Loopback.startServer();
    }

    @After
    public void tearDown() throws Exception {
        Loopback.stop(receiver);
        HttpServer.progressListener = null;
    }

    private File makeFile(String name, int size, long seed) throws Exception {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        File f = new File(app.getCacheDir(), "out/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream s = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    @Test
    public void identityAnswersWithNamePortAndRole() throws Exception {
        JSONObject id = TransferClient.fetchIdentity(receiver.port, "127.0.0.1");
        assertNotNull(id);
        assertEquals(receiver.port, id.optInt("port"));
        assertFalse(id.optString("name").isEmpty());
        assertTrue(Arrays.asList("tv", "phone").contains(id.optString("role")));
        // The subnet scan's probe reads the same route.
        assertNotNull(FileStore.fetchIdentity(receiver.port, "127.0.0.1"));
    }

    @Test
    public void sendQueueDeliversSmallFileAndResumedSlicedFile() throws Exception {
        // The receive folder chosen in the settings.
        NetUtils.saveString("recv_dir_rel", "Movies");
        ReceiveActivity screen = Robolectric.buildActivity(ReceiveActivity.class).setup().get();
        File small = makeFile("note.txt", 70_000, 1);
        File big = makeFile("clip.bin", 40 * 1024 * 1024, 2);
        byte[] bigBytes = read(new java.io.FileInputStream(big));

        // An earlier send broke off after the first MiB; the queue resumes from there in 16 MiB slices.
        JSONObject first = Loopback.begin(receiver.port, "clip.bin", big.length(), null);
        TransferClient.postChunk("127.0.0.1", receiver.port, first.getString("session"), 0, bigBytes, 1 << 20);
        assertEquals(1 << 20, Loopback.begin(receiver.port, "clip.bin", big.length(), null).getLong("offset"));

        Activity sender = Robolectric.buildActivity(Activity.class).setup().get();
        TransferTaskAdapter adapter = new TransferTaskAdapter();
        for (File f : new File[]{small, big}) {
            SendEntry e = new SendEntry();
            e.name = f.getName();
            e.size = f.length();
            adapter.items.add(e);
        }
        AtomicBoolean done = new AtomicBoolean();
        ProgressTracker tracker = new ProgressTracker(sender, adapter.items, adapter, new Button(sender),
                "客厅电视", () -> done.set(true));
        TransferJob job = new TransferJob(new ArrayList<>(Arrays.asList(small, big)), "127.0.0.1",
                receiver.port, tracker);
        new Thread(new androidx.constraintlayout.helper.widget.TargetTask(job, 11), "send-queue").start();
        Loopback.await(done::get, 60_000);

        assertEquals(2, tracker.count);
        assertEquals(2, adapter.items.get(0).state);
        assertEquals(2, adapter.items.get(1).state);
        assertEquals("已发送 2 个文件到 客厅电视", ShadowToast.getTextOfLatestToast());
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Movies");
        for (File f : new File[]{small, big}) {
            FileEntry stored = FileStore.findFileEntry(f.getName());
            assertNotNull(f.getName(), stored);
            assertNotNull(stored.uri);
            assertEquals(new File(folder, f.getName()), stored.file);
            assertArrayEquals(read(new java.io.FileInputStream(f)), read(new java.io.FileInputStream(stored.file)));
            // The receive screen was told.
            assertTrue(ShadowToast.showedToast("已接收 " + f.getName()));
        }
        assertFalse(new File(FileStore.getIncomingDir(), "clip.bin.part").exists());
        assertEquals(2, screen.fileList.size());
    }

    @Test
    public void finishRejectsWrongSha256AndShortUpload() throws Exception {
        byte[] data = "0123456789".getBytes("UTF-8");
        File ten = makeFile("ten.txt", 0, 0);
        try (FileOutputStream out = new FileOutputStream(ten)) {
            out.write(data);
        }
        String good = TransferClient.sha256Hex(ten);

        // Wrong sha256: the receiver answers ok but not verified, keeps nothing.
        JSONObject s = Loopback.begin(receiver.port, "ten.txt", 10, "00" + good.substring(2));
        TransferClient.postChunk("127.0.0.1", receiver.port, s.getString("session"), 0, data, 10);
        JSONObject fin = Loopback.finish(receiver.port, s.getString("session"));
        assertTrue(fin.getBoolean("ok"));
        assertFalse(fin.getBoolean("verified"));
        assertNull(FileStore.findFileEntry("ten.txt"));

        // The same file with its right sha256 is stored.
        s = Loopback.begin(receiver.port, "ten.txt", 10, good);
        assertEquals(0, s.getLong("offset"));
        TransferClient.postChunk("127.0.0.1", receiver.port, s.getString("session"), 0, data, 10);
        fin = Loopback.finish(receiver.port, s.getString("session"));
        assertTrue(fin.getBoolean("verified"));
        assertNotNull(FileStore.findFileEntry("ten.txt"));

        // A chunk without the client's token is refused.
        s = Loopback.begin(receiver.port, "short.bin", 100, null);
        HttpURLConnection c = Loopback.open("http://127.0.0.1:" + receiver.port + "/api/chunk?session="
                + s.getString("session"), "POST", null);
        c.setDoOutput(true);
        c.setFixedLengthStreamingMode(1);
        c.getOutputStream().write(1);
        assertEquals(403, c.getResponseCode());

        // A body shorter than its Content-Length is refused; finish then reports the gap, and a new
        // begin resumes after the 40 bytes that arrived.
        try (Socket raw = new Socket("127.0.0.1", receiver.port)) {
            OutputStream out = raw.getOutputStream();
            Loopback.write(out, "POST /api/chunk?session=" + s.getString("session") + " HTTP/1.1\r\n"
                    + "X-Etv-Token: 1\r\nX-Offset: 0\r\nContent-Length: 100\r\n\r\n");
            out.write(new byte[40]);
            raw.shutdownOutput();
            String head = new String(read(raw.getInputStream()), "UTF-8");
            assertTrue(head, head.startsWith("HTTP/1.1 400"));
        }
        fin = Loopback.finish(receiver.port, s.getString("session"));
        assertFalse(fin.getBoolean("ok"));
        assertEquals(40, fin.getLong("received"));
        assertEquals(40, Loopback.begin(receiver.port, "short.bin", 100, null).getLong("offset"));
    }

    @Test
    public void keyboardPageHandsTypedTextToTheWaitingScreen() throws Exception {
        String[] got = new String[1];
        TransferState.statusText = "填订阅链接";
        TransferState.messageListener = text -> got[0] = text;
        try {
            String base = "http://127.0.0.1:" + receiver.port;
            assertTrue(new String(Loopback.body(Loopback.open(base + "/kb", "GET", null)), "UTF-8").contains("填订阅链接"));
            HttpURLConnection c = Loopback.open(base + "/api/kb", "POST", null);
            c.setDoOutput(true);
            c.setRequestProperty("X-Etv-Token", "1");
            c.getOutputStream().write("https://example.org/sub".getBytes("UTF-8"));
            assertTrue(new JSONObject(new String(Loopback.body(c), "UTF-8")).getBoolean("ok"));
            Loopback.await(() -> got[0] != null, 3000);
            assertEquals("https://example.org/sub", got[0]);
        } finally {
            TransferState.messageListener = null;
            TransferState.statusText = "";
        }
    }

    @Test
    public void boxPageListsDownloadedApkAndServesIt() throws Exception {
        File apk = new File(app.getFilesDir(), "apk/demo.apk");
        apk.getParentFile().mkdirs();
        byte[] bytes = "PK\u0003\u0004 demo apk".getBytes("UTF-8");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(bytes);
        }
        String base = "http://127.0.0.1:" + receiver.port;
        String page = new String(Loopback.body(Loopback.open(base + "/box", "GET", null)), "UTF-8");
        assertTrue(page, page.contains("href=\"/api/box/local?file=demo.apk\""));

        assertArrayEquals(bytes, Loopback.body(Loopback.open(base + "/api/box/local?file=demo.apk", "GET", null)));
        HttpURLConnection tail = Loopback.open(base + "/api/box/local?file=demo.apk", "GET", "bytes=-4");
        assertEquals(206, tail.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(bytes, bytes.length - 4, bytes.length), Loopback.body(tail));
        assertEquals(400, Loopback.open(base + "/api/box/local?file=..%2Fdemo.apk", "GET", null).getResponseCode());
        assertEquals(404, Loopback.open(base + "/nothing", "GET", null).getResponseCode());
    }
}
