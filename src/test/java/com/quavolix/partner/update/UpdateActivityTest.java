/*
 * Runs the update screen against a ReleaseServer that also answers the geo lookup and the three
 * web search templates, with two packages installed at fixed versions. One has a newer release
 * carrying a universal and an x86 APK, and the other's release matches what is installed, so a
 * check finds exactly one update. openAndCheck waits for the geo step, presses check and waits for
 * it to end. In these tests item.state reaches 2 after a finished download and 3 after a rejected
 * or failed one.
 */
package com.quavolix.partner.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.network.NetUtils;
import app.update2.UpdateScreenTask;
import app.update2.Hosts;
import app.update2.UpdateItem;
import app.update2.UpdateUtils;
import app.update2.WebSearch;
import stubs.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UpdateActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    ReleaseServer host;
    PackageManager pm;
    File termuxRelease;

    @Before
    public void setUp() throws Exception {
        NetUtils.init(RuntimeEnvironment.getApplication());
        host = Hosts.start(folder.getRoot());
        // Every outside address the screen uses is redirected to the local host before any
        // activity is built.
        UpdateScreenTask.geoUrl = host.url("/geo");
        String[] engines = {"/s?wd=%s", "/search?q=%s", "/s?q=%s"};
        // The three engine templates are rewritten in order onto the local server, each keeping
        // its path and its %s slot.
        for (int i = 0; i < engines.length; i++) WebSearch.engines[i].urlTemplate = host.url(engines[i]);
        pm = RuntimeEnvironment.getApplication().getPackageManager();
        install("com.termux", "Termux", "0.118.0");
        install("org.schabi.newpipe", "NewPipe", "0.27.0");
        // The release has two assets, and the first test expects the universal one to be chosen.
        termuxRelease = host.release("termux/termux-app", "v0.119.0", "fixes",
                "termux-app_v0.119.0_universal.apk", new byte[2048], "termux-app_v0.119.0_x86.apk", new byte[2048]);
        // This release has the same version as the installed package, so it must not be listed as
        // an update.
        host.release("TeamNewPipe/NewPipe", "v0.27.0", "", "NewPipe_v0.27.0.apk", new byte[10]);
        shadowOf(pm).setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() {
        host.close();
    }

    void install(String pkg, String label, String version) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = version;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.sourceDir = "/nonexistent/" + pkg + ".apk";
        shadowOf(pm).installPackage(pi);
    }

    UpdateActivity openAndCheck() throws Exception {
        ActivityController<UpdateActivity> ctl = Robolectric.buildActivity(UpdateActivity.class).setup();
        UpdateActivity a = ctl.get();
        // Both waits poll activity flags for up to 30 seconds, and the geo step has to end before
        // the check button is pressed.
        Hosts.await(() -> a.geoResolved, 30000);
        a.findViewById(R.id.btn_check).performClick();
        Hosts.await(() -> !a.checking, 30000);
        return a;
    }

    TextView rowButton(UpdateActivity a) {
        RecyclerView list = a.findViewById(R.id.upd_list);
        // Measuring and laying out the RecyclerView by hand binds a holder at position 0 for the
        // lookup below.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(0);
        assertNotNull(h);
        return h.itemView.findViewById(R.id.action_button);
    }

    @Test
    public void checkShowsNewerReleaseThenDownloadsAndStartsInstaller() throws Exception {
        UpdateActivity a = openAndCheck();
        assertEquals("发现 1 个可更新", a.statusText.getText().toString());
        assertEquals(1, a.items.size());
        UpdateItem item = a.items.get(0);
        assertEquals("com.termux", item.packageName);
        assertEquals("0.119.0", item.latestVersion);
        assertTrue(item.apk.url.endsWith("/termux-app_v0.119.0_universal.apk"));
        assertEquals("国际网络 · 可以检查更新", a.networkText.getText().toString());

        // Archive info with the matching package and version is registered at the exact path the
        // download writes, so the file passes the package check.
        File target = a.apkFileFor(item);
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.termux";
        archive.versionName = "0.119.0";
        shadowOf(pm).setPackageArchiveInfo(target.getPath(), archive);

        rowButton(a).performClick();
        // The button reads install once the download has finished.
        Hosts.await(() -> item.state == 2, 30000);
        assertEquals(2048, target.length());
        assertEquals("安装", rowButton(a).getText().toString());

        rowButton(a).performClick();
        // A second click on the same button starts the installer with the APK MIME type.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // the snapshot of this check reopens with the same row
        assertEquals(1, ((java.util.ArrayList) UpdateUtils.loadUpdateSnapshot(a).payload).size());
    }

    @Test
    public void apkOfAnotherPackageIsRejectedAndDeleted() throws Exception {
        UpdateActivity a = openAndCheck();
        UpdateItem item = a.items.get(0);
        File target = a.apkFileFor(item);
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.evil";
        // The target file is registered as another package, so the install step has to refuse it.
        shadowOf(pm).setPackageArchiveInfo(target.getPath(), archive);
        rowButton(a).performClick();
        Hosts.await(() -> item.state == 2, 30000);
        rowButton(a).performClick();
        assertEquals(3, item.state);
        assertFalse(target.exists());
        assertTrue(a.statusText.getText().toString().contains("com.evil"));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void downloadErrorMarksRowAndBatchSummaryCountsIt() throws Exception {
        UpdateActivity a = openAndCheck();
        // Removing the asset from the server's folder makes this row's download fail.
        new File(termuxRelease, "termux-app_v0.119.0_universal.apk").delete();
        a.findViewById(R.id.btn_update_all).performClick();
        // the next step of a batch is posted 900 ms later, so the clock has to move
        long end = System.currentTimeMillis() + 30000;
        // Real time also passes while the looper clock moves in 300 ms steps, because the download
        // runs on another thread.
        while (a.batchUpdating && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            Thread.sleep(20);
        }
        assertEquals(3, a.items.get(0).state);
        // The batch summary counts successes and failures separately; here none succeeded and the
        // one row failed.
        assertEquals("0 个成功，1 个失败，失败的可以单独重试", a.statusText.getText().toString());
    }

    @Test
    public void rowOpensDetailAndDetailSearchOpensSearchPage() throws Exception {
        UpdateActivity a = openAndCheck();
        // Runs the reachability test, and its result line is read once it ends.
        a.findViewById(R.id.btn_resolve).performClick();
        TextView gh = a.findViewById(R.id.gh_text);
        Hosts.await(() -> !a.githubTesting, 30000);
        assertEquals("GitHub 连得上，可以直接检查更新", gh.getText().toString());
        // Called only to lay out the list, so the row holder exists for the click below.
        rowButton(a);
        RecyclerView list = a.findViewById(R.id.upd_list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(UpdateDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("termux/termux-app", detail.getStringExtra("repo"));

        UpdateDetailActivity d = Robolectric.buildActivity(UpdateDetailActivity.class, detail).setup().get();
        assertEquals("Termux", d.nameView.getText().toString());
        assertEquals("fixes", d.notesView.getText().toString());
        d.openView.performClick();
        Intent search = shadowOf(d).getNextStartedActivity();
        // The detail page's open button starts a search whose query is the app label followed by
        // fixed words.
        assertEquals("Termux github release", search.getStringExtra("query"));

        // searchBase is static and is set before the search activity is built, so its WebView
        // loads from the local server with the query joined by + and num=10 appended.
        SearchResultActivity.searchBase = host.url("/search?q=");
        SearchResultActivity s = Robolectric.buildActivity(SearchResultActivity.class, search).setup().get();
        assertEquals(host.url("/search?q=Termux+github+release&num=10"), shadowOf(s.webView).getLastLoadedUrl());
    }

    @Test
    public void unreachableHostsFailTheCheckAndKeepTheLastRows() throws Exception {
        UpdateActivity a = openAndCheck();
        // The time saved by the successful check must stay unchanged after the failed one.
        long lastCheck = NetUtils.getPrefs().getLong("upd_last_check", 0);
        // Both release hosts go to a closed loopback port, so every request of the second check
        // fails.
        UpdateUtils.githubApi = "http://127.0.0.1:9";
        UpdateUtils.githubWeb = "http://127.0.0.1:9";
        a.findViewById(R.id.btn_check).performClick();
        Hosts.await(() -> !a.checking, 30000);
        assertTrue(a.statusText.getText().toString().startsWith("检查失败："));
        assertEquals(lastCheck, NetUtils.getPrefs().getLong("upd_last_check", 0));
        // The snapshot saved by the first check still holds its one row.
        assertEquals(1, ((java.util.ArrayList) UpdateUtils.loadUpdateSnapshot(a).payload).size());
    }

    @Test
    public void autoCheckSwitchedOffLeavesTheCheckToTheButton() throws Exception {
        UpdateActivity a = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // The empty-state import button also turns the auto-check switch off, and that setting
        // carries over to the next activity.
        a.findViewById(R.id.btn_empty_import).performClick();
        assertFalse(a.autoCheckSwitch.isChecked());
        UpdateActivity b = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // After a second of looper time, the second screen has neither started waiting for geo nor
        // begun a check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(b.waitingGeo || b.checking);
    }
}
