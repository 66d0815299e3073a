/*
 * Probes each host address of the local subnet on the given port with up to 32 ProbeWorker
 * threads, then appends what they found to the caller's results list. Candidates come from the
 * local IPv4 address and netmask, minus this host's own address, and a network of more than 254
 * hosts falls back to the local /24. The workers share one cursor and one synchronized list, and
 * the scanner waits for them only until the deadline before copying that list out.
 */
package app.transfer;

import app.network.NetUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 子网扫描：在本机子网内多线程探测端口，发现的设备加入结果列表。
 */
public final class SubnetScanner implements Runnable {

    public final List results;

    public final int port;

    public final long deadline;

    public final AtomicBoolean cancelled;

    public SubnetScanner(List results, int port, long deadline, AtomicBoolean cancelled) {
        this.results = results;
        this.port = port;
        this.deadline = deadline;
        this.cancelled = cancelled;
    }

    @Override
    public final void run() {
        // Workers add only to this synchronized list; results is touched once, at the end, by this
        // thread.
        List<Device> found = Collections.synchronizedList(new ArrayList<Device>());
            ArrayList<String> candidateIps = new ArrayList<String>();
            int localIp = NetUtils.getLocalIpv4Int();
            int mask = NetUtils.getNetmask();
            // The system property quavolix.scan_subnet ("a.b.c.d/n", e.g. 127.0.0.0/30 for runs on
            // one machine) replaces the LAN's subnet when set.
            String pinned = System.getProperty("quavolix.scan_subnet");
            if (pinned != null && pinned.indexOf('/') > 0) {
                String[] q = pinned.substring(0, pinned.indexOf('/')).split("\\.");
                localIp = (Integer.parseInt(q[0]) << 24) | (Integer.parseInt(q[1]) << 16)
                        | (Integer.parseInt(q[2]) << 8) | Integer.parseInt(q[3]);
                // The prefix length becomes a mask of leading ones, e.g. /30 gives -1 << 2 =
                // 0xFFFFFFFC.
                mask = -1 << (32 - Integer.parseInt(pinned.substring(pinned.indexOf('/') + 1)));
            }
            if (localIp != 0) {
                // hostBits counts the zero bits of the mask; below two (a /31 or /32) there is no
                // usable host and nothing is scanned.
                int hostBits = 32 - Integer.bitCount(mask);
                if (hostBits >= 2) {
                    // Subtracts the network and broadcast addresses, e.g. a /24 gives 2^8 - 2 =
                    // 254 and a /30 gives 2.
                    long hosts = (1L << hostBits) - 2L;
                    int netStart;
                    int netSize;
                    if (hosts > 254L) {
                        // 退化保护(异常大子网 / 掩码未获取): 只扫本 /24 以免爆炸
                        netStart = localIp & 0xFFFFFF00;
                        netSize = 254;
                    } else {
                        netStart = localIp & mask;
                        netSize = (int) hosts;
                    }
                    for (int i = 1; i <= netSize; i++) {
                        int target = netStart | i;
                        String ip = NetUtils.formatIpv4(target);
                        if (!ip.equals(NetUtils.getLocalIpv4())) candidateIps.add(ip);
                    }
                }
            }

            if (!candidateIps.isEmpty()) {
                String localIpv4 = NetUtils.getLocalAddress();
                // 共享游标, 各 worker 同步领取下一个 IP
                final int[] cursor = new int[]{0};

                // One worker per candidate, capped at 32, e.g. 2 candidates start 2 threads and
                // 254 candidates start 32.
                final int workerCount = Math.min(32, Math.max(1, candidateIps.size()));
                Thread[] workers = new Thread[workerCount];
                for (int w = 0; w < workerCount; w++) {
                    workers[w] = new Thread(
                            new ProbeWorker(cancelled, deadline, cursor, candidateIps, localIpv4, port, found),
                            "scan-" + w);
                    // Daemon threads, so workers still running after the deadline do not keep the
                    // process alive.
                    workers[w].setDaemon(true);
                    workers[w].start();
                }

                // 等所有 worker 结束, 或全局 deadline 到, 哪个先到算哪个
                for (Thread t : workers) {
                    // Each join waits only for the time left until the shared deadline, so the
                    // total wait is bounded by the deadline rather than by the number of threads;
                    // an interrupt ends the waiting.
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) break;
                    try { t.join(left); } catch (InterruptedException ignored) { break; }
                }
            }

            // Copies whatever the workers have added so far, which may be only part of the subnet
            // if the deadline ended the wait.
            results.addAll(found);
    }

}
