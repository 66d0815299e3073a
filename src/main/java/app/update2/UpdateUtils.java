/*
 * Static toolkit behind the update screens. Settings live in string preferences through NetUtils:
 * the repo list, package bindings, the ignore list, the check snapshot, custom relays and relay
 * delays, mostly stored as newline-joined lines and read back with splitLines. Every network call
 * goes through open, which adds the proxy and the request headers. Releases come from the API
 * through fetchReleaseInfo and parseRelease, and are narrowed to one APK by assetRank, abiOfName
 * and pickApkForAbiIndex. Downloads race the direct link against relays, stream through save and
 * check the size and hash; verifyApk checks the package before install.
 */
package app.update2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

import app.album.PlaybackPosition;
import app.common.Trio;
import app.install.InstallActions;
import app.network.FormatUtils;
import app.network.NetUtils;
import app.transfer.UpdateCheckTask;
import app.ui.callbacks.UiUtils;
import net.jalvovia.CheckResult;

/**
 * Release checks, downloads and the small stores of the update screens.
 */
public abstract class UpdateUtils {

    /** GitHub API base: a setting; a run on one machine points it at 127.0.0.1. */
    public static String githubApi = "https://api.github.com";
    /** GitHub web base (release pages). */
    public static String githubWeb = "https://github.com";
    /** The app's own release repository. */
    public static String selfRepo = "example-owner/example-app";
    /** Relays that come with the app (each fetches "<relay>/<file url>"). */
    public static String[] builtinRelays = {"https://ghfast.top", "https://gh-proxy.com"};
    /** Download hosts that relays and mirrors stand in for; hostIndex indexes this table. */
    public static String[] downloadHosts = {"github.com", "objects.githubusercontent.com",
            "release-assets.githubusercontent.com", "raw.githubusercontent.com"};

    /** 内置的 "包名=仓库" 对照表（AppNameMatcher 读前 54 条）。 */
    public static final String[] preferredSources = {
            "is.xyz.mpv=mpv-android/mpv-android",
            "com.termux=termux/termux-app",
            "org.schabi.newpipe=TeamNewPipe/NewPipe",
            "com.github.libretube=libre-tube/LibreTube",
            "dev.imranr.obtainium=ImranR98/Obtainium",
            "com.celzero.bravedns=celzero/rethink-app",
            "io.github.muntashirakon.AppManager=MuntashirAkon/AppManager",
            "org.localsend.localsend_app=localsend/localsend",
            "com.github.metacubex.clash.meta=MetaCubeX/ClashMetaForAndroid",
            "com.github.kr328.clash=Kr328/ClashForAndroid",
            "com.v2ray.ang=2dust/v2rayNG",
            "io.nekohasekai.sfa=SagerNet/sing-box",
            "moe.nb4a=MatsuriDayo/NekoBoxForAndroid",
            "com.github.shadowsocks=shadowsocks/shadowsocks-android",
            "org.jellyfin.androidtv=jellyfin/jellyfin-androidtv",
            "org.jellyfin.mobile=jellyfin/jellyfin-android",
            "app.revanced.manager.flutter=ReVanced/revanced-manager",
            "com.topjohnwu.magisk=topjohnwu/Magisk",
            "org.kiwix.kiwixmobile=kiwix/kiwix-android",
            "com.ichi2.anki=ankidroid/Anki-Android",
            "com.duckduckgo.mobile.android=duckduckgo/Android",
            "com.simplemobiletools.gallery.pro=SimpleMobileTools/Simple-Gallery",
            "com.simplemobiletools.filemanager.pro=SimpleMobileTools/Simple-File-Manager",
            "org.koreader.launcher=koreader/koreader",
            "com.nextcloud.client=nextcloud/android",
            "com.keylesspalace.tusky=tuskyapp/Tusky",
            "org.wikipedia=wikimedia/apps-android-wikipedia",
            "com.junkfood.seal=JunkFood02/Seal",
            "com.osfans.trime=osfans/trime",
            "com.xyoye.dandanplay=xyoye/DanDanPlayForAndroid",
            "com.fongmi.android.tv=FongMi/TV",
            "me.zhanghai.android.files=zhanghai/MaterialFiles",
            "com.machiav3lli.fdroid=NeoApplications/Neo-Store",
            "com.machiav3lli.backup=NeoApplications/Neo-Backup",
            "app.mihon=mihonapp/mihon",
            "com.lagradost.cloudstream3=recloudstream/cloudstream",
            "org.adaway=AdAway/AdAway",
            "com.x8bit.bitwarden=bitwarden/android",
            "com.github.catfriend1.syncthingandroid=Catfriend1/syncthing-android",
            "com.nutomic.syncthingandroid=syncthing/syncthing-android",
            "io.legado.app.release=gedoor/legado",
            "com.github.gotify=gotify/android",
            "org.torproject.android=guardianproject/orbot",
            "app.alextran.immich=immich-app/immich",
            "com.kiwibrowser.browser=kiwibrowser/src.next",
            "me.bmax.apatch=bmax121/APatch",
            "com.brave.browser=brave/brave-browser",
            "com.looker.droidify=Droid-ify/client",
            "com.chiller3.bcr=chenxiaolong/BCR",
            "io.github.sds100.keymapper=keymapperorg/KeyMapper",
            "com.nononsenseapps.feeder=spacecowboy/Feeder",
            "eu.faircode.netguard=M66B/NetGuard",
            "eu.faircode.email=M66B/FairEmail",
            "org.breezyweather=breezy-weather/breezy-weather",
            "dev.aaa1115910.bv=aaa1115910/bv",
            "top.yogiczy.mytv=yaoxieyoulei/mytv-android",
    };
    public static LinkedHashMap<String, String> preferredSourceMap;

