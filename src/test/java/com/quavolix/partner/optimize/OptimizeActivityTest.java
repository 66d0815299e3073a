/*
 * Tests the screen that disables and restores system packages over a local ADB connection. Setup
 * installs two system packages into Robolectric's package manager and starts a FakeAdbd that
 * reports both. FakeAdbd tracks their enabled state in a map, and the screen finds it through the
 * partner.adb.port system property. Tests open the screen from its home card, select rows by
 * clicking them, and confirm dialogs. They wait for toasts and state because the ADB work runs on
 * background "optimize" threads. Teardown joins those threads and drains the main looper before it
 * closes the fake daemon.
 */
package com.quavolix.partner.optimize;

import static com.quavolix.partner.tools.ToolsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.partner.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.Map;

import stubs.FakeAdbd;

@RunWith(RobolectricTestRunner.class)
public class OptimizeActivityTest {
    FakeAdbd adbd;
    /**
     * This is the fake daemon's own map, so assertions see the state the app's commands changed.
     */
    Map<String, Boolean> enabled;

    @Before
    public void start() throws IOException {
        for (String pkg : new String[]{"com.vendor.ads", "com.vendor.store"}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = pkg;
            pi.applicationInfo.nonLocalizedLabel = pkg.endsWith("ads") ? "广告服务" : "应用商店";
            pi.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        }
        adbd = new FakeAdbd(0, "com.vendor.ads", "com.vendor.store");
        enabled = adbd.packages;
        // The daemon's actual port is read back after construction and published for the screen;
        // stop clears the property again.
        System.setProperty("partner.adb.port", String.valueOf(adbd.port()));
    }

    @After
    public void stop() throws Exception {
        // The screen's checks run on "optimize" threads and post to the main thread: they end
        // here, not in the next test.
        for (int round = 0; round < 3; round++) {
            // Each round joins every thread named "optimize" for up to 15 s, then runs what those
            // threads posted. Repeating lets the next round finish threads and posts left by the
            // work run in the round before.
            for (Thread t : Thread.getAllStackTraces().keySet()) if ("optimize".equals(t.getName())) t.join(15000);
            ShadowLooper.idleMainLooper();
        }
        adbd.close();
        System.clearProperty("partner.adb.port");
    }

    /**
     * Matches the row whose label text ends with the package name. A missing row throws an
     * AssertionError carrying the package, so the test fails at the lookup rather than later on a
     * null.
     */
    private static View row(OptimizeActivity a, String pkg) {
        LinearLayout list = a.findViewById(R.id.optimize_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (String.valueOf(((TextView) r.findViewById(R.id.optimize_entry_label)).getText()).endsWith(pkg)) return r;
        }
        throw new AssertionError(pkg);
    }

    private static String status(OptimizeActivity a, String pkg) {
        return String.valueOf(((TextView) row(a, pkg).findViewById(R.id.optimize_entry_status)).getText());
    }

    @Test
    public void detectsDisablesAndRestores() {
        // The screen connects to the fake daemon on open; the toast confirms the connection before
        // any row is read.
        OptimizeActivity a = openFromCard(R.id.cardOptimize, OptimizeActivity.class);
        waitFor(() -> toasted("已连上本机 ADB，可以开始清理"));
        assertEquals("状态：已连上本机 ADB，可禁用/还原。", text(a, R.id.optimize_hint));
        assertEquals("正常", status(a, "com.vendor.ads"));

        // Clicking a normal row selects it, and the disable button shows the selected count, here
        // 1.
        row(a, "com.vendor.ads").performClick();
        assertEquals("✓ 已选中", status(a, "com.vendor.ads"));
        assertEquals("停用选中（1）", text(a, R.id.optimize_disable));
        a.findViewById(R.id.optimize_disable).performClick();
        dialogView("停用").performClick();
        waitFor(() -> toasted("已禁用 1 项"));
        // Checks both sides: the daemon's map shows the package off and the static disabled record
        // holds it. The activity's own set updates later, hence the wait.
        assertFalse(enabled.get("com.vendor.ads"));
        assertTrue(OptimizeActivity.getDisabledPackages().contains("com.vendor.ads"));
        waitFor(() -> a.disabledPackages.contains("com.vendor.ads"));
        assertEquals("已停用，点一下还原", status(a, "com.vendor.ads"));
        assertEquals("全部还原（1）", text(a, R.id.optimize_restore_all));

        // One row back.
        row(a, "com.vendor.ads").performClick();
        dialogView("还原").performClick();
        waitFor(() -> toasted("已还原"));
        assertTrue(enabled.get("com.vendor.ads"));
        assertFalse(OptimizeActivity.getDisabledPackages().contains("com.vendor.ads"));

        // Both off, then all back.
        for (String pkg : new String[]{"com.vendor.ads", "com.vendor.store"}) {
            // Each row must read normal again before it is selected, since the restore above
            // finishes asynchronously.
            waitFor(() -> "正常".equals(status(a, pkg)));
            row(a, pkg).performClick();
        }
        a.findViewById(R.id.optimize_disable).performClick();
        dialogView("停用").performClick();
        waitFor(() -> toasted("已禁用 2 项"));
        // adbd sends the list a line per packet, each after the app's ack of the one before
        waitFor(() -> a.disabledPackages.containsAll(java.util.Arrays.asList("com.vendor.ads", "com.vendor.store")));
        a.findViewById(R.id.optimize_restore_all).performClick();
        dialogView("还原").performClick();
        waitFor(() -> toasted("已还原 2 项"));
        assertTrue(enabled.get("com.vendor.ads") && enabled.get("com.vendor.store"));
        assertTrue(OptimizeActivity.getDisabledPackages().isEmpty());
    }

    @Test
    public void withoutAdbdTheHintExplainsAndNothingIsStored() throws IOException {
        // Closing the daemon before opening makes the screen's connection attempt fail.
        adbd.close();
        OptimizeActivity a = openFromCard(R.id.cardOptimize, OptimizeActivity.class);
        waitFor(() -> toasted("请先在电视「开发者选项」开启「无线调试/网络ADB调试」"));
        assertFalse(a.adbConnected);
        assertTrue(text(a, R.id.optimize_hint).startsWith("状态：连不上本机 ADB。"));
        a.findViewById(R.id.optimize_hint).performClick();
        assertTrue(String.valueOf(((TextView) dialogView("知道了").getRootView().findViewById(R.id.dialog_message))
                .getText()).contains("「开发者选项」"));
        dialogView("知道了").performClick();
        // Without a connection a row can still be selected and the disable confirmed. The result
        // toast counts one failure and nothing is recorded as disabled.
        row(a, "com.vendor.store").performClick();
        a.findViewById(R.id.optimize_disable).performClick();
        dialogView("停用").performClick();
        waitFor(() -> toasted("成功 0 项，失败 1 项"));
        assertTrue(OptimizeActivity.getDisabledPackages().isEmpty());
    }
}
