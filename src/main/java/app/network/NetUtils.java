/*
 * These static helpers reach Android services through one stored application context, which init
 * sets; until then FileStore.appContext stands in. All preference getters and setters use the
 * single partner_prefs file, and openConnectionWithProxy reads its net_mode and net_proxy keys
 * from there. The address helpers share one interface walk, localIpv4InterfaceAddress, so the
 * address, its int form, the netmask and the broadcast address all come from the same interface.
 * The install helpers turn a File into a FileProvider URI and check the unknown-sources
 * permission. They report problems through InstallCallback instead of throwing.
 */
package app.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.transfer.FileStore;

/**
 * The app's one preference store, local network addresses, proxy-aware connections and the APK
 * install helpers. {@link #init(Context)} is called by the Application at start.
 */
public final class NetUtils {
    private static final String TAG = "NetUtils";

    /** Common RAM sizes in GB, ascending; Home rounds the measured size up to one of these. */
    public static final double[] ramSizesGb = {0.5, 0.75, 1.0, 1.5, 2.0, 3.0, 4.0, 6.0, 8.0, 12.0, 16.0};

    /** [0]: name fragment of the framework stub package that answers web links on TVs without a browser. */
    public static final String[] frameworkPackages = {"frameworkpackagestubs"};

    /**
     * Volatile, so a value set by init is seen by worker threads that later read preferences or
     * start intents. It is null until init runs.
     */
    private static volatile Context appContext;

    private NetUtils() {
    }

    public static void init(Context context) {
        // The application context is kept rather than the caller's, so no Activity is held after
        // it is gone. The fallback covers a context whose getApplicationContext() returns null.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static Context context() {
        Context c = appContext;
        // The field is read once, so a concurrent init cannot change the value between the check
        // and the return.
        return c != null ? c : FileStore.appContext;
    }

    // ---- preferences ----

    public static SharedPreferences getPrefs() {
        // Every getter and saver opens the same private file by name. The platform caches the
        // instance, so repeated calls are cheap.
        return context().getSharedPreferences("partner_prefs", Context.MODE_PRIVATE);
    }

    public static String getPrefString(String key, String def) {
        return getPrefs().getString(key, def);
    }

    /**
     * Same as getPrefString. Both names read the same key, and getBoolean likewise mirrors
     * getPrefBoolean.
     */
    public static String getString(String key, String def) {
        return getPrefString(key, def);
    }