    /**
     * 推荐应用目录：按分组排好（影视、优质推荐、工具）。The download address holds only the file's
     * name, an asset of the repo's latest release; buildAppList makes the address. mydv, mytvshell,
     * mymusic, fluffy, tvdetox and cleanyourtv have no repo yet: their packages and sources are
     * placeholders, to be filled in.
     */
    private static List<AppInfo> catalog() {
        // Returns a fresh mutable list of fresh AppInfo objects on every call; buildAppList
        // depends on this when it rewrites fields in place.
        return new ArrayList<>(Arrays.asList(
            new AppInfo("fongmi", "影视", "com.fongmi.android.tv", "latest", 0L, "电视版", "影",
                    0xFF3949AB, "FongMi", false, "配好源就能看的影视点播", "FongMi/TV",
                    "leanback-armeabi_v7a.apk", ""),
            new AppInfo("dandanplay", "弹弹play", "com.xyoye.dandanplay", "latest", 0L, "本地播放", "弹",
                    0xFF00897B, "xyoye", false, "本地视频和网盘视频都能看，带弹幕", "xyoye/DanDanPlayForAndroid",
                    "dandanplay.apk", ""),
            new AppInfo("myhotpot", "火锅电视", "top.yogiczy.mytv", "latest", 0L, "直播", "锅",
                    0xFFD84315, null, false, "电视直播，开机就能看", "yaoxieyoulei/mytv-android",
                    "mytv-android.apk", ""),
            new AppInfo("bv", "BV", "dev.aaa1115910.bv", "latest", 0L, "哔哩哔哩电视客户端", "B",
                    0xFFEC407A, "aaa1115910", false, "用遥控器刷哔哩哔哩", "aaa1115910/bv",
                    "bv.apk", ""),
            new AppInfo("mydv", "我的点播", "placeholder.mydv", "latest", 0L, "点播", "点",
                    0xFF6D4C41, null, false, "点播合集", null,
                    "mydv.apk", ""),
            new AppInfo("mytvshell", "我的电视壳", "placeholder.mytvshell", "latest", 0L, "直播壳", "壳",
                    0xFF5E35B1, null, false, "自己填直播源的播放壳", null,
                    "mytvshell.apk", ""),
            new AppInfo("mymusic", "我的音乐", "placeholder.mymusic", "latest", 0L, "音乐", "音",
                    0xFF43A047, null, false, "电视上听歌", null,
                    "mymusic.apk", ""),
            new AppInfo("fluffy", "Fluffy", "placeholder.fluffy", "latest", 0L, "文件管理", "F",
                    0xFF546E7A, null, false, "电视上管文件", null,
                    "fluffy.apk", ""),
            new AppInfo("tvdetox", "TV Detox", "placeholder.tvdetox", "latest", 0L, "去广告", "净",
                    0xFF00ACC1, null, false, "关掉系统自带的广告和推荐", null,
                    "tvdetox.apk", ""),
            new AppInfo("clashmeta", "Clash Meta", "com.github.metacubex.clash.meta", "latest", 0L, "代理", "C",
                    0xFF1E88E5, "MetaCubeX", true, "手机上用的代理工具", "MetaCubeX/ClashMetaForAndroid",
                    "cmfa-universal-release.apk", ""),
            new AppInfo("cleanyourtv", "清理电视", "placeholder.cleanyourtv", "latest", 0L, "清理", "清",
                    0xFFF4511E, null, false, "清掉缓存，腾出空间", null,
                    "cleanyourtv.apk", "")));
    }

    /** 一键安装全部装的那几个（目录 id）：电视上用的都在，手机应用（clashmeta）不在。 */
    public static final String[] appIds = {"fongmi", "dandanplay", "myhotpot", "bv", "mydv", "mytvshell", "mymusic",
            "fluffy", "tvdetox", "cleanyourtv"};

    /**
     * Matches the first run of digits with dot-separated parts, so in release-2.0.1-rc3 it finds
     * 2.0.1.
     */
    public static final Pattern VERSION = Pattern.compile("\\d+(?:\\.\\d+)*");

    // ---- stores ----

    public static ArrayList<String> splitLines(String text) {
        ArrayList<String> out = new ArrayList<>();
        // A null text gives an empty list that can still be added to.
        if (text == null) return out;
        for (String line : text.split("\n")) {
            line = line.trim();
            // Lines are trimmed, and blank lines and repeats are dropped while first-seen order is
            // kept: "a\n b\n\na" gives [a, b].
            if (line.length() > 0 && !out.contains(line)) out.add(line);
        }
        return out;
    }

