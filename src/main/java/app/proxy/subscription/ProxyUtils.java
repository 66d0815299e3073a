/*
 * Turns proxy subscription text into a list of ProxyNode objects and turns such lists back into a
 * Clash YAML config or a block of share links. parseSubscription is the entry point: it first
 * tries a Clash-style "proxies:" list, plain or base64-wrapped, collecting each item's keys into a
 * map with putYamlPair and converting that map with parseClashProxy. Failing that, it reads the
 * text, decoded from base64 where possible, as one link per line and sends each to the parse
 * method for its scheme. buildClashConfig and buildShareLinks consume the resulting nodes, and
 * both directions share the small decoding, quoting and host/port helpers. shareText hands
 * finished text to another app through an Android send intent; the class keeps no state of its own
 * beyond the client table.
 */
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

/**
 * Holds only static helpers; being abstract, it cannot be instantiated directly.
 */
public abstract class ProxyUtils {

    /**
     * Looks the key up in a Clash proxy map and turns a missing entry into "", so callers can test
     * isEmpty() without a null check. The key comes first here, unlike mapValueOr. A non-String
     * value would fail the cast.
     */
    public static String mapStringOr(String fieldKey, LinkedHashMap proxyFields) {
        String fieldValue = (String) proxyFields.get(fieldKey);
        return fieldValue == null ? "" : fieldValue;
    }

    /**
     * Unlike mapStringOr, an empty value counts as missing, so a query of "type=" still yields the
     * default, for example "tcp".
     */
    public static String mapValueOr(LinkedHashMap queryParams, String paramKey, String defaultValue) {
        String paramValue = (String) queryParams.get(paramKey);
        return (paramValue == null || paramValue.isEmpty()) ? defaultValue : paramValue;
    }

    /**
     * Builds one node from the key/value map of a single Clash proxy item and appends it to
     * parsedNodes. parseSubscription calls it whenever an item ends, so a null or empty map (no
     * item read yet) and a map without "type" are quietly ignored.
     */
    public static void parseClashProxy(LinkedHashMap proxyFields, ArrayList parsedNodes) {
        if (proxyFields == null || proxyFields.isEmpty()) {
            return;
        }
        String proxyType = mapStringOr("type", proxyFields);
        if (proxyType.isEmpty()) {
            return;
        }
        ProxyNode proxyNode = new ProxyNode();
        proxyNode.type = proxyType;
        proxyNode.name = mapStringOr("name", proxyFields);
        proxyNode.server = mapStringOr("server", proxyFields);
        // A port that is missing or not a number becomes 0, which buildClashConfig later rejects
        // through its port > 0 checks.
        proxyNode.port = parsePort((String) proxyFields.get("port"));
        proxyNode.cipher = mapStringOr("cipher", proxyFields);
        // Clash ss entries use "cipher"; "method" is accepted as the alternative spelling.
        if (proxyNode.cipher.isEmpty()) {
            proxyNode.cipher = mapStringOr("method", proxyFields);
        }
        proxyNode.password = mapStringOr("password", proxyFields);
        proxyNode.uuid = mapStringOr("uuid", proxyFields);
        // Trojan entries carry their secret as "password"; copying it into uuid gives trojan nodes
        // a non-empty uuid as well.
        if (proxyNode.uuid.isEmpty() && "trojan".equals(proxyType)) {
            proxyNode.uuid = proxyNode.password;
        }
        proxyNode.alterId = mapStringOr("alterId", proxyFields);
        proxyNode.network = mapStringOr("network", proxyFields);
        // An absent network means plain TCP, matching networkOf and the "tcp" default in
        // parseUriLink.
        if (proxyNode.network.isEmpty()) {
            proxyNode.network = "tcp";
        }
        proxyNode.plugin = mapStringOr("plugin", proxyFields);
        proxyNode.ssrProtocol = mapStringOr("protocol", proxyFields);
        proxyNode.ssrProtocolParam = mapStringOr("protocol-param", proxyFields);
        proxyNode.obfs = mapStringOr("obfs", proxyFields);
        proxyNode.obfsParam = mapStringOr("obfs-param", proxyFields);
        proxyNode.host = mapStringOr("host", proxyFields);
        // The TLS server name is taken from the first non-empty of host, sni and servername, in
        // that order.
        if (proxyNode.host.isEmpty()) {
            proxyNode.host = mapStringOr("sni", proxyFields);
        }
        if (proxyNode.host.isEmpty()) {
            proxyNode.host = mapStringOr("servername", proxyFields);
        }
        proxyNode.tls = mapStringOr("tls", proxyFields);
        // Normalises tls: "true" and every trojan node become "tls", "false" becomes "", and any
        // other text is kept as given.
        if ("true".equals(proxyNode.tls) || "trojan".equals(proxyType)) {
            proxyNode.tls = "tls";
        } else if ("false".equals(proxyNode.tls)) {
            proxyNode.tls = "";
        }
        proxyNode.path = mapStringOr("path", proxyFields);
        // When there is no top-level path, the value of the first "*-opts" key that contains
        // "path:" is scanned as raw flow-mapping text. For "{path: /ws, headers: {Host: h}}" the
        // text after "path:" is "/ws, headers: {Host: h}}", cut at the first comma to "/ws", then
        // unquoted.
        if (proxyNode.path.isEmpty()) {
            // take the path from the first "*-opts" entry that has one
            for (Object item : proxyFields.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                if (((String) entry.getKey()).endsWith("-opts")) {
                    String optsText = (String) entry.getValue();
                    int pathAt = optsText.indexOf("path:");
                    if (pathAt >= 0) {
                        String afterPath = optsText.substring(pathAt + 5).trim();
                        int pathEnd = afterPath.length();
                        for (int i = 0; i < afterPath.length(); i++) {
                            char pathChar = afterPath.charAt(i);
                            if (pathChar == ',' || pathChar == '}') {
                                pathEnd = i;
                                break;
                            }
                        }
                        proxyNode.path = unquote(afterPath.substring(0, pathEnd).trim());
                        break;
                    }
                }
            }
        }
        if (proxyNode.name.isEmpty()) {
            proxyNode.name = proxyNode.server + ":" + proxyNode.port;
        }
        parsedNodes.add(proxyNode);
    }