    public static boolean getPrefBoolean(String key, boolean def) {
        return getPrefs().getBoolean(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return getPrefBoolean(key, def);
    }

    public static void saveString(String key, String value) {
        // apply() writes to disk in the background and returns at once; a read right after sees
        // the new value from memory.
        getPrefs().edit().putString(key, value).apply();
    }

    public static void saveInt(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public static void saveLong(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    public static void saveBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    /** Saved appearance: 0 follow system, 1 light, 2 dark. */
    public static int getThemeMode() {
        return getPrefs().getInt("theme", 0);
    }

    // ---- addresses ----

    /** Up, non-loopback interfaces, Wi-Fi and Ethernet first. */
    private static List<NetworkInterface> interfaces() {
        // Two buckets keep the enumeration order within each group before they are joined: rmnet0,
        // wlan0, eth0 becomes wlan0, eth0, rmnet0.
        ArrayList<NetworkInterface> first = new ArrayList<>();
        ArrayList<NetworkInterface> rest = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                try {
                    // isUp() can throw for an interface that vanishes during the walk. Such an
                    // interface is skipped instead of ending the walk.
                    if (!ni.isUp() || ni.isLoopback()) continue;
                } catch (Throwable t) {
                    continue;
                }
                String name = ni.getName() == null ? "" : ni.getName();
                if (name.startsWith("wlan") || name.startsWith("eth")) first.add(ni); else rest.add(ni);
            }
        } catch (Throwable t) {
            // A failure of the enumeration itself is logged, and whatever was gathered so far is
            // returned, possibly an empty list.
            Log.w(TAG, "interfaces", t);
        }
        first.addAll(rest);
        return first;
    }

    /**
     * Returns the first IPv4 address on the ordered interfaces that is not loopback, link-local or
     * the wildcard, or null when none qualifies. getLocalIpv4, getLocalIpv4Int, getNetmask and
     * getBroadcastAddress all start here.
     */
    private static InterfaceAddress localIpv4InterfaceAddress() {
        for (NetworkInterface ni : interfaces()) {
            for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                InetAddress a = ia.getAddress();
                if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()
                        && !a.isAnyLocalAddress()) {
                    return ia;
                }
            }
        }
        return null;
    }

    /** This device's LAN IPv4 address, or null when there is none. */
    public static String getLocalIpv4() {
        InterfaceAddress ia = localIpv4InterfaceAddress();
        return ia == null ? null : ia.getAddress().getHostAddress();
    }

    public static String getIpv4Address() {
        // getIpv4Address and getRoutableIpv4 are plain aliases; all three return the same value.
        return getLocalIpv4();
    }

    public static String getRoutableIpv4() {
        return getLocalIpv4();
    }

    /** The LAN IPv4 address as an int, first octet in the high byte; 0 when there is none. */
    public static int getLocalIpv4Int() {
        InterfaceAddress ia = localIpv4InterfaceAddress();
        if (ia == null) return 0;
        byte[] b = ia.getAddress().getAddress();
        // The & 0xff undoes Java's signed bytes: octet 192 is stored as -64, and without the mask
        // the shift would fill the high bits with ones. Octets 10, 0, 0, 5 give 0x0A000005.
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    /** Netmask of the LAN IPv4 address in the same order as getLocalIpv4Int; 0 when unknown. */
    public static int getNetmask() {
        InterfaceAddress ia = localIpv4InterfaceAddress();
        if (ia == null) return 0;
        int prefix = ia.getNetworkPrefixLength();
        // A prefix of 0 or an out-of-range value gives 0, which callers read as unknown.
        if (prefix <= 0 || prefix > 32) return 0;
        // Java masks shift counts to five bits, so -1 >>> 32 would be -1 again and the mask would
        // come out 0; prefix 32 is therefore answered directly. For prefix 24, -1 >>> 24 is
        // 0x000000FF, and its complement 0xFFFFFF00 is the mask.
        return prefix == 32 ? -1 : ~(-1 >>> prefix);
    }

    public static String formatIpv4(int ip) {
        // The reverse of getLocalIpv4Int. The unsigned shift keeps the top octet from reading as
        // negative, so 0x0A000005 gives 10.0.0.5.
        return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
    }

    /**
     * Broadcast address of the LAN, or 255.255.255.255 when it cannot be worked out. The system
     * property quavolix.broadcast, when set (runs on one machine set it to 127.0.0.1), is used
     * instead.
     */
    public static String getBroadcastAddress() {
        String pinned = System.getProperty("quavolix.broadcast");
        // A set, non-empty property wins before any interface is looked at.
        if (pinned != null && !pinned.isEmpty()) return pinned;
        InterfaceAddress ia = localIpv4InterfaceAddress();
        if (ia != null) {
            InetAddress bc = ia.getBroadcast();
            // The broadcast address the system reports for the interface is preferred when there
            // is one.
            if (bc != null) return bc.getHostAddress();
            int mask = getNetmask();
            // The network part of the address is OR'ed with all host bits set: 0x0A000005 with
            // mask 0xFFFFFF00 gives 0x0A0000FF, i.e. 10.0.0.255.
            if (mask != 0) return formatIpv4((getLocalIpv4Int() & mask) | ~mask);
        }
        // This is also the result when there is no IPv4 address or the prefix is unknown.
        return "255.255.255.255";
    }

    /** The default gateway of the active network, or null. */
    public static String getGatewayAddress(Context context) {
        // Tries the active network's routes first, then the Wi-Fi DHCP lease. An exception in the
        // first step only moves on to the second.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network n = cm.getActiveNetwork();
                LinkProperties lp = n == null ? null : cm.getLinkProperties(n);
                if (lp != null) {
                    for (RouteInfo r : lp.getRoutes()) {
                        InetAddress gw = r.getGateway();
                        if (r.isDefaultRoute() && gw instanceof Inet4Address && !gw.isAnyLocalAddress()) {
                            return gw.getHostAddress();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "gateway", t);
        }
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wm == null ? null : wm.getDhcpInfo();
            // A gateway of 0 means the lease has none. Otherwise the stored int 0x0100000A becomes
            // 0x0A000001 after reverseBytes, i.e. 10.0.0.1.
            if (dhcp != null && dhcp.gateway != 0) {
                // DhcpInfo holds the address with the first octet in the low byte.
                return formatIpv4(Integer.reverseBytes(dhcp.gateway));
            }
        } catch (Throwable t) {
            Log.w(TAG, "dhcp", t);
        }
        return null;
    }

    /** A global or unique-local IPv6 address without brackets or scope, or null. */
    public static String getLocalIpv6() {
        // Walks the same interface order as the IPv4 lookup and takes the first IPv6 address that
        // is not loopback, link-local or the wildcard.
        for (NetworkInterface ni : interfaces()) {
            for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                InetAddress a = ia.getAddress();
                if (a instanceof Inet6Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()
                        && !a.isAnyLocalAddress()) {
                    String s = a.getHostAddress();
                    int pct = s.indexOf('%');
                    // A scope suffix such as %wlan0 is cut off, because it is not valid in a URL
                    // host.
                    return pct >= 0 ? s.substring(0, pct) : s;
                }
            }
        }
        return null;
    }

    /** The address this device advertises to peers: IPv4 first, else IPv6. */
    public static String getLocalAddress() {
        String v4 = getLocalIpv4();
        // IPv4 wins even when both exist. The result is null only when neither lookup finds an
        // address.
        return v4 != null ? v4 : getLocalIpv6();
    }

    /** Brackets an IPv6 literal for use in a URL; other hosts and null pass unchanged. */
    public static String formatHost(String host) {
        if (host == null) return null;
        // A colon marks an IPv6 literal, since IPv4 addresses and host names have none: ::1
        // becomes [::1], and an already bracketed value is left alone.
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) return "[" + host + "]";
        return host;
    }

    /** "2.4G", "5G" or "6G" for the connected Wi-Fi band, "" when unknown. */
    public static String getWifiBand(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            // Frequencies are in MHz: 2412 gives 2.4G, 5180 gives 5G and 5955 gives 6G. Values
            // from 5900 to 5924, below 2400, or 0 (no Wi-Fi service or connection info) fall
            // through to "".
            int f = info == null ? 0 : info.getFrequency();
            if (f >= 2400 && f < 2500) return "2.4G";
            if (f >= 4900 && f < 5900) return "5G";
            if (f >= 5925) return "6G";
        } catch (Throwable t) {
            Log.w(TAG, "band", t);
        }
        return "";
    }

    /** Whether a TCP connection to host:port opens within timeoutMs. */
    public static boolean isHostReachable(String host, int port, int timeoutMs) {
        if (host == null) return false;
        // The socket is closed on every path, including a successful connect, since only the
        // handshake matters.
        Socket s = new Socket();
        try {
            // Host names are resolved here on the calling thread, so this call blocks and must not
            // run on the UI thread.
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (Throwable t) {
            // Any failure, including an unknown host or a timeout, counts as unreachable.
            return false;
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Opens url by the network exit chosen in Settings: net_mode 0 system, 1 direct, 2 the proxy
     * in net_proxy ("host:port" HTTP, "socks://host:port" SOCKS).
     */
    public static HttpURLConnection openConnectionWithProxy(URL url) throws IOException {
        // Read on every call, so a Settings change applies to the next connection without a
        // restart.
        int mode = getPrefs().getInt("net_mode", 0);
        if (mode == 1) return (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        if (mode == 2) {
            Proxy proxy = parseProxy(getPrefString("net_proxy", null));
            // A mode-2 value that parseProxy rejects falls through to the system default below
            // instead of failing.
            if (proxy != null) return (HttpURLConnection) url.openConnection(proxy);
        }
        return (HttpURLConnection) url.openConnection();
    }

    private static Proxy parseProxy(String value) {
        if (TextUtils.isEmpty(value)) return null;
        String v = value.trim();
        Proxy.Type type = Proxy.Type.HTTP;
        String lower = v.toLowerCase();
        if (lower.startsWith("socks5://") || lower.startsWith("socks://")) {
            type = Proxy.Type.SOCKS;
            // Cutting at the first :// covers both socks spellings.
            v = v.substring(v.indexOf("://") + 3);
        } else if (lower.startsWith("http://")) {
            v = v.substring(7);
        }
        if (v.endsWith("/")) v = v.substring(0, v.length() - 1);
        // The last colon splits off the port, so a bracketed IPv6 host like [::1]:8080 keeps its
        // inner colons.
        int colon = v.lastIndexOf(':');
        // No colon, a colon in first place (empty host) or a trailing colon (empty port) is
        // rejected.
        if (colon <= 0 || colon == v.length() - 1) return null;
        String host = v.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        try {
            int port = Integer.parseInt(v.substring(colon + 1));
            if (port <= 0 || port > 65535) return null;
            // createUnresolved skips the name lookup here, so the host is resolved later, when the
            // connection is made.
            return new Proxy(type, InetSocketAddress.createUnresolved(host, port));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- install and intents ----

    /** content:// URI for a file through the app's FileProvider. */
    public static Uri getApkUri(Context context, File file) {
        // The authority is the package name plus .fileprovider, so it must match the provider
        // declared for the app. A file outside that provider's configured paths makes
        // getUriForFile throw.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    private static boolean canInstall(Context context) {
        // Before API 26 there is no per-app install permission to check, so installing counts as
        // allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    /** Hands an APK file to the system installer. */
    public static void installFromFile(Context context, File file, InstallCallback cb) {
        try {
            installFromUri(context, getApkUri(context, file), cb);
        } catch (Throwable t) {
            Log.w(TAG, "install file", t);
            // This also catches the getUriForFile failure, so the caller hears about it through
            // the callback instead of an exception.
            if (cb != null) cb.onInstallFailed(String.valueOf(t.getMessage()));
        }
    }

    /** Hands an APK content URI to the system installer. */
    public static void installFromUri(Context context, Uri uri, InstallCallback cb) {
        if (!canInstall(context)) {
            // Without permission nothing is started; the callback lets the caller offer
            // openUnknownSourcesSettings.
            if (cb != null) cb.onUnknownSourcesDenied();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The installer runs in another app and needs read access to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A non-Activity context has no task to start into, so NEW_TASK is required there.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable t) {
            Log.w(TAG, "install uri", t);
            if (cb != null) cb.onInstallFailed(t.getMessage() == null ? "" : t.getMessage());
        }
    }

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su",
            "/vendor/bin/su", "/data/local/xbin/su", "/data/local/bin/su"};

    public static boolean isRooted() {
        for (String p : SU_PATHS) {
            // Only checks whether a file exists at one of the usual su locations; nothing is run.
            if (new File(p).exists()) return true;
        }
        return false;
    }

    /**
     * Installs file with "su -c pm install -r" (worker thread). Returns null on success, else the
     * error text. pkg, when given, is the package expected to be replaced.
     */
    public static String installApkAsRoot(String pkg, File file) {
        if (file == null || !file.exists()) return "安装包不存在";
        String path = file.getAbsolutePath();
        // The path is wrapped in single quotes for the shell, so a path that contains a quote is
        // refused before anything runs.
        if (path.indexOf('\'') >= 0) return "路径不合法";
        Process proc = null;
        try {
            // stderr is merged into stdout, so pm's error text is captured in the one stream read
            // below.
            proc = new ProcessBuilder("su", "-c", "pm install -r '" + path + "'").redirectErrorStream(true).start();
            StringBuilder out = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream(), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) out.append(line).append('\n');
            // The output was read to end of stream first, so pm cannot block on a full pipe before
            // it exits.
            int code = proc.waitFor();
            String text = out.toString().trim();
            // Success needs both exit code 0 and pm's Success line. Otherwise pm's own output is
            // returned, or a message with the exit code when pm printed nothing.
            if (code == 0 && text.contains("Success")) return null;
            return text.isEmpty() ? ("pm install 失败（" + code + "）") : text;
        } catch (Throwable t) {
            return t.getMessage() == null ? t.toString() : t.getMessage();
        } finally {
            // destroy() ends su if reading or waiting failed midway.
            if (proc != null) proc.destroy();
        }
    }

    /** Opens the "install unknown apps" page for this app, or the security settings. */
    public static void openUnknownSourcesSettings(Activity activity) {
        if (activity == null) return;
        try {
            // From API 26 the per-app page is used. If starting it throws, the code drops to the
            // general security settings below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "unknown sources", t);
        }
        // Reached below API 26 or after the per-app page failed; startIntent swallows a missing
        // activity.
        startIntent(activity, new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }

    /** Starts an activity; false (and a log line) when nothing can handle the intent. */
    public static boolean startIntent(Context context, Intent intent) {
        try {
            // Adds the flag to the caller's own Intent object.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "startIntent", e);
            return false;
        }
    }

    /**
     * Shown instead of a browser: the built-in WebActivity opens the address (msg as a toast);
     * if it cannot start, msg and the address to type in by hand.
     */
    public static void showNotice(Activity activity, String url, String msg) {
        // A missing or finishing Activity gets nothing shown, because starting activities or
        // dialogs on it would fail.
        if (activity == null || activity.isFinishing()) return;
        try {
            Intent web = new Intent(activity, com.quavolix.partner.ui.WebActivity.class);
            web.putExtra("web_url", url);
            activity.startActivity(web);
            // The toast is shown only after the activity has started.
            app.ui.callbacks.UiUtils.showToast(activity, msg);
            return;
        } catch (Throwable t) {
            Log.w(TAG, "showNotice", t);
        }
        try {
            // The second fallback is a dialog with msg as the title and the address as the body,
            // to be typed in by hand.
            new AlertDialog.Builder(activity)
                    .setTitle(msg)
                    .setMessage(url)
                    .setPositiveButton("知道了", null)
                    .show();
        } catch (Throwable t) {
            // The last resort, used if even the dialog fails, puts both texts into one message.
            app.ui.callbacks.UiUtils.showMessage(activity, msg + "\n" + url);
        }
    }
}
