// Stand-in for a proxy subscription server on loopback (described below); the subscription tests use it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for a proxy subscription server, on 127.0.0.1. It is given a list of nodes and builds
 * from them, on every request, the subscription documents that app.proxy.subscription.ProxyUtils
 * reads:
 * <pre>
 *   /sub          base64 of the share links, one per line (standard alphabet, wrapped at 76)
 *   /sub-urlsafe  the same in the URL-safe alphabet without padding
 *   /plain        the share links as plain text
 *   /clash        Clash YAML, block items indented under proxies:, a nested list inside items
 *   /clash-col0   Clash YAML with the items at column 0
 *   /clash-flow   Clash YAML with flow items ({name: a, type: ss, ...})
 *   /clash-b64    /clash wrapped in base64
 *   /empty        an empty body; /moved a 302 to /sub; /huge a body over 4 MiB; anything else 404
 * </pre>
 * Run alone: {@code java stubs/java/stubs/SubsServer.java PORT NODES-FILE}, where each line of the file is
 * {@code type name server port secret [cipher]}.
 */
public final class SubsServer implements AutoCloseable {

    /** One proxy server; secret is the password, or the uuid for vmess/vless. */
    public static final class Node {
        public final String type, name, server, secret;
        public final int port;
        public String cipher = "aes-256-gcm";
        /** ss plugin, e.g. "obfs-local;obfs=http" */
        public String plugin = "";
        /** transport for vmess/vless/trojan (tcp, ws) and its path */
        public String network = "tcp";
        public String path = "";
        public String host = "";
        public boolean tls;

        public Node(String type, String name, String server, int port, String secret) {
            this.type = type;
            this.name = name;
            this.server = server;
            this.port = port;
            this.secret = secret;
        }
    }

    public final List<Node> nodes;
    private final HttpServer http;

