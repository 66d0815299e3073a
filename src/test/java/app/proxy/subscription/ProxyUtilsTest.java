/*
 * Robolectric tests that build subscription documents from sampleNodes with SubsServer and parse
 * them with ProxyUtils.parseSubscription. They check the resulting ProxyNode fields, then feed the
 * nodes to buildClashConfig or buildShareLinks and check the output. Each test opens its own
 * server in try-with-resources, so the server is closed even when an assertion fails. find and
 * lineWith locate one node by type and one output line by name, and fail the test with an
 * AssertionError when nothing matches.
 */
package app.proxy.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.album.InputState;
import stubs.SubsServer;
import stubs.SubsServer.Node;

/** Parsing rules of ProxyUtils per subscription format, on documents the stand-in server builds. */
@RunWith(RobolectricTestRunner.class)
public class ProxyUtilsTest {

    /**
     * Returns a fresh list of six nodes, one per type, each with its own address, port and name,
     * so a test can change an entry without affecting other tests.
     */
    public static List<Node> sampleNodes() {
        Node ss = new Node("ss", "香港 01", "10.0.0.1", 8388, "pa:ss");
        ss.plugin = "obfs-local;obfs=http";
        Node ssr = new Node("ssr", "日本 ssr", "10.0.0.2", 9000, "ssrpw");
        ssr.cipher = "aes-128-ctr";
        Node vmess = new Node("vmess", "美国 vm", "10.0.0.3", 10086, "11111111-2222-3333-4444-555555555555");
        vmess.network = "ws";
        vmess.path = "/ray";
        vmess.tls = true;
        Node vless = new Node("vless", "新加坡 vl", "10.0.0.4", 8443, "66666666-7777-8888-9999-000000000000");
        vless.tls = true;
        Node trojan = new Node("trojan", "台湾 tj", "10.0.0.5", 4433, "tjpw");
        trojan.host = "sni.example";
        Node hy2 = new Node("hysteria2", "韩国 hy", "10.0.0.6", 20443, "hypw");
        return new ArrayList<>(Arrays.asList(ss, ssr, vmess, vless, trojan, hy2));
    }

    /**
     * Returns the first node of the given type; the error message carries how many nodes were
     * parsed.
     */
    private static ProxyNode find(ArrayList nodes, String type) {
        for (Object o : nodes) if (type.equals(((ProxyNode) o).type)) return (ProxyNode) o;
        throw new AssertionError("no " + type + " node in " + nodes.size());
    }

    @Test
    public void linksKeepPortsWhenASlashComesBeforeTheQuery() throws Exception {
        try (SubsServer server = new SubsServer(sampleNodes(), 0)) {
            // links() gives the nodes as share links, one per node.
            ArrayList nodes = ProxyUtils.parseSubscription(server.links());
            assertEquals(6, nodes.size());

            ProxyNode ss = find(nodes, "ss");
            assertEquals("10.0.0.1", ss.server);
            assertEquals(8388, ss.port);
            // No cipher is set on this sample node, yet the parsed node must carry aes-256-gcm.
            assertEquals("aes-256-gcm", ss.cipher);
            // The colon inside the password must survive parsing.
            assertEquals("pa:ss", ss.password);
            assertEquals("obfs-local;obfs=http", ss.plugin);
            assertEquals("香港 01", ss.name);

            assertEquals(8443, find(nodes, "vless").port);
            assertEquals("66666666-7777-8888-9999-000000000000", find(nodes, "vless").uuid);
            ProxyNode trojan = find(nodes, "trojan");
            assertEquals(4433, trojan.port);
            assertEquals("sni.example", trojan.host);
            assertEquals(20443, find(nodes, "hysteria2").port);

            ProxyNode vmess = find(nodes, "vmess");
            assertEquals(10086, vmess.port);
            assertEquals("ws", vmess.network);
            assertEquals("/ray", vmess.path);
            // The sample's boolean tls comes back as the string "tls".
            assertEquals("tls", vmess.tls);
        }
    }

    @Test
    public void ssrStaysSsrInTheClashConfig() throws Exception {
        try (SubsServer server = new SubsServer(sampleNodes(), 0)) {
            ArrayList nodes = ProxyUtils.parseSubscription(server.links());
            ProxyNode ssr = find(nodes, "ssr");
            assertEquals(9000, ssr.port);
            assertEquals("ssrpw", ssr.password);
            // The SSR protocol, obfs and protocol parameter are not set on the sample node, so
            // these values come through the server's link.
            assertEquals("auth_aes128_md5", ssr.ssrProtocol);
            assertEquals("tls1.2_ticket_auth", ssr.obfs);
            assertEquals("1:pw", ssr.ssrProtocolParam);
            assertEquals("日本 ssr", ssr.name);

            InputState cfg = ProxyUtils.buildClashConfig(nodes);
            // position and count read 6 and 0 here; in the last test, with one raw node out of
            // two, they read 1 and 1.
            assertEquals(6, cfg.position);
            assertEquals(0, cfg.count);
            String line = lineWith(cfg.text, "日本 ssr");
            // The assertion message is the line itself, so a failure shows what was written.
            assertTrue(line, line.contains("type: ssr,") && line.contains("protocol: \"auth_aes128_md5\"")
                    && line.contains("obfs: \"tls1.2_ticket_auth\"") && line.contains("cipher: \"aes-128-ctr\""));
            assertTrue(lineWith(cfg.text, "香港 01").contains("type: ss,"));
            assertTrue(lineWith(cfg.text, "香港 01").contains("port: 8388"));
        }
    }

