package com.quavolix.partner.optimize;

import static com.quavolix.partner.tools.ToolsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.partner.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class OptimizeActivityTest {
    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;

    /** Loopback adbd: handshake, one shell stream per OPEN, pm commands answered from this table. */
    final Map<String, Boolean> enabled = new ConcurrentHashMap<>();
    ServerSocket adbd;

    @Before
    public void start() throws IOException {
        for (String pkg : new String[]{"com.vendor.ads", "com.vendor.store"}) {
            enabled.put(pkg, true);
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = pkg;
            pi.applicationInfo.nonLocalizedLabel = pkg.endsWith("ads") ? "广告服务" : "应用商店";
            pi.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        }
        adbd = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("partner.adb.port", String.valueOf(adbd.getLocalPort()));
        Thread t = new Thread(() -> {
            while (!adbd.isClosed()) {
                try {
                    Socket s = adbd.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stop() throws IOException {
        adbd.close();
        System.clearProperty("partner.adb.port");
    }

    void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] head = new byte[24];
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                int cmd = h.getInt(0), arg0 = h.getInt(4), len = h.getInt(12), sum = h.getInt(16);
                byte[] body = new byte[len];
                in.readFully(body);
                int check = 0;
                for (byte b : body) check += b & 0xff;
                if (check != sum || h.getInt(20) != ~cmd) return; // adbd drops a bad packet's link
                if (cmd == CNXN) send(out, CNXN, 0x01000000, 4096, "device::\0");
                if (cmd != OPEN) continue;
                send(out, OKAY, 7, arg0, null);
                send(out, WRTE, 7, arg0, answer(new String(body, StandardCharsets.UTF_8).replace("\0", "").substring(6)));
                send(out, CLSE, 7, arg0, null);
            }
        } catch (IOException linkClosed) {
        }
    }

    String answer(String cmd) {
        String pkg = cmd.substring(cmd.lastIndexOf(' ') + 1);
        if (cmd.equals("pm list packages -d")) {
            StringBuilder sb = new StringBuilder();
            enabled.forEach((p, on) -> { if (!on) sb.append("package:").append(p).append('\n'); });
            return sb.toString();
        }
        if (!enabled.containsKey(pkg)) return "Error: Unknown package: " + pkg;
        boolean on = cmd.startsWith("pm enable ");
        enabled.put(pkg, on);
        return "Package " + pkg + " new state: " + (on ? "enabled" : "disabled-user");
    }

    static void send(OutputStream out, int cmd, int arg0, int arg1, String data) throws IOException {
        byte[] d = data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
        int sum = 0;
        for (byte b : d) sum += b & 0xff;
        ByteBuffer bb = ByteBuffer.allocate(24 + d.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(cmd).putInt(arg0).putInt(arg1).putInt(d.length).putInt(sum).putInt(~cmd).put(d);
        out.write(bb.array());
        out.flush();
    }

    private static View row(OptimizeActivity a, String pkg) {
        LinearLayout list = a.findViewById(R.id.optimize_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (String.valueOf(((TextView) r.findViewById(R.id.optimize_entry_label)).getText()).endsWith(pkg)) return r;
        }
        throw new AssertionError(pkg);
    }

    private static String status(OptimizeActivity a, String pkg) {
        return String.valueOf(((TextView) row(a, pkg).findViewById(R.id.optimize_entry_status)).getText());
    }

    @Test
    public void detectsDisablesAndRestores() {
        OptimizeActivity a = openFromCard(R.id.cardOptimize, OptimizeActivity.class);
        waitFor(() -> toasted("已连上本机 ADB，可以开始清理"));
        assertEquals("状态：已连上本机 ADB，可禁用/还原。", text(a, R.id.optimize_hint));
        assertEquals("正常", status(a, "com.vendor.ads"));

        row(a, "com.vendor.ads").performClick();
        assertEquals("✓ 已选中", status(a, "com.vendor.ads"));
        assertEquals("停用选中（1）", text(a, R.id.optimize_disable));
        a.findViewById(R.id.optimize_disable).performClick();
        dialogView("停用").performClick();
        waitFor(() -> toasted("已禁用 1 项"));
        assertFalse(enabled.get("com.vendor.ads"));
        assertTrue(OptimizeActivity.getDisabledPackages().contains("com.vendor.ads"));
        waitFor(() -> a.disabledPackages.contains("com.vendor.ads"));
        assertEquals("已停用，点一下还原", status(a, "com.vendor.ads"));
        assertEquals("全部还原（1）", text(a, R.id.optimize_restore_all));

        // One row back.
        row(a, "com.vendor.ads").performClick();
        dialogView("还原").performClick();
        waitFor(() -> toasted("已还原"));
        assertTrue(enabled.get("com.vendor.ads"));
        assertFalse(OptimizeActivity.getDisabledPackages().contains("com.vendor.ads"));

        // Both off, then all back.
        for (String pkg : new String[]{"com.vendor.ads", "com.vendor.store"}) {
            waitFor(() -> "正常".equals(status(a, pkg)));
            row(a, pkg).performClick();
        }
        a.findViewById(R.id.optimize_disable).performClick();
        dialogView("停用").performClick();
        waitFor(() -> toasted("已禁用 2 项"));
        a.findViewById(R.id.optimize_restore_all).performClick();
        dialogView("还原").performClick();
        waitFor(() -> toasted("已还原 2 项"));
        assertTrue(enabled.get("com.vendor.ads") && enabled.get("com.vendor.store"));
        assertTrue(OptimizeActivity.getDisabledPackages().isEmpty());
    }

    @Test
    public void withoutAdbdTheHintExplainsAndNothingIsStored() throws IOException {
        adbd.close();
        OptimizeActivity a = openFromCard(R.id.cardOptimize, OptimizeActivity.class);
        waitFor(() -> toasted("请先在电视「开发者选项」开启「无线调试/网络ADB调试」"));
        assertFalse(a.busy);
        assertTrue(text(a, R.id.optimize_hint).startsWith("状态：连不上本机 ADB。"));
        row(a, "com.vendor.store").performClick();
        a.findViewById(R.id.optimize_disable).performClick();
        dialogView("停用").performClick();
        waitFor(() -> toasted("成功 0 项，失败 1 项"));
        assertTrue(OptimizeActivity.getDisabledPackages().isEmpty());
    }
}
