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

    public static String mapStringOr(String str, LinkedHashMap linkedHashMap) {
        String str2 = (String) linkedHashMap.get(str);
        return str2 == null ? "" : str2;
    }

    public static String mapValueOr(LinkedHashMap linkedHashMap, String str, String str2) {
        String str3 = (String) linkedHashMap.get(str);
        return (str3 == null || str3.isEmpty()) ? str2 : str3;
    }

    public static void parseClashProxy(LinkedHashMap linkedHashMap, ArrayList arrayList) {
        if (linkedHashMap == null || linkedHashMap.isEmpty()) {
            return;
        }
        String mapStringOr = mapStringOr("type", linkedHashMap);
        if (mapStringOr.isEmpty()) {
            return;
        }
        ProxyNode proxyNode = new ProxyNode();
        proxyNode.type = mapStringOr;
        proxyNode.name = mapStringOr("name", linkedHashMap);
        proxyNode.server = mapStringOr("server", linkedHashMap);
        proxyNode.port = parsePort((String) linkedHashMap.get("port"));
        proxyNode.cipher = mapStringOr("cipher", linkedHashMap);
        if (proxyNode.cipher.isEmpty()) {
            proxyNode.cipher = mapStringOr("method", linkedHashMap);
        }
        proxyNode.password = mapStringOr("password", linkedHashMap);
        proxyNode.uuid = mapStringOr("uuid", linkedHashMap);
        if (proxyNode.uuid.isEmpty() && "trojan".equals(mapStringOr)) {
            proxyNode.uuid = proxyNode.password;
        }
        proxyNode.alterId = mapStringOr("alterId", linkedHashMap);
        proxyNode.network = mapStringOr("network", linkedHashMap);
        if (proxyNode.network.isEmpty()) {
            proxyNode.network = "tcp";
        }
        proxyNode.plugin = mapStringOr("plugin", linkedHashMap);
        proxyNode.ssrProtocol = mapStringOr("protocol", linkedHashMap);
        proxyNode.ssrProtocolParam = mapStringOr("protocol-param", linkedHashMap);
        proxyNode.obfs = mapStringOr("obfs", linkedHashMap);
        proxyNode.obfsParam = mapStringOr("obfs-param", linkedHashMap);
        proxyNode.host = mapStringOr("host", linkedHashMap);
        if (proxyNode.host.isEmpty()) {
            proxyNode.host = mapStringOr("sni", linkedHashMap);
        }
        if (proxyNode.host.isEmpty()) {
            proxyNode.host = mapStringOr("servername", linkedHashMap);
        }
        proxyNode.tls = mapStringOr("tls", linkedHashMap);
        if ("true".equals(proxyNode.tls) || "trojan".equals(mapStringOr)) {
            proxyNode.tls = "tls";
        } else if ("false".equals(proxyNode.tls)) {
            proxyNode.tls = "";
        }
        proxyNode.path = mapStringOr("path", linkedHashMap);
        if (proxyNode.path.isEmpty()) {
            // take the path from the first "*-opts" entry that has one
            for (Object item : linkedHashMap.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                if (((String) entry.getKey()).endsWith("-opts")) {
                    String str = (String) entry.getValue();
                    int indexOf = str.indexOf("path:");
                    if (indexOf >= 0) {
                        String substring = str.substring(indexOf + 5).trim();
                        int length = substring.length();
                        for (int i = 0; i < substring.length(); i++) {
                            char charAt = substring.charAt(i);
                            if (charAt == ',' || charAt == '}') {
                                length = i;
                                break;
                            }
                        }
                        proxyNode.path = unquote(substring.substring(0, length).trim());
                        break;
                    }
                }
            }
        }
        if (proxyNode.name.isEmpty()) {
            proxyNode.name = proxyNode.server + ":" + proxyNode.port;
        }
        arrayList.add(proxyNode);
    }

    public static String networkOf(ProxyNode proxyNode) {
        return proxyNode.network.isEmpty() ? "tcp" : proxyNode.network;
    }

    public static void putYamlPair(String str, LinkedHashMap linkedHashMap) {
        int indexOf = str.indexOf(58);
        if (indexOf <= 0) {
            return;
        }
        linkedHashMap.put(str.substring(0, indexOf).trim(), unquote(str.substring(indexOf + 1).trim()));
    }

    public static void fillDefaultName(ProxyNode proxyNode) {
        if (proxyNode.name == null || proxyNode.name.isEmpty()) {
            proxyNode.name = proxyNode.server + ":" + proxyNode.port;
        }
    }

    public static String[] splitHostPort(String str) {
        if (str == null) {
            return new String[]{"", "0"};
        }
        int lastIndexOf = str.lastIndexOf(58);
        if (lastIndexOf < 0) {
            return new String[]{str, "0"};
        }
        return new String[]{str.substring(0, lastIndexOf), str.substring(lastIndexOf + 1)};
    }

    public static int parsePort(String str) {
        try {
            return Integer.parseInt(str == null ? "0" : str.trim());
        } catch (Exception unused) {
            return 0;
        }
    }

    public static String findYamlValue(String decoded, String key) {
        String target = "\"" + key + "\"";
        int idx = decoded.indexOf(target);
        while (idx >= 0) {
            int j = idx + target.length();
            while (j < decoded.length() && (decoded.charAt(j) == ' ' || decoded.charAt(j) == '\t')) j++;
            if (j < decoded.length() && decoded.charAt(j) == ':') {
                j++;
                while (j < decoded.length() && (decoded.charAt(j) == ' ' || decoded.charAt(j) == '\t')) j++;
                if (j < decoded.length()) {
                    if (decoded.charAt(j) == '"') {
                        StringBuilder sb = new StringBuilder();
                        j++;
                        while (j < decoded.length()) {
                            char c = decoded.charAt(j);
                            if (c == '\\' && j + 5 < decoded.length() && decoded.charAt(j + 1) == 'u'
                                    && decoded.substring(j + 2, j + 6).matches("[0-9a-fA-F]{4}")) {
                                sb.append((char) Integer.parseInt(decoded.substring(j + 2, j + 6), 16));
                                j += 6;
                                continue;
                            }
                            if (c == '\\' && j + 1 < decoded.length()) {
                                char n = decoded.charAt(j + 1);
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
                    while (end < decoded.length() && decoded.charAt(end) != ',' && decoded.charAt(end) != '}' && decoded.charAt(end) != '\n' && decoded.charAt(end) != '\r') end++;
                    return decoded.substring(j, end).trim();
                }
                return null;
            }
            idx = decoded.indexOf(target, idx + 1);
        }
        return null;
    }

    public static String stripBrackets(String str) {
        return (str == null || !str.startsWith("[") || !str.endsWith("]")) ? str == null ? "" : str : str.substring(1, str.length() - 1);
    }

    public static String unquote(String str) {
        if (str.length() >= 2 && str.startsWith("\"") && str.endsWith("\"")) {
            return str.substring(1, str.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return (str.length() >= 2 && str.startsWith("'") && str.endsWith("'")) ? str.substring(1, str.length() - 1) : str;
    }

    public static LinkedHashMap parseQuery(String str) {
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        if (str != null && !str.isEmpty()) {
            for (String str2 : str.split("&")) {
                int indexOf = str2.indexOf(61);
                if (indexOf > 0) {
                    linkedHashMap.put(str2.substring(0, indexOf), str2.substring(indexOf + 1));
                }
            }
        }
        return linkedHashMap;
    }

    public static boolean shareText(Context context, ClientApp clientApp, String str, String str2) {
        if (context == null || TextUtils.isEmpty(str2)) {
            return false;
        }
        try {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", str2);
            intent.putExtra("android.intent.extra.TITLE", str);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (clientApp != null) {
                intent.setPackage(clientApp.packageName);
                context.startActivity(intent);
            } else {
                context.startActivity(Intent.createChooser(intent, str));
            }
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    public static String escapeYaml(String str) {
        return str == null ? "" : str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ");
    }

    public static String decodeBase64(String str) {
        if (str == null) {
            return null;
        }
        String b64 = str.trim().replaceAll("[\\r\\n\\t ]", "");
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

    public static String urlDecode(String str) {
        if (str == null) {
            return "";
        }
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (Exception unused) {
            return str;
        }
    }

    // package name, display name, config kind, download page
    public static final String[][] clientTable = {{"com.github.metacubex.clash.meta", "Clash Meta", "clash", "https://github.com/MetaCubeX/ClashMetaForAndroid/releases/latest"}, {"com.github.metacubex.clash.meta.foss", "Clash Meta (FOSS)", "clash", "https://github.com/MetaCubeX/ClashMetaForAndroid/releases/latest"}, {"com.follow.clash", "FlClash", "clash", "https://github.com/chen08209/FlClash/releases/latest"}, {"com.github.kr328.clash", "Clash for Android", "clash", "https://github.com/Kr328/ClashForAndroid/releases/latest"}, {"com.kunkun.clash", "Clash 客户端", "clash", ""}, {"com.v2ray.ang", "v2rayNG", "v2ray", "https://github.com/2dust/v2rayNG/releases/latest"}, {"com.v2ray.ang.foss", "v2rayNG (FOSS)", "v2ray", "https://github.com/2dust/v2rayNG/releases/latest"}, {"moe.atsuiq.v2ray", "v2ray 客户端", "v2ray", ""}, {"com.github.matsuri", "matsuri", "v2ray", "https://github.com/MatsuriDayo/Matsuri/releases/latest"}, {"io.nekohasekai.sagernet", "SagerNet", "v2ray", "https://github.com/SagerNet/SagerNet/releases/latest"}};

    public static InputState buildClashConfig(ArrayList arrayList) {
        InputState inputState = new InputState();
        inputState.text = "";
        StringBuilder sb = new StringBuilder("port: 7890\nsocks-port: 7891\nallow-lan: false\nmode: rule\nlog-level: info\nexternal-controller: 127.0.0.1:9090\nproxies:\n");
        StringBuilder sb2 = new StringBuilder();
        HashSet hashSet = new HashSet();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            ProxyNode proxyNode = (ProxyNode) it.next();
            String str = proxyNode.name != null ? proxyNode.name : "";
            String str2 = proxyNode.server + ":" + proxyNode.port;
            if (str == null || str.isEmpty()) {
                str = str2;
            }
            String str3 = str;
            int i = 2;
            while (!hashSet.add(str3)) {
                str3 = str + " (" + i + ")";
                i++;
            }
            proxyNode.name = str3;
            String str4 = "\"" + escapeYaml(proxyNode.name) + "\"";
            String str5 = proxyNode.type;
            String str6 = null;
            if ("ss".equals(str5) || "ssr".equals(str5)) {
                if (!proxyNode.server.isEmpty() && proxyNode.port > 0 && !proxyNode.cipher.isEmpty()) {
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("  - {name: ");
                    sb3.append(str4);
                    sb3.append(", type: ");
                    sb3.append(str5);
                    sb3.append(", server: \"");
                    sb3.append(escapeYaml(proxyNode.server));
                    sb3.append("\", port: ");
                    sb3.append(proxyNode.port);
                    sb3.append(", cipher: \"");
                    sb3.append(escapeYaml(proxyNode.cipher));
                    sb3.append("\", password: \"");
                    sb3.append(escapeYaml(proxyNode.password));
                    sb3.append("\"");
                    String str7 = "";
                    if (!proxyNode.plugin.isEmpty()) {
                        String str8 = proxyNode.plugin;
                        String str9 = str8;
                        int indexOf = str8.indexOf(59);
                        if (indexOf > 0) {
                            str9 = str8.substring(0, indexOf);
                        }
                        String str10 = "";
                        if (indexOf > 0) {
                            str10 = str8.substring(indexOf + 1);
                        }
                        StringBuilder sb4 = new StringBuilder();
                        sb4.append(", plugin: \"");
                        // Clash names the simple-obfs plugin "obfs".
                        sb4.append(escapeYaml("obfs-local".equals(str9) || "simple-obfs".equals(str9) ? "obfs" : str9));
                        sb4.append("\"");
                        if (!str10.isEmpty()) {
                            // Each "key=value" option (obfs=http;obfs-host=x) becomes its own
                            // plugin-opts entry; a bare option such as tls becomes "tls: true".
                            sb4.append(", plugin-opts: {");
                            String sep = "";
                            for (String opt : str10.split(";")) {
                                int eq = opt.indexOf('=');
                                String key = eq > 0 ? opt.substring(0, eq) : opt;
                                if ("obfs".equals(key)) key = "mode";
                                else if ("obfs-host".equals(key)) key = "host";
                                sb4.append(sep).append(key).append(eq > 0 ? ": \"" + escapeYaml(opt.substring(eq + 1)) + "\"" : ": true");
                                sep = ", ";
                            }
                            sb4.append("}");
                        }
                        str7 = sb4.toString();
                    }
                    sb3.append(str7);
                    if ("ssr".equals(str5)) {
                        sb3.append(", protocol: \"").append(escapeYaml(proxyNode.ssrProtocol));
                        sb3.append("\", protocol-param: \"").append(escapeYaml(proxyNode.ssrProtocolParam));
                        sb3.append("\", obfs: \"").append(escapeYaml(proxyNode.obfs));
                        sb3.append("\", obfs-param: \"").append(escapeYaml(proxyNode.obfsParam)).append("\"");
                    }
                    sb3.append("}");
                    str6 = sb3.toString();
                }
            } else if ("vmess".equals(str5)) {
                if (!proxyNode.server.isEmpty() && proxyNode.port > 0 && !proxyNode.uuid.isEmpty()) {
                    StringBuilder sb5 = new StringBuilder();
                    sb5.append(", cipher: \"");
                    sb5.append(escapeYaml(proxyNode.cipher.isEmpty() ? "auto" : proxyNode.cipher));
                    sb5.append("\"");
                    sb5.append(", alterId: ");
                    sb5.append(proxyNode.alterId.isEmpty() ? "0" : proxyNode.alterId);
                    if ("tls".equals(proxyNode.tls)) {
                        sb5.append(", tls: true");
                    }
                    String networkOf = networkOf(proxyNode);
                    String str11 = "";
                    if (!"tcp".equals(networkOf)) {
                        StringBuilder sb6 = new StringBuilder();
                        sb6.append(", network: ");
                        sb6.append(networkOf);
                        sb6.append(", ");
                        sb6.append(networkOf);
                        sb6.append("-opts: {path: \"");
                        sb6.append(escapeYaml(proxyNode.path));
                        sb6.append("\"");
                        if (!proxyNode.host.isEmpty()) {
                            sb6.append(", headers: {Host: \"");
                            sb6.append(escapeYaml(proxyNode.host));
                            sb6.append("\"}");
                        }
                        sb6.append("}");
                        str11 = sb6.toString();
                    }
                    sb5.append(str11);
                    str6 = "  - {name: " + str4 + ", type: vmess, server: \"" + escapeYaml(proxyNode.server) + "\", port: " + proxyNode.port + ", uuid: \"" + escapeYaml(proxyNode.uuid) + "\"" + ((Object) sb5) + "}";
                }
            } else if ("vless".equals(str5)) {
                if (!proxyNode.server.isEmpty() && proxyNode.port > 0 && !proxyNode.uuid.isEmpty()) {
                    StringBuilder sb7 = new StringBuilder();
                    sb7.append(", network: ");
                    sb7.append(networkOf(proxyNode));
                    if (!proxyNode.tls.isEmpty()) {
                        sb7.append(", tls: true");
                    }
                    if (!proxyNode.path.isEmpty()) {
                        sb7.append(", ");
                        sb7.append(networkOf(proxyNode));
                        sb7.append("-opts: {path: \"");
                        sb7.append(escapeYaml(proxyNode.path));
                        sb7.append("\"");
                        if (!proxyNode.host.isEmpty()) {
                            sb7.append(", headers: {Host: \"");
                            sb7.append(escapeYaml(proxyNode.host));
                            sb7.append("\"}");
                        }
                        sb7.append("}");
                    }
                    str6 = "  - {name: " + str4 + ", type: vless, server: \"" + escapeYaml(proxyNode.server) + "\", port: " + proxyNode.port + ", uuid: \"" + escapeYaml(proxyNode.uuid) + "\"" + ((Object) sb7) + "}";
                }
            } else if ("trojan".equals(str5)) {
                if (!proxyNode.server.isEmpty() && proxyNode.port > 0 && !proxyNode.password.isEmpty()) {
                    StringBuilder sb8 = new StringBuilder();
                    String networkOf2 = networkOf(proxyNode);
                    if (!"tcp".equals(networkOf2)) {
                        sb8.append(", network: ");
                        sb8.append(networkOf2);
                        if (!proxyNode.path.isEmpty()) {
                            sb8.append(", ");
                            sb8.append(networkOf2);
                            sb8.append("-opts: {path: \"");
                            sb8.append(escapeYaml(proxyNode.path));
                            sb8.append("\"}");
                        }
                    }
                    if (!proxyNode.host.isEmpty()) {
                        sb8.append(", sni: \"");
                        sb8.append(escapeYaml(proxyNode.host));
                        sb8.append("\"");
                    }
                    str6 = "  - {name: " + str4 + ", type: trojan, server: \"" + escapeYaml(proxyNode.server) + "\", port: " + proxyNode.port + ", password: \"" + escapeYaml(proxyNode.password) + "\"" + ((Object) sb8) + "}";
                }
            } else if ("hysteria2".equals(str5) && !proxyNode.server.isEmpty() && proxyNode.port > 0) {
                StringBuilder sb9 = new StringBuilder();
                if (!proxyNode.password.isEmpty()) {
                    sb9.append(", password: \"");
                    sb9.append(escapeYaml(proxyNode.password));
                    sb9.append("\"");
                }
                if (!proxyNode.host.isEmpty()) {
                    sb9.append(", sni: \"");
                    sb9.append(escapeYaml(proxyNode.host));
                    sb9.append("\"");
                }
                str6 = "  - {name: " + str4 + ", type: hysteria2, server: \"" + escapeYaml(proxyNode.server) + "\", port: " + proxyNode.port + ((Object) sb9) + "}";
            }
            if (str6 == null) {
                inputState.count++;
            } else {
                sb.append(str6);
                sb.append('\n');
                if (sb2.length() > 0) {
                    sb2.append(", ");
                }
                sb2.append('\"');
                sb2.append(escapeYaml(proxyNode.name));
                sb2.append('\"');
                int i2 = inputState.position + 1;
                inputState.position = i2;
            }
        }
        if (inputState.position == 0) {
            sb.append("  - {name: \"empty\", type: \"ss\", server: \"127.0.0.1\", port: 1, cipher: \"aes-128-gcm\", password: \"x\"}\n");
            sb2.append("\"empty\"");
        }
        sb.append("proxy-groups:\n  - name: \"PROXY\"\n    type: select\n    proxies: [");
        sb.append((CharSequence) sb2);
        sb.append("]\n");
        sb.append("rules:\n  - MATCH,PROXY\n");
        inputState.text = sb.toString();
        return inputState;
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
        v = findYamlValue(json, "id");    node.uuid = v != null ? v : "";
        v = findYamlValue(json, "add");   node.server = stripBrackets(v != null ? v : "");
        v = findYamlValue(json, "port");  node.port = parsePort(v);
        v = findYamlValue(json, "ps");    node.name = v != null ? v : "";
        v = findYamlValue(json, "scy");   node.cipher = v != null ? v : "";
        v = findYamlValue(json, "net");   node.network = v != null ? v : "";
        v = findYamlValue(json, "path");  node.path = v != null ? v : "";
        v = findYamlValue(json, "host");  node.host = v != null ? v : "";
        v = findYamlValue(json, "tls");   node.tls = v != null ? v : "";
        v = findYamlValue(json, "aid");   node.alterId = v != null ? v : "";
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
