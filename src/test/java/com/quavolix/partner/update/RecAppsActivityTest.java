/*
 * Tests the recommended-apps screen against a ReleaseServer that serves releases from a temporary
 * folder. Each test publishes only the files it needs. open registers archive info for every
 * catalog entry's local APK path, so the screen's package check can read a downloaded file. A row
 * downloads the file, compares it with its release and starts the installer. A file that does not
 * match fails the row and is deleted.
 */
package com.quavolix.partner.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.network.NetUtils;
import app.update2.AppInfo;
import app.update2.Hosts;
import app.update2.UpdateUtils;
import stubs.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RecAppsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    ReleaseServer host;
    List<AppInfo> catalog;

    @Before
    public void setUp() throws Exception {
        NetUtils.init(RuntimeEnvironment.getApplication());
        // The catalog is rebuilt after the host starts; the mismatch test rebuilds it again after
        // changing githubApi, so the list reflects the host fields at the moment it is built.
        host = Hosts.start(folder.newFolder("releases"));
        catalog = UpdateUtils.buildAppList();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Publishes a release of app's repo with its file (3000 bytes, first byte b). */
    static void publish(ReleaseServer server, AppInfo app, byte b) throws Exception {
        byte[] apk = new byte[3000];
        // Only the first byte differs between publishes, so files of the same size and name still
        // have different contents and digests.
        apk[0] = b;
        // The asset name is the last path segment of the app's download URL, so the published file
        // has the name the app asks for; the tag is v1.0 and the notes are empty.
        server.release(app.repo, "v1.0", "", app.downloadUrl.substring(app.downloadUrl.lastIndexOf('/') + 1), apk);
    }

    RecAppsActivity open() {
        RecAppsActivity a = Robolectric.buildActivity(RecAppsActivity.class).setup().get();
        // Makes the shadow package manager report that this app may request package installs.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        for (AppInfo app : catalog) {
            PackageInfo archive = new PackageInfo();
            archive.packageName = app.packageName;
            // Maps each app's expected APK path to archive info carrying that app's package name,
            // so a downloaded file reads as the right package.
            shadowOf(a.getPackageManager()).setPackageArchiveInfo(UpdateUtils.getApkFile(a, app).getPath(), archive);
        }
        return a;
    }

    View row(RecAppsActivity a, int index) {
        // The holder's view sits inside the row, and its parent is the view that takes the click.
        return (View) a.adapter.holders[index].view.getParent();
    }

    @Test
    public void rowDownloadsChecksAndOpensInstaller() throws Exception {
        publish(host, catalog.get(0), (byte) 'P');
        RecAppsActivity a = open();
        assertEquals("下载", a.adapter.holders[0].view.getText().toString());
        row(a, 0).performClick();
        // The download runs off the main thread, so the test polls for up to 30 seconds; peek
        // leaves the intent in place for the read below.
        Hosts.await(() -> shadowOf(a).peekNextStartedActivity() != null, 30000);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // All 3000 published bytes must have reached the local APK file.
        assertEquals(3000, UpdateUtils.getApkFile(a, catalog.get(0)).length());
    }

    @Test
    public void fileThatDiffersFromItsReleaseFailsTheRowAndIsDeleted() throws Exception {
        publish(host, catalog.get(0), (byte) 'P');
        // the release JSON comes from a host whose file of that name has other bytes
        try (ReleaseServer api = new ReleaseServer(folder.newFolder("other"), 0)) {
            publish(api, catalog.get(0), (byte) 'Q');
            // Rebuilding the catalog after switching githubApi makes the rows take their release
            // data from the second server.
            UpdateUtils.githubApi = api.url("/api");
            catalog = UpdateUtils.buildAppList();
            RecAppsActivity a = open();
            row(a, 0).performClick();
            // The button changing to the retry text marks the failed row; the status line then
            // names the SHA-256 mismatch.
            Hosts.await(() -> "重试".contentEquals(a.adapter.holders[0].view.getText()), 30000);
            assertTrue(a.statusText.getText().toString().contains("SHA-256 对不上"));
            assertFalse(UpdateUtils.getApkFile(a, catalog.get(0)).exists());
        }
    }

    @Test
    public void installAllDownloadsWhatIsPublishedAndOpensTheInstallerForEach() throws Exception {
        publish(host, catalog.get(0), (byte) 'P');
        publish(host, catalog.get(1), (byte) 'Q');
        RecAppsActivity a = open();
        a.adapter.headerRow.performClick();
        for (int i = 0; i < 2; i++) {
            Hosts.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 30000);
            // Install-all opens the installer for a result; feeding RESULT_OK back lets the batch
            // go on to the next app.
            Intent installer = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals("application/vnd.android.package-archive", installer.getType());
            shadowOf(a).receiveResult(installer, Activity.RESULT_OK, null);
        }
        Hosts.await(() -> !a.busy, 30000);
        // Both results were OK, so two apps count as installed once the screen is no longer busy.
        assertEquals(2, a.installedCount);
    }

    @Test
    public void catalogRowsAreGroupedInThreeSectionsAndPhoneAppsStayOutOfInstallAll() {
        RecAppsActivity a = Robolectric.buildActivity(RecAppsActivity.class).setup().get();
        StringBuilder headers = new StringBuilder();
        for (int i = 0; i < a.container.getChildCount(); i++) {
            View v = a.container.getChildAt(i);
            // Section headers are told apart from rows as TextViews that cannot take focus.
            if (v instanceof android.widget.TextView && !v.isFocusable()) {
                headers.append(((android.widget.TextView) v).getText()).append('|');
            }
        }
        assertEquals("影视|优质推荐|工具|", headers.toString());
        for (AppInfo app : catalog) {
            // An app is in the install-all id list exactly when it is not a phone app.
            assertEquals(!app.phone, java.util.Arrays.asList(UpdateUtils.appIds).contains(app.id));
        }
    }
}
