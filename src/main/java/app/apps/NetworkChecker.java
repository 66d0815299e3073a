/*
 * Collects the rows of a network self-check and offers a timed TCP connect. buildChecklist must
 * run first, because it fills items with seven pending rows in a fixed order, and updateItem
 * addresses those rows by index 0 to 6. The probe targets are mutable static fields. closeQuietly
 * releases sockets and streams without letting a close failure escape.
 */
package app.apps;

import android.content.Context;

import app.common.ScreenHolder;
import app.ui.callbacks.UiUtils;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public final class NetworkChecker {

    // TCP connect time in milliseconds, or -1 when the connection fails.
    public static long measureConnectMillis(int port, String host) {
        // nanoTime is used because it is monotonic, and the difference is divided down to whole
        // milliseconds, so 42,300,000 ns gives 42.
        long start = System.nanoTime();
        Socket socket = new Socket();
        try {
            // The 1500 ms timeout caps the wait for an unreachable host, which then reports -1.
            socket.connect(new InetSocketAddress(host, port), 1500);
            return (System.nanoTime() - start) / 1_000_000L;
        } catch (Exception e) {
            return -1L;
        } finally {
            // The socket is closed on both the success path and the failure path.
            closeQuietly(socket);
        }
    }

    public final ArrayList<CheckItem> items = new ArrayList<>();

    public Context context;
    public ScreenHolder listener;

    public final void buildChecklist() {
        // Clearing first lets a repeated check start over instead of adding a second set of rows.
        items.clear();

        addItem("网络连接", "是否接入了可用网络");
        addItem("本机地址", "IPv4 与子网掩码");
        addItem("网关连通", "路由器是否可达");
        addItem("外网连通", "能否连上公网");
        addItem("DNS 解析", "域名能否解析出地址");
        addItem("连接延迟", "到网关与外网的往返耗时");
        addItem("吞吐自检", "本机回环转发 1 MB 的实测速度");
    }

    public final void addItem(String title, String detail) {
        CheckItem item = new CheckItem();
        item.title = title;
        item.detail = detail;
        // New rows start with state 0 and a pending label until a probe reports.
        item.status = "待检";
        item.state = 0;
        items.add(item);
    }

    public final void updateItem(final int index, final String detail,
                                 final String status, final int state) {
        // An index outside the built list throws IndexOutOfBoundsException.
        CheckItem item = items.get(index);
        item.state = state;
        item.detail = detail;
        item.status = status;
        // All three fields are set before the runnable is posted, so it sees the new values
        // whenever it runs.
        UiUtils.post(new DiagUpdateRunnable(this, index, 1));
    }

    // The addresses below are settings, not constants, so they can be pointed elsewhere.
    public static String[] DNS_SERVERS = new String[]{"223.5.5.5", "114.114.114.114"};

    /**
     * The well-known HTTP, HTTPS and DNS ports.
     */
    public static final int[] PROBE_PORTS = new int[]{80, 443, 53};

    /**
     * Each entry is a "host:port" string.
     */
    public static String[] PROBE_ENDPOINTS = new String[]{
            "223.5.5.5:443", "114.114.114.114:53", "119.29.29.29:53", "8.8.8.8:53"
    };

    public static String[] PROBE_HOSTS = new String[]{
            "www.baidu.com", "connectivitycheck.gstatic.com", "www.qq.com"
    };

    // Far end of the latency check, and the page opened when no name resolves.
    public static String LATENCY_HOST = "223.5.5.5";
    public static int LATENCY_PORT = 443;
    public static String WEB_PROBE_URL = "https://www.baidu.com";

    public static void closeQuietly(Closeable closeable) {
        // Null is ignored, and exceptions from close are swallowed.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
        }
    }
}
