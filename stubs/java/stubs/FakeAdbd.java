// Stand-in for a TV's own adbd (network debugging), for the toolbox's "系统精简" screen
// (com.quavolix.partner.optimize.OptimizeActivity). It speaks the part of the ADB wire protocol the
// app uses (CNXN handshake, OPEN "shell:<cmd>", OKAY/WRTE/CLSE), drops the link on a packet whose
// data check or magic is wrong, as adbd does, and answers the three pm commands from its own table
// of packages and their enabled/disabled state, a line per WRTE, each after the client's ack.
//
// Run:  java stubs/java/stubs/FakeAdbd.java [port] [package ...]     (default port 5555, loopback only)
// Point the app at it with the system property partner.adb.port=<port>.
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class FakeAdbd implements AutoCloseable {
    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;

    /** package name → enabled */
    public final Map<String, Boolean> packages = Collections.synchronizedMap(new TreeMap<>());
    private final ServerSocket server;

    /** Listens on 127.0.0.1:port (0 picks a free one) with these packages enabled. */
    public FakeAdbd(int port, String... enabled) throws IOException {
        for (String pkg : enabled) packages.put(pkg, true);
        server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "fake-adbd");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
        String[] enabled = args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[0];
        FakeAdbd adbd = new FakeAdbd(port, enabled);
        System.out.println("fake adbd on 127.0.0.1:" + adbd.port() + " " + adbd.packages.keySet());
        Thread.currentThread().join();
    }

    /** One connection: handshake, then one shell stream per OPEN. */
    void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int nextId = 100, stream = 0, peer = 0;
            java.util.ArrayDeque<String> pending = new java.util.ArrayDeque<>();
            while (true) {
                int[] h = new int[6];
                byte[] head = new byte[24];
                in.readFully(head);
                ByteBuffer bb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < 6; i++) h[i] = bb.getInt();
                byte[] body = new byte[h[3]];
                in.readFully(body);
                int sum = 0;
                for (byte b : body) sum += b & 0xff;
                if (sum != h[4] || h[5] != ~h[0]) return;
                if (h[0] == CNXN) {
                    send(out, CNXN, 0x01000000, 4096, "device::ro.product.name=fake;\0".getBytes(StandardCharsets.UTF_8));
                } else if (h[0] == OPEN) {
                    String service = new String(body, StandardCharsets.UTF_8).replace("\0", "");
                    stream = nextId++;
                    peer = h[1];
                    send(out, OKAY, stream, peer, null);
                    String reply = service.startsWith("shell:") ? shell(service.substring(6).trim()) : "unknown service\n";
                    // The output goes out a line per WRTE, as a shell writes it.
                    pending.clear();
                    for (String line : reply.split("(?<=\n)")) if (!line.isEmpty()) pending.add(line);
                    next(out, stream, peer, pending);
                } else if (h[0] == OKAY && h[1] == peer && h[2] == stream) {
                    // The next WRTE waits for the ack of the last one: OKAY(client's id, our id).
                    // An ack with other ids names no stream here and is dropped, as adbd does.
                    next(out, stream, peer, pending);
                }
                // CLSE from the client needs no answer.
            }
        } catch (IOException endOfStream) {
            // client went away
        }
    }

    /** Sends the next line of output, or CLSE when none is left. */
    static void next(OutputStream out, int stream, int peer, java.util.ArrayDeque<String> pending) throws IOException {
        if (pending.isEmpty()) send(out, CLSE, stream, peer, null);
        else send(out, WRTE, stream, peer, pending.poll().getBytes(StandardCharsets.UTF_8));
    }

    /** The pm commands the app sends, answered from the package table. */
    String shell(String cmd) {
        String[] w = cmd.split("\\s+");
        String pkg = w[w.length - 1];
        if (cmd.equals("pm list packages -d")) {
            StringBuilder sb = new StringBuilder();
            synchronized (packages) {
                for (Map.Entry<String, Boolean> e : packages.entrySet()) if (!e.getValue()) sb.append("package:").append(e.getKey()).append('\n');
            }
            return sb.toString();
        }
        if (cmd.startsWith("pm disable-user ") || cmd.startsWith("pm enable ")) {
            if (!packages.containsKey(pkg)) return "Error: Unknown package: " + pkg + "\n";
            boolean enable = cmd.startsWith("pm enable ");
            packages.put(pkg, enable);
            return "Package " + pkg + " new state: " + (enable ? "enabled" : "disabled-user") + "\n";
        }
        return "/system/bin/sh: " + w[0] + ": not found\n";
    }

    static void send(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
        byte[] d = data == null ? new byte[0] : data;
        int sum = 0;
        for (byte b : d) sum += b & 0xff;
        ByteBuffer bb = ByteBuffer.allocate(24 + d.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(cmd).putInt(arg0).putInt(arg1).putInt(d.length).putInt(sum).putInt(~cmd).put(d);
        out.write(bb.array());
        out.flush();
    }
}
