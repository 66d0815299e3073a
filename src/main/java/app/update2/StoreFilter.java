/*
 * Decides whether an installed package should be left out, using four checks in order: the
 * system-app flag, an installer found in a known app-store list, a vendor keyword or prefix in the
 * package name, and a last name segment that is a generic word. The first match returns true.
 * Lookups that throw are ignored or logged, and the name checks still run. The sets are static and
 * shared by all callers.
 */
package app.update2;

import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.quavolix.partner.update.UpdateActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public abstract class StoreFilter {

    /**
     * Installer package names that count as app stores; they are matched exactly against the
     * installing package.
     */
    public static final HashSet<String> storeInstallers = new HashSet<String>(Arrays.asList(
            "com.android.vending",
            "com.dangbeimarket", "com.dangbei.pocket", "com.shafa.market", "com.shafa.tvmarket",
            "com.hiveview.tvmarket", "com.hiveview.cloudscreen.market",
            "com.xiaomi.market", "com.xiaomi.tvshop",
            "com.huawei.appmarket", "com.huawei.market",
            "com.oppo.market", "com.heytap.market", "com.bbk.appstore", "com.vivo.appstore",
            "com.qihoo.appstore", "com.qihoo360.mobilesafe",
            "com.tencent.android.qqdownloader", "com.tencent.qqpimsecure",
            "com.taobao.appcenter", "com.alibaba.appstore",
            "com.mg.tvmarket", "com.tv.cec.market", "com.cibn.market",
            "com.lenovo.leos.appstore", "com.zte.appstore", "com.hisense.appstore",
            "com.tcl.appstore", "com.skyworth.appstore"
    ));

    /**
     * Matched as substrings anywhere in the package name, so a keyword inside a longer segment
     * also counts.
     */
    public static final HashSet<String> vendorKeywords = new HashSet<String>(Arrays.asList(
            "tencent", "baidu", "alibaba", "taobao", "tmall", "alipay",
            "ucweb", "quark", "bytedance", "ss.android", "qiyi", "youku", "tudou",
            "mgtv", "hunantv", "imgo", "cibn", "starcor", "bilibili", "danmaku", "kuaishou",
            "migu", "cmcc", "douban",
            "dangbei", "shafa", "hiveview", "xiaomi", "miui", "redmi",
            "huawei", "hihonor", "oppo", "coloros", "heytap", "vivo", "bbk",
            "meizu", "lenovo", "zte", "hisense", "tcl", "skyworth", "changhong", "haier", "konka",
            "sohu", "ifeng", "sina", "netease", "kuwo", "kugou", "ximalaya", "qingting",
            "hdpfans", "dianshijia", "moretv", "tvbus", "hpplay", "airpin", "airscreen",
            "kingsoft", "estrongs", "ijinshan", "qihoo",
            "duowan", "yymobile",
            "google", "amazon", "microsoft", "facebook", "netflix", "spotify", "adobe",
            "disney", "hulu", "hbo", "apple", "samsung", "lge",
            "plexapp", "mb.android"));

    /**
     * Checked with startsWith, and only when no keyword matched.
     */
    public static final String[] vendorPrefixes = new String[] {
            "com.android.", "com.google.android."
    };

    /**
     * Compared with the lowercased last dot segment; for example, com.example.tv gives "tv" and is
     * excluded.
     */
    public static final HashSet<String> genericWords = new HashSet<String>(Arrays.asList(
            "tv", "box", "tvbox", "app", "apps", "mobile", "android", "device",
            "live", "player", "video", "media", "audio", "music", "photo", "camera",
            "bt", "wifi", "net", "net2", "usb", "hdmi", "remote", "input",
            "util", "utils", "tools", "tool", "core", "base", "main", "common",
            "new", "old", "pro", "plus", "free", "demo", "test", "x", "xx"));

    /**
     * Locale.US keeps toLowerCase independent of the device locale.
     */
    public static final Locale locale = Locale.US;

    /**
     * A null name skips the lookups and name checks and reaches the last check with an empty
     * label, which is not in genericWords, so the result is false.
     */
    public static boolean isExcludedPackage(UpdateActivity activity, String pkgName) {
        if (pkgName != null) {
            try {
                ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(pkgName, 0);
                // Lookup failures, such as a package that is not installed, are swallowed and the
                // later checks still run.
                if (ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) return true;
            } catch (Throwable ignore) {}
        }
        boolean storeInstalled = false;
        if (pkgName != null) {
            try {
                String installer = null;
                PackageManager pm = activity.getPackageManager();
                // API 30 and above use getInstallSourceInfo; older releases use
                // getInstallerPackageName.
                if (Build.VERSION.SDK_INT >= 30) {
                    InstallSourceInfo info = pm.getInstallSourceInfo(pkgName);
                    if (info != null) installer = info.getInstallingPackageName();
                } else {
                    installer = pm.getInstallerPackageName(pkgName);
                }
                // A package that lists itself as its own installer is not counted as
                // store-installed.
                if (installer != null && !installer.isEmpty() && !installer.equals(pkgName)
                        && storeInstallers.contains(installer)) {
                    storeInstalled = true;
                }
            } catch (Throwable t) {
                Log.w("StoreFilter", "installer lookup failed: " + pkgName, t);
            }
        }
        if (storeInstalled) return true;
        boolean isVendor = false;
        if (pkgName != null && !pkgName.isEmpty()) {
            for (String kw : vendorKeywords) {
                // This substring check is case-sensitive, because pkgName is not lowercased at
                // this point.
                if (pkgName.contains(kw)) { isVendor = true; break; }
            }
            if (!isVendor) {
                for (String p : vendorPrefixes) {
                    if (pkgName.startsWith(p)) { isVendor = true; break; }
                }
            }
        }
        if (isVendor) return true;
        String lastLabel;
        if (pkgName == null) {
            lastLabel = "";
        } else {
            // Takes the text after the last dot, or the whole name when there is no dot. For
            // example, "com.foo.Box" gives "Box", which becomes "box" and is in genericWords.
            int dot = pkgName.lastIndexOf('.');
            lastLabel = dot >= 0 ? pkgName.substring(dot + 1) : pkgName;
        }
        lastLabel = lastLabel.toLowerCase(locale);
        if (genericWords.contains(lastLabel)) return true;
        return false;
    }


}
