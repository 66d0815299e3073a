/*
 * Receives UDP beacon packets on the given socket until the deadline passes, turning each packet
 * that starts with the expected prefix and carries a JSON device record into a Device in the
 * shared results list. Packets naming this host's own address are dropped, and each accepted
 * device writes the current time into lastSeen[0], so the caller can tell when the last beacon
 * came.
 */
package app.transfer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.List;

import org.json.JSONObject;

import app.network.NetUtils;

/**
 * UDP 广播接收循环: 收取以 "EZTV1|" 开头的设备广播,
 * 过滤本机 IP, 通过 lastSeen[0] 记最后一次收包时间.
 */
public final class BeaconListener implements Runnable {

    public final long deadline;
    public final DatagramSocket socket;
    public final List<Device> results;
    public final long[] lastSeen;

    public BeaconListener(long deadline, DatagramSocket socket, List<Device> results, long[] lastSeen) {
        this.deadline = deadline;
        this.socket = socket;
        this.results = results;
        this.lastSeen = lastSeen;
    }

    @Override
    public final void run() {
        DatagramSocket sock = socket;
        List<Device> found = results;
        long[] seenAt = lastSeen;
        byte[] buf;
        String s;
        while (System.currentTimeMillis() < deadline) {
            // A fresh 4096-byte buffer for each packet; a longer datagram is cut to that size.
            buf = new byte[4096];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(p);
            } catch (IOException retry) {
                continue;
            }
            try {
                s = new String(buf, 0, p.getLength(), "UTF-8");
            } catch (Exception ignored) {
                s = new String(buf, 0, p.getLength());
            }
            if (!s.startsWith("EZTV1|")) continue;
            // Drops the six-character prefix, leaving the JSON text.
            String json = s.substring(6);
            try {
                // Malformed JSON or a failure reading the local address is swallowed, and the
                // packet is skipped.
                Device d = Device.fromJson(new JSONObject(json));
                String localIpv4 = NetUtils.getLocalAddress();
                if (d.ip != null && !d.ip.equals(localIpv4)) {
                    found.add(d);
                    seenAt[0] = System.currentTimeMillis();
                }
            } catch (Exception ignored) {
            }
        }
    }

}
