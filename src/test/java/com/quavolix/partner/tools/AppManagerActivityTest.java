/*
 * Robolectric tests for the app-manager page. Before each test, four packages are registered with
 * the shadow package manager, each backed by a zero-filled cache file of a given length, and two
 * of them are flagged as system or updated-system apps. Each test opens the page through the card
 * helper and waits until its apps list has filled. The tests then check the size order, the
 * summary and row text, the uninstall confirmation, and the long-press launch or the toast saying
 * the app has nothing to open. The install helper is also called in the middle of one test, before
 * the refresh click.
 */
package com.quavolix.partner.tools;

import static com.quavolix.partner.tools.ToolsTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.apps.AppInfo;

@RunWith(RobolectricTestRunner.class)
public class AppManagerActivityTest {

    /**
     * Packages built here differ only in the length of the file that sourceDir points at and in
     * versionName, which is "1." plus that byte count. For example, 50000 bytes gives "1.50000",
     * which the row check reads back as 版本 1.50000.
     */
    private static void install(String pkg, String label, int apkBytes, int flags) throws IOException {
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[apkBytes]);
        }
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = "1." + apkBytes;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.sourceDir = apk.getPath();
        pi.applicationInfo.flags = flags;
        // Going through the shadow makes the package visible to the page's own PackageManager
        // queries for the rest of this test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /**
     * Both com.vendor. packages must stay out of the list, one flagged FLAG_SYSTEM and the other
     * FLAG_UPDATED_SYSTEM_APP, so this test treats both flags as marks of a system app.
     */
    @Before
    public void apps() throws IOException {
        install("com.demo.small", "小应用", 1000, 0);
        install("com.demo.big", "大应用", 50000, 0);
        install("com.vendor.system", "系统应用", 90000, ApplicationInfo.FLAG_SYSTEM);
        install("com.vendor.updated", "升级的系统应用", 90000, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
    }

    /**
     * The result is used as the row position as well, so the test relies on the apps list and the
     * rendered rows sharing one order. A missing package fails with its name as the message.
     */
    private static int index(AppManagerActivity a, String pkg) {
        for (int i = 0; i < a.apps.size(); i++) if (pkg.equals(a.apps.get(i).packageName)) return i;
        throw new AssertionError(pkg);
    }

    /**
     * The list fills some time after the page opens. Without this wait, index() and the order
     * checks could run against an empty list.
     */
    private static AppManagerActivity opened() {
        AppManagerActivity a = openFromCard(R.id.cardAppManager, AppManagerActivity.class);
        waitFor(() -> !a.apps.isEmpty());
        return a;
    }

    @Test
    public void listsUserAppsLargestFirstWithSummary() throws IOException {
        AppManagerActivity a = opened();
        for (AppInfo app : a.apps) assertFalse(app.packageName.startsWith("com.vendor."));
        // Neighbouring sizes must never increase. Equal sizes pass, which is why the check is >=
        // and not >.
        for (int i = 1; i < a.apps.size(); i++) assertTrue(a.apps.get(i - 1).size >= a.apps.get(i).size);
        int big = index(a, "com.demo.big");
        assertTrue(big < index(a, "com.demo.small"));
        // Only the prefix with the count is compared, because the size text after 占 depends on
        // byte formatting.
        assertTrue(text(a, R.id.apps_status).startsWith("一共 " + a.apps.size() + " 个应用，占 "));
        assertEquals(View.GONE, a.findViewById(R.id.apps_empty).getVisibility());
        View first = row(a.findViewById(R.id.apps_list), big);
        assertEquals("大应用", String.valueOf(((TextView) first.findViewById(R.id.item_title)).getText()));
        assertEquals("版本 1.50000", String.valueOf(((TextView) first.findViewById(R.id.item_path)).getText()));

        // Refresh reads the list again.
        install("com.demo.huge", "巨大应用", 80000, 0);
        // com.demo.huge was registered after the first load, so only this refresh can bring it in.
        // At 80000 bytes it must sort ahead of com.demo.big at 50000.
        a.findViewById(R.id.apps_refresh).performClick();
        waitFor(() -> a.apps.stream().anyMatch(app -> "com.demo.huge".equals(app.packageName)));
        assertTrue(index(a, "com.demo.huge") < index(a, "com.demo.big"));
    }

    @Test
    public void clickAsksThenOpensTheUninstaller() {
        AppManagerActivity a = opened();
        // A row click only shows a confirmation dialog, and the uninstaller starts only after its
        // 卸载 button is pressed.
        row(a.findViewById(R.id.apps_list), index(a, "com.demo.big")).performClick();
        ToolsTestSupport.dialogView("卸载").performClick();
        // Robolectric records started activities instead of launching them, so the ACTION_DELETE
        // intent with a package: URI is read back from the shadow.
        Intent delete = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.demo.big", delete.getDataString());
    }

    @Test
    public void longPressLaunchesOrSaysThereIsNoScreen() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName("com.demo.big", "com.demo.big.Main");
        // Only com.demo.big gets a launcher activity here, so a long press on it starts an
        // activity in that package, while com.demo.small has none and must toast instead.
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        AppManagerActivity a = opened();
        RecyclerView list = a.findViewById(R.id.apps_list);
        row(list, index(a, "com.demo.big")).performLongClick();
        assertEquals("com.demo.big", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        row(list, index(a, "com.demo.small")).performLongClick();
        assertTrue(toasted("该应用没有可打开的界面"));
    }
}
