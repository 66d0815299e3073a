/*
 * Works out which system-on-chip a device uses and what video heights and frame rates its decoders
 * are taken to handle, then decides whether a video must be re-encoded before it goes out. detect
 * joins build fields, system properties and /proc/cpuinfo into one string, scans PROFILES in order
 * for the first key it contains, copies that entry's limits into a ChipInfo, and caps both heights
 * at 1080 when RAM is under 2048 MB. getProfile runs detect once and keeps the result in
 * profileCache for every later caller, while fromJson rebuilds a ChipInfo from stored JSON.
 * planTranscode takes such a ChipInfo plus the source size, frame rate, codec and system decoder
 * limits and returns either a pass-through or a re-encode decision.
 */
package app.album;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import app.network.NetUtils;
import org.json.JSONObject;

/**
 * Holds only static members, so the abstract modifier just keeps the class from being
 * instantiated.
 */
public abstract class SocCaps {

    static final String TAG = "SocCaps";

    /**
     * Entries are scanned top to bottom and the first key found wins, so order matters. Longer
     * keys such as s905x5m, s905l3b and kirin9020 sit before shorter keys that are their prefixes,
     * and the vendor-only entries at the end are reached only when no specific model matched. A
     * hardware string holding both "qcom" and "sm8650" therefore resolves to the sm8650 entry, not
     * the vendor fallback.
     */
    public static final SocEntry[] PROFILES = {
            new SocEntry("sm8850", "骁龙 8 Elite Gen 5", 2160, 60, 2160, 60),
            new SocEntry("sm8750", "骁龙 8 Elite", 2160, 60, 2160, 60),
            new SocEntry("sm8650", "骁龙 8 Gen 3", 2160, 60, 2160, 60),
            new SocEntry("sm8635", "骁龙 8s Gen 3", 2160, 60, 2160, 60),
            new SocEntry("sm8550", "骁龙 8 Gen 2", 2160, 60, 2160, 60),
            new SocEntry("sm8475", "骁龙 8+ Gen 1", 2160, 60, 2160, 60),
            new SocEntry("sm8450", "骁龙 8 Gen 1", 2160, 60, 2160, 60),
            new SocEntry("sm8350", "骁龙 888", 2160, 60, 2160, 30),
            new SocEntry("sm8250", "骁龙 865 / 870", 2160, 60, 2160, 30),
            new SocEntry("sm8150", "骁龙 855", 2160, 60, 2160, 30),
            new SocEntry("pineapple", "骁龙 8 Gen 3", 2160, 60, 2160, 60),
            new SocEntry("kalama", "骁龙 8 Gen 2", 2160, 60, 2160, 60),
            new SocEntry("kailua", "骁龙 8 Gen 2", 2160, 60, 2160, 60),
            new SocEntry("waipio", "骁龙 8 Gen 1", 2160, 60, 2160, 60),
            new SocEntry("lahaina", "骁龙 888", 2160, 60, 2160, 30),
            new SocEntry("msmnile", "骁龙 855", 2160, 60, 2160, 30),
            new SocEntry("sm7675", "骁龙 7+ Gen 3", 2160, 60, 2160, 30),
            new SocEntry("sm7550", "骁龙 7 Gen 3", 2160, 60, 2160, 30),
            new SocEntry("sm7475", "骁龙 7+ Gen 2", 2160, 60, 2160, 30),
            new SocEntry("sm7450", "骁龙 7 Gen 1", 2160, 60, 2160, 30),
            new SocEntry("sm7435", "骁龙 7s Gen 2", 2160, 60, 2160, 30),
            new SocEntry("sm7350", "骁龙 780G", 2160, 60, 2160, 30),
            new SocEntry("sm7325", "骁龙 778G", 2160, 60, 2160, 30),
            new SocEntry("sm7250", "骁龙 765G / 768G", 2160, 30, 2160, 30),
            new SocEntry("sm7225", "骁龙 750G", 2160, 30, 1080, 30),
            new SocEntry("sm7150", "骁龙 730 / 730G", 2160, 30, 1080, 30),
            new SocEntry("sm7125", "骁龙 720G", 1080, 30, 1080, 30),
            new SocEntry("sm6375", "骁龙 695 / 6 Gen 1", 2160, 30, 1080, 30),
            new SocEntry("sm6350", "骁龙 690", 1080, 30, 1080, 30),
            new SocEntry("sm6250", "骁龙 4 系", 1080, 30, 1080, 30),
            new SocEntry("sdm845", "骁龙 845", 2160, 60, 2160, 30),
            new SocEntry("sdm835", "骁龙 835", 2160, 60, 2160, 30),
            new SocEntry("msm8998", "骁龙 835", 2160, 60, 2160, 30),
            new SocEntry("msm8996", "骁龙 820 / 821", 2160, 30, 1080, 30),
            new SocEntry("sdm710", "骁龙 710", 2160, 60, 2160, 30),
            new SocEntry("sdm670", "骁龙 670", 2160, 60, 2160, 30),
            new SocEntry("sdm712", "骁龙 712", 1080, 30, 1080, 30),
            new SocEntry("sdm660", "骁龙 660", 1080, 30, 1080, 30),
            new SocEntry("sdm636", "骁龙 636", 1080, 30, 1080, 30),
            new SocEntry("sdm630", "骁龙 630", 1080, 30, 1080, 30),
            new SocEntry("sdm632", "骁龙 632", 1080, 30, 1080, 30),
            new SocEntry("msm8953", "骁龙 625 / 626", 1080, 30, 1080, 30),
            new SocEntry("sdm625", "骁龙 625", 1080, 30, 1080, 30),
            new SocEntry("sdm450", "骁龙 450", 1080, 30, 1080, 30),
            new SocEntry("sdm439", "骁龙 439", 1080, 30, 1080, 30),
            new SocEntry("sdm429", "骁龙 429", 1080, 30, 1080, 30),
            new SocEntry("msm8940", "骁龙 435", 1080, 30, 1080, 30),
            new SocEntry("msm8917", "骁龙 425", 1080, 30, 1080, 30),
            new SocEntry("sm8735", "骁龙 8s Gen 4", 2160, 60, 2160, 60),
            new SocEntry("sm6450", "骁龙 6 Gen 1", 2160, 30, 1080, 30),
            new SocEntry("sm6115", "骁龙 662", 2160, 30, 1080, 30),
            new SocEntry("sm6125", "骁龙 665", 1080, 30, 1080, 30),
            new SocEntry("sm6150", "骁龙 675", 2160, 30, 1080, 30),
            new SocEntry("sm6225", "骁龙 680 / 685", 2160, 30, 1080, 30),
            new SocEntry("sm4250", "骁龙 460", 1080, 30, 1080, 30),
            new SocEntry("sm4350", "骁龙 480", 1080, 30, 1080, 30),
            new SocEntry("sm4375", "骁龙 4 Gen 1", 1080, 30, 1080, 30),
            new SocEntry("sm4450", "骁龙 4 Gen 2", 1080, 30, 1080, 30),
            new SocEntry("mt6993", "天玑 9500", 2160, 60, 2160, 60),
            new SocEntry("mt6991", "天玑 9400 / 9400+", 2160, 60, 2160, 60),
            new SocEntry("mt6989", "天玑 9300 / 9300+", 2160, 60, 2160, 60),
            new SocEntry("mt6985", "天玑 9200 / 9200+", 2160, 60, 2160, 60),
            new SocEntry("mt6983", "天玑 9000 / 9000+", 2160, 60, 2160, 30),
            new SocEntry("mt6899", "天玑 8550", 2160, 60, 2160, 30),
            new SocEntry("mt6897", "天玑 8300", 2160, 60, 2160, 30),
            new SocEntry("mt6895", "天玑 8100 / 8200", 2160, 60, 2160, 30),
            new SocEntry("mt6893", "天玑 1200", 2160, 60, 2160, 30),
            new SocEntry("mt6889", "天玑 1000+", 2160, 60, 1080, 30),
            new SocEntry("mt6835", "天玑 7300", 2160, 30, 1080, 30),
            new SocEntry("mt6833", "天玑 700 / 810 / 930", 1080, 30, 1080, 30),
            new SocEntry("mt6877", "天玑 900 / 920", 1080, 30, 1080, 30),
            new SocEntry("mt6875", "天玑 820", 2160, 30, 1080, 30),
            new SocEntry("mt6873", "天玑 800 / 800U", 2160, 30, 1080, 30),
            new SocEntry("mt6853", "天玑 720", 1080, 30, 1080, 30),
            new SocEntry("mt6789", "天玑 7050 / Helio G99", 1080, 30, 1080, 30),
            new SocEntry("mt6785", "Helio G95 / G90", 1080, 30, 1080, 30),
            new SocEntry("mt6781", "Helio G96", 1080, 30, 1080, 30),
            new SocEntry("mt6771", "Helio P60 / P70", 1080, 30, 1080, 30),
            new SocEntry("mt6779", "Helio P90", 1080, 30, 1080, 30),
            new SocEntry("mt6769", "Helio G85 / G88", 1080, 30, 1080, 30),
            new SocEntry("mt6768", "Helio G70 / G80", 1080, 30, 1080, 30),
            new SocEntry("mt6765", "Helio P35 / G25", 1080, 30, 1080, 30),
            new SocEntry("mt6763", "Helio P23", 1080, 30, 1080, 30),
            new SocEntry("mt6762", "Helio P22", 1080, 30, 1080, 30),
            new SocEntry("mt6757", "Helio P20 / P25", 1080, 30, 1080, 30),
            new SocEntry("mt6755", "Helio P10", 1080, 30, 1080, 30),
            new SocEntry("mt6750", "MT6750", 1080, 30, 1080, 30),
            new SocEntry("mt6739", "MT6739", 1080, 30, 1080, 30),
            new SocEntry("mt6737", "MT6737", 1080, 30, 1080, 30),
            new SocEntry("mt6797", "Helio X20 / X25", 1080, 30, 1080, 30),
            new SocEntry("mt6595", "Helio X10", 1080, 30, 1080, 30),
            new SocEntry("kirin9020", "麒麟 9020", 2160, 60, 2160, 60),
            new SocEntry("kirin9010", "麒麟 9010", 2160, 60, 2160, 60),
            new SocEntry("kirin9000", "麒麟 9000", 2160, 60, 2160, 60),
            new SocEntry("kirin990", "麒麟 990", 2160, 60, 2160, 30),
            new SocEntry("kirin985", "麒麟 985", 2160, 60, 2160, 30),
            new SocEntry("kirin980", "麒麟 980", 2160, 60, 2160, 30),
            new SocEntry("kirin820", "麒麟 820", 2160, 60, 2160, 30),
            new SocEntry("kirin810", "麒麟 810", 2160, 30, 1080, 30),
            new SocEntry("kirin970", "麒麟 970", 2160, 60, 2160, 30),
            new SocEntry("kirin960", "麒麟 960", 2160, 60, 1080, 30),
            new SocEntry("kirin955", "麒麟 955", 2160, 30, 1080, 30),
            new SocEntry("kirin950", "麒麟 950", 2160, 30, 1080, 30),
            new SocEntry("kirin710", "麒麟 710", 1080, 30, 1080, 30),
            new SocEntry("kirin659", "麒麟 659", 1080, 30, 1080, 30),
            new SocEntry("kirin650", "麒麟 650", 1080, 30, 1080, 30),
            new SocEntry("exynos2600", "三星 Exynos 2600", 2160, 60, 2160, 60),
            new SocEntry("exynos2500", "三星 Exynos 2500", 2160, 60, 2160, 60),
            new SocEntry("exynos2400", "三星 Exynos 2400", 2160, 60, 2160, 60),
            new SocEntry("exynos2200", "三星 Exynos 2200", 2160, 60, 2160, 30),
            new SocEntry("exynos2100", "三星 Exynos 2100", 2160, 60, 2160, 30),
            new SocEntry("exynos1480", "三星 Exynos 1480", 2160, 60, 2160, 30),
            new SocEntry("exynos1380", "三星 Exynos 1380", 2160, 60, 1080, 30),
            new SocEntry("exynos1280", "三星 Exynos 1280", 2160, 30, 1080, 30),
            new SocEntry("exynos1080", "三星 Exynos 1080", 2160, 60, 2160, 30),
            new SocEntry("exynos990", "三星 Exynos 990", 2160, 60, 2160, 30),
            new SocEntry("exynos9825", "三星 Exynos 9825", 2160, 60, 2160, 30),
            new SocEntry("exynos9820", "三星 Exynos 9820", 2160, 60, 2160, 30),
            new SocEntry("exynos9810", "三星 Exynos 9810", 2160, 60, 2160, 30),
            new SocEntry("exynos8895", "三星 Exynos 8895", 2160, 60, 1080, 30),
            new SocEntry("exynos8890", "三星 Exynos 8890", 2160, 30, 1080, 30),
            new SocEntry("exynos9611", "三星 Exynos 9611", 1080, 30, 1080, 30),
            new SocEntry("exynos7885", "三星 Exynos 7885", 1080, 30, 1080, 30),
            new SocEntry("gs101", "Google Tensor", 2160, 60, 2160, 30),
            new SocEntry("gs201", "Google Tensor G2", 2160, 60, 2160, 30),
            new SocEntry("zuma", "Google Tensor G3", 2160, 60, 2160, 60),
            new SocEntry("ripcurrent", "Google Tensor G4", 2160, 60, 2160, 60),
            new SocEntry("laguna", "Google Tensor G5", 2160, 60, 2160, 60),
            new SocEntry("xring", "小米玄戒 O1", 2160, 60, 2160, 60),
            new SocEntry("ums9230", "展锐 唐古拉 T760", 2160, 30, 1080, 30),
            new SocEntry("ums9620", "展锐 唐古拉 T820", 2160, 30, 1080, 30),
            new SocEntry("ums512", "展锐 唐古拉 T610", 1080, 30, 1080, 30),
            new SocEntry("ums312", "展锐 唐古拉 T310", 1080, 30, 1080, 30),
            new SocEntry("sc9863", "展锐 SC9863A", 1080, 30, 1080, 30),
            new SocEntry("sc9832", "展锐 SC9832E", 1080, 30, 1080, 30),
            new SocEntry("mt9669", "联发科 MT9669", 2160, 60, 2160, 30),
            new SocEntry("mt9666", "联发科 MT9666", 2160, 60, 2160, 30),
            new SocEntry("mt9652", "联发科 MT9652", 2160, 60, 2160, 30),
            new SocEntry("mt9621", "联发科 MT9621", 2160, 30, 1080, 30),
            new SocEntry("mt9255", "联发科 MT9255", 1080, 30, 1080, 30),
            new SocEntry("mt9256", "联发科 MT9256", 1080, 30, 1080, 30),
            new SocEntry("6a848", "晨星 MStar 6A848", 2160, 60, 2160, 30),
            new SocEntry("6a838", "晨星 MStar 6A838", 2160, 60, 2160, 30),
            new SocEntry("6a938", "晨星 MStar 6A938", 2160, 60, 2160, 30),
            new SocEntry("6a908", "晨星 MStar 6A908", 1080, 30, 1080, 30),
            new SocEntry("6a628", "晨星 MStar 6A628", 1080, 30, 1080, 30),
            new SocEntry("6a608", "晨星 MStar 6A608", 1080, 30, 1080, 30),
            new SocEntry("t972", "晶晨 T972", 2160, 60, 2160, 30),
            new SocEntry("t982", "晶晨 T982", 2160, 60, 2160, 30),
            new SocEntry("t950", "晶晨 T950", 2160, 60, 2160, 30),
            new SocEntry("t968", "晶晨 T968", 2160, 30, 1080, 30),
            new SocEntry("t962", "晶晨 T962", 2160, 30, 1080, 30),
            new SocEntry("ssu9386", "星宸 SSU9386", 2160, 30, 1080, 30),
            new SocEntry("ssd222", "星宸 SSD222", 1080, 30, 1080, 30),
            new SocEntry("ssd202", "星宸 SSD202", 1080, 30, 1080, 30),
            new SocEntry("s905x5m", "晶晨 S905X5M", 2160, 60, 2160, 30),
            new SocEntry("s905a", "晶晨 S905X5M", 2160, 60, 2160, 30),
            new SocEntry("x5m", "晶晨 S905X5M", 2160, 60, 2160, 30),
            new SocEntry("s905x5", "晶晨 S905X5", 2160, 60, 2160, 30),
            new SocEntry("s905x4", "晶晨 S905X4", 2160, 60, 2160, 30),
            new SocEntry("s905y4", "晶晨 S905Y4", 2160, 30, 1080, 30),
            new SocEntry("sc2", "晶晨 S905X4", 2160, 60, 2160, 30),
            new SocEntry("s905x3", "晶晨 S905X3", 2160, 60, 2160, 30),
            new SocEntry("s905d3", "晶晨 S905D3", 2160, 60, 2160, 30),
            new SocEntry("sm1", "晶晨 S905X3", 2160, 60, 2160, 30),
            new SocEntry("s905x2", "晶晨 S905X2", 2160, 60, 2160, 30),
            new SocEntry("s905y2", "晶晨 S905Y2", 2160, 30, 1080, 30),
            new SocEntry("g12a", "晶晨 S905X2", 2160, 60, 2160, 30),
            new SocEntry("s905w2", "晶晨 S905W2", 2160, 30, 1080, 30),
            new SocEntry("s905w", "晶晨 S905W", 2160, 30, 1080, 30),
            new SocEntry("s905l3b", "晶晨 S905L3B", 2160, 30, 1080, 30),
            new SocEntry("s905l3a", "晶晨 S905L3A", 2160, 30, 1080, 30),
            new SocEntry("s905l3", "晶晨 S905L3", 2160, 30, 1080, 30),
            new SocEntry("s905l2", "晶晨 S905L2", 2160, 30, 1080, 30),
            new SocEntry("s905l", "晶晨 S905L", 2160, 30, 1080, 30),
            new SocEntry("s905d", "晶晨 S905D", 2160, 60, 2160, 30),
            new SocEntry("s922", "晶晨 S922X", 2160, 60, 2160, 30),
            new SocEntry("a311d", "晶晨 A311D", 2160, 60, 2160, 30),
            new SocEntry("g12b", "晶晨 S922X", 2160, 60, 2160, 30),
            new SocEntry("s912", "晶晨 S912", 2160, 60, 2160, 30),
            new SocEntry("gxm", "晶晨 S912", 2160, 60, 2160, 30),
            new SocEntry("s905", "晶晨 S905", 2160, 60, 2160, 30),
            new SocEntry("gxl", "晶晨 S905", 2160, 60, 2160, 30),
            new SocEntry("s812", "晶晨 S812", 1080, 30, 1080, 30),
            new SocEntry("s805", "晶晨 S805", 1080, 30, 1080, 30),
            new SocEntry("meson8", "晶晨 S805", 1080, 30, 1080, 30),
            new SocEntry("mt8693", "联发科 MT8693", 2160, 60, 2160, 30),
            new SocEntry("mt5895", "联发科 MT5895", 2160, 60, 2160, 30),
            new SocEntry("mt5893", "联发科 MT5893", 2160, 60, 2160, 30),
            new SocEntry("mt5891", "联发科 MT5891", 2160, 60, 2160, 30),
            new SocEntry("mt5880", "联发科 MT5880", 2160, 60, 2160, 30),
            new SocEntry("mt5599", "联发科 MT5599", 2160, 60, 2160, 30),
            new SocEntry("mt5596", "联发科 MT5596", 2160, 60, 2160, 30),
            new SocEntry("mt5595", "联发科 MT5595", 2160, 60, 2160, 30),
            new SocEntry("mt8173", "联发科 MT8173", 2160, 30, 1080, 30),
            new SocEntry("mt8176", "联发科 MT8176", 2160, 30, 1080, 30),
            new SocEntry("mt8163", "联发科 MT8163", 1080, 30, 1080, 30),
            new SocEntry("rk3566", "瑞芯微 RK3566", 2160, 60, 2160, 30),
            new SocEntry("rk3568", "瑞芯微 RK3568", 2160, 60, 2160, 30),
            new SocEntry("rk3399", "瑞芯微 RK3399", 2160, 60, 2160, 30),
            new SocEntry("rk3328", "瑞芯微 RK3328", 2160, 60, 2160, 30),
            new SocEntry("rk3229", "瑞芯微 RK3229", 2160, 30, 1080, 30),
            new SocEntry("rk3228", "瑞芯微 RK3228", 2160, 30, 1080, 30),
            new SocEntry("hi3798", "海思 Hi3798", 2160, 60, 2160, 30),
            new SocEntry("hi3751", "海思 Hi3751", 2160, 60, 2160, 30),
            new SocEntry("hi3796", "海思 Hi3796", 1080, 30, 1080, 30),
            new SocEntry("h616", "全志 H616", 2160, 60, 2160, 30),
            new SocEntry("h6", "全志 H6", 2160, 60, 2160, 30),
            new SocEntry("h313", "全志 H313", 2160, 30, 1080, 30),
            new SocEntry("h700", "全志 H700", 2160, 30, 1080, 30),
            new SocEntry("h713", "全志 H713", 1080, 30, 1080, 30),
            new SocEntry("a64", "全志 A64", 1080, 30, 1080, 30),
            new SocEntry("qualcomm", "高通骁龙（型号未详）", 1080, 30, 1080, 30),
            new SocEntry("qcom", "高通骁龙（型号未详）", 1080, 30, 1080, 30),
            new SocEntry("mediatek", "联发科（型号未详）", 1080, 30, 1080, 30),
            new SocEntry("mtk", "联发科（型号未详）", 1080, 30, 1080, 30),
            new SocEntry("hisilicon", "海思（型号未详）", 1080, 30, 1080, 30),
            new SocEntry("samsung", "三星（型号未详）", 1080, 30, 1080, 30),
            new SocEntry("exynos", "三星 Exynos（型号未详）", 1080, 30, 1080, 30),
            new SocEntry("amlogic", "晶晨（型号未详）", 1080, 30, 1080, 30),
            new SocEntry("meson", "晶晨（型号未详）", 1080, 30, 1080, 30),
            new SocEntry("rockchip", "瑞芯微（型号未详）", 1080, 30, 1080, 30),
            new SocEntry("allwinner", "全志（型号未详）", 1080, 30, 1080, 30),
            new SocEntry("mstar", "晨星 MStar（型号未详）", 1080, 30, 1080, 30),
            new SocEntry("sigmastar", "星宸（型号未详）", 1080, 30, 1080, 30),
            new SocEntry("sprd", "展锐（型号未详）", 1080, 30, 1080, 30),
            new SocEntry("unisoc", "展锐（型号未详）", 1080, 30, 1080, 30),
            new SocEntry("google", "Google（型号未详）", 1080, 30, 1080, 30),
            new SocEntry("tensor", "Google Tensor（型号未详）", 1080, 30, 1080, 30),
    };

