/*
 * Runs a device self-test in four steps: device facts, video decoding ability, a trial decode of a
 * large local photo, and a final low, mid or high tier. Each probe method writes the public result
 * fields and adds notes to reasons, and decideTier reads those fields, so it has to run after the
 * probes. showStep reports progress while active is true, and showResult saves the tier to
 * settings and a JSON copy to two files. startProbe resets the shared state and starts the run on
 * a new daemon thread named etv-cap.
 */
package com.quavolix.partner.tools;

import app.text.StringUtils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavolix.partner.R;

import app.album.PhotoLoader;
import app.album.MediaPrep;
import app.album.CodecCaps;

import app.apps.DeviceCapClickListener;
import app.apps.DeviceCapRunnable;
import app.apps.TaskRunnable;

import app.focus.FocusHelper;

import app.ui.callbacks.UiUtils;

import java.util.ArrayList;

/**
 * 设备体检：依次查看设备情况、播放能力、照片打开，分出低/中/高档，
 * 档位存进设置（mirror_tier），结果另存为 cap_result.json。
 *
 * intent 参数 force_tier 可强制档位（low / mid / high），
 * autostart 决定结果显示后走哪条后续流程。
 *
 *  第一步 设备情况：型号/芯片/内存/CPU 核数
 *  第二步 播放能力：最大画面/高清格式/解码通道数
 *  第三步 照片打开：逐档试解码一张大照片
 *  第四步 检测结果：定出低/中/高档，说明对应的体验，档位存下来
 */
public class DeviceCapActivity extends AppCompatActivity {

    public TextView titleView, detailView, hintView;
    public ProgressBar progressBar;
    public View panelView;
    /**
     * Volatile, so the false written in onDestroy is visible to other threads that call showStep.
     * Once it is false, showStep posts nothing more.
     */
    public volatile boolean active = true;
    public Thread worker;

    /**
     * Results of the current run. startProbe resets most of them, probeDevice, probePlayback and
     * probeImage fill them in, and decideTier and saveResult read them. Zero or an empty string
     * means the value was not read.
     */
    public String model = "", board = "";
    public int sdkInt = 0;
    public long totalMemMb = 0;
    public int heapMb = 0;
    public int cores = 0;
    public String h264Max = "", hevcMax = "";
    public int hwDecoderCount = 0;
    public boolean imageDecodable = false;
    public int maxImagePx = 0;
    public long imageDecodeMs = 0;

    /**
     * Null, or a maxTier of 0, means playback ability is unknown. decideTier then falls back to
     * tier 1, and the capability notes and the HEVC score point are left out.
     */
    public CodecCaps capability;
    /**
     * Untyped list that holds only Strings: notes on downgrades and failed reads. saveResult casts
     * each element to String and skips nulls.
     */
    public final ArrayList reasons = new ArrayList();

    /** 1 低 / 2 中 / 3 高  */
    public int tier = 1;
    /** 细分分值，写进日志 */
    public int score = 0;
    /** 测试指令里的强制档位（low / mid / high），null 表示按真测。 */
    public String forcedTier = null;
    /** intent 参数 autostart */
    public boolean autoStart = false;

    /**
     * Picks the image with the largest pixel area under a few public folders, or returns null if
     * none can be read. If getPublicDir throws, the folders added before it are still scanned.
     */
    public static String findProbeImage() {
        java.util.ArrayList dirs = new java.util.ArrayList();
        try {
            java.io.File sd = android.os.Environment.getExternalStorageDirectory();
            dirs.add(new java.io.File(sd, "DCIM"));
            dirs.add(new java.io.File(sd, "DCIM/Camera"));
            dirs.add(new java.io.File(sd, "Pictures"));
            dirs.add(new java.io.File(sd, "Download"));
            dirs.add(app.transfer.FileStore.getPublicDir());
        } catch (Throwable t) { android.util.Log.w("EtvCap", "dirs", t); }
        String best = null;
        long bestScore = 0;
        int scanned = 0;
        for (java.util.Iterator it = dirs.iterator(); it.hasNext(); ) {
            java.io.File d = (java.io.File) it.next();
            if (d == null || !d.isDirectory()) continue;
            // Each folder gives at most 40 image files, taken from the folder itself and one level
            // of subfolders.
            java.util.ArrayList files = listImages(d, 2, 40);
            for (java.util.Iterator fit = files.iterator(); fit.hasNext(); ) {
                java.io.File f = (java.io.File) fit.next();
                // Stops after 120 candidate files across all folders, so a large gallery cannot
                // stall the probe.
                if (scanned++ >= 120) break;
                long s = 0;
                try {
                    android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    android.graphics.BitmapFactory.decodeFile(f.getAbsolutePath(), o);
                    // With inJustDecodeBounds only the header is read and no pixels are allocated.
                    // The long cast keeps large sizes from overflowing: 40000 × 60000 = 2.4e9 is
                    // above the int maximum. A failed read leaves -1 × -1, which scores 0.
                    if (o.outWidth > 0 && o.outHeight > 0) s = (long) o.outWidth * o.outHeight;
                } catch (Throwable ignore) { }
                // A strict comparison, so the first file of the largest area wins. A file that
                // failed to read scores 0 and is never chosen.
                if (s > bestScore) { bestScore = s; best = f.getAbsolutePath(); }
            }
            // Without this check the outer loop would go on into the next folder after the inner
            // loop stopped at the cap.
            if (scanned >= 120) break;
        }
        if (best != null) android.util.Log.i("EtvCap", "probe image " + best + " " + bestScore);
        return best;
    }