    @Test
    public void ssPluginOptionsEachBecomeAClashPluginOpt() throws Exception {
        List<Node> sample = sampleNodes();
        // Three options: the obfs-local plugin with obfs=http and obfs-host must become plugin
        // "obfs", with mode and host in plugin-opts.
        sample.get(0).plugin = "obfs-local;obfs=http;obfs-host=www.example.com";
        try (SubsServer server = new SubsServer(sample, 0)) {
            String line = lineWith(ProxyUtils.buildClashConfig(ProxyUtils.parseSubscription(server.links())).text, "香港 01");
            assertTrue(line, line.contains("plugin: \"obfs\", plugin-opts: {mode: \"http\", host: \"www.example.com\"}"));
        }
    }

    @Test
    public void securityNoneMeansNoTls() throws Exception {
        List<Node> sample = sampleNodes();
        // Index 3 of sampleNodes is the vless node.
        sample.get(3).tls = false;
        try (SubsServer server = new SubsServer(sample, 0)) {
            ArrayList nodes = ProxyUtils.parseSubscription(server.links());
            assertEquals("", find(nodes, "vless").tls);
            // The sample trojan sets no tls and parses to "" from links; read from Clash YAML it
            // becomes "tls", as the next test checks.
            assertEquals("", find(nodes, "trojan").tls);
            assertTrue(!lineWith(ProxyUtils.buildClashConfig(nodes).text, "新加坡 vl").contains("tls: true"));
            // a Clash entry with tls: false
            nodes = ProxyUtils.parseSubscription(server.clash("  "));
            // The same node parsed back from Clash YAML must also not gain tls: true.
            assertTrue(!lineWith(ProxyUtils.buildClashConfig(nodes).text, "新加坡 vl").contains("tls: true"));
            // Rebuilt share links spell out security=none after the vless address and port.
            assertTrue(ProxyUtils.buildShareLinks(nodes).contains("@10.0.0.4:8443?type=tcp&security=none#"));
        }
    }

    @Test
    public void base64ListsInBothAlphabetsGiveTheSameNodes() throws Exception {
        try (SubsServer server = new SubsServer(sampleNodes(), 0)) {
            String plain = server.links();
            // The MIME encoder wraps lines and uses + and / with padding, while the URL encoder
            // uses - and _ with no padding; both must decode to the same six nodes.
            String std = java.util.Base64.getMimeEncoder().encodeToString(plain.getBytes("UTF-8"));
            String urlSafe = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(plain.getBytes("UTF-8"));
            assertEquals(6, ProxyUtils.parseSubscription(std).size());
            assertEquals(6, ProxyUtils.parseSubscription(urlSafe).size());
            assertEquals(20443, find(ProxyUtils.parseSubscription(urlSafe), "hysteria2").port);
        }
    }

    @Test
    public void clashYamlIndentedAtColumnZeroFlowAndBase64() throws Exception {
        try (SubsServer server = new SubsServer(sampleNodes(), 0)) {
            // Four forms of one list: block YAML indented two spaces, block YAML at column zero,
            // flow style, and the indented form in standard Base64.
            String[] docs = {server.clash("  "), server.clash(""), server.clashFlow(),
                    java.util.Base64.getEncoder().encodeToString(server.clash("  ").getBytes("UTF-8"))};
            for (String doc : docs) {
                ArrayList nodes = ProxyUtils.parseSubscription(doc);
                // the nested alpn list does not split an item, group and rule lines are no nodes
                assertEquals(doc, 6, nodes.size());
                ProxyNode vless = find(nodes, "vless");
                assertEquals(8443, vless.port);
                assertEquals("tls", vless.tls);
                assertEquals("新加坡 vl", vless.name);
                assertEquals("tjpw", find(nodes, "trojan").password);
                // Clash's trojan always runs over TLS, and its share link says so
                assertEquals("tls", find(nodes, "trojan").tls);
                assertEquals("auth_aes128_md5", find(nodes, "ssr").ssrProtocol);
            }
        }
    }

    @Test
    public void unknownSchemesAreKeptRawAndSkippedByClash() {
        ArrayList nodes = ProxyUtils.parseSubscription(
                "tuic://abc@1.2.3.4:443#tuic%20node\nss://YWVzLTI1Ni1nY206cHc@5.6.7.8:8388#ok\n# comment\n");
        assertEquals(2, nodes.size());
        ProxyNode raw = find(nodes, "raw");
        // The name is taken from the fragment, with %20 decoded to a space.
        assertEquals("tuic node", raw.name);
        InputState cfg = ProxyUtils.buildClashConfig(nodes);
        assertEquals(1, cfg.position);
        assertEquals(1, cfg.count);
        // The raw node's share link is its input line as written.
        assertTrue(ProxyUtils.buildShareLinks(nodes).startsWith("tuic://abc@1.2.3.4:443"));
    }

    private static String lineWith(String text, String part) {
        // Requiring "type:" matches proxy entries only, not other lines that contain the name.
        for (String line : text.split("\n")) if (line.contains(part) && line.contains("type:")) return line;
        throw new AssertionError(part + " not in\n" + text);
    }
}
