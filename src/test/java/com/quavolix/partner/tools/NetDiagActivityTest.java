/*
 * Robolectric tests for the network-diagnosis page, with every outside target pointed at one local
 * server socket. Setup starts a thread that answers each connection with a fixed HTTP 200, then
 * points NetworkChecker's static DNS, probe, latency and web-page targets at it. run() opens the
 * page, checks that all seven items start as 待检, clicks run and waits for started to drop. One
 * test expects items 3 to 6 to pass. The other points the internet probe at a closed port and the
 * name lookups at hosts that cannot resolve, and expects item 3 to fail and item 4 to show a hint.
 */
package com.quavolix.partner.tools;

import static com.quavolix.partner.tools.ToolsTestSupport.*;
import static org.junit.Assert.*;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.apps.CheckItem;
import app.apps.NetworkChecker;

@RunWith(RobolectricTestRunner.class)
public class NetDiagActivityTest {
    private ServerSocket web;

    /** A loopback web server answering every request with 200, standing in for the public hosts. */
    @Before
    public void loopbackHosts() throws IOException {
        // Port 0 lets the system pick a free port, bound to loopback only.
        web = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!web.isClosed()) {
                try (Socket s = web.accept()) {
                    // A probe that only connects and sends nothing makes the read time out after 2
                    // seconds. That exception is swallowed, so the 200 reply is still written.
                    // Closing the server makes accept throw, which ends the loop.
                    s.setSoTimeout(2000);
                    try {
                        s.getInputStream().read(new byte[4096]);
                    } catch (IOException connectOnlyProbe) {
                    }
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        // As a daemon, a thread still blocked in accept cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        String here = "127.0.0.1:" + web.getLocalPort();
        // The static targets are set again before every test, so each test starts from these
        // loopback values whatever the last one changed.
        NetworkChecker.DNS_SERVERS = new String[]{"127.0.0.1"};
        NetworkChecker.PROBE_ENDPOINTS = new String[]{here};
        NetworkChecker.PROBE_HOSTS = new String[]{"localhost", "localhost", "localhost"};
        NetworkChecker.LATENCY_HOST = "127.0.0.1";
        NetworkChecker.LATENCY_PORT = web.getLocalPort();
        NetworkChecker.WEB_PROBE_URL = "http://" + here + "/";
    }

    @After
    public void stop() throws IOException {
        web.close();
    }

    private static NetDiagActivity run() {
        NetDiagActivity a = openFromCard(R.id.cardNetDiag, NetDiagActivity.class);
        assertEquals(7, a.diagnostics.items.size());
        for (CheckItem it : a.diagnostics.items) assertEquals("待检", it.status);
        a.findViewById(R.id.diag_run).performClick();
        assertTrue(a.started);
        // started is true while the checks run, and false means every item has finished.
        waitFor(() -> !a.started);
        return a;
    }

    private static int abnormal(NetDiagActivity a) {
        int n = 0;
        for (CheckItem it : a.diagnostics.items) {
            // Every item must have finished with a state of at least 2. State 4 is the one counted
            // as abnormal, matching the count line on the page.
            assertTrue(it.title, it.state >= 2);
            if (it.state == 4) n++;
        }
        return n;
    }

    @Test
    public void sevenChecksAgainstLoopback() {
        NetDiagActivity a = run();
        assertEquals("公网可达（127.0.0.1:" + web.getLocalPort() + "）", a.diagnostics.items.get(3).detail);
        assertTrue(a.diagnostics.items.get(4).detail.startsWith("localhost→127.0.0.1("));
        assertTrue(a.diagnostics.items.get(5).detail.contains("外网 "));
        assertTrue(a.diagnostics.items.get(6).detail.contains("用时"));
        for (int i = 3; i < 7; i++) assertEquals(2, a.diagnostics.items.get(i).state);

        assertEquals("诊断完成，异常项已标红。", text(a, R.id.diag_status));
        int bad = abnormal(a);
        // How many of items 0 to 2 fail is not fixed here, so the expected text comes from the
        // count. For example, 0 gives 全部 7 项正常 and 2 gives 2 / 7 项异常….
        assertEquals(bad == 0 ? "全部 7 项正常" : bad + " / 7 项异常，请重点看标红项", text(a, R.id.diag_count));
        RecyclerView list = a.findViewById(R.id.diag_list);
        assertEquals("正常", String.valueOf(((TextView) row(list, 3).findViewById(R.id.app_btn_finish)).getText()));
    }

    @Test
    public void unreachableInternetAndNamesFallBackToTheWebPage() throws IOException {
        // Opening and then closing a socket yields a loopback port that no one is listening on, so
        // the probe's connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        NetworkChecker.PROBE_ENDPOINTS = new String[]{"127.0.0.1:" + closed.getLocalPort()};
        closed.close();
        // Names under .invalid never resolve, which forces the name check onto its fallback.
        NetworkChecker.PROBE_HOSTS = new String[]{"a.invalid", "b.invalid", "c.invalid"};
        NetDiagActivity a = run();
        assertEquals(4, a.diagnostics.items.get(3).state);
        assertEquals("所有公网探测点都连不上，检查路由器外网出口", a.diagnostics.items.get(3).detail);
        assertEquals("提示", a.diagnostics.items.get(4).status);
        assertTrue(a.diagnostics.items.get(4).detail.contains("跟随系统"));
        assertEquals(abnormal(a) + " / 7 项异常，请重点看标红项", text(a, R.id.diag_count));
    }
}