    /**
     * Recursive listing by file extension only. depth 2 means the folder plus one level of
     * subfolders, and limit caps the total across the recursion.
     */
    public static java.util.ArrayList listImages(java.io.File d, int depth, int limit) {
        java.util.ArrayList out = new java.util.ArrayList();
        try {
            java.io.File[] list = d.listFiles();
            // listFiles gives null for an unreadable folder or an I/O error, which yields an empty
            // list.
            if (list == null) return out;
            for (int i = 0; i < list.length; i++) {
                if (out.size() >= limit) break;
                java.io.File f = list[i];
                if (f == null) continue;
                if (f.isDirectory()) {
                    // The remaining room is passed down. With limit 40 and 30 files already found,
                    // a subfolder may add at most 10.
                    if (depth > 1) out.addAll(listImages(f, depth - 1, limit - out.size()));
                } else {
                    String nm = f.getName().toLowerCase();
                    // Extensions are compared in lower case, so IMG.JPG also matches. Other
                    // formats are ignored.
                    if (nm.endsWith(".jpg") || nm.endsWith(".jpeg") || nm.endsWith(".png")
                            || nm.endsWith(".webp")) out.add(f);
                }
            }
        } catch (Throwable t) { android.util.Log.w("EtvCap", "list " + d, t); }
        return out;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_cap);
        FocusHelper.setupFocusNavigation(this, true);
        titleView = (TextView) findViewById(R.id.cap_title);
        detailView = (TextView) findViewById(R.id.cap_detail);
        hintView = (TextView) findViewById(R.id.cap_hint);
        progressBar = (ProgressBar) findViewById(R.id.cap_progress);
        panelView = findViewById(R.id.cap_action_panel);
        // 测试指令可强制档位，观察各档行为
        try {
            // Any extra that is absent leaves the defaults: forcedTier null, so the measured tier
            // counts, and autoStart false.
            forcedTier = (getIntent() == null) ? null
                    : getIntent().getStringExtra("force_tier");
            autoStart = getIntent() != null
                    && getIntent().getBooleanExtra("autostart", false);
        } catch (Throwable t) { android.util.Log.w("EtvCap", "read extras", t); }
        View start = findViewById(R.id.cap_start_btn);
        start.setOnClickListener(new DeviceCapClickListener(this, 0));
        findViewById(R.id.cap_reset_btn).setOnClickListener(
                new DeviceCapClickListener(this, 1));
        // The self-test starts as soon as the screen is created, without waiting for the start
        // button.
        startProbe();
    }

    /**
     * Clears the previous run's results and reasons, so a rerun does not stack old notes or keep
     * stale values, then hides the action panel.
     */
    public final void startProbe() {
        reasons.clear();
        capability = null;
        h264Max = ""; hevcMax = ""; hwDecoderCount = 0;
        imageDecodable = false; maxImagePx = 0; imageDecodeMs = 0;
        totalMemMb = 0; heapMb = 0; cores = 0;
        tier = 1; score = 0;
        UiUtils.setVisible(panelView, false);
        progressBar.setProgress(0);
        titleView.setText("准备开始…");
        detailView.setText("正在准备…");
        hintView.setText("检测大约需要几秒钟，请不要退出。");
        // A daemon thread, so it does not keep the process alive on its own.
        worker = new Thread(new DeviceCapRunnable(this, 0), "etv-cap");
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public final void onDestroy() {
        // Setting active to false makes every later showStep call return at once.
        active = false;
        worker = null;
        super.onDestroy();
    }

    /** 当前档位的英文名。 */
    public final String tierName() {
        // Any tier other than 2 or 3, including an out-of-range value, is named low.
        if (tier == 3) return "high";
        if (tier == 2) return "mid";
        return "low";
    }

    /** 档位存进设置，结果 JSON 存到接收目录和内部目录，异常只记日志。 */
    public final void saveResult() {
        // Settings are saved in their own try block, so the tier is stored even if building or
        // writing the JSON fails.
        try {
            app.network.NetUtils.saveString("mirror_tier", tierName());
            app.network.NetUtils.saveBoolean("mirror_selftest_done", true);
        } catch (Throwable t) { android.util.Log.w("EtvCap", "save prefs", t); }
        // The JSON has the same fields as the result fields. hevc10 is written as the literal
        // false.
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("model", model);
            o.put("board", board);
            o.put("sdk", sdkInt);
            o.put("totalMemMb", totalMemMb);
            o.put("heapMb", heapMb);
            o.put("cores", cores);
            o.put("h264Max", h264Max);
            o.put("hevcMax", hevcMax);
            o.put("hevc10", false);
            o.put("hwDecoderCount", hwDecoderCount);
            o.put("maxImagePx", maxImagePx);
            o.put("tier", tierName());
            org.json.JSONArray ja = new org.json.JSONArray();
            for (java.util.Iterator it = reasons.iterator(); it.hasNext(); ) {
                String r = (String) it.next();
                if (r != null) ja.put(r);
            }
            o.put("reasons", ja);
            // toString(2) indents with two spaces. The same UTF-8 bytes go to the shared store and
            // to the app's internal files directory.
            byte[] bytes = o.toString(2).getBytes("UTF-8");
            java.io.File wrote = app.transfer.FileStore
                    .saveStreamToStore("cap_result.json",
                            new java.io.ByteArrayInputStream(bytes));
            android.util.Log.i("EtvCap", "written " + (wrote == null ? "failed" : wrote.getAbsolutePath()));
            // 内部目录再存一份
            java.io.File internalFile = new java.io.File(getFilesDir(), "cap_result.json");
            // try-with-resources closes the stream even when the write throws. The outer catch
            // then only logs the failure.
            try (java.io.OutputStream os = new java.io.FileOutputStream(internalFile)) {
                os.write(bytes);
            }
            android.util.Log.i("EtvCap", "written internal " + internalFile.getAbsolutePath());
        } catch (Throwable t) { android.util.Log.w("EtvCap", "write json", t); }
    }

    public final void showStep(final String title, final String detail, final String hint, final int progress) {
        // Calls after the screen is destroyed are dropped here instead of reaching the views.
        if (!active) return;
        UiUtils.runOnUi(new TaskRunnable(this, progress, title, detail, hint));
    }

    // 1 设备情况：型号 / 芯片 / 内存 / CPU 核数
    public final void probeDevice() {
        showStep("设备情况", "正在查看这台设备的基本情况…", "看看内存有多大、处理器有几个核心。", 1);
        try {
            // model joins BRAND and MODEL with a space. trim removes the space left when either
            // one is null.
            sdkInt = Build.VERSION.SDK_INT;
            model = ((Build.BRAND == null ? "" : Build.BRAND) + " "
                    + (Build.MODEL == null ? "" : Build.MODEL)).trim();
            board = (Build.HARDWARE == null ? "" : Build.HARDWARE);
            try {
                // SystemProperties is read through reflection. If the call fails, board keeps only
                // Build.HARDWARE.
                Class sp = Class.forName("android.os.SystemProperties");
                java.lang.reflect.Method get = sp.getMethod("get", new Class[]{String.class, String.class});
                Object v = get.invoke(null, new Object[]{"ro.board.platform", ""});
                String platform = (v == null) ? "" : String.valueOf(v);
                // The platform is appended only when board does not already contain it. For
                // example, hardware "hwx" with platform "plat1" gives "hwx / plat1", while "plat1"
                // with "plat1" stays "plat1".
                if (platform.length() > 0 && board.indexOf(platform) < 0) {
                    board = board.length() > 0 ? (board + " / " + platform) : platform;
                }
            } catch (Throwable notExported) {
            }

            cores = Runtime.getRuntime().availableProcessors();
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // totalMem is in bytes. 2147483648 / 1048576 gives 2048 MB. getMemoryClass already
                // reports megabytes.
                totalMemMb = mi.totalMem / (1024L * 1024L);
                heapMb = am.getMemoryClass();
            }
            // A zero here means unread. decideTier skips its memory and core rules for zero
            // values, so an unread value causes no downgrade.
            if (totalMemMb <= 0) reasons.add("内存大小没读出来");
            if (cores <= 0) reasons.add("处理器核数没读出来");
        } catch (Throwable t) {
            android.util.Log.w("EtvCap", "step1", t);
            reasons.add("设备信息没读完，按最保险的方式继续");
        }
        // The summary step is shown even when reading failed, with "没读到" or "未知" for each missing
        // value.
        showStep("设备情况",
                "设备：" + (model.length() > 0 ? model : "未知")
                        + "\n运行内存：" + (totalMemMb > 0 ? app.network.FormatUtils.formatBytes(totalMemMb * 1024L * 1024L) : "没读到")
                        + "\n程序可用空间：" + (heapMb > 0 ? StringUtils.numberWithSuffix(new StringBuilder(), " MB", heapMb) : "没读到")
                        + "\n处理器：" + (cores > 0 ? StringUtils.numberWithSuffix(new StringBuilder(), " 核", cores) : "没读到")
                        + "\n系统版本：Android " + Build.VERSION.RELEASE,
                "这些信息只用来判断档位，不会上传。", 1);
    }

    // 2 播放能力：解码能力探测。
    public final void probePlayback() {
        showStep("播放能力", "正在测试这台设备能播放多大的视频…", "这一步会试几种常见的清晰度。", 2);
        try {
            // An exception is treated the same as a null result: unknown ability.
            capability = MediaPrep.probeCodecs();
        } catch (Throwable t) {
            android.util.Log.w("EtvCap", "step2", t);
            capability = null;
        }
        // With unknown ability, h264Max, hevcMax and hwDecoderCount keep the empty or zero values
        // set by startProbe.
        if (capability == null || capability.maxTier == 0) {
            reasons.add("播放能力没测出来，按最保险的方式运行");
            showStep("播放能力", "没测出这台设备能播多大的视频。\n会按最保险的方式播放。", "不影响使用，只是画面会小一点。", 2);
            return;
        }

        // Both codec fields get the same overall maximum size. hevcMax stays empty when HEVC is
        // not supported.
        String maxRes = (capability.maxWidth > 0 && capability.maxHeight > 0) ? (capability.maxWidth + " × " + capability.maxHeight) : "没读到";
        hwDecoderCount = capability.decoderCount;
        h264Max = maxRes;
        if (capability.hevcSupported) {
            hevcMax = maxRes;
        } else {
            hevcMax = "";
        }
        final String hevcText = capability.hevcSupported ? "支持" : "不支持";

        showStep("播放能力",
                "普通视频：最高 " + resolutionLabel(Math.max(capability.maxHeight, 0))
                        + "\n高清格式：" + hevcText
                        + "\n最大画面：" + maxRes
                        + "\n画面处理通道：" + (hwDecoderCount > 0 ? StringUtils.numberWithSuffix(new StringBuilder(), " 个", hwDecoderCount) : "没读到"),
                "「高清格式」更清楚也更省流量，不支持也能正常看。",
                2);
    }

    // 按高度给出清晰度标签
    public static String resolutionLabel(int height) {
        // The thresholds are checked from the highest down, so 1000 gives 720p, 2160 gives 4K, and
        // 300 gives "300 像素".
        if (height <= 0) return "没读到";
        if (height >= 2160) return "4K";
        if (height >= 1440) return "2K";
        if (height >= 1080) return "1080p";
        if (height >= 720) return "720p";
        if (height >= 480) return "480p";
        return height + " 像素";
    }

    // 3 照片打开：找一张大照片，逐档试解码
    public final void probeImage() {
        showStep("照片打开", "正在试着打开一张大照片…", "看看照片最多能放多大而不卡。", 3);
        String probePath = null;
        try {
            // A failed search is handled the same as finding no photo.
            probePath = findProbeImage();
        } catch (Throwable t) { android.util.Log.w("EtvCap", "find image", t); }
        // With imageDecodable false, decideTier does not downgrade for a photo test that never
        // ran.
        if (probePath == null) {
            imageDecodable = false;
            maxImagePx = 0;
            reasons.add("没找到照片，照片能力没测");
            showStep("照片打开", "这台设备上没找到照片，这一步没测。\n不影响其它结果。", "传几张照片到电视上后再检测会更准。", 3);
            return;
        }
        // 从小到大逐档解码，记下最后一档成功的边长，失败即停
        imageDecodable = true;
        // Caps in ascending order. maxImagePx ends as the longest side from the last size that
        // decoded.
        final int[][] sizes = new int[][]{
                {1280, 720}, {1920, 1080}, {2560, 1440}, {3840, 2160}};
        long t0 = android.os.SystemClock.elapsedRealtime();
        int s = 0;
        // s is declared outside the loop, so after it ends s equals sizes.length only if every
        // size decoded.
        for (; s < sizes.length; s++) {
            int mw = sizes[s][0], mh = sizes[s][1];
            android.graphics.Bitmap bmp = null;
            int w = 0, h = 0;
            try {
                // A new loader per size, so no cached bitmap carries over from the previous size.
                PhotoLoader loader = new PhotoLoader(2 * 1024 * 1024);
                if (mw > 0) loader.maxWidth = mw;
                if (mh > 0) loader.maxHeight = mh;
                bmp = loader.loadBitmap(probePath);
                if (bmp != null) { w = bmp.getWidth(); h = bmp.getHeight(); }
                int side;
                // A null or empty bitmap stops the ladder. maxImagePx keeps the previous size's
                // value, or 0 if the first size failed.
                if (w > 0 && h > 0) {
                    side = Math.max(w, h);
                } else {
                    break;
                }
                loader.clearCache();
                maxImagePx = side;
            } catch (OutOfMemoryError oom) {
                android.util.Log.w("EtvCap", "decode oom " + mw + "x" + mh);
                break;
            } catch (Throwable t) {
                android.util.Log.w("EtvCap", "decode " + mw + "x" + mh, t);
                break;
            } finally {
                try {
                    if (bmp != null && !bmp.isRecycled()) bmp.recycle();
                } catch (Throwable ignore) { }
            }
        }
        // imageDecodeMs covers the whole ladder, that is, every attempt plus any failure.
        long t1 = android.os.SystemClock.elapsedRealtime();
        // Every size decoded, so a photo under 1280 px limited the test, not the device: it does
        // not count against the tier.
        if (s == sizes.length && maxImagePx < 1280) imageDecodable = false;
        imageDecodeMs = t1 - t0;
        // A photo was found but even the 1280 × 720 cap did not decode. imageDecodable stays true,
        // so decideTier drops to low.
        if (maxImagePx <= 0) {
            showStep("照片打开", "这台设备打开照片很吃力。\n照片会按最省的方式显示。", "不影响看照片，只是会小一点。", 3);
            return;
        }
        // resolutionLabel grades a height; the longest side is a 16:9 width, so 1280 is 720p.
        final String resLabel = resolutionLabel(maxImagePx * 9 / 16);
        double ms = Math.max(0L, imageDecodeMs);
        showStep("照片打开",
                "照片最大能放到 " + resLabel
                        + "\n打开一张照片用了 " + String.format(java.util.Locale.US, "%.1f", ms / 1000.0) + " 秒",
                "放得越大越清楚，但也越吃力。", 3);
    }

    // 4 检测结果：定档、存结果并显示
    public final void showResult() {
        try {
            // If the decision throws, the run still falls back to low and saves that result
            // instead of leaving it unsaved.
            decideTier();
        } catch (Throwable t) {
            android.util.Log.w("EtvCap", "decide", t);
            tier = 1;
            reasons.add("汇总时出问题，按最保险的方式运行");
        }
        // Saved before the result is shown, so the stored tier and file always match what the user
        // sees.
        saveResult();
        android.util.Log.i("EtvCap", "TIER tier=" + tierName() + " score=" + score + " reasons=" + reasons);

        StringBuilder sb = new StringBuilder();
        sb.append("这台设备属于【").append(tierName() + "档").append("】").append("\n\n");
        switch (tier) {
            case 3:
                sb.append("照片按原尺寸显示，视频最高 4K，可以自动连播");
                break;
            case 2:
                sb.append("照片 1080p 显示，视频最高 1080p，可以自动连播");
                break;
            default:
                sb.append("照片会缩小显示，视频最高 720p，不会自动播放下一个");
                break;
        }
        String resultDetail = sb.toString();
        // autoStart only changes the code passed to DeviceCapRunnable, 1 instead of 2. The text
        // shown is the same in both branches.
        if (autoStart) {
            showStep("检测结果", resultDetail, "结果已经记住了，下次不用再测。\n结果文件 cap_result.json 也存到了接收目录", 4);
            UiUtils.runOnUi(new DeviceCapRunnable(this, 1));
            return;
        }
        showStep("检测结果", resultDetail, "结果已经记住了，下次不用再测。\n结果文件 cap_result.json 也存到了接收目录", 4);
        UiUtils.runOnUi(new DeviceCapRunnable(this, 2));
    }

    /** 档位判定：以视频能力为起点，内存、可用空间、核数、照片解码不足时降档，再算分值。 */
    public final void decideTier() {
        // Starts from the video tier. Each rule below can only lower it, and only while it is
        // above the rule's floor.
        int videoTier = (capability != null && capability.maxTier != 0) ? capability.maxTier : 1;
        int deviceTier = videoTier;
        // Memory and heap limits drop the tier to low. Zero means unread and is skipped.
        if (totalMemMb > 0 && totalMemMb < 1024 && deviceTier > 1) {
            deviceTier = 1;
            reasons.add("运行内存不到 1 GB，已降到低档");
        }
        if (heapMb > 0 && heapMb < 48 && deviceTier > 1) {
            deviceTier = 1;
            reasons.add("可用空间偏小，已降到低档");
        }
        // Two cores or fewer caps the tier at mid but never lowers it to low.
        if (cores > 0 && cores <= 2 && deviceTier > 2) {
            deviceTier = 2;
            reasons.add("处理器只有 " + cores + " 核，已降到中档");
        }
        // Checked only when a photo was found and imageDecodable was not cleared afterwards. No
        // decoded size, or a longest side under 1280, means low.
        if (imageDecodable && maxImagePx <= 0 && deviceTier > 1) {
            deviceTier = 1;
            reasons.add("照片打不开，已降到低档");
        } else if (imageDecodable && maxImagePx < 1280 && deviceTier > 1) {
            deviceTier = 1;
            reasons.add("照片只能放到 720p，已降到低档");
        }
        // Example: video tier 3, 3000 MB memory, heap 256 MB, 2 cores and a longest side of 1920
        // give tier 2 after the core rule.
        tier = deviceTier;

        // These notes describe what was measured and are added whether or not the tier was
        // lowered.
        if (capability != null) {
            if (capability.maxTier >= 3) {
                reasons.add("视频最高 4K");
            } else if (capability.maxTier == 2) {
                reasons.add("视频最高 1080p");
            } else if (capability.maxTier == 1) {
                reasons.add("视频最高 720p");
            }
            reasons.add(capability.hevcSupported ? "高清格式：支持" : "高清格式：不支持");
        }
        if (totalMemMb >= 2048) reasons.add("运行内存 " + app.network.FormatUtils.formatBytes(totalMemMb * 1024L * 1024L) + "，够用");
        if (cores >= 4) reasons.add("处理器 " + cores + " 核");
        if (imageDecodable && maxImagePx >= 1920) reasons.add("照片能放到 1080p");

        // ── test instruction: pin tier for fast verification ──
        if (forcedTier != null) {
            // The forced value ignores case and surrounding spaces. An unknown value leaves pin at
            // 0 and keeps the measured tier.
            String ft = forcedTier.trim().toLowerCase();
            int pin = 0;
            if ("low".equals(ft)) pin = 1;
            else if ("mid".equals(ft)) pin = 2;
            else if ("high".equals(ft)) pin = 3;
            // The forced tier replaces every downgrade above and also feeds the score below.
            if (pin != 0) {
                tier = pin;
                reasons.add("按测试指令强制为" + tierName() + "档");
            }
        }

        // The score runs from 2 to 11. In the example above: tier 2 gives 4, plus 2 for memory, 1
        // for heap, 0 for cores and 1 if HEVC is supported, which makes 8.
        int s = 0;
        s += tier * 2;                                    // 档位占大头
        if (totalMemMb >= 2048) s += 2; else if (totalMemMb >= 1024) s += 1;
        if (heapMb >= 128) s += 1;
        if (cores >= 4) s += 1;
        if (capability != null && capability.hevcSupported) s += 1;
        // score is only logged and does not change the tier.
        score = s;
    }
}
