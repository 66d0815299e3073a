/*
 * Robolectric tests for the device-info page and the four-step self-test page that it starts.
 * device() fakes total and free memory and swaps the codec list for a single hardware AVC decoder
 * of a chosen height, and every test starts at 4096 MB with 1080p. rows() flattens the info
 * container into label-to-value pairs plus a string of section headers. runCap() drives the
 * self-test until its action panel appears. The tests check the info rows, that the self-test
 * saves a tier both to preferences and to cap_result.json, that 512 MB with a 4K decoder gives
 * low, and that a small photo in Pictures leaves mid.
 */
package com.quavolix.partner.tools;

import static com.quavolix.partner.tools.ToolsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.partner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.network.FormatUtils;
import app.network.NetUtils;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {

    private static void device(long totalMemMb, int decoderHeight) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // Shifting by 20 turns MB into bytes, so 4096 gives 4 GiB. A quarter of that, 1 GiB, is
        // free, which is why the first test expects 1 GiB / 4 GiB in the 可用 / 总量 row.
        mi.totalMem = totalMemMb << 20;
        mi.availMem = mi.totalMem / 4;
        shadowOf(am).setMemoryInfo(mi);
        shadowOf(am).setMemoryClass(256);
        // Clearing first means a second call in the middle of a test replaces the decoder instead
        // of adding another.
        ShadowMediaCodecList.reset();
        // Integer math gives a 16:9 frame: 1080 becomes 1920 and 2160 becomes 3840. Heights above
        // 1080 also get the higher AVC level.
        int width = decoderHeight * 16 / 9;
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = decoderHeight > 1080 ? MediaCodecInfo.CodecProfileLevel.AVCLevel52 : MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.vendor.avc.decoder").setIsEncoder(false).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", width, decoderHeight))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setIsEncoder(false).build())
                .build());
    }

    @Before
    public void fourGigs1080p() {
        device(4096, 1080);
    }

    /** Label → value of every info row, and the section headers in order. */
    private static Map<String, String> rows(DeviceInfoActivity a, StringBuilder headers) {
        Map<String, String> rows = new HashMap<>();
        LinearLayout container = a.findViewById(R.id.di_container);
        // Children that hold an item_label are info rows. Any other plain TextView counts as a
        // section header and is followed by '|', so eight headers give the string checked below
        // with a trailing '|'.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            TextView label = child.findViewById(R.id.item_label);
            if (label != null) {
                rows.put(String.valueOf(label.getText()), String.valueOf(((TextView) child.findViewById(R.id.item_value)).getText()));
            } else if (child instanceof TextView) {
                headers.append(((TextView) child).getText()).append('|');
            }
        }
        return rows;
    }

    /** Runs the self-test page to its result panel. */
    private static DeviceCapActivity runCap(Intent intent) {
        DeviceCapActivity cap = Robolectric.buildActivity(DeviceCapActivity.class, intent).setup().get();
        // The action panel becoming visible marks the end of a run. The rerun in the tier test
        // waits on the same sign.
        waitFor(() -> cap.findViewById(R.id.cap_action_panel).getVisibility() == View.VISIBLE);
        return cap;
    }

    @Test
    public void infoFillsAndSelfTestSavesTheTier() throws Exception {
        ActivityController<DeviceInfoActivity> page = controllerFromCard(R.id.cardDeviceInfo, DeviceInfoActivity.class);
        DeviceInfoActivity a = page.get();
        assertEquals(Build.BRAND + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")", text(a, R.id.di_summary));
        StringBuilder headers = new StringBuilder();
        Map<String, String> rows = rows(a, headers);
        assertEquals("形态与身份|系统与硬件|内存|存储|屏幕|电量|网络|投屏与播放能力|", headers.toString());
        assertEquals(FormatUtils.formatBytes(1L << 30) + " / " + FormatUtils.formatBytes(4L << 30), rows.get("可用 / 总量"));
        // Nothing has saved a tier in this test yet, so the card shows the untested text.
        assertEquals("还没测过", text(a, R.id.selftest_status));

        a.findViewById(R.id.di_refresh).performClick();
        // Only the row count is compared after refresh, so the check holds even when values are
        // read anew.
        assertEquals(rows.size(), rows(a, new StringBuilder()).size());

        a.findViewById(R.id.selftest_btn_run).performClick();
        // The run button only records an intent, and runCap builds the self-test page from that
        // intent to play the part of the launch.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DeviceCapActivity.class.getName(), next.getComponent().getClassName());
        DeviceCapActivity cap = runCap(next);
        assertEquals("第 4 步 / 共 4 步：检测结果", text(cap, R.id.cap_title));
        assertTrue(text(cap, R.id.cap_detail).startsWith("这台设备属于【mid档】"));
        assertEquals(4, ((android.widget.ProgressBar) cap.findViewById(R.id.cap_progress)).getProgress());
        // With 4 GB and a 1080p decoder the tier is mid, and it is stored under mirror_tier as
        // well as in the JSON file.
        assertEquals("mid", NetUtils.getPrefString("mirror_tier", ""));
        String json = new String(Files.readAllBytes(new File(cap.getFilesDir(), "cap_result.json").toPath()), "UTF-8");
        assertTrue(json.contains("\"tier\": \"mid\""));

        // Back on the info page the card shows the saved tier.
        page.pause().resume();
        // The pause and resume cycle makes the card read the saved tier again, and mid is shown as
        // 中档.
        assertEquals("已测过 · 当前按中档运行", text(a, R.id.selftest_status));

        cap.findViewById(R.id.cap_reset_btn).performClick();
        assertEquals("com.quavolix.partner.cast.AlbumActivity", shadowOf(cap).getNextStartedActivity().getComponent().getClassName());
        // Reset opens the album page and closes the self-test page.
        assertTrue(cap.isFinishing());
    }

    @Test
    public void tierFollowsVideoAndDropsForLowMemory() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceCapActivity.class);
        DeviceCapActivity cap = runCap(intent);
        // reasons is the failure message, so a wrong tier shows why it was chosen.
        assertEquals(cap.reasons.toString(), "mid", cap.tierName());

        // The fake device changes after the first run, and the start button runs the test again.
        // The panel must hide at once and reappear when the run ends.
        device(512, 2160);
        cap.findViewById(R.id.cap_start_btn).performClick();
        assertEquals(View.GONE, cap.findViewById(R.id.cap_action_panel).getVisibility());
        waitFor(() -> cap.findViewById(R.id.cap_action_panel).getVisibility() == View.VISIBLE);
        assertEquals("low", cap.tierName());
        // The 4K decoder alone would not give low: the memory below 1 GB pulls the tier down, and
        // both reasons are recorded.
        assertTrue(cap.reasons.contains("运行内存不到 1 GB，已降到低档"));
        assertTrue(cap.reasons.contains("视频最高 4K"));
        assertEquals("low", NetUtils.getPrefString("mirror_tier", ""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoSmallerThanEveryStepLeavesTheTier() throws Exception {
        // An 800x600 JPEG goes into Pictures on external storage, and native graphics mode lets
        // the bitmap really be encoded. The tier must still be mid, as without the photo.
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "small.jpg"))) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        DeviceCapActivity cap = runCap(new Intent(RuntimeEnvironment.getApplication(), DeviceCapActivity.class));
        assertEquals(cap.reasons.toString(), "mid", cap.tierName());
    }
}
