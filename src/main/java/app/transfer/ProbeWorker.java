/*
 * One of several threads that share a candidate IP list and a one-element cursor array. Each
 * thread claims the next index while holding the lock on that array, so no index is handed out
 * twice, and it stops when the list runs out, the cancel flag is set or the deadline passes. An
 * address is skipped when it is null, is this host's own or fails isHostReachable; a reachable
 * host becomes the Device from fetchPeer, or a placeholder with role unknown when that returns
 * null.
 */
package app.transfer;

import app.network.NetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 子网扫描工作线程: 从共享 cursor 领取 IP, 跳过本机 IP, 判 port 可达,
 * 查询设备信息后加入 results.
 */
public final class ProbeWorker implements Runnable {

    public final AtomicBoolean cancelled;
    public final long deadline;
    public final int[] cursor;
    public final ArrayList<String> candidates;
    public final String localIpv4;
    public final int port;
    public final List<Device> results;

    public ProbeWorker(AtomicBoolean cancelled, long deadline, int[] cursor, ArrayList<String> candidates, String localIpv4, int port, List<Device> results) {
        this.cancelled = cancelled;
        this.deadline = deadline;
        this.cursor = cursor;
        this.candidates = candidates;
        this.localIpv4 = localIpv4;
        this.port = port;
        this.results = results;
    }

    @Override
    public final void run() {
        AtomicBoolean stop = cancelled;
        long end = deadline;
        int[] next = cursor;
        String ownIp = localIpv4;
        int probePort = port;
        List<Device> found = results;
        // The cancel flag and deadline are checked only between probes, so a probe already running
        // can finish after the deadline.
        while (!stop.get() && System.currentTimeMillis() <= end) {
            int idx;
            synchronized (next) {
                if (next[0] >= candidates.size()) break;
                idx = next[0]++;
            }
            String ip = candidates.get(idx);
            if (ip == null || ip.equals(ownIp)) continue;
            if (!NetUtils.isHostReachable(ip, probePort, 250)) continue;
            Device d = FileStore.fetchPeer(probePort, ip);
            if (d == null) {
                d = new Device("设备 " + ip, ip, "unknown", probePort);
            }
            // Every worker adds to this same list, so it must accept concurrent adds;
            // SubnetScanner passes a synchronized list.
            found.add(d);
        }
    }

}