    // 短名容易误伤 (h6 命中 sh612 之类), 这些只允许精确标识符匹配
    public static final HashSet<String> SHORT_NAMES = new HashSet<>(Arrays.asList(
            "s905", "gxl", "gxm", "sm1", "sc2", "g12a", "g12b"));

    /**
     * Written once under the class lock in getProfile. Being volatile lets the unlocked fast-path
     * read there see a fully published ChipInfo.
     */
    public static volatile ChipInfo profileCache = null;

    /**
     * Threshold in megabytes, compared against ChipInfo.ramMb after detect divides totalMem by
     * 1024*1024.
     */
    private static final int RAM_TIGHT = 2048;

    /**
     * Reads a system property through reflection, since android.os.SystemProperties is not public
     * API. The getter is called with "" as its default. Any failure, or a non-String result, gives
     * "" so callers only ever need an empty check.
     */
    public static String safeProp(String n) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("get", String.class, String.class);
            Object r = m.invoke(null, n, "");
            return r instanceof String ? (String) r : "";
        } catch (Throwable th) {
            // 读不到就当空
        }
        return "";
    }

    /**
     * Picks the first non-empty value from ro.soc.model, then Build.SOC_MODEL, then
     * ro.board.platform, then Build.BOARD. The result is trimmed, and "" is returned when nothing
     * usable is found or the value is "unknown" in any case.
     */
    public static String getSocModel() {
        String m = safeProp("ro.soc.model");
        // Build.SOC_MODEL exists only from API 31. The try guards against the field read failing
        // on builds that do not provide it.
        if (TextUtils.isEmpty(m) && Build.VERSION.SDK_INT >= 31) {
            try {
                // Build.UNKNOWN is mapped to "" so that the next fallback is tried rather than
                // stopping on a placeholder value.
                m = Build.UNKNOWN.equals(Build.SOC_MODEL) ? "" : Build.SOC_MODEL;
            } catch (Throwable ignore) {
            }
        }
        if (TextUtils.isEmpty(m)) m = safeProp("ro.board.platform");
        if (TextUtils.isEmpty(m)) m = Build.BOARD;
        if (TextUtils.isEmpty(m)) return "";
        String s = m.trim();
        // Trimming can leave an empty string, and a property may hold the literal "unknown". Both
        // count as no model, so callers get "" and not a meaningless name.
        if (s.length() == 0 || "unknown".equalsIgnoreCase(s)) return "";
        return s;
    }

    /**
     * Appends p to b with a single space separator, skipping null or empty parts so the joined
     * string never has doubled or leading spaces.
     */
    public static void appendPart(String p, StringBuilder b) {
        if (TextUtils.isEmpty(p)) return;
        if (b.length() > 0) b.append(' ');
        b.append(p);
    }

    /**
     * Builds one space-separated string from every source that might name the chip: Build fields,
     * SoC fields on API 31+, six system properties and one /proc/cpuinfo value. detect lowercases
     * it and searches it for PROFILES keys, so a source added here widens matching. Duplicated
     * values are harmless because only containment is tested.
     */
    public static String collectHardwareInfo() {
        StringBuilder bld = new StringBuilder();
        appendPart(Build.HARDWARE, bld);
        appendPart(Build.BOARD, bld);
        appendPart(Build.DEVICE, bld);
        appendPart(Build.MODEL, bld);
        appendPart(Build.PRODUCT, bld);
        // SOC_MODEL and SOC_MANUFACTURER are read only on API 31+, and the try keeps a failed
        // field read from dropping the rest of the string.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                appendPart(Build.SOC_MODEL, bld);
                appendPart(Build.SOC_MANUFACTURER, bld);
            } catch (Throwable ignore) {
            }
        }
        appendPart(safeProp("ro.board.platform"), bld);
        appendPart(safeProp("ro.product.board"), bld);
        appendPart(safeProp("ro.hardware"), bld);
        appendPart(safeProp("ro.soc.model"), bld);
        appendPart(safeProp("ro.soc.manufacturer"), bld);
        appendPart(safeProp("ro.mediatek.platform"), bld);
        // 读 /proc/cpuinfo
        String hwRev = "";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String ln;
            int n = 0;
            // At most 200 lines are examined, because n is compared before it increments. This
            // bounds the work on devices whose cpuinfo lists many per-core blocks.
            while ((ln = br.readLine()) != null && n++ < 200) {
                int i = ln.indexOf(':');
                // Skips lines with no colon, a colon in first position (empty key) or a colon as
                // the last character (empty value). The substring calls below then always have at
                // least one character after the colon.
                if (i <= 0 || i >= ln.length() - 1) continue;
                String k = ln.substring(0, i).trim();
                // Only the first of Hardware, Hardware Revision or Model with a real value is
                // kept. On a line "Hardware : Qualcomm Technologies, Inc SM8250", for example, the
                // value "Qualcomm Technologies, Inc SM8250" is stored and the loop ends.
                if ("Hardware".equalsIgnoreCase(k) || "Hardware Revision".equalsIgnoreCase(k) || "Model".equalsIgnoreCase(k)) {
                    String v = ln.substring(i + 1).trim();
                    if (!TextUtils.isEmpty(v) && !"unknown".equalsIgnoreCase(v)) {
                        hwRev = v;
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            // Any read error discards a partial result, so nothing from cpuinfo is appended.
            hwRev = "";
        } finally {
            // Closing happens in finally so the file handle is released on the early break and on
            // errors alike. A failing close is ignored.
            if (br != null) try {
                br.close();
            } catch (Throwable ignore) {
            }
        }
        appendPart(hwRev, bld);
        return bld.toString();
    }

    /**
     * Returns true when needle occurs in hay with no letter or digit right before or right after
     * it. Each hit that fails this test resumes the search one character later. For hay "sh612 h6"
     * and needle "h6", the hit at index 1 is rejected because 's' precedes it, and the hit at
     * index 6 passes because a space precedes it and the string ends after it. Both arguments must
     * be non-null.
     */
    public static boolean containsToken(String hay, String needle) {
        int idx = 0;
        while (true) {
            idx = hay.indexOf(needle, idx);
            if (idx < 0) return false;
            boolean leftOk = idx == 0 || !Character.isLetterOrDigit(hay.charAt(idx - 1));
            int rightEnd = idx + needle.length();
            boolean rightOk = rightEnd >= hay.length() || !Character.isLetterOrDigit(hay.charAt(rightEnd));
            if (leftOk && rightOk) return true;
            idx++;
        }
    }

    /**
     * Never returns null. If anything throws, the ChipInfo is returned with whatever fields were
     * set before the failure. Steps run in order: hardware string, RAM, profile scan, fallback
     * naming, then the low-memory cap.
     */
    public static ChipInfo detect(Context ctx) {
        ChipInfo ci = new ChipInfo();
        try {
            ci.hardwareInfo = collectHardwareInfo();
            // totalMb stays 0 when ctx is null or memory info is unavailable. A zero later
            // disables the low-memory cap.
            long totalMb = 0;
            if (ctx != null) {
                try {
                    ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                        am.getMemoryInfo(mi);
                        // Converts bytes to whole megabytes by integer division. For example,
                        // 1,900,000,000 bytes gives 1811 MB, which is under RAM_TIGHT.
                        if (mi.totalMem > 0) totalMb = mi.totalMem / (1024L * 1024L);
                    }
                } catch (Throwable ignore) {
                }
            }
            ci.ramMb = totalMb;
            // Keys in PROFILES are all lowercase, so the hardware string is lowercased with
            // Locale.US to avoid locale-specific case rules.
            String raw = ci.hardwareInfo.toLowerCase(Locale.US);
            String rawN = "";
            if (!TextUtils.isEmpty(raw)) {
                // rawN is raw with spaces and the listed punctuation removed. A hardware string
                // such as "Kirin 9000" becomes "kirin9000" and then matches a key that raw alone
                // would miss.
                StringBuilder ns = new StringBuilder(raw.length());
                for (int i = 0; i < raw.length(); i++) {
                    char c = raw.charAt(i);
                    if (c == ' ' || c == '-' || c == '_' || c == '/' || c == '\\' || c == '(' || c == ')' || c == ':' || c == '+')
                        continue;
                    ns.append(c);
                }
                rawN = ns.toString();
            }
            for (SocEntry p : PROFILES) {
                String k = p.key;
                String n = p.name;
                // Plain substring test against both forms of the string. Short keys get an extra
                // check on the next line.
                boolean hit = raw.contains(k) || rawN.contains(k);
                // A key of three characters or fewer, or one listed in SHORT_NAMES, counts only as
                // a whole token in raw or rawN. This stops "h6" from matching inside "sh612".
                if (hit && (k.length() <= 3 || SHORT_NAMES.contains(k))
                        && !containsToken(raw, k) && !containsToken(rawN, k)) {
                    hit = false;
                }
                if (!hit) continue;
                // The name is set before the vendor-only check, so a vendor-only hit still reports
                // at least the vendor.
                ci.chipName = n;
                // Vendor-only entries leave profileMatched false and the limits untouched, so
                // planTranscode treats the chip as unknown. vendorOnlyMatch is the flag fromJson reads
                // from "vendorOnly".
                if (n.contains("型号未详")) {
                    // Stops at the first vendor-only entry without copying its limits. The heights
                    // and frame rates keep whatever values the ChipInfo already had, and
                    // profileMatched stays false.
                    ci.vendorOnlyMatch = true;          // 只认出厂商, 具体型号未收录
                    String socModel = getSocModel();
                    // The model reported by getSocModel is inserted into the name only when it is
                    // not already part of it, so the name shows the unlisted model next to the
                    // vendor.
                    if (!TextUtils.isEmpty(socModel) && !n.contains(socModel)) {
                        ci.chipName = n.replace("（型号未详）", " " + socModel + "（未收录）");
                    }
                    break;
                }
                // Only a specific PROFILES entry reaches this point. profileMatched is therefore
                // the one flag planTranscode uses to decide whether the chip limits below can be
                // trusted.
                ci.profileMatched = true;
                ci.hevcMaxHeight = p.hevcMaxH;
                ci.hevcFps = p.hevcFps;
                ci.avcMaxHeight = p.avcMaxH;
                ci.h264Fps = p.avcFps;
                break;
            }
            // When no entry matched at all, the name comes from getSocModel with the unlisted
            // marker added. If that is empty too, chipName keeps its existing value.
            if (!ci.profileMatched && !ci.vendorOnlyMatch) {
                // 没命中任何 profile, 用 getSocModel 取引导名
                String sm = getSocModel();
                if (!TextUtils.isEmpty(sm)) ci.chipName = sm + "（未收录）";
            }
            // 内存不足 2G 时两种编码都限到 1080p
            if (ci.ramMb > 0 && ci.ramMb < RAM_TIGHT && (ci.hevcMaxHeight > 1080 || ci.avcMaxHeight > 1080)) {
                // Reached only when RAM is known and under 2048 MB and at least one height is
                // above 1080. Both heights are then lowered to 1080, and memoryTight records that
                // the limits were cut by RAM and not taken from the profile.
                ci.hevcMaxHeight = 1080;
                ci.avcMaxHeight = 1080;
                ci.memoryTight = true;
            }
            // Logs the summary together with the raw hardware string, which helps when working out
            // why a device matched a given entry.
            Log.i(TAG, "profile " + ci.describe() + " matched=" + ci.profileMatched
                    + " raw=" + ci.hardwareInfo);
        } catch (Throwable e) {
            // Failures are logged and swallowed, so getProfile still caches a usable, if partial,
            // ChipInfo.
            Log.w(TAG, "detect failed, fallback 1080p", e);
        }
        return ci;
    }

    /**
     * The JSON keys differ from the field names: matched → profileMatched, vendorOnly → vendorOnlyMatch,
     * hevcMaxH → hevcMaxHeight, avcMaxH → avcMaxHeight, ramCapped → memoryTight. A missing key gives 1080,
     * 30 fps or false. A null object leaves a fresh ChipInfo.
     * The keys name and avcFps fill chipName and h264Fps.
     */
    public static ChipInfo fromJson(JSONObject o) {
        // A fresh ChipInfo is created before the try, so a null o, which throws on the first opt
        // call, still returns a non-null result.
        ChipInfo ci = new ChipInfo();
        try {
            // Each opt call falls back to its default when the key is missing, so any subset of
            // keys in the JSON is accepted.
            ci.chipName = o.optString("name", "未知芯片");
            ci.profileMatched = o.optBoolean("matched", false);
            ci.vendorOnlyMatch = o.optBoolean("vendorOnly", false);
            ci.hevcMaxHeight = o.optInt("hevcMaxH", 1080);
            ci.hevcFps = o.optInt("hevcFps", 30);
            ci.avcMaxHeight = o.optInt("avcMaxH", 1080);
            ci.h264Fps = o.optInt("avcFps", 30);
            ci.ramMb = o.optLong("ramMb", 0L);
            ci.memoryTight = o.optBoolean("ramCapped", false);
        } catch (Throwable ignore) {
        }
        return ci;
    }

    /**
     * The result is TranscodeDecision.reencode with a target short side when the video should be re-encoded. It
     * is TranscodeDecision.passThrough with only a message when the video goes out unchanged, as the messages
     * state. The checks run in a fixed order: unreadable size, within 1080p, system decoder
     * limits, chip height, 4K frame rate and user marks, then above 4K.
     */
    public static TranscodeDecision planTranscode(ChipInfo ci, int srcW, int srcH,
                                           int srcFps, String codec,
                                           int maxW, int maxH) {
        // A missing or invalid size is handled before anything else. It always re-encodes with a
        // 1080 target, whatever the chip can do.
        if (srcW <= 0 || srcH <= 0) {
            return TranscodeDecision.reencode(1080, "读不出视频分辨率，稳妥起见先压一遍");
        }
        // The codec test is a case-insensitive substring check for "hevc". Any other string, or
        // null, is treated as H.264 and uses the AVC limits.
        boolean hevc = codec != null && codec.toLowerCase(Locale.US).contains("hevc");
        String codecName = hevc ? "HEVC" : "H.264";
        // Orientation is ignored by comparing the long and short sides. A 1080x1920 portrait clip
        // is therefore handled the same way as a 1920x1080 one.
        int mainSide = Math.max(srcW, srcH);
        int shortSide = Math.min(srcW, srcH);
        // An unknown frame rate is taken as 30, so it passes the 4K frame-rate check whenever the
        // chip allows 30 or more.
        if (srcFps <= 0) srcFps = 30;

        // 1080p 以内直接原样传
        if (mainSide <= 1920 && shortSide <= 1088) {
            // The short-side bound is 1088 and not 1080, so a 1920x1088 clip still passes through
            // unchanged.
            return TranscodeDecision.passThrough(mainSide + "x" + shortSide + " 在 1080p 以内，直接原样传");
        }

        // 系统明说这台解不到, 先于 chip 表判断
        if (maxW > 0 && maxH > 0 && (mainSide > maxW || shortSide > maxH)) {
            // Runs only when both system limits are positive. It comes before the chip checks
            // because the decoder's own report overrides the table, so a 3840x2160 clip on a
            // system reporting 1920x1080 is re-encoded even if the chip entry allows 2160.
            return TranscodeDecision.reencode(1080, "系统报告这台机器最大只能解 " + maxW + "x" + maxH
                    + "，这个视频是 " + mainSide + "x" + shortSide);
        }

        // Chooses the height and frame-rate limits that match the codec detected above.
        int chipMaxH = hevc ? ci.hevcMaxHeight : ci.avcMaxHeight;
        int chipMaxFps = hevc ? ci.hevcFps : ci.h264Fps;
        // profileMatched is true only when a concrete PROFILES entry matched. For vendor-only or
        // unmatched chips the height and frame-rate checks below are skipped whatever the codec.
        boolean chipMatched = ci.profileMatched;

        // Height check against the chip table, used only when a specific profile matched. For
        // example, a 2560x1440 H.264 clip on a chip with avcMaxHeight 1080 has a short side of
        // 1440, which is above 1080, so it is re-encoded.
        if (chipMatched && chipMaxH < shortSide) {
            // Any limit of 1080 or less still targets 1080, so the target is never below 1080p.
            if (chipMaxH <= 1080) {
                return TranscodeDecision.reencode(1080, ci.chipName + " 的 " + codecName
                        + " 只支持到 1080p，这个视频是 " + mainSide + "x" + shortSide);
            }
            // For limits above 1080 the target is the chip's own limit. For example, a 4320-high
            // clip on a chip allowing 2160 gets a 2160 target.
            return TranscodeDecision.reencode(chipMaxH, ci.chipName + " 最高只解到 " + chipMaxH
                    + "p，这个视频是 " + shortSide + "p");
        }

        // 4K, 但 FPS 超了 -> 救一手 1080p。 chip 没收录信息的没法预判
        if (mainSide <= 3840 && shortSide <= 2160) {
            // Within 4K and under the height limit, a frame rate above the chip's limit sends the
            // clip to 1080. For example, a 60 fps 4K clip on a chip with a 30 fps limit is
            // re-encoded.
            if (chipMatched && srcFps > chipMaxFps) {
                return TranscodeDecision.reencode(1080, ci.chipName + " 的 " + codecName + " 解 4K 最高 "
                        + chipMaxFps + " 帧，这个视频是 " + srcFps + " 帧，压到 1080p 才稳");
            }
            // 检查用户标记过会卡的编码和分辨率
            String grayKey = (hevc ? "hevc_" : "h264_") + Math.max(mainSide, shortSide) + "x" + Math.min(mainSide, shortSide);
            // The key, for example "hevc_3840x2160", is looked up as a substring of the stored
            // preference "cast_soc_degraded", with "" as the fallback, so a user mark forces
            // re-encoding even on a matched chip.
            if (!TextUtils.isEmpty(grayKey)) {
                String grayList = NetUtils.getPrefString("cast_soc_degraded", "");
                if (grayList != null && grayList.contains(grayKey)) {
                    return TranscodeDecision.reencode(1080, "你标记过这类视频在这台机器上会卡，所以压一下");
                }
            }
            // Unmatched or vendor-only chips reach this point only after the system limits allowed
            // the size, so the clip passes through with a message pointing to the setting for
            // marking it as degraded.
            if (!ci.profileMatched) {
                return TranscodeDecision.passThrough(mainSide + "x" + shortSide + " " + codecName + " "
                        + srcFps + " 帧，系统说能解，先原样传（卡的话可以在投屏设置里标记降级）");
            }
            // Matched chip, size and frame rate within its limits, and no user mark, so the clip
            // passes through unchanged.
            return TranscodeDecision.passThrough(mainSide + "x" + shortSide + " " + codecName + " "
                    + srcFps + " 帧，" + ci.chipName + " 能硬解，原样传");
        }

        // 超过 4K
        // The short side is cut so that the long side, too, fits in 3840x2160.
        return TranscodeDecision.reencode(Math.min(2160, shortSide * 3840 / mainSide), "视频是 " + mainSide + "x" + shortSide + "，超过 4K，压到 4K");
    }

    /**
     * Lazy single initialisation through double-checked locking on the volatile profileCache. Only
     * the first caller's ctx reaches detect, and later calls return the cached object without
     * looking at their argument. Because detect never returns null, the slow path runs at most
     * once.
     */
    public static ChipInfo getProfile(Context ctx) {
        // The field is read once into a local so the fast path returns the same object it checked
        // against null.
        ChipInfo c = profileCache;
        if (c != null) return c;
        synchronized (SocCaps.class) {
            // Checked again under the lock so that threads which all saw null do not each run
            // detect.
            if (profileCache == null) profileCache = detect(ctx);
            return profileCache;
        }
    }

}