    /**
     * Reads the network with a "tcp" default, so nodes built elsewhere with an empty network
     * behave like TCP.
     */
    public static String networkOf(ProxyNode proxyNode) {
        return proxyNode.network.isEmpty() ? "tcp" : proxyNode.network;
    }

    /**
     * Splits at the first colon, so later colons stay in the value: "path: /a:b" stores "path" ->
     * "/a:b". Lines whose colon is missing or first are ignored, values are trimmed and unquoted,
     * and a repeated key overwrites the earlier value.
     */
    public static void putYamlPair(String yamlLine, LinkedHashMap proxyFields) {
        int colonAt = yamlLine.indexOf(':');
        if (colonAt <= 0) {
            return;
        }
        proxyFields.put(yamlLine.substring(0, colonAt).trim(), unquote(yamlLine.substring(colonAt + 1).trim()));
    }

    /**
     * Same default as parseClashProxy, also covering a null name; it runs at the end of every link
     * parser.
     */
    public static void fillDefaultName(ProxyNode proxyNode) {
        if (proxyNode.name == null || proxyNode.name.isEmpty()) {
            proxyNode.name = proxyNode.server + ":" + proxyNode.port;
        }
    }

    /**
     * Splits at the last colon so a bracketed IPv6 address keeps its colons: "[::1]:443" gives
     * "[::1]" and "443", and callers strip the brackets afterwards. Without any colon the port
     * part is "0".
     */
    public static String[] splitHostPort(String hostAndPort) {
        if (hostAndPort == null) {
            return new String[]{"", "0"};
        }
        int colonAt = hostAndPort.lastIndexOf(':');
        if (colonAt < 0) {
            return new String[]{hostAndPort, "0"};
        }
        return new String[]{hostAndPort.substring(0, colonAt), hostAndPort.substring(colonAt + 1)};
    }

    /**
     * Null becomes "0" and surrounding spaces are trimmed; any text that Integer.parseInt rejects
     * yields 0. Negative numbers pass through unchanged, so callers test port > 0.
     */
    public static int parsePort(String portText) {
        try {
            return Integer.parseInt(portText == null ? "0" : portText.trim());
        } catch (Exception unused) {
            return 0;
        }
    }