    public static String joinLines(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String s : lines) {
            // Newlines go only between items, with none at the end, so splitLines reads the text
            // back as the same list minus any blank or repeated lines.
            if (sb.length() > 0) sb.append('\n');
            sb.append(s);
        }
        return sb.toString();
    }

    /** Subscribed repos ("owner/repo"). */
    public static ArrayList<String> getRepoIndex() {
        // Stored under upd_repos with one repo per line; a missing preference reads as an empty
        // list.
        return splitLines(NetUtils.getPrefString("upd_repos", ""));
    }

    public static void saveRepoIndex(Collection<String> repos) {
        // The collection is copied into a list because joinLines takes a List; stored order
        // follows the collection's iteration order.
        NetUtils.saveString("upd_repos", joinLines(new ArrayList<>(repos)));
    }

    /** Package → repo matches remembered from earlier checks. */
    public static LinkedHashMap<String, String> loadBindings(Context context) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (String line : splitLines(NetUtils.getPrefString("upd_bindings", ""))) {
            int eq = line.indexOf('=');
            // Split at the first '=', with the package as key. A line without '=' or starting with
            // it is skipped, and a later line for the same package overrides an earlier one.
            if (eq > 0) map.put(line.substring(0, eq), line.substring(eq + 1));
        }
        return map;
    }

    public static void saveBinding(Context context, String pkg, String repo) {
        // Reads, changes and writes back the whole preference. An existing package keeps its place
        // in the order with the new repo; a new package goes last.
        LinkedHashMap<String, String> map = loadBindings(context);
        map.put(pkg, repo);
        ArrayList<String> lines = new ArrayList<>();
        for (String key : map.keySet()) lines.add(key + "=" + map.get(key));
        NetUtils.saveString("upd_bindings", joinLines(lines));
    }

    /** Saves the rows of a check (time + items) as JSON, since UpdateItem is not Serializable. */
    public static void saveUpdateSnapshot(Context context, CacheEntry entry) {
        try {
            JSONArray arr = new JSONArray();
            // payload must be a list of UpdateItem. Any cast or JSON failure drops the whole save
            // silently, leaving the previous snapshot in place.
            for (Object o : (ArrayList) entry.payload) {
                UpdateItem it = (UpdateItem) o;
                JSONObject j = new JSONObject();
                // JSONObject.put removes the key when the value is null, so null fields are simply
                // absent and the loader's defaults fill them in.
                j.put("title", it.title);
                j.put("pkg", it.packageName);
                j.put("kind", it.abiKind);
                j.put("installed", it.installedVersion);
                j.put("latest", it.latestVersion);
                j.put("published", it.publishTime);
                j.put("notes", it.releaseNotes);
                j.put("size", it.size);
                j.put("author", it.matchedRepo);
                // The asset fields are written only for a row that has an apk.
                if (it.apk != null) {
                    j.put("asset_name", it.apk.name);
                    j.put("asset_url", it.apk.url);
                    j.put("asset_size", it.apk.size);
                    j.put("asset_sha", it.apk.checksum);
                }
                arr.put(j);
            }
            JSONObject root = new JSONObject();
            root.put("time", entry.time);
            root.put("items", arr);
            NetUtils.saveString("upd_snapshot", root.toString());
        } catch (Exception ignored) {
        }
    }

    public static CacheEntry loadUpdateSnapshot(Context context) {
        String text = NetUtils.getPrefString("upd_snapshot", "");
        // Returns null when no snapshot has been saved yet, and also on any parse error below.
        if (text == null || text.length() == 0) return null;
        try {
            JSONObject root = new JSONObject(text);
            CacheEntry entry = new CacheEntry();
            entry.time = root.optLong("time", 0);
            JSONArray arr = root.optJSONArray("items");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject j = arr.getJSONObject(i);
                UpdateItem it = new UpdateItem();
                it.title = j.optString("title", "");
                // isNull handles a JSON null, which optString would otherwise return as the text
                // "null".
                it.packageName = j.isNull("pkg") ? null : j.optString("pkg", null);
                it.abiKind = j.optInt("kind", -1);
                it.installedVersion = j.optString("installed", "");
                it.latestVersion = j.optString("latest", "");
                it.publishTime = j.optString("published", "");
                it.releaseNotes = j.optString("notes", "");
                it.size = j.optLong("size", 0);
                it.matchedRepo = j.optString("author", "");
                // The apk is rebuilt only when asset_url was saved; a missing hash comes back as
                // empty text.
                if (j.has("asset_url")) {
                    ReleaseInfo apk = new ReleaseInfo();
                    apk.name = j.optString("asset_name", "");
                    apk.url = j.optString("asset_url", "");
                    apk.size = j.optLong("asset_size", 0);
                    apk.checksum = j.optString("asset_sha", "");
                    it.apk = apk;
                }
                ((ArrayList) entry.payload).add(it);
            }
            return entry;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * key is a package name or "repo:<repo>". The list (pref upd_ignored) holds "key" (every
     * version) or "key=version" lines.
     */
    public static boolean isUpdateIgnored(String key, String version) {
        for (String line : splitLines(NetUtils.getPrefString("upd_ignored", ""))) {
            // For key repo:o/x and version 1.2, either the line repo:o/x or the line repo:o/x=1.2
            // matches.
            if (line.equals(key) || line.equals(key + "=" + version)) return true;
        }
        return false;
    }

    // ---- relays ----

    public static ArrayList<String> getCustomRelays() {
        return splitLines(NetUtils.getPrefString("relay_custom", ""));
    }

    public static void removeCustomRelay(Context context, String url) {
        ArrayList<String> list = getCustomRelays();
        // Stored lines may be in either form, so both the normalized and the raw text are removed.
        list.remove(normalizeBaseUrl(url));
        list.remove(url);
        NetUtils.saveString("relay_custom", joinLines(list));
    }

    /** Records a probe: the delay, and hides a relay that did not answer. */
    public static synchronized void saveRelayDelay(Context context, String url, long rttMs, boolean ok) {
        // synchronized because the probe threads report together and each one rewrites the whole
        // relay_delay preference; without it, one result could overwrite another.
        LinkedHashMap<String, String> delays = relayDelays();
        // A successful probe is stored as at least 1 ms, so it is never read back as 0 (untested).
        // A failed probe is stored as -1, which hides the relay.
        delays.put(url, String.valueOf(ok ? Math.max(1L, rttMs) : -1L));
        ArrayList<String> lines = new ArrayList<>();
        for (String key : delays.keySet()) lines.add(key + "=" + delays.get(key));
        NetUtils.saveString("relay_delay", joinLines(lines));
    }

    public static LinkedHashMap<String, String> relayDelays() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (String line : splitLines(NetUtils.getPrefString("relay_delay", ""))) {
            // Split at the last '=', so a URL that itself contains '=' stays whole in the key.
            int eq = line.lastIndexOf('=');
            if (eq > 0) map.put(line.substring(0, eq), line.substring(eq + 1));
        }
        return map;
    }

    /** Built-in relays, then the custom ones, with their last probe result. */
    public static ArrayList<Relay> buildRelayList(Context context) {
        ArrayList<Relay> list = new ArrayList<>();
        LinkedHashMap<String, String> delays = relayDelays();
        ArrayList<String> seen = new ArrayList<>();
        // Pass 0 reads the built-in relays and pass 1 the custom list. Normalized URLs already
        // seen are skipped, so a custom entry equal to a built-in one stays marked builtin.
        for (int pass = 0; pass < 2; pass++) {
            List<String> urls = pass == 0 ? Arrays.asList(builtinRelays) : getCustomRelays();
            for (String u : urls) {
                String url = normalizeBaseUrl(u);
                if (url.length() == 0 || seen.contains(url)) continue;
                seen.add(url);
                Relay r = new Relay();
                r.url = url;
                r.builtin = pass == 0;
                long delay = 0;
                try {
                    String d = delays.get(url);
                    // A missing or unparsable delay reads as 0, meaning untested.
                    if (d != null) delay = Long.parseLong(d);
                } catch (NumberFormatException ignored) {
                }
                r.delayMs = delay;
                // hidden is true exactly when the last probe failed.
                r.hidden = delay == -1L;
                list.add(r);
            }
        }
        return list;
    }

    /** Probes every relay at once, one thread each; listener hears each result. */
    public static void probeRelays(Context context, ArrayList<Relay> relays, InstallActions listener) {
        // pending starts at the relay count and is shared by every probe task; with an empty list
        // no thread starts.
        AtomicInteger pending = new AtomicInteger(relays.size());
        for (Relay r : relays) {
            new Thread(new UpdateCheckTask(r, context, listener, pending, 1), "relay-probe").start();
        }
    }

    /** Returns the HTTP code of the relay's front page (0 when it did not answer) and its delay. */
    public static int probeRelayLatency(String url, long[] rtt) {
        long t0 = System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            // The normalized base's front page is requested through the proxy-aware opener, with 5
            // s limits for both connect and read.
            conn = NetUtils.openConnectionWithProxy(new URL(normalizeBaseUrl(url) + "/"));
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Redirects are not followed, so a 3xx reply counts as an answer and its time covers
            // only the first hop.
            conn.setInstanceFollowRedirects(false);
            int code = conn.getResponseCode();
            // rtt[0] is written on both paths, so the caller's array needs at least one slot.
            rtt[0] = System.currentTimeMillis() - t0;
            // A 5xx reply counts as no answer: 503 gives 0, while 404 gives 404.
            return code >= 500 ? 0 : code;
        } catch (Throwable t) {
            rtt[0] = System.currentTimeMillis() - t0;
            return 0;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** The visible relay with the lowest measured delay, or "" when none has been tested. */
    public static String pickBestRelay(Context context) {
        String best = "";
        long bestDelay = Long.MAX_VALUE;
        for (Relay r : buildRelayList(context)) {
            // Hidden and untested relays (delay 0 or less) are skipped. With delays 120, -1, 0 and
            // 80, the relay at 80 wins; on a tie the first one listed is kept.
            if (r.hidden || r.delayMs <= 0) continue;
            if (r.delayMs < bestDelay) {
                bestDelay = r.delayMs;
                best = r.url;
            }
        }
        return best;
    }

    /** "ghfast.top/" → "https://ghfast.top"; blank stays "". */
    public static String normalizeBaseUrl(String value) {
        if (value == null) return "";
        String v = value.trim();
        if (v.length() == 0) return "";
        if (!v.startsWith("http://") && !v.startsWith("https://")) v = "https://" + v;
        while (v.endsWith("/")) v = v.substring(0, v.length() - 1);
        return v;
    }

    // ---- network ----

    public static HttpURLConnection open(String url, int timeoutMs) throws Exception {
        // Every request, including downloads through relays, uses the proxy-aware opener and
        // carries the same User-Agent and GitHub JSON Accept header.
        HttpURLConnection conn = NetUtils.openConnectionWithProxy(new URL(url));
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setRequestProperty("User-Agent", "partner-updater");
        conn.setRequestProperty("Accept", "application/vnd.github+json");
        return conn;
    }

    public static String readText(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        // The whole body is read into memory and decoded as UTF-8; the stream is closed here.
        return new String(out.toByteArray(), "UTF-8");
    }

    public static boolean isGithubReachable() {
        HttpURLConnection conn = null;
        try {
            conn = open(githubApi + "/rate_limit", 4000);
            // Any HTTP status, even 403, counts as reachable; only a failed connection or a
            // timeout within 4 s counts as unreachable.
            return conn.getResponseCode() > 0;
        } catch (Throwable t) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** index = queries left this hour (-1 unknown), time = when the quota resets (ms). */
    public static PlaybackPosition fetchRateLimit() {
        PlaybackPosition p = new PlaybackPosition();
        // index stays -1 when the request or the JSON fails.
        p.index = -1;
        try {
            String text = httpGetText(githubApi + "/rate_limit");
            if (text != null) {
                JSONObject core = new JSONObject(text).getJSONObject("resources").getJSONObject("core");
                p.index = core.optInt("remaining", -1);
                // The API gives the reset as epoch seconds; multiplying by 1000 gives the
                // milliseconds retryHint expects.
                p.time = core.optLong("reset", 0) * 1000L;
            }
        } catch (Throwable ignored) {
        }
        return p;
    }

    public static String retryHint(long resetAt) {
        long left = resetAt - System.currentTimeMillis();
        // An unknown reset time (0) or one already past gives the generic hint.
        if (resetAt <= 0 || left <= 0) return "，稍后再试。";
        // The wait is rounded up to whole minutes, at least 1: 61 s left gives (61000 + 59999) /
        // 60000 = 2 minutes.
        return "，大约 " + Math.max(1, (left + 59999) / 60000) + " 分钟后恢复。";
    }

    public static String httpGetText(String url) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, 8000);
            // Only a 200 yields text; any other code, a timeout or an exception returns null.
            if (conn.getResponseCode() != 200) return null;
            return readText(conn.getInputStream());
        } catch (Throwable t) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** The latest release of repo through the API; null when the repo has none. */
    public static ReleaseInfo fetchReleaseInfo(String repo) throws UpdateException {
        HttpURLConnection conn = null;
        try {
            conn = open(githubApi + "/repos/" + repo + "/releases/latest", 8000);
            int code = conn.getResponseCode();
            // 404 means the repo has no published release, so it is returned as null instead of an
            // error.
            if (code == 404) return null;
            // 403 and 429 are treated as an exhausted quota and raised with true; other codes
            // besides 200 are raised with false.
            if (code == 403 || code == 429) throw new UpdateException("更新源这一小时的查询额度用完了", true);
            if (code != 200) throw new UpdateException(repo + " 查询失败（" + code + "）", false);
            return parseRelease(new JSONObject(readText(conn.getInputStream())));
        } catch (UpdateException e) {
            throw e;
        } catch (Throwable t) {
            // Network, read and JSON failures all become one connection error.
            throw new UpdateException(repo + " 连不上更新源", false);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public static String formatTime(String iso) {
        if (iso == null || iso.length() == 0) return "";
        try {
            // Expects the API's UTC timestamp ending in Z and shows it in the device's default
            // time zone as year-month-day hour:minute; unparsable text is returned unchanged.
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(in.parse(iso));
        } catch (Exception e) {
            return iso;
        }
    }

    /** A release JSON of the GitHub API; its own url/size/checksum are those of the best APK. */
    public static ReleaseInfo parseRelease(JSONObject json) {
        ReleaseInfo rel = new ReleaseInfo();
        rel.tagName = json.optString("tag_name", "");
        rel.name = json.optString("name", "");
        rel.body = json.optString("body", "");
        rel.publishedAt = formatTime(json.optString("published_at", ""));
        // The version comes from tag_name, or from name when the tag is empty; it is null when
        // neither contains a number.
        rel.version = extractVersion(rel.tagName.length() > 0 ? rel.tagName : rel.name);
        JSONArray assets = json.optJSONArray("assets");
        for (int i = 0; assets != null && i < assets.length(); i++) {
            JSONObject a = assets.optJSONObject(i);
            if (a == null) continue;
            ReleaseInfo asset = new ReleaseInfo();
            asset.name = a.optString("name", "");
            asset.url = a.optString("browser_download_url", "");
            asset.size = a.optLong("size", 0);
            String digest = a.optString("digest", "");
            // Only a digest of the form sha256:<hex> is kept, without its prefix; anything else
            // leaves the checksum empty, so ApkVerifier skips the hash test.
            asset.checksum = digest.startsWith("sha256:") ? digest.substring(7) : "";
            asset.version = rel.version;
            rel.assets.add(asset);
        }
        // The release's own url, size and checksum copy those of the best APK for this device;
        // when there is none they keep their defaults.
        ReleaseInfo best = pickApkForAbi(rel);
        if (best != null) {
            rel.url = best.url;
            rel.size = best.size;
            rel.checksum = best.checksum;
        }
        return rel;
    }

    /** Repositories for q: title = full name, url = page, stars = star count. */
    public static ArrayList<RepoSearchHit> searchRepos(String q) throws UpdateException {
        HttpURLConnection conn = null;
        try {
            // q is URL-encoded into the query string.
            conn = open(githubApi + "/search/repositories?q=" + URLEncoder.encode(q, "UTF-8"), 8000);
            int code = conn.getResponseCode();
            // The same quota codes and the same true/false split as fetchReleaseInfo.
            if (code == 403 || code == 429) throw new UpdateException("搜索额度用完了", true);
            if (code != 200) throw new UpdateException("搜索失败（" + code + "）", false);
            JSONArray items = new JSONObject(readText(conn.getInputStream())).optJSONArray("items");
            ArrayList<RepoSearchHit> out = new ArrayList<>();
            for (int i = 0; items != null && i < items.length(); i++) {
                // An item that is not an object throws here, which ends the whole search with the
                // generic error.
                JSONObject j = items.getJSONObject(i);
                RepoSearchHit a = new RepoSearchHit();
                a.title = j.optString("full_name", "");
                a.url = j.optString("html_url", "");
                a.stars = j.optInt("stargazers_count", 0);
                out.add(a);
            }
            return out;
        } catch (UpdateException e) {
            throw e;
        } catch (Throwable t) {
            throw new UpdateException("搜索连不上", false);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Content-Length of the asset (HEAD), 0 when unknown. */
    public static long probeFileSize(ReleaseInfo asset) {
        HttpURLConnection conn = null;
        try {
            conn = open(asset.url, 5000);
            conn.setRequestMethod("HEAD");
            // Any code outside 2xx gives 0, and an unknown length (-1) is raised to 0.
            if (conn.getResponseCode() / 100 != 2) return 0;
            return Math.max(0, conn.getContentLengthLong());
        } catch (Throwable t) {
            return 0;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public static int hostIndex(String url) {
        try {
            String host = new URL(url).getHost();
            for (int i = 0; i < downloadHosts.length; i++) {
                // The host must match exactly, ignoring case; a subdomain not in the table, or a
                // malformed URL, gives -1.
                if (host.equalsIgnoreCase(downloadHosts[i])) return i;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    public static boolean isHostReachable(int index) {
        Socket s = new Socket();
        try {
            // A plain TCP connect to port 443 within 3 s, with no TLS or HTTP. An index outside
            // the table fails inside the try and counts as unreachable.
            s.connect(new InetSocketAddress(downloadHosts[index], 443), 3000);
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            try { s.close(); } catch (Throwable ignored) {}
        }
    }

    // ---- assets and versions ----

    /** Higher is better; below 0 the file is not an installable APK. */
    public static int assetRank(String name) {
        if (name == null) return -1;
        String n = name.toLowerCase(Locale.ROOT);
        if (!n.endsWith(".apk")) return -1;
        // Only .apk names get a rank; "debug" takes 5 and "unsigned" takes 3 off 10, so
        // app-debug.apk ranks 5, app-debug-unsigned.apk 2 and app.zip -1.
        int rank = 10;
        if (n.contains("debug")) rank -= 5;
        if (n.contains("unsigned")) rank -= 3;
        return rank;
    }

    /** 0 = 64-bit ARM build, 1 = 32-bit ARM build, 2 = x86, -1 = no ABI in the name (universal). */
    public static int abiOfName(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // Order matters: arm64 is tested first, so a name holding both arm64 and armeabi counts as
        // 64-bit. Any x86 name, x86_64 included, gives 2.
        if (n.contains("arm64") || n.contains("aarch64") || n.contains("v8a")) return 0;
        if (n.contains("armeabi") || n.contains("v7a") || n.contains("armv7") || n.contains("arm32")) return 1;
        if (n.contains("x86")) return 2;
        return -1;
    }

    /** The APK for this device. */
    public static ReleaseInfo pickApkForAbi(ReleaseInfo release) {
        // kind is 0 when the device lists any 64-bit ABI, otherwise 1.
        return pickApkForAbiIndex(release, Build.SUPPORTED_64_BIT_ABIS.length > 0 ? 0 : 1);
    }

    /** kind 0 = 64-bit, 1 = 32-bit: the build of that kind, else a universal one; null when none. */
    public static ReleaseInfo pickApkForAbiIndex(ReleaseInfo release, int kind) {
        if (release == null) return null;
        ReleaseInfo best = null;
        int bestScore = Integer.MIN_VALUE;
        for (ReleaseInfo a : release.assets) {
            int rank = assetRank(a.name);
            if (rank < 0) continue;
            int abi = abiOfName(a.name);
            int score;
            // A build for the wanted ABI scores 200 plus its rank and a universal build 100 plus
            // its rank, so any matching build beats any universal one: app-arm64-debug.apk (205)
            // wins over app-universal.apk (110). Builds for other ABIs are skipped.
            if (abi == kind) score = 200 + rank;
            else if (abi == -1) score = 100 + rank;
            else continue;
            // Strict greater-than keeps the first of equal scores.
            if (score > bestScore) {
                bestScore = score;
                best = a;
            }
        }
        return best;
    }

    /** ABI of an installed APK from its native libraries: 0 64-bit, 1 32-bit, -1 unknown. */
    public static int detectApkAbiKind(Context context, String sourceDir) {
        if (sourceDir == null) return -1;
        ZipFile zip = null;
        try {
            zip = new ZipFile(sourceDir);
            boolean has32 = false;
            java.util.Enumeration<? extends ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {
                String n = e.nextElement().getName();
                // Stops at the first 64-bit ARM library. The armeabi prefix also matches
                // armeabi-v7a, and an APK with no native libraries gives -1.
                if (n.startsWith("lib/arm64-v8a/")) return 0;
                if (n.startsWith("lib/armeabi")) has32 = true;
            }
            return has32 ? 1 : -1;
        } catch (Throwable t) {
            return -1;
        } finally {
            try { if (zip != null) zip.close(); } catch (Throwable ignored) {}
        }
    }

    /** A build for older devices: the 32-bit (or universal) APK of the release. */
    public static ReleaseInfo findCompatRelease(ReleaseInfo release) {
        // For a release with only 64-bit builds and no universal APK, this returns null.
        return pickApkForAbiIndex(release, 1);
    }

    /** "v1.2.3-beta" → "1.2.3"; null when the text has no number. */
    public static String extractVersion(String tag) {
        if (tag == null) return null;
        Matcher m = VERSION.matcher(tag);
        // find takes the first match, so in "v2 and 3.0" the version is 2.
        return m.find() ? m.group() : null;
    }

    /** Whether version a is above b, part by part ("1.10" > "1.9"); b without a number counts as older. */
    public static boolean isVersionNewer(String a, String b) {
        String va = extractVersion(a);
        if (va == null) return false;
        String vb = extractVersion(b);
        if (vb == null) return true;
        String[] pa = va.split("\\.");
        String[] pb = vb.split("\\.");
        // Parts are compared as numbers, with missing parts as 0: 1.10 against 1.9 compares 10
        // with 9 and gives true; 1.2 against 1.2.0 is equal and gives false.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? parseLong(pa[i]) : 0;
            long y = i < pb.length ? parseLong(pb[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            // Only digits reach here, so this happens only for a part too long for a long, which
            // then counts as 0.
            return 0;
        }
    }

    public static boolean isSameDay(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        // Compares calendar year and day of year in the default time zone, not a 24-hour span.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    // ---- download and verify ----

    /**
     * Downloads the asset, racing the direct link against the relays (for GitHub hosts): whichever
     * answers first is read to the end. The size is checked when known.
     */
    public static boolean downloadRace(ReleaseInfo asset, File out, ProgressCallback cb, String[] err,
            ApkVerifier verifier, AtomicBoolean cancel) {
        final ArrayList<String> urls = new ArrayList<>();
        urls.add(asset.url);
        // Relays are added only for hosts listed in downloadHosts: the best relay first, then
        // every other visible relay, each as relay/full-url, with duplicates dropped.
        if (hostIndex(asset.url) >= 0) {
            String best = pickBestRelay(null);
            if (best.length() > 0) urls.add(best + "/" + asset.url);
            for (Relay r : buildRelayList(null)) {
                String u = r.url + "/" + asset.url;
                if (!r.hidden && !urls.contains(u)) urls.add(u);
            }
        }
        // With no relay to add, this is a plain single download that still runs the verifier.
        if (urls.size() == 1) return download(asset, out, cb, err, verifier);
        final AtomicReference<HttpURLConnection> winner = new AtomicReference<>();
        final ArrayList<HttpURLConnection> all = new ArrayList<>();
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(4, urls.size()));
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        final AtomicInteger left = new AtomicInteger(Math.min(4, urls.size()));
        // At most four URLs race, in list order: the direct link, the best relay, then the others.
        for (final String u : urls.subList(0, Math.min(4, urls.size()))) {
            pool.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection c = open(u, 8000);
                        synchronized (all) { all.add(c); }
                        // A worker wins only with a 200 and only while nobody has won yet;
                        // compareAndSet makes exactly one connection the winner.
                        if (c.getResponseCode() == 200 && winner.compareAndSet(null, c)) done.countDown();
                    } catch (Throwable ignored) {
                    } finally {
                        // The last worker to finish also opens the latch, so when every URL fails
                        // the wait ends early instead of lasting the full 20 s.
                        if (left.decrementAndGet() == 0) done.countDown();
                    }
                }
            });
        }
        pool.shutdown();
        try {
            // Waits at most 20 s for the first 200 or for all workers to fail; an interrupt simply
            // ends the wait.
            done.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        HttpURLConnection c = winner.get();
        synchronized (all) {
            // Every registered losing connection is closed; the winner stays open for save.
            for (HttpURLConnection other : all) if (other != c) other.disconnect();
        }
        if (c == null) {
            err[0] = "所有线路都连不上，换个网络或者加个中转站再试";
            return false;
        }
        // save streams the winning body, checks the size and runs the verifier.
        return save(c, asset, out, cb, err, verifier);
    }

    /** Up to three tries; retry hears each new attempt. */
    public static boolean downloadWithRetries(ReleaseInfo asset, File out, ProgressCallback cb, String[] err,
            DownloadCallback retry) {
        // Three full races; onRetry receives 2 and then 3 before those attempts. No verifier is
        // passed, and err keeps the message of the last failure.
        for (int attempt = 1; attempt <= 3; attempt++) {
            if (attempt > 1 && retry != null) retry.onRetry(attempt);
            if (downloadRace(asset, out, cb, err, null, null)) return true;
        }
        return false;
    }

    /** Downloads the asset's url (no relays) and lets verifier check the file. */
    public static boolean download(ReleaseInfo asset, File out, ProgressCallback cb, String[] err, ApkVerifier verifier) {
        try {
            // A direct request with a 10 s timeout; any code other than 200 fails with that code
            // in the message.
            HttpURLConnection c = open(asset.url, 10000);
            int code = c.getResponseCode();
            if (code != 200) {
                c.disconnect();
                err[0] = "下载地址不通（" + code + "）";
                return false;
            }
            return save(c, asset, out, cb, err, verifier);
        } catch (Throwable t) {
            err[0] = "下载没能连上，请检查网络";
            return false;
        }
    }

    /** Streams the answer straight into out (the progress tickers watch its length). */
    private static boolean save(HttpURLConnection c, ReleaseInfo asset, File out, ProgressCallback cb, String[] err,
            ApkVerifier verifier) {
        try {
            long total = c.getContentLengthLong();
            // Content-Length drives the progress. Without it the asset's listed size is used, and
            // when that is also 0 the progress stays at 0.
            if (total <= 0) total = asset.size;
            InputStream in = c.getInputStream();
            OutputStream os = new FileOutputStream(out);
            long got = 0;
            int lastPct = -1;
            try {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                    got += n;
                    // The callback fires only when the whole percentage changes, so at most 101
                    // times: with total 1000000 and 655360 bytes received it reports 65.
                    int pct = total > 0 ? (int) Math.min(100, got * 100 / total) : 0;
                    if (pct != lastPct && cb != null) {
                        lastPct = pct;
                        cb.onProgress(pct);
                    }
                }
            } finally {
                os.close();
                in.close();
                c.disconnect();
            }
            // A known asset size must match the bytes received exactly; a short or long file is
            // deleted.
            if (asset.size > 0 && got != asset.size) {
                out.delete();
                err[0] = "下载的文件大小不对（" + got + "/" + asset.size + "），请再试一次";
                return false;
            }
            // The verifier runs only after the size test, on the finished file.
            if (verifier != null) {
                String problem = verifier.check(out);
                if (problem != null) {
                    out.delete();
                    err[0] = problem;
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            // Any I/O failure deletes the partial file and sets a generic message.
            out.delete();
            err[0] = "下载中断了，请再试一次";
            return false;
        }
    }

    public static String sha256Hex(File file) {
        try {
            // Reads the file in 64 KiB blocks; any failure returns null, which ApkVerifier treats
            // as a mismatch.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            } finally {
                in.close();
            }
            return hex(md.digest());
        } catch (Throwable t) {
            return null;
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte, negative bytes included: -1 gives ff, so a SHA-256
        // digest becomes 64 characters.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    /** Checks an APK file: it parses, names expectedPkg (when given) and fits this Android. */
    public static ApkCheckResult verifyApk(Context context, String expectedPkg, File file) {
        ApkCheckResult r = new ApkCheckResult();
        // A missing or empty file fails before the package manager is asked.
        if (file == null || !file.exists() || file.length() == 0) return r.fail("安装包不存在，请重新下载");
        // API 28 and later also request signing certificates, which signatureDigest prefers.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageArchiveInfo(file.getPath(), flags);
        } catch (Throwable ignored) {
        }
        // A null result from the archive parser, or an exception from it, means the file is not a
        // readable APK.
        if (pi == null) return r.fail("这个文件不是有效的安装包，可能没下完整");
        r.packageName = pi.packageName;
        r.versionName = pi.versionName;
        // Checked only when an expected package is given. packageName and versionName are already
        // set, so a failure still reports them.
        if (expectedPkg != null && expectedPkg.length() > 0 && !expectedPkg.equals(pi.packageName)) {
            return r.fail("下到的安装包是 " + pi.packageName + "，不是要更新的应用");
        }
        ApplicationInfo ai = pi.applicationInfo;
        // minSdkVersion is read only on API 24 and later; below that the requirement counts as 0
        // and this test always passes.
        int minSdk = ai != null && Build.VERSION.SDK_INT >= 24 ? ai.minSdkVersion : 0;
        if (minSdk > Build.VERSION.SDK_INT) {
            r.minSdk = minSdk;
            return r.fail("这个版本要 Android API " + minSdk + " 以上，这台设备是 " + Build.VERSION.SDK_INT);
        }
        r.signature = signatureDigest(pi);
        r.ok = true;
        return r;
    }

    /** SHA-256 of the first signing certificate, hex; "" when there is none. */
    public static String signatureDigest(PackageInfo pi) {
        if (pi == null) return "";
        try {
            Signature[] sigs = null;
            if (Build.VERSION.SDK_INT >= 28 && pi.signingInfo != null) {
                // With several signers the current content signers are used; otherwise the signing
                // certificate history is.
                sigs = pi.signingInfo.hasMultipleSigners()
                        ? pi.signingInfo.getApkContentsSigners() : pi.signingInfo.getSigningCertificateHistory();
            }
            // Falls back to the legacy signatures array when the newer data gives nothing.
            if (sigs == null || sigs.length == 0) sigs = pi.signatures;
            if (sigs == null || sigs.length == 0) return "";
            return hex(MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray()));
        } catch (Throwable t) {
            return "";
        }
    }

    /** User-installed apps other than this one. */
    public static ArrayList<InstalledAppInfo> findOtherApps(Context context) {
        ArrayList<InstalledAppInfo> out = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (PackageInfo pi : pm.getInstalledPackages(0)) {
            ApplicationInfo ai = pi.applicationInfo;
            // Skips this app itself and any entry without an ApplicationInfo.
            if (ai == null || pi.packageName.equals(context.getPackageName())) continue;
            // System apps and updated system apps are left out, so only user installs remain.
            if ((ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) continue;
            InstalledAppInfo app = new InstalledAppInfo();
            app.packageName = pi.packageName;
            CharSequence label = null;
            try {
                label = ai.loadLabel(pm);
            } catch (Throwable ignored) {
            }
            // A label that fails to load, or comes back null, falls back to the package name.
            app.label = label == null ? pi.packageName : label.toString();
            app.versionName = pi.versionName == null ? "" : pi.versionName;
            app.sourceDir = ai.sourceDir;
            // Taken from the device's supported ABIs, so every app in the list gets the same
            // value.
            app.is64Bit = Build.SUPPORTED_64_BIT_ABIS.length > 0;
            out.add(app);
        }
        return out;
    }

    /**
     * Catalog entries, ordered by group, with their download address and release JSON (pageUrl)
     * built from githubWeb and githubApi as they are now.
     */
    public static List<AppInfo> buildAppList() {
        List<AppInfo> list = catalog();
        for (AppInfo app : list) {
            // An entry without a repo gets placeholder/<id> as its path.
            String source = app.repo != null ? app.repo : "placeholder/" + app.id;
            // For repo o/r and file a.apk, the address becomes
            // githubWeb/o/r/releases/latest/download/a.apk and the page becomes
            // githubApi/repos/o/r/releases/latest.
            app.downloadUrl = githubWeb + "/" + source + "/releases/latest/download/" + app.downloadUrl;
            app.pageUrl = githubApi + "/repos/" + source + "/releases/latest";
            // unavailable is set exactly for phone apps.
            app.unavailable = app.phone;
        }
        return list;
    }

    /** Where app's package is kept; the folder is made here, as 一键安装全部 writes straight to it. */
    public static File getApkFile(Context context, AppInfo app) {
        File dir = new File(context.getFilesDir(), "apk");
        dir.mkdirs();
        // For id x the file is files/apk/rec-x.apk in the app's private storage; an existing
        // folder is fine, as the result of mkdirs is not checked.
        return new File(dir, "rec-" + app.id + ".apk");
    }

    /**
     * Size and SHA-256 of app's file as its latest release (pageUrl) lists them: time = size,
     * label = sha256, payload = where they come from; null when the release does not say.
     */
    public static CacheEntry lookupReleaseAsset(Context context, AppInfo app) {
        try {
            for (ReleaseInfo asset : parseRelease(ReleaseScraper.fetch(app.pageUrl)).assets) {
                // Matches the asset whose name ends the download address after a slash, so a.apk
                // does not match ba.apk. Any failure, or no match, gives null.
                if (app.downloadUrl.endsWith("/" + asset.name)) return new CacheEntry(asset.size, asset.checksum, app.pageUrl);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    // ---- self-update dialog ----

    /** Back to the state before「立即更新」was pressed, with msg in the status line. */
    public static void showRetryState(Activity activity, TextView progressText, TextView statusText, TextView sizeText,
            TextView hintText, String msg, boolean[] downloading) {
        // Clears the shared downloading flag first, so the dialog's key listener sees no download
        // running; null views are skipped.
        downloading[0] = false;
        if (statusText != null) statusText.setText(msg);
        if (progressText != null) progressText.setText("点「立即更新」再试一次");
        if (sizeText != null) sizeText.setAlpha(1f);
        if (hintText != null) hintText.setAlpha(1f);
    }

    /** The About page's result: the same dialog as the home prompt. */
    public static void showUpdateDialog(Activity activity, CheckResult result) {
        // Shows the same dialog, fed from the check result's change log and release.
        showDetailDialog(activity, result.changeLog, result.releaseInfo);
    }

    /** The self-update dialog: what is new, the size, and「立即更新」. */
    public static void showDetailDialog(Activity activity, ChangeLog log, ReleaseInfo asset) {
        int pad = UiUtils.dp(activity, 16);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        for (LinkItem item : log.items) {
            TextView line = new TextView(activity);
            // A bullet is added unless the text already starts with one.
            line.setText(item.text.startsWith("· ") ? item.text : "· " + item.text);
            if (item.url != null) {
                // Lines with a URL become focusable and clickable, so a remote control can select
                // them.
                line.setFocusable(true);
                line.setOnClickListener(new app.album.ClickHandler(5, item, activity));
            }
            box.addView(line);
        }
        TextView footer = new TextView(activity);
        footer.setText(log.footer);
        box.addView(footer);
        TextView sizeText = new TextView(activity);
        sizeText.setText(log.size > 0 ? "安装包 " + FormatUtils.formatBytes(log.size) : "安装包大小未知");
        box.addView(sizeText);
        TextView hintText = new TextView(activity);
        hintText.setText("当前版本 " + log.version + "，按返回键 7 天内不再提醒");
        box.addView(hintText);
        TextView statusText = new TextView(activity);
        box.addView(statusText);
        TextView progressText = new TextView(activity);
        // Hidden at first; the download listener receives it and can fill it later.
        progressText.setVisibility(View.GONE);
        box.addView(progressText);
        Button button = new Button(activity);
        button.setText("立即更新");
        box.addView(button);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);
        // A one-slot flag shared by the download click listener and the key listener, so both read
        // the same download state.
        boolean[] downloading = new boolean[]{false};
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("有新版本：" + log.title)
                .setView(scroll)
                .create();
        // Without an asset the button goes to SelfUpdateClickListener; with one,
        // DownloadClickListener receives the asset in a Trio together with the title.
        if (asset == null) {
            button.setOnClickListener(new SelfUpdateClickListener(activity, dialog, log, null, button, progressText));
        } else {
            button.setOnClickListener(new DownloadClickListener(activity, new Trio(log.title, null, asset), sizeText,
                    hintText, statusText, progressText, downloading));
        }
        dialog.setOnKeyListener(new SnoozeKeyListener(downloading, activity));
        dialog.show();
        // Focus moves to the button after show, so a remote's OK key presses it right away.
        button.requestFocus();
    }
}
