package app.proxy.subscription;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import app.album.InputState;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class ProxyUtils {

    public static String mapStringOr(String key, LinkedHashMap map) {
        String value = (String) map.get(key);
        return value == null ? "" : value;
    }

    public static String mapValueOr(LinkedHashMap map, String key, String fallback) {
        String value = (String) map.get(key);
        return (value == null || value.isEmpty()) ? fallback : value;
    }

    public static void parseClashProxy(LinkedHashMap map, ArrayList nodes) {
        if (map == null || map.isEmpty()) {
            return;
        }
        String type = mapStringOr("type", map);
        if (type.isEmpty()) {
            return;
        }
        ProxyNode proxyNode = new ProxyNode();
        proxyNode.type = type;
        proxyNode.name = mapStringOr("name", map);
        proxyNode.server = mapStringOr("server", map);
        proxyNode.port = parsePort((String) map.get("port"));
        proxyNode.cipher = mapStringOr("cipher", map);
        if (proxyNode.cipher.isEmpty()) {
            proxyNode.cipher = mapStringOr("method", map);
        }
        proxyNode.password = mapStringOr("password", map);
        proxyNode.uuid = mapStringOr("uuid", map);
        if (proxyNode.uuid.isEmpty() && "trojan".equals(type)) {
            proxyNode.uuid = proxyNode.password;
        }
        proxyNode.alterId = mapStringOr("alterId", map);
        proxyNode.network = mapStringOr("network", map);
        if (proxyNode.network.isEmpty()) {
            proxyNode.network = "tcp";
        }
        proxyNode.plugin = mapStringOr("plugin", map);
        proxyNode.ssrProtocol = mapStringOr("protocol", map);
        proxyNode.ssrProtocolParam = mapStringOr("protocol-param", map);
        proxyNode.obfs = mapStringOr("obfs", map);
        proxyNode.obfsParam = mapStringOr("obfs-param", map);
        proxyNode.host = mapStringOr("host", map);
        if (proxyNode.host.isEmpty()) {
            proxyNode.host = mapStringOr("sni", map);
        }
        if (proxyNode.host.isEmpty()) {
            proxyNode.host = mapStringOr("servername", map);
        }
        proxyNode.tls = mapStringOr("tls", map);
        if ("true".equals(proxyNode.tls) || "trojan".equals(type)) {
            proxyNode.tls = "tls";
        } else if ("false".equals(proxyNode.tls)) {
            proxyNode.tls = "";
        }
        proxyNode.path = mapStringOr("path", map);
        if (proxyNode.path.isEmpty()) {
            // take the path from the first "*-opts" entry that has one
            for (Object item : map.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                if (((String) entry.getKey()).endsWith("-opts")) {
                    String opts = (String) entry.getValue();
                    int pathAt = opts.indexOf("path:");
                    if (pathAt >= 0) {
                        String rest = opts.substring(pathAt + 5).trim();
                        int end = rest.length();
                        for (int i = 0; i < rest.length(); i++) {
                            char c = rest.charAt(i);
                            if (c == ',' || c == '}') {
                                end = i;
                                break;
                            }
                        }
                        proxyNode.path = unquote(rest.substring(0, end).trim());
                        break;
                    }
                }
            }
        }
        if (proxyNode.name.isEmpty()) {
            proxyNode.name = proxyNode.server + ":" + proxyNode.port;
        }
        nodes.add(proxyNode);
    }

    public static String networkOf(ProxyNode proxyNode) {
        return proxyNode.network.isEmpty() ? "tcp" : proxyNode.network;
    }

    public static void putYamlPair(String line, LinkedHashMap map) {
        int colon = line.indexOf(':');
        if (colon <= 0) {
            return;
        }
        map.put(line.substring(0, colon).trim(), unquote(line.substring(colon + 1).trim()));
    }

    public static void fillDefaultName(ProxyNode proxyNode) {
        if (proxyNode.name == null || proxyNode.name.isEmpty()) {
            proxyNode.name = proxyNode.server + ":" + proxyNode.port;
        }
    }

    public static String[] splitHostPort(String hostPort) {
        if (hostPort == null) {
            return new String[]{"", "0"};
        }
        int colon = hostPort.lastIndexOf(':');
        if (colon < 0) {
            return new String[]{hostPort, "0"};
        }
        return new String[]{hostPort.substring(0, colon), hostPort.substring(colon + 1)};
    }

    public static int parsePort(String text) {
        try {
            return Integer.parseInt(text == null ? "0" : text.trim());
        } catch (Exception unused) {
            return 0;
        }
    }

    public static String findJsonValue(String json, String key) {
        String target = "\"" + key + "\"";
        int idx = json.indexOf(target);
        while (idx >= 0) {
            int j = idx + target.length();
            while (j < json.length() && (json.charAt(j) == ' ' || json.charAt(j) == '\t')) j++;
            if (j < json.length() && json.charAt(j) == ':') {
                j++;
                while (j < json.length() && (json.charAt(j) == ' ' || json.charAt(j) == '\t')) j++;
                if (j < json.length()) {
                    if (json.charAt(j) == '"') {
                        StringBuilder sb = new StringBuilder();
                        j++;
                        while (j < json.length()) {
                            char c = json.charAt(j);
                            if (c == '\\' && j + 5 < json.length() && json.charAt(j + 1) == 'u'
                                    && json.substring(j + 2, j + 6).matches("[0-9a-fA-F]{4}")) {
                                sb.append((char) Integer.parseInt(json.substring(j + 2, j + 6), 16));
                                j += 6;
                                continue;
                            }
                            if (c == '\\' && j + 1 < json.length()) {
                                char n = json.charAt(j + 1);
                                sb.append(n == 'n' ? ' ' : n);
                                j += 2;
                                continue;
                            }
                            if (c == '"') break;
                            sb.append(c);
                            j++;
                        }
                        return sb.toString();
                    }
                    int end = j;
                    while (end < json.length() && json.charAt(end) != ',' && json.charAt(end) != '}' && json.charAt(end) != '\n' && json.charAt(end) != '\r') end++;
                    return json.substring(j, end).trim();
                }
                return null;
            }
            idx = json.indexOf(target, idx + 1);
        }
        return null;
    }

    public static String stripBrackets(String value) {
        return (value == null || !value.startsWith("[") || !value.endsWith("]")) ? value == null ? "" : value : value.substring(1, value.length() - 1);
    }

    public static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) ? value.substring(1, value.length() - 1) : value;
    }

    public static LinkedHashMap parseQuery(String query) {
        LinkedHashMap params = new LinkedHashMap();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return params;
    }

    public static boolean shareText(Context context, ClientApp client, String title, String text) {
        if (context == null || TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            intent.putExtra("android.intent.extra.TITLE", title);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (client != null) {
                intent.setPackage(client.packageName);
                context.startActivity(intent);
            } else {
                context.startActivity(Intent.createChooser(intent, title));
            }
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    public static String escapeYaml(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ");
    }

    public static String decodeBase64(String text) {
        if (text == null) {
            return null;
        }
        String b64 = text.trim().replaceAll("[\\r\\n\\t ]", "");
        if (b64.length() < 4) {
            return null;
        }
        try {
            String normalized = b64.replace('-', '+').replace('_', '/');
            while (normalized.length() % 4 != 0) {
                normalized = normalized + "=";
            }
            byte[] bytes = Base64.decode(normalized, Base64.DEFAULT);
            if (bytes == null || bytes.length == 0) {
                return null;
            }
            String decoded = new String(bytes, "UTF-8");
            int total = Math.max(1, decoded.length());
            int ctrl = 0;
            for (int i = 0; i < decoded.length(); i++) {
                if (decoded.charAt(i) < 32) {
                    ctrl++;
                }
            }
            // results that are mostly control characters are treated as not base64 text
            return (ctrl * 100) / total > 85 ? null : decoded;
        } catch (Exception unused) {
            return null;
        }
    }

    public static String urlDecode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception unused) {
            return text;
        }
    }

    // package name, display name, config kind, download page
    public static final String[][] clientTable = {{"com.github.metacubex.clash.meta", "Clash Meta", "clash", "https://github.com/MetaCubeX/ClashMetaForAndroid/releases/latest"}, {"com.github.metacubex.clash.meta.foss", "Clash Meta (FOSS)", "clash", "https://github.com/MetaCubeX/ClashMetaForAndroid/releases/latest"}, {"com.follow.clash", "FlClash", "clash", "https://github.com/chen08209/FlClash/releases/latest"}, {"com.github.kr328.clash", "Clash for Android", "clash", "https://github.com/Kr328/ClashForAndroid/releases/latest"}, {"com.kunkun.clash", "Clash 客户端", "clash", ""}, {"com.v2ray.ang", "v2rayNG", "v2ray", "https://github.com/2dust/v2rayNG/releases/latest"}, {"com.v2ray.ang.foss", "v2rayNG (FOSS)", "v2ray", "https://github.com/2dust/v2rayNG/releases/latest"}, {"moe.atsuiq.v2ray", "v2ray 客户端", "v2ray", ""}, {"com.github.matsuri", "matsuri", "v2ray", "https://github.com/MatsuriDayo/Matsuri/releases/latest"}, {"io.nekohasekai.sagernet", "SagerNet", "v2ray", "https://github.com/SagerNet/SagerNet/releases/latest"}};

    public static InputState buildClashConfig(ArrayList nodes) {
        InputState result = new InputState();
        result.text = "";
        StringBuilder yaml = new StringBuilder("port: 7890\nsocks-port: 7891\nallow-lan: false\nmode: rule\nlog-level: info\nexternal-controller: 127.0.0.1:9090\nproxies:\n");
        StringBuilder groupNames = new StringBuilder();
        HashSet usedNames = new HashSet();
        Iterator it = nodes.iterator();
        while (it.hasNext()) {
            ProxyNode proxyNode = (ProxyNode) it.next();
            String baseName = proxyNode.name != null ? proxyNode.name : "";
            String address = proxyNode.server + ":" + proxyNode.port;
            if (baseName == null || baseName.isEmpty()) {
                baseName = address;
            }
            String uniqueName = baseName;
            int suffix = 2;
            while (!usedNames.add(uniqueName)) {
                uniqueName = baseName + " (" + suffix + ")";
                suffix++;
            }
            proxyNode.name = uniqueName;
            String quotedName = "\"" + escapeYaml(proxyNode.name) + "\"";
            String type = proxyNode.type;
            String entry = null;
            if ("ss".equals(type) || "ssr".equals(type)) {
                if (!proxyNode.server.isEmpty() && proxyNode.port > 0 && !proxyNode.cipher.isEmpty()) {
                    StringBuilder ssEntry = new StringBuilder();
                    ssEntry.append("  - {name: ");
                    ssEntry.append(quotedName);
                    ssEntry.append(", type: ");
                    ssEntry.append(type);
                    ssEntry.append(", server: \"");
                    ssEntry.append(escapeYaml(proxyNode.server));
                    ssEntry.append("\", port: ");
                    ssEntry.append(proxyNode.port);
                    ssEntry.append(", cipher: \"");
                    ssEntry.append(escapeYaml(proxyNode.cipher));
                    ssEntry.append("\", password: \"");
                    ssEntry.append(escapeYaml(proxyNode.password));
                    ssEntry.append("\"");
                    String pluginField = "";
                    if (!proxyNode.plugin.isEmpty()) {
                        String plugin = proxyNode.plugin;
                        String pluginName = plugin;
                        int semicolon = plugin.indexOf(';');
                        if (semicolon > 0) {
                            pluginName = plugin.substring(0, semicolon);
                        }
                        String pluginOpts = "";
                        if (semicolon > 0) {
                            pluginOpts = plugin.substring(semicolon + 1);
                        }
                        StringBuilder pluginEntry = new StringBuilder();
                        pluginEntry.append(", plugin: \"");
                        // Clash names the simple-obfs plugin "obfs".
                        pluginEntry.append(escapeYaml("obfs-local".equals(pluginName) || "simple-obfs".equals(pluginName) ? "obfs" : pluginName));
                        pluginEntry.append("\"");
                        if (!pluginOpts.isEmpty()) {
                            // Each "key=value" option (obfs=http;obfs-host=x) becomes its own
                            // plugin-opts entry; a bare option such as tls becomes "tls: true".
                            pluginEntry.append(", plugin-opts: {");
                            String sep = "";
                            for (String opt : pluginOpts.split(";")) {
                                int eq = opt.indexOf('=');
                                String key = eq > 0 ? opt.substring(0, eq) : opt;
                                if ("obfs".equals(key)) key = "mode";
                                else if ("obfs-host".equals(key)) key = "host";
                                pluginEntry.append(sep).append(key).append(eq > 0 ? ": \"" + escapeYaml(opt.substring(eq + 1)) + "\"" : ": true");
                                sep = ", ";
                            }
                            pluginEntry.append("}");
                        }
                        pluginField = pluginEntry.toString();
                    }
                    ssEntry.append(pluginField);
                    if ("ssr".equals(type)) {
                        ssEntry.append(", protocol: \"").append(escapeYaml(proxyNode.ssrProtocol));
                        ssEntry.append("\", protocol-param: \"").append(escapeYaml(proxyNode.ssrProtocolParam));
                        ssEntry.append("\", obfs: \"").append(escapeYaml(proxyNode.obfs));
                        ssEntry.append("\", obfs-param: \"").append(escapeYaml(proxyNode.obfsParam)).append("\"");
                    }
                    ssEntry.append("}");
                    entry = ssEntry.toString();
                }
            } else if ("vmess".equals(type)) {
                if (!proxyNode.server.isEmpty() && proxyNode.port > 0 && !proxyNode.uuid.isEmpty()) {
                    StringBuilder vmessExtras = new StringBuilder();
                    vmessExtras.append(", cipher: \"");
                    vmessExtras.append(escapeYaml(proxyNode.cipher.isEmpty() ? "auto" : proxyNode.cipher));
                    vmessExtras.append("\"");
                    vmessExtras.append(", alterId: ");
                    vmessExtras.append(proxyNode.alterId.isEmpty() ? "0" : proxyNode.alterId);
                    if ("tls".equals(proxyNode.tls)) {
                        vmessExtras.append(", tls: true");
                    }
                    String network = networkOf(proxyNode);
                    String transportOpts = "";
                    if (!"tcp".equals(network)) {
                        StringBuilder transport = new StringBuilder();
                        transport.append(", network: ");
                        transport.append(network);
                        transport.append(", ");
                        transport.append(network);
                        transport.append("-opts: {path: \"");
                        transport.append(escapeYaml(proxyNode.path));
                        transport.append("\"");
                        if (!proxyNode.host.isEmpty()) {
                            transport.append(", headers: {Host: \"");
                            transport.append(escapeYaml(proxyNode.host));
                            transport.append("\"}");
                        }
                        transport.append("}");
                        transportOpts = transport.toString();
                    }
                    vmessExtras.append(transportOpts);
                    entry = "  - {name: " + quotedName + ", type: vmess, server: \"" + escapeYaml(proxyNode.server) + "\", port: " + proxyNode.port + ", uuid: \"" + escapeYaml(proxyNode.uuid) + "\"" + vmessExtras + "}";
                }
            } else if ("vless".equals(type)) {
                if (!proxyNode.server.isEmpty() && proxyNode.port > 0 && !proxyNode.uuid.isEmpty()) {
                    StringBuilder vlessExtras = new StringBuilder();
                    vlessExtras.append(", network: ");
                    vlessExtras.append(networkOf(proxyNode));
                    if (!proxyNode.tls.isEmpty()) {
                        vlessExtras.append(", tls: true");
                    }
                    if (!proxyNode.path.isEmpty()) {
                        vlessExtras.append(", ");
                        vlessExtras.append(networkOf(proxyNode));
                        vlessExtras.append("-opts: {path: \"");
                        vlessExtras.append(escapeYaml(proxyNode.path));
                        vlessExtras.append("\"");
                        if (!proxyNode.host.isEmpty()) {
                            vlessExtras.append(", headers: {Host: \"");
                            vlessExtras.append(escapeYaml(proxyNode.host));
                            vlessExtras.append("\"}");
                        }
                        vlessExtras.append("}");
                    }
                    entry = "  - {name: " + quotedName + ", type: vless, server: \"" + escapeYaml(proxyNode.server) + "\", port: " + proxyNode.port + ", uuid: \"" + escapeYaml(proxyNode.uuid) + "\"" + vlessExtras + "}";
                }
            } else if ("trojan".equals(type)) {
                if (!proxyNode.server.isEmpty() && proxyNode.port > 0 && !proxyNode.password.isEmpty()) {
                    StringBuilder trojanExtras = new StringBuilder();
                    String network = networkOf(proxyNode);
                    if (!"tcp".equals(network)) {
                        trojanExtras.append(", network: ");
                        trojanExtras.append(network);
                        if (!proxyNode.path.isEmpty()) {
                            trojanExtras.append(", ");
                            trojanExtras.append(network);
                            trojanExtras.append("-opts: {path: \"");
                            trojanExtras.append(escapeYaml(proxyNode.path));
                            trojanExtras.append("\"}");
                        }
                    }
                    if (!proxyNode.host.isEmpty()) {
                        trojanExtras.append(", sni: \"");
                        trojanExtras.append(escapeYaml(proxyNode.host));
                        trojanExtras.append("\"");
                    }
                    entry = "  - {name: " + quotedName + ", type: trojan, server: \"" + escapeYaml(proxyNode.server) + "\", port: " + proxyNode.port + ", password: \"" + escapeYaml(proxyNode.password) + "\"" + trojanExtras + "}";
                }
            } else if ("hysteria2".equals(type) && !proxyNode.server.isEmpty() && proxyNode.port > 0) {
                StringBuilder hysteriaExtras = new StringBuilder();
                if (!proxyNode.password.isEmpty()) {
                    hysteriaExtras.append(", password: \"");
                    hysteriaExtras.append(escapeYaml(proxyNode.password));
                    hysteriaExtras.append("\"");
                }
                if (!proxyNode.host.isEmpty()) {
                    hysteriaExtras.append(", sni: \"");
                    hysteriaExtras.append(escapeYaml(proxyNode.host));
                    hysteriaExtras.append("\"");
                }
                entry = "  - {name: " + quotedName + ", type: hysteria2, server: \"" + escapeYaml(proxyNode.server) + "\", port: " + proxyNode.port + hysteriaExtras + "}";
            }
            if (entry == null) {
                result.count++;
            } else {
                yaml.append(entry);
                yaml.append('\n');
                if (groupNames.length() > 0) {
                    groupNames.append(", ");
                }
                groupNames.append('\"');
                groupNames.append(escapeYaml(proxyNode.name));
                groupNames.append('\"');
                result.position++;
            }
        }
        if (result.position == 0) {
            yaml.append("  - {name: \"empty\", type: \"ss\", server: \"127.0.0.1\", port: 1, cipher: \"aes-128-gcm\", password: \"x\"}\n");
            groupNames.append("\"empty\"");
        }
        yaml.append("proxy-groups:\n  - name: \"PROXY\"\n    type: select\n    proxies: [");
        yaml.append(groupNames);
        yaml.append("]\n");
        yaml.append("rules:\n  - MATCH,PROXY\n");
        result.text = yaml.toString();
        return result;
    }

    public static String buildQueryParams(ProxyNode proxyNode) {
        StringBuilder sb = new StringBuilder();
        sb.append("?type=");
        sb.append(networkOf(proxyNode));
        sb.append("&security=");
        sb.append(proxyNode.tls.isEmpty() ? "none" : proxyNode.tls);
        if (!proxyNode.path.isEmpty()) {
            sb.append("&path=");
            sb.append(Uri.encode(proxyNode.path));
        }
        if (!proxyNode.host.isEmpty()) {
            sb.append("&host=");
            sb.append(Uri.encode(proxyNode.host));
        }
        return sb.toString();
    }

    public static ProxyNode parseSsLink(String raw) {
        ProxyNode node = new ProxyNode();
        node.type = "ss";
        String body = raw.substring(5);
        int hash = body.indexOf('#');
        if (hash >= 0) { node.name = urlDecode(body.substring(hash + 1)); body = body.substring(0, hash); }
        int at = body.indexOf('@');
        if (at > 0) {
            String userinfo = body.substring(0, at); String rest = body.substring(at + 1);
            String dec = decodeBase64(userinfo); if (dec != null) userinfo = dec;
            int colon = userinfo.indexOf(':');
            if (colon > 0) { node.cipher = userinfo.substring(0, colon); node.password = userinfo.substring(colon + 1); }
            else node.password = userinfo;
            String hp = rest == null ? "" : (rest.indexOf('?') >= 0 ? rest.substring(0, rest.indexOf('?')) : rest);
            if (hp.endsWith("/")) hp = hp.substring(0, hp.length() - 1);
            String[] hostPort = splitHostPort(hp);
            node.server = stripBrackets(hostPort[0]); node.port = parsePort(hostPort[1]);
            String qs = rest.indexOf('?') >= 0 ? rest.substring(rest.indexOf('?') + 1) : "";
            LinkedHashMap q = parseQuery(qs);
            String plugin = (String) q.get("plugin");
            if (plugin != null) node.plugin = urlDecode(plugin);
        } else {
            int q = body.indexOf('?');
            String b64 = q >= 0 ? body.substring(0, q) : body;
            String dec = decodeBase64(b64); if (dec == null) return null;
            int lastAt = dec.lastIndexOf('@'); if (lastAt < 0) return null;
            String hpart = dec.substring(lastAt + 1);
            String[] hostPort = hpart.split(":");
            if (hostPort.length < 2) return null;
            int colon = dec.substring(0, lastAt).indexOf(':');
            if (colon < 0) return null;
            node.cipher = dec.substring(0, lastAt).substring(0, colon);
            node.password = dec.substring(0, lastAt).substring(colon + 1);
            node.server = stripBrackets(hostPort[0]); node.port = parsePort(hostPort[1]);
        }
        fillDefaultName(node); return node;
    }

    public static ProxyNode parseSsrLink(String raw) {
        ProxyNode node = new ProxyNode();
        node.type = "ssr";
        node.raw = raw;
        String body = raw.substring(6); String dec = decodeBase64(body);
        if (dec == null) { fillDefaultName(node); return node; }
        String qs = ""; int p = dec.indexOf('?');
        if (p > 0) { qs = dec.substring(p + 1); dec = dec.substring(0, p); }
        String[] parts = dec.split(":");
        if (parts.length >= 6) {
            node.server = stripBrackets(parts[0]); node.port = parsePort(parts[1]);
            node.ssrProtocol = parts[2];
            node.cipher = parts[3];
            node.obfs = parts[4];
            String pw = parts[5]; if (pw.endsWith("/")) pw = pw.substring(0, pw.length() - 1);
            String pdec = decodeBase64(pw); node.password = pdec != null ? pdec : pw;
        }
        LinkedHashMap q = parseQuery(qs);
        String remarks = (String) q.get("remarks");
        if (remarks != null) { String rdec = decodeBase64(remarks); node.name = urlDecode(rdec != null ? rdec : remarks); }
        String protoparam = (String) q.get("protoparam");
        if (protoparam != null) { String pdec = decodeBase64(protoparam); node.ssrProtocolParam = pdec != null ? pdec : protoparam; }
        String obfsparam = (String) q.get("obfsparam");
        if (obfsparam != null) { String odec = decodeBase64(obfsparam); node.obfsParam = odec != null ? odec : obfsparam; }
        fillDefaultName(node); return node;
    }

    public static ProxyNode parseUriLink(String raw, String scheme, String type, boolean isVless) {
        ProxyNode node = new ProxyNode(); node.type = type;
        String body = raw.substring(scheme.length());
        int hash = body.indexOf('#');
        if (hash >= 0) { node.name = urlDecode(body.substring(hash + 1)); body = body.substring(0, hash); }
        int q = body.indexOf('?');
        String qs = "";
        if (q >= 0) { qs = body.substring(q + 1); body = body.substring(0, q); }
        int at = body.lastIndexOf('@');
        if (at > 0) { String ui = urlDecode(body.substring(0, at)); if (isVless) node.uuid = ui; else node.password = ui; body = body.substring(at + 1); }
        if (body.endsWith("/")) body = body.substring(0, body.length() - 1);
        String[] hostPort = splitHostPort(body);
        node.server = stripBrackets(hostPort[0]); node.port = parsePort(hostPort[1]);
        if (node.port <= 0) node.port = 443;
        LinkedHashMap params = parseQuery(qs);
        node.network = mapValueOr(params, "type", "tcp");
        node.path = urlDecode(mapValueOr(params, "path", ""));
        node.host = mapValueOr(params, "host", "");
        if (node.host.isEmpty()) node.host = mapValueOr(params, "sni", "");
        node.tls = mapValueOr(params, "security", "");
        if ("trojan".equals(type) || "hysteria2".equals(type)) node.tls = "tls";
        if ("none".equals(mapValueOr(params, "security", ""))) node.tls = "";
        fillDefaultName(node); return node;
    }

    public static ProxyNode parseVmessLink(String raw) {
        String json = decodeBase64(raw.substring(8)); if (json == null) return null;
        ProxyNode node = new ProxyNode(); node.type = "vmess";
        String v;
        v = findJsonValue(json, "id");    node.uuid = v != null ? v : "";
        v = findJsonValue(json, "add");   node.server = stripBrackets(v != null ? v : "");
        v = findJsonValue(json, "port");  node.port = parsePort(v);
        v = findJsonValue(json, "ps");    node.name = v != null ? v : "";
        v = findJsonValue(json, "scy");   node.cipher = v != null ? v : "";
        v = findJsonValue(json, "net");   node.network = v != null ? v : "";
        v = findJsonValue(json, "path");  node.path = v != null ? v : "";
        v = findJsonValue(json, "host");  node.host = v != null ? v : "";
        v = findJsonValue(json, "tls");   node.tls = v != null ? v : "";
        v = findJsonValue(json, "aid");   node.alterId = v != null ? v : "";
        if (node.network.isEmpty()) node.network = "tcp";
        fillDefaultName(node); return node;
    }

    public static ArrayList parseSubscription(String content) {
        ArrayList nodes = new ArrayList(); String text = content.trim(); if (text.isEmpty()) return nodes;
        // a Clash config may itself come wrapped in base64
        if (!text.contains("proxies:")) { String yaml = decodeBase64(text); if (yaml != null && yaml.contains("proxies:")) text = yaml.trim(); }
        if (text.contains("proxies:")) {
            ArrayList tmp = new ArrayList(); LinkedHashMap cur = null; boolean inP = false; int itemIndent = -1;
            for (String line : text.split("[\\r\\n]+")) {
                if (line.trim().isEmpty()) continue;
                int indent = 0; for (int i = 0; i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t'); i++) indent++;
                String body = line.trim();
                if (body.startsWith("#") || body.startsWith("---") || body.startsWith("...")) continue;
                // items may sit at column 0 under "proxies:"; a "- " deeper than the items is a
                // list inside one item (alpn, ...) and does not start a new proxy
                if (indent == 0 && !(inP && body.startsWith("- "))) {
                    parseClashProxy(cur, tmp); cur = null;
                    inP = body.startsWith("proxies:"); itemIndent = -1;
                } else if (inP) {
                    if (body.startsWith("- ") && (itemIndent < 0 || indent <= itemIndent)) {
                        itemIndent = indent;
                        parseClashProxy(cur, tmp); cur = new LinkedHashMap();
                        String item = body.substring(2).trim();
                        // inline flow mapping: {key: value, ...}
                        // commas inside quotes or nested braces/brackets do not split pairs
                        if (item.startsWith("{")) {
                            item = item.trim();
                            if (item.startsWith("{")) item = item.substring(1);
                            if (item.endsWith("}")) item = item.substring(0, item.length() - 1);
                            int kv = 0;
                            int depth = 0;
                            boolean inQuote = false;
                            for (int i = 0; i <= item.length(); i++) {
                                if (i == item.length()) {
                                    // flush last
                                    putYamlPair(item.substring(kv), cur);
                                    break;
                                }
                                char ch = item.charAt(i);
                                if (ch == '"') { inQuote = !inQuote; }
                                if (!inQuote) {
                                    if (ch == '{' || ch == '[') { depth++; }
                                    else if (ch == '}' || ch == ']') { depth--; }
                                    else if (ch == ',' && depth == 0) { putYamlPair(item.substring(kv, i), cur); kv = i + 1; }
                                }
                            }
                        } else {
                            putYamlPair(item, cur);
                        }
                    } else if (cur != null && !body.startsWith("- ")) {
                        putYamlPair(body, cur);
                    }
                }
            }
            parseClashProxy(cur, tmp);
            if (!tmp.isEmpty()) return tmp;
        }
        // fall back to base64 or raw lines
        String txt = decodeBase64(text); if (txt != null && txt.contains("://")) text = txt;
        for (String line : text.split("[\\r\\n]+")) {
            String raw = line.trim(); if (raw.isEmpty() || raw.startsWith("#")) continue;
            ProxyNode node;
            boolean recognized = true;
            try {
                if (raw.startsWith("ss://")) node = parseSsLink(raw);
                else if (raw.startsWith("ssr://")) node = parseSsrLink(raw);
                else if (raw.startsWith("vmess://")) node = parseVmessLink(raw);
                else if (raw.startsWith("vless://")) node = parseUriLink(raw, "vless://", "vless", true);
                else if (raw.startsWith("trojan://")) node = parseUriLink(raw, "trojan://", "trojan", false);
                else if (raw.startsWith("hysteria2://")) node = parseUriLink(raw, "hysteria2://", "hysteria2", false);
                else if (raw.startsWith("hy2://")) node = parseUriLink(raw, "hy2://", "hysteria2", false);
                else { node = null; recognized = false; }
            } catch (Exception e) { node = null; recognized = false; }
            // unknown schemes and links that threw while parsing are kept as raw entries
            if (!recognized) {
                node = new ProxyNode(); node.type = "raw"; node.raw = raw;
                int h = raw.indexOf('#'); if (h > 0) node.name = urlDecode(raw.substring(h + 1));
                if (node.name.isEmpty()) node.name = raw.length() > 48 ? raw.substring(0, 48) : raw;
            }
            if (node != null) nodes.add(node);
        }
        return nodes;
    }

    public static String buildShareLinks(ArrayList nodes) {
        StringBuilder links = new StringBuilder();
        for (Object item : nodes) {
            ProxyNode proxy = (ProxyNode) item;
            String link = proxy.raw;
            if (link.isEmpty()) {
                String linkName = proxy.name.isEmpty() ? "" : "#" + Uri.encode(proxy.name);
                String userInfo = proxy.server + ":" + proxy.port;
                if ("ss".equals(proxy.type)) {
                    String credentials = proxy.cipher + ":" + proxy.password;
                    String encoded;
                    try {
                        encoded = Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP);
                    } catch (Exception e) {
                        encoded = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    }
                    link = "ss://" + encoded + "@" + userInfo + linkName;
                } else if ("vmess".equals(proxy.type)) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("v", "2");
                        json.put("ps", proxy.name);
                        json.put("add", proxy.server);
                        json.put("port", String.valueOf(proxy.port));
                        json.put("id", proxy.uuid);
                        json.put("aid", proxy.alterId.isEmpty() ? "0" : proxy.alterId);
                        json.put("scy", proxy.cipher.isEmpty() ? "auto" : proxy.cipher);
                        json.put("net", networkOf(proxy));
                        json.put("path", proxy.path);
                        json.put("host", proxy.host);
                        json.put("tls", proxy.tls);
                        String payload = json.toString();
                        String encoded;
                        try {
                            encoded = Base64.encodeToString(payload.getBytes("UTF-8"), Base64.NO_WRAP);
                        } catch (Exception e) {
                            encoded = Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP);
                        }
                        link = "vmess://" + encoded;
                    } catch (Exception unused) {
                        link = "";
                    }
                } else if ("vless".equals(proxy.type)) {
                    link = "vless://" + proxy.uuid + "@" + userInfo + buildQueryParams(proxy) + linkName;
                } else if ("trojan".equals(proxy.type)) {
                    link = "trojan://" + Uri.encode(proxy.password) + "@" + userInfo + buildQueryParams(proxy) + linkName;
                } else if ("hysteria2".equals(proxy.type)) {
                    link = "hysteria2://" + Uri.encode(proxy.password) + "@" + userInfo + (proxy.host.isEmpty() ? "" : "?sni=" + Uri.encode(proxy.host)) + linkName;
                } else {
                    link = "";
                }
            }
            if (link != null && !link.isEmpty()) {
                if (links.length() > 0) {
                    links.append('\n');
                }
                links.append(link);
            }
        }
        return links.toString();
    }

}
