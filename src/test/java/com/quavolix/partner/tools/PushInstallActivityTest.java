/*
 * Robolectric tests for the page that downloads an APK named by the apk_url extra. Setup points
 * NetUtils and FileStore at the test application, starts a local release server on a temporary
 * folder and allows package installs. A 5000-byte file must land under push in the incoming dir
 * and start an ACTION_VIEW activity. A tiny HTML body must bring a warning, be deleted, and start
 * nothing. A URL without an .apk file name must show a dialog before any download progress
 * appears.
 */
package com.quavolix.partner.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.network.NetUtils;
import app.transfer.FileStore;
import app.update2.Hosts;
import stubs.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PushInstallActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    ReleaseServer host;

    @Before
    public void setUp() throws Exception {
        NetUtils.init(RuntimeEnvironment.getApplication());
        FileStore.appContext = RuntimeEnvironment.getApplication();
        host = Hosts.start(folder.getRoot());
        // Allowing package installs lets the page go on to the installer instead of stopping to
        // ask for that permission.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() {
        host.close();
    }

    PushInstallActivity open(String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PushInstallActivity.class);
        // A null url leaves the extra out entirely.
        if (url != null) i.putExtra("apk_url", url);
        return Robolectric.buildActivity(PushInstallActivity.class, i).setup().get();
    }

    @Test
    public void pushedUrlDownloadsAndOpensInstaller() throws Exception {
        PushInstallActivity a = open(host.file("tool.apk", new byte[5000]));
        // The wait uses peek so the intent stays queued for getNextStartedActivity to take.
        Hosts.await(() -> shadowOf(a).peekNextStartedActivity() != null, 30000);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(5000, new File(new File(FileStore.getIncomingDir(), "push"), "tool.apk").length());
    }

    @Test
    public void tinyFileIsWarnedAboutAndDeleted() throws Exception {
        PushInstallActivity a = open(host.file("gone.apk", "<html>expired</html>".getBytes()));
        File gone = new File(new File(FileStore.getIncomingDir(), "push"), "gone.apk");
        // the warning is posted just before the worker deletes the file
        Hosts.await(() -> a.statusText.getText().toString().startsWith("下载下来的东西只有") && !gone.exists(), 30000);
        // No activity was started, so the installer was never opened for the tiny file.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void urlThatIsNotAnApkAsksFirst() {
        PushInstallActivity a = open(host.url("/share/12345"));
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        // The progress area stays hidden while the dialog waits for an answer.
        assertFalse(a.progressContainer.isShown());
    }
}