    /**
     * Finds the value of a key in vmess JSON text without a JSON parser, searching the whole text
     * with no regard to nesting. Because the target includes the opening quote, a search for "id"
     * does not stop inside "aid". An occurrence not followed by optional spaces or tabs and a
     * colon, for example the same text used as a value, is skipped and the search continues.
     * Returns null when no occurrence qualifies or the text ends right after the colon.
     */
    public static String findJsonValue(String vmessJson, String key) {
        String target = "\"" + key + "\"";
        int idx = vmessJson.indexOf(target);
        while (idx >= 0) {
            int j = idx + target.length();
            while (j < vmessJson.length() && (vmessJson.charAt(j) == ' ' || vmessJson.charAt(j) == '\t')) j++;
            if (j < vmessJson.length() && vmessJson.charAt(j) == ':') {
                j++;
                while (j < vmessJson.length() && (vmessJson.charAt(j) == ' ' || vmessJson.charAt(j) == '\t')) j++;
                if (j < vmessJson.length()) {
                    // String values are unescaped while copying and end at the first unescaped
                    // quote; an unterminated string runs to the end of the text.
                    if (vmessJson.charAt(j) == '"') {
                        StringBuilder sb = new StringBuilder();
                        j++;
                        while (j < vmessJson.length()) {
                            char c = vmessJson.charAt(j);
                            if (c == '\\' && j + 5 < vmessJson.length() && vmessJson.charAt(j + 1) == 'u'
                                    && vmessJson.substring(j + 2, j + 6).matches("[0-9a-fA-F]{4}")) {
                                sb.append((char) Integer.parseInt(vmessJson.substring(j + 2, j + 6), 16));
                                j += 6;
                                continue;
                            }
                            // Any other backslash keeps the next character literally, so \" gives
                            // a quote and \\ a backslash, except that \n turns into a space.
                            if (c == '\\' && j + 1 < vmessJson.length()) {
                                char n = vmessJson.charAt(j + 1);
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
                    // Unquoted values such as numbers or booleans run up to a comma, closing brace
                    // or line break and are trimmed, so "port": 443 yields "443".
                    int end = j;
                    while (end < vmessJson.length() && vmessJson.charAt(end) != ',' && vmessJson.charAt(end) != '}' && vmessJson.charAt(end) != '\n' && vmessJson.charAt(end) != '\r') end++;
                    return vmessJson.substring(j, end).trim();
                }
                return null;
            }
            // Searching again from one past the previous hit finds the next occurrence of the
            // quoted key.
            idx = vmessJson.indexOf(target, idx + 1);
        }
        return null;
    }

    /**
     * Removes one pair of enclosing brackets, so "[::1]" becomes "::1". Null becomes "", and any
     * other text is returned unchanged.
     */
    public static String stripBrackets(String hostText) {
        return (hostText == null || !hostText.startsWith("[") || !hostText.endsWith("]")) ? hostText == null ? "" : hostText : hostText.substring(1, hostText.length() - 1);
    }

    /**
     * Expects non-null input. Double-quoted text loses its quotes and has \" and \\ turned back
     * into " and \. Single-quoted text only loses its quotes. The length check keeps a lone quote
     * character from counting as both the opening and the closing quote.
     */
    public static String unquote(String quotedText) {
        if (quotedText.length() >= 2 && quotedText.startsWith("\"") && quotedText.endsWith("\"")) {
            return quotedText.substring(1, quotedText.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return (quotedText.length() >= 2 && quotedText.startsWith("'") && quotedText.endsWith("'")) ? quotedText.substring(1, quotedText.length() - 1) : quotedText;
    }

    /**
     * Splits a query string at '&' and each pair at its first '='. Pairs without '=' or with an
     * empty key are dropped, a repeated key keeps its last value, and values stay percent-encoded,
     * so callers decode path or plugin themselves. Null or empty input yields an empty map.
     */
    public static LinkedHashMap parseQuery(String queryText) {
        LinkedHashMap queryParams = new LinkedHashMap();
        if (queryText != null && !queryText.isEmpty()) {
            for (String queryPair : queryText.split("&")) {
                int equalsAt = queryPair.indexOf('=');
                if (equalsAt > 0) {
                    queryParams.put(queryPair.substring(0, equalsAt), queryPair.substring(equalsAt + 1));
                }
            }
        }
        return queryParams;
    }

    /**
     * Sends plain text through ACTION_SEND, either straight to the chosen client's package or
     * through the system chooser when no client is given. Returns false for a null context or
     * empty text, and also when starting the activity throws, for instance when no app can receive
     * the intent.
     */
    public static boolean shareText(Context context, ClientApp clientApp, String shareTitle, String sharedText) {
        if (context == null || TextUtils.isEmpty(sharedText)) {
            return false;
        }
        try {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", sharedText);
            intent.putExtra("android.intent.extra.TITLE", shareTitle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (clientApp != null) {
                intent.setPackage(clientApp.packageName);
                context.startActivity(intent);
            } else {
                context.startActivity(Intent.createChooser(intent, shareTitle));
            }
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Prepares text for a double-quoted YAML scalar. Backslashes are doubled before quotes are
     * escaped so that the added escapes are not doubled again, and newlines become spaces to keep
     * each entry on one line: a"b becomes a\"b.
     */
    public static String escapeYaml(String unescaped) {
        return unescaped == null ? "" : unescaped.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ");
    }

    /**
     * Decodes standard or URL-safe base64 after removing whitespace, adding '=' padding up to a
     * multiple of four. Example: "YWJjZA" becomes "YWJjZA==" and decodes to "abcd". Input shorter
     * than four characters, a decode error or an empty result gives null.
     */
    public static String decodeBase64(String encodedText) {
        if (encodedText == null) {
            return null;
        }
        String b64 = encodedText.trim().replaceAll("[\\r\\n\\t ]", "");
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
            // Bytes that are not valid UTF-8 decode to replacement characters rather than failing,
            // so plain text often "decodes" to junk. Callers therefore still check the result for
            // markers such as "proxies:" or "://".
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

    /**
     * Null becomes "". URLDecoder also turns '+' into a space, and a malformed escape such as a
     * trailing "%" makes it throw, in which case the input is returned unchanged: "a%20b" gives "a
     * b", and "100%" stays "100%".
     */
    public static String urlDecode(String encodedText) {
        if (encodedText == null) {
            return "";
        }
        try {
            return URLDecoder.decode(encodedText, "UTF-8");
        } catch (Exception unused) {
            return encodedText;
        }
    }

    // package name, display name, config kind, download page
    public static final String[][] clientTable = {{"com.github.metacubex.clash.meta", "Clash Meta", "clash", "https://github.com/MetaCubeX/ClashMetaForAndroid/releases/latest"}, {"com.github.metacubex.clash.meta.foss", "Clash Meta (FOSS)", "clash", "https://github.com/MetaCubeX/ClashMetaForAndroid/releases/latest"}, {"com.follow.clash", "FlClash", "clash", "https://github.com/chen08209/FlClash/releases/latest"}, {"com.github.kr328.clash", "Clash for Android", "clash", "https://github.com/Kr328/ClashForAndroid/releases/latest"}, {"com.kunkun.clash", "Clash 客户端", "clash", ""}, {"com.v2ray.ang", "v2rayNG", "v2ray", "https://github.com/2dust/v2rayNG/releases/latest"}, {"com.v2ray.ang.foss", "v2rayNG (FOSS)", "v2ray", "https://github.com/2dust/v2rayNG/releases/latest"}, {"moe.atsuiq.v2ray", "v2ray 客户端", "v2ray", ""}, {"com.github.matsuri", "matsuri", "v2ray", "https://github.com/MatsuriDayo/Matsuri/releases/latest"}, {"io.nekohasekai.sagernet", "SagerNet", "v2ray", "https://github.com/SagerNet/SagerNet/releases/latest"}};

    /**
     * Writes the nodes as a Clash YAML config with a fixed header, one flow-mapping line per
     * usable proxy, a single select group "PROXY" listing them, and a MATCH rule sending all
     * traffic to that group. Each node type has required fields; nodes lacking them, and types
     * with no branch such as "raw", are left out. On the result, count holds the number of skipped
     * nodes, position the number written, and text the YAML.
     */
    public static InputState buildClashConfig(ArrayList proxyNodes) {
        InputState configResult = new InputState();
        configResult.text = "";
        StringBuilder clashYaml = new StringBuilder("port: 7890\nsocks-port: 7891\nallow-lan: false\nmode: rule\nlog-level: info\nexternal-controller: 127.0.0.1:9090\nproxies:\n");
        StringBuilder groupNames = new StringBuilder();
        HashSet usedNames = new HashSet();
        Iterator it = proxyNodes.iterator();
        while (it.hasNext()) {
            ProxyNode proxyNode = (ProxyNode) it.next();
            // Nodes without a name are listed under their server:port.
            String baseName = proxyNode.name != null ? proxyNode.name : "";
            String serverAndPort = proxyNode.server + ":" + proxyNode.port;
            if (baseName == null || baseName.isEmpty()) {
                baseName = serverAndPort;
            }
            String distinctName = baseName;
            int nameSuffix = 2;
            // HashSet.add returns false for a name already taken, so suffixes count up from 2:
            // three nodes named "HK" become "HK", "HK (2)" and "HK (3)". Names are reserved even
            // for nodes that are skipped below.
            while (!usedNames.add(distinctName)) {
                distinctName = baseName + " (" + nameSuffix + ")";
                nameSuffix++;
            }
            // The unique name is written back into the node, so the group list and any later
            // buildShareLinks call on the same list see the renamed node.
            proxyNode.name = distinctName;
            String quotedName = "\"" + escapeYaml(proxyNode.name) + "\"";
            String proxyType = proxyNode.type;
            String proxyEntry = null;
            // ss and ssr need a server, a positive port and a cipher; otherwise proxyEntry stays
            // null and the node counts as skipped.
            if ("ss".equals(proxyType) || "ssr".equals(proxyType)) {
                if (!proxyNode.server.isEmpty() && proxyNode.port > 0 && !proxyNode.cipher.isEmpty()) {
                    StringBuilder ssEntry = new StringBuilder();
                    ssEntry.append("  - {name: ");
                    ssEntry.append(quotedName);
                    ssEntry.append(", type: ");
                    ssEntry.append(proxyType);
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
                        // A plugin spec such as "obfs-local;obfs=http;obfs-host=h" becomes plugin
                        // "obfs" with plugin-opts {mode: "http", host: "h"}. A spec without a
                        // semicolon after its first character is used whole as the plugin name
                        // with no options.
                        String pluginSpec = proxyNode.plugin;
                        String pluginName = pluginSpec;
                        int semicolon = pluginSpec.indexOf(';');
                        if (semicolon > 0) {
                            pluginName = pluginSpec.substring(0, semicolon);
                        }
                        String pluginOpts = "";
                        if (semicolon > 0) {
                            pluginOpts = pluginSpec.substring(semicolon + 1);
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
                            // Option keys are copied as given apart from the two obfs renames,
                            // while values are quoted and escaped; an option with no '=' is
                            // written as true.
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
                    // ssr always writes its four extra fields, as empty strings when the link
                    // lacked them.
                    if ("ssr".equals(proxyType)) {
                        ssEntry.append(", protocol: \"").append(escapeYaml(proxyNode.ssrProtocol));
                        ssEntry.append("\", protocol-param: \"").append(escapeYaml(proxyNode.ssrProtocolParam));
                        ssEntry.append("\", obfs: \"").append(escapeYaml(proxyNode.obfs));
                        ssEntry.append("\", obfs-param: \"").append(escapeYaml(proxyNode.obfsParam)).append("\"");
                    }
                    ssEntry.append("}");
                    proxyEntry = ssEntry.toString();
                }
            } else if ("vmess".equals(proxyType)) {
                // vmess needs a server, a positive port and a uuid.
                if (!proxyNode.server.isEmpty() && proxyNode.port > 0 && !proxyNode.uuid.isEmpty()) {
                    StringBuilder vmessExtras = new StringBuilder();
                    vmessExtras.append(", cipher: \"");
                    // cipher defaults to "auto" and alterId to 0; alterId is written unquoted, as
                    // a number.
                    vmessExtras.append(escapeYaml(proxyNode.cipher.isEmpty() ? "auto" : proxyNode.cipher));
                    vmessExtras.append("\"");
                    vmessExtras.append(", alterId: ");
                    vmessExtras.append(proxyNode.alterId.isEmpty() ? "0" : proxyNode.alterId);
                    // Only the exact value "tls" emits tls: true for vmess; any other text in the
                    // tls field is ignored here.
                    if ("tls".equals(proxyNode.tls)) {
                        vmessExtras.append(", tls: true");
                    }
                    String networkName = networkOf(proxyNode);
                    String transportOpts = "";
                    // Non-TCP transports always get a "<network>-opts" block with a path, even an
                    // empty one. For network ws with path /ws and host h, it writes ", network:
                    // ws, ws-opts: {path: "/ws", headers: {Host: "h"}}".
                    if (!"tcp".equals(networkName)) {
                        StringBuilder transport = new StringBuilder();
                        transport.append(", network: ");
                        transport.append(networkName);
                        transport.append(", ");
                        transport.append(networkName);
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
                    proxyEntry = "  - {name: " + quotedName + ", type: vmess, server: \"" + escapeYaml(proxyNode.server) + "\", port: " + proxyNode.port + ", uuid: \"" + escapeYaml(proxyNode.uuid) + "\"" + vmessExtras + "}";
                }
            } else if ("vless".equals(proxyType)) {
                // vless always writes its network. Any non-empty tls value gives tls: true, and
                // the opts block appears only when a path is known, unlike vmess.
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
                    proxyEntry = "  - {name: " + quotedName + ", type: vless, server: \"" + escapeYaml(proxyNode.server) + "\", port: " + proxyNode.port + ", uuid: \"" + escapeYaml(proxyNode.uuid) + "\"" + vlessExtras + "}";
                }
            } else if ("trojan".equals(proxyType)) {
                // Trojan needs a password. network is written only for non-TCP transports, opts
                // only when a path exists, and host is emitted as sni; no tls key is written.
                if (!proxyNode.server.isEmpty() && proxyNode.port > 0 && !proxyNode.password.isEmpty()) {
                    StringBuilder trojanExtras = new StringBuilder();
                    String networkName = networkOf(proxyNode);
                    if (!"tcp".equals(networkName)) {
                        trojanExtras.append(", network: ");
                        trojanExtras.append(networkName);
                        if (!proxyNode.path.isEmpty()) {
                            trojanExtras.append(", ");
                            trojanExtras.append(networkName);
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
                    proxyEntry = "  - {name: " + quotedName + ", type: trojan, server: \"" + escapeYaml(proxyNode.server) + "\", port: " + proxyNode.port + ", password: \"" + escapeYaml(proxyNode.password) + "\"" + trojanExtras + "}";
                }
            } else if ("hysteria2".equals(proxyType) && !proxyNode.server.isEmpty() && proxyNode.port > 0) {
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
                proxyEntry = "  - {name: " + quotedName + ", type: hysteria2, server: \"" + escapeYaml(proxyNode.server) + "\", port: " + proxyNode.port + hysteriaExtras + "}";
            }
            // Every node lands in exactly one counter, so count plus position equals the number of
            // input nodes.
            if (proxyEntry == null) {
                configResult.count++;
            } else {
                clashYaml.append(proxyEntry);
                clashYaml.append('\n');
                // Group members are quoted and escaped the same way as the entry names and joined
                // with ", " inside the flow list.
                if (groupNames.length() > 0) {
                    groupNames.append(", ");
                }
                groupNames.append('\"');
                groupNames.append(escapeYaml(proxyNode.name));
                groupNames.append('\"');
                configResult.position++;
            }
        }
        if (configResult.position == 0) {
            clashYaml.append("  - {name: \"empty\", type: \"ss\", server: \"127.0.0.1\", port: 1, cipher: \"aes-128-gcm\", password: \"x\"}\n");
            groupNames.append("\"empty\"");
        }
        clashYaml.append("proxy-groups:\n  - name: \"PROXY\"\n    type: select\n    proxies: [");
        clashYaml.append(groupNames);
        clashYaml.append("]\n");
        clashYaml.append("rules:\n  - MATCH,PROXY\n");
        configResult.text = clashYaml.toString();
        return configResult;
    }

    /**
     * Builds the query string shared by vless and trojan links. type and security are always
     * present, with security "none" when tls is empty, and path and host are added only when set,
     * encoded with Uri.encode. Network ws, tls "tls" and path /ws give
     * "?type=ws&security=tls&path=%2Fws".
     */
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
            // Userinfo is replaced by its base64 decoding when decodeBase64 accepts it, and used
            // as plain "method:password" text otherwise.
            String dec = decodeBase64(userinfo); if (dec != null) userinfo = dec;
            int colon = userinfo.indexOf(':');
            // Only the first colon separates the method, so a password may contain colons; without
            // a colon the whole userinfo becomes the password.
            if (colon > 0) { node.cipher = userinfo.substring(0, colon); node.password = userinfo.substring(colon + 1); }
            else node.password = userinfo;
            // The query and one trailing slash are removed before the host and port are split.
            String hp = rest == null ? "" : (rest.indexOf('?') >= 0 ? rest.substring(0, rest.indexOf('?')) : rest);
            if (hp.endsWith("/")) hp = hp.substring(0, hp.length() - 1);
            String[] hostPort = splitHostPort(hp);
            node.server = stripBrackets(hostPort[0]); node.port = parsePort(hostPort[1]);
            String qs = rest.indexOf('?') >= 0 ? rest.substring(rest.indexOf('?') + 1) : "";
            LinkedHashMap q = parseQuery(qs);
            String plugin = (String) q.get("plugin");
            // The plugin value is percent-decoded, so "obfs-local%3Bobfs%3Dhttp" becomes
            // "obfs-local;obfs=http" for buildClashConfig to split.
            if (plugin != null) node.plugin = urlDecode(plugin);
        } else {
            // In the older form any query is ignored and the last '@' separates the credentials,
            // so the password may contain '@'. A missing piece returns null, which
            // parseSubscription drops rather than keeping as a raw entry.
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
        // The fields are taken by position from the colon-separated parts, so at least six parts
        // are needed or the connection fields keep their defaults.
        String[] parts = dec.split(":");
        if (parts.length >= 6) {
            node.server = stripBrackets(parts[0]); node.port = parsePort(parts[1]);
            node.ssrProtocol = parts[2];
            node.cipher = parts[3];
            node.obfs = parts[4];
            // The "/" that precedes the query is removed before the password is base64-decoded; an
            // undecodable password is kept as written.
            String pw = parts[5]; if (pw.endsWith("/")) pw = pw.substring(0, pw.length() - 1);
            String pdec = decodeBase64(pw); node.password = pdec != null ? pdec : pw;
        }
        LinkedHashMap q = parseQuery(qs);
        String remarks = (String) q.get("remarks");
        // remarks, protoparam and obfsparam are each base64-decoded when possible, and remarks is
        // also percent-decoded into the name.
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
        // A missing or unparsable port becomes 443.
        if (node.port <= 0) node.port = 443;
        LinkedHashMap params = parseQuery(qs);
        node.network = mapValueOr(params, "type", "tcp");
        // path is percent-decoded, while host and sni are kept as they appear in the query.
        node.path = urlDecode(mapValueOr(params, "path", ""));
        node.host = mapValueOr(params, "host", "");
        if (node.host.isEmpty()) node.host = mapValueOr(params, "sni", "");
        node.tls = mapValueOr(params, "security", "");
        // trojan and hysteria2 default to TLS whatever security says, but an explicit
        // security=none still clears it on the next line.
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

    /**
     * Returns an empty list for blank input. Clash YAML takes precedence, and link lines are read
     * only when no Clash proxy could be built.
     */
    public static ArrayList parseSubscription(String content) {
        ArrayList nodes = new ArrayList(); String text = content.trim(); if (text.isEmpty()) return nodes;
        // a Clash config may itself come wrapped in base64
        if (!text.contains("proxies:")) { String yaml = decodeBase64(text); if (yaml != null && yaml.contains("proxies:")) text = yaml.trim(); }
        if (text.contains("proxies:")) {
            // tmp collects Clash nodes, cur is the map of the item being read (null between
            // items), inP is true inside the top-level proxies block, and itemIndent is the indent
            // of the "- " that starts each item.
            ArrayList tmp = new ArrayList(); LinkedHashMap cur = null; boolean inP = false; int itemIndent = -1;
            for (String line : text.split("[\\r\\n]+")) {
                if (line.trim().isEmpty()) continue;
                // Spaces and tabs each count as one column of indent.
                int indent = 0; for (int i = 0; i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t'); i++) indent++;
                String body = line.trim();
                // Full-line comments and YAML document markers are skipped.
                if (body.startsWith("#") || body.startsWith("---") || body.startsWith("...")) continue;
                // items may sit at column 0 under "proxies:"; a "- " deeper than the items is a
                // list inside one item (alpn, ...) and does not start a new proxy
                if (indent == 0 && !(inP && body.startsWith("- "))) {
                    parseClashProxy(cur, tmp); cur = null;
                    inP = body.startsWith("proxies:"); itemIndent = -1;
                } else if (inP) {
                    // The first "- " fixes itemIndent; a later dash at the same or a smaller
                    // indent starts a new item, while a deeper one, such as an alpn list entry, is
                    // neither a new item nor a key.
                    if (body.startsWith("- ") && (itemIndent < 0 || indent <= itemIndent)) {
                        itemIndent = indent;
                        parseClashProxy(cur, tmp); cur = new LinkedHashMap();
                        // What follows the dash is either a whole flow mapping or the first "key:
                        // value" of a block mapping.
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
                            // Commas split pairs only outside double quotes and nested braces or
                            // brackets, and the extra step past the end flushes the last pair.
                            // {name: "a,b", ws-opts: {path: /x}} gives name -> a,b and ws-opts ->
                            // "{path: /x}".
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
            // The item still open when the text ends is flushed here.
            parseClashProxy(cur, tmp);
            // If "proxies:" appeared but no proxy could be built, parsing falls through to the
            // link reader below.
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

    /**
     * Produces one link per line with no trailing newline. A node's raw text is used when present,
     * as for ssr and raw nodes; otherwise the link is rebuilt from its fields, and types with no
     * branch give "" and are left out.
     */
    public static String buildShareLinks(ArrayList nodes) {
        StringBuilder links = new StringBuilder();
        for (Object item : nodes) {
            ProxyNode proxy = (ProxyNode) item;
            String link = proxy.raw;
            if (link.isEmpty()) {
                // The name becomes a "#" fragment encoded with Uri.encode, and is omitted when
                // empty.
                String linkName = proxy.name.isEmpty() ? "" : "#" + Uri.encode(proxy.name);
                // userInfo holds "server:port", the part after '@' in every rebuilt link.
                String userInfo = proxy.server + ":" + proxy.port;
                if ("ss".equals(proxy.type)) {
                    String credentials = proxy.cipher + ":" + proxy.password;
                    String encoded;
                    try {
                        // ss credentials are encoded as standard padded base64 without line
                        // breaks; the fallback encodes with the platform default charset.
                        encoded = Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP);
                    } catch (Exception e) {
                        encoded = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    }
                    link = "ss://" + encoded + "@" + userInfo + linkName;
                } else if ("vmess".equals(proxy.type)) {
                    // vmess links carry version "2" JSON with port as a string and the same
                    // defaults buildClashConfig uses ("auto" cipher, alterId 0). A JSON error
                    // leaves the link empty, so the node is left out.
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
                    // The vless uuid is placed before '@' without encoding, while trojan and
                    // hysteria2 passwords go through Uri.encode.
                    link = "vless://" + proxy.uuid + "@" + userInfo + buildQueryParams(proxy) + linkName;
                } else if ("trojan".equals(proxy.type)) {
                    link = "trojan://" + Uri.encode(proxy.password) + "@" + userInfo + buildQueryParams(proxy) + linkName;
                } else if ("hysteria2".equals(proxy.type)) {
                    // hysteria2 links carry only an optional sni parameter; buildQueryParams is
                    // not used here.
                    link = "hysteria2://" + Uri.encode(proxy.password) + "@" + userInfo + (proxy.host.isEmpty() ? "" : "?sni=" + Uri.encode(proxy.host)) + linkName;
                } else {
                    link = "";
                }
            }
            // Only non-empty links are joined, so nodes that produce no link leave no blank line.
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