    public SubsServer(List<Node> nodes, int port) throws IOException {
        this.nodes = nodes;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body;
        switch (path) {
            case "/sub": body = Base64.getMimeEncoder().encodeToString(utf8(links())); break;
            case "/sub-urlsafe": body = Base64.getUrlEncoder().withoutPadding().encodeToString(utf8(links())); break;
            case "/plain": body = links(); break;
            case "/clash": body = clash("  "); break;
            case "/clash-col0": body = clash(""); break;
            case "/clash-flow": body = clashFlow(); break;
            case "/clash-b64": body = Base64.getEncoder().encodeToString(utf8(clash("  "))); break;
            case "/empty": body = ""; break;
            case "/huge": {
                StringBuilder sb = new StringBuilder();
                while (sb.length() <= 4 * 1024 * 1024) sb.append("# padding line of a subscription that is far too long\n");
                body = sb.toString();
                break;
            }
            case "/moved":
                ex.getResponseHeaders().set("Location", "/sub");
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            default:
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
        }
        byte[] bytes = utf8(body);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Share links, one line per node. */
    public String links() {
        StringBuilder sb = new StringBuilder();
        for (Node n : nodes) sb.append(link(n)).append('\n');
        return sb.toString();
    }

    public static String link(Node n) {
        String hostPort = n.server + ":" + n.port;
        String tag = "#" + enc(n.name);
        switch (n.type) {
            case "ss":
                return "ss://" + b64url(n.cipher + ":" + n.secret) + "@" + hostPort
                        + (n.plugin.isEmpty() ? "" : "/?plugin=" + enc(n.plugin)) + tag;
            case "ssr":
                // The ssr link always carries the fixed protocol auth_aes128_md5, obfs
                // tls1.2_ticket_auth and protoparam "1:pw", and its obfsparam is the node's host,
                // whatever the node. A real ssr share link carries each node's own protocol, obfs
                // and their parameters.
                return "ssr://" + b64url(hostPort + ":auth_aes128_md5:" + n.cipher + ":tls1.2_ticket_auth:"
                        + b64url(n.secret) + "/?remarks=" + b64url(n.name) + "&protoparam=" + b64url("1:pw")
                        + "&obfsparam=" + b64url(n.host));
            case "vmess":
                // The vmess JSON always has aid "0" and scy "auto", where a real vmess share link
                // carries each node's own alterId and security. The name, uuid, path and host go
                // into the JSON unescaped.
                return "vmess://" + Base64.getEncoder().encodeToString(utf8("{\"v\":\"2\",\"ps\":\"" + n.name
                        + "\",\"add\":\"" + n.server + "\",\"port\":\"" + n.port + "\",\"id\":\"" + n.secret
                        + "\",\"aid\":\"0\",\"scy\":\"auto\",\"net\":\"" + n.network + "\",\"path\":\"" + n.path
                        + "\",\"host\":\"" + n.host + "\",\"tls\":\"" + (n.tls ? "tls" : "") + "\"}"));
            default: // vless, trojan, hysteria2
                return n.type + "://" + enc(n.secret) + "@" + hostPort + "/?type=" + n.network
                        + "&security=" + (n.tls ? "tls" : "none") + (n.path.isEmpty() ? "" : "&path=" + enc(n.path))
                        + (n.host.isEmpty() ? "" : "&sni=" + enc(n.host)) + tag;
        }
    }

    /** Clash config with block items; indent is what precedes "- " of each item. */
    public String clash(String indent) {
        StringBuilder sb = new StringBuilder("port: 7890\nmode: rule\nproxies:\n");
        for (Node n : nodes) {
            sb.append(indent).append("- name: \"").append(n.name).append("\"\n");
            for (String[] kv : fields(n)) sb.append(indent).append("  ").append(kv[0]).append(": ").append(kv[1]).append('\n');
            sb.append(indent).append("  alpn:\n").append(indent).append("    - h2\n").append(indent).append("    - http/1.1\n");
        }
        sb.append("proxy-groups:\n").append(indent).append("- name: PROXY\n").append(indent).append("  type: select\n")
                .append(indent).append("  proxies:\n");
        for (Node n : nodes) sb.append(indent).append("    - \"").append(n.name).append("\"\n");
        return sb.append("rules:\n").append(indent).append("- MATCH,PROXY\n").toString();
    }

    public String clashFlow() {
        StringBuilder sb = new StringBuilder("proxies:\n");
        for (Node n : nodes) {
            sb.append("  - {name: \"").append(n.name).append('"');
            for (String[] kv : fields(n)) sb.append(", ").append(kv[0]).append(": ").append(kv[1]);
            sb.append("}\n");
        }
        return sb.append("rules:\n  - MATCH,DIRECT\n").toString();
    }

    private static List<String[]> fields(Node n) {
        List<String[]> f = new ArrayList<>();
        f.add(new String[]{"type", n.type});
        f.add(new String[]{"server", n.server});
        f.add(new String[]{"port", String.valueOf(n.port)});
        if (n.type.equals("vmess") || n.type.equals("vless")) {
            f.add(new String[]{"uuid", n.secret});
        } else {
            f.add(new String[]{"password", "\"" + n.secret + "\""});
        }
        if (n.type.equals("ss") || n.type.equals("ssr") || n.type.equals("vmess")) f.add(new String[]{"cipher", n.cipher});
        if (n.type.equals("ssr")) {
            f.add(new String[]{"protocol", "auth_aes128_md5"});
            f.add(new String[]{"obfs", "tls1.2_ticket_auth"});
        }
        if (!n.network.equals("tcp")) f.add(new String[]{"network", n.network});
        if (n.tls || n.type.equals("vmess") || n.type.equals("vless")) f.add(new String[]{"tls", String.valueOf(n.tls)});
        if (!n.host.isEmpty()) f.add(new String[]{"sni", n.host});
        return f;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String b64url(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(utf8(s));
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    public static void main(String[] args) throws IOException {
        List<Node> nodes = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] p = line.trim().split("\\s+");
                if (p.length < 5 || p[0].startsWith("#")) continue;
                Node n = new Node(p[0], p[1], p[2], Integer.parseInt(p[3]), p[4]);
                if (p.length > 5) n.cipher = p[5];
                nodes.add(n);
            }
        }
        SubsServer server = new SubsServer(nodes, Integer.parseInt(args[0]));
        System.out.println("serving " + nodes.size() + " nodes at " + server.url("/sub"));
    }
}
