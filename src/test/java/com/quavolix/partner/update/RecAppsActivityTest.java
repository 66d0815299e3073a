package com.quavolix.partner.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import java.io.File;
import java.security.MessageDigest;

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
    byte[] apk = new byte[3000];
    AppInfo first;

    @Before
    public void setUp() throws Exception {
        NetUtils.init(RuntimeEnvironment.getApplication());
        host = Hosts.start(folder.getRoot());
        apk[0] = 'P';
        first = UpdateUtils.catalog.get(0);
        first.downloadUrl = host.file("first.apk", apk);
        first.size = apk.length;
    }

    @After
    public void tearDown() {
        host.close();
    }

    View row(RecAppsActivity a, int index) {
        return (View) a.adapter.holders[index].view.getParent();
    }

    @Test
    public void rowDownloadsChecksAndOpensInstaller() throws Exception {
        first.checksum = UpdateUtils.hex(MessageDigest.getInstance("SHA-256").digest(apk));
        RecAppsActivity a = Robolectric.buildActivity(RecAppsActivity.class).setup().get();
        assertEquals("下载", a.adapter.holders[0].view.getText().toString());
        File target = UpdateUtils.getApkFile(a, first);
        PackageInfo archive = new PackageInfo();
        archive.packageName = first.packageName;
        shadowOf(a.getPackageManager()).setPackageArchiveInfo(target.getPath(), archive);
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        row(a, 0).performClick();
        Hosts.await(() -> shadowOf(a).peekNextStartedActivity() != null, 30000);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(apk.length, target.length());
    }

    @Test
    public void sha256MismatchFailsTheRowAndDeletesTheFile() throws Exception {
        first.checksum = "00" + UpdateUtils.hex(new byte[31]);
        RecAppsActivity a = Robolectric.buildActivity(RecAppsActivity.class).setup().get();
        row(a, 0).performClick();
        Hosts.await(() -> "重试".contentEquals(a.adapter.holders[0].view.getText()), 30000);
        assertTrue(a.statusText.getText().toString().contains("SHA-256 对不上"));
        assertFalse(UpdateUtils.getApkFile(a, first).exists());
    }

    @Test
    public void sizeMismatchFailsTheRow() throws Exception {
        first.checksum = "";
        first.size = 10;
        RecAppsActivity a = Robolectric.buildActivity(RecAppsActivity.class).setup().get();
        row(a, 0).performClick();
        Hosts.await(() -> "重试".contentEquals(a.adapter.holders[0].view.getText()), 30000);
        assertTrue(a.statusText.getText().toString().contains("大小"));
    }

    @Test
    public void catalogRowsAreGroupedInThreeSectionsAndPhoneAppsStayOutOfInstallAll() {
        RecAppsActivity a = Robolectric.buildActivity(RecAppsActivity.class).setup().get();
        StringBuilder headers = new StringBuilder();
        for (int i = 0; i < a.container.getChildCount(); i++) {
            View v = a.container.getChildAt(i);
            if (v instanceof android.widget.TextView && !v.isFocusable()) {
                headers.append(((android.widget.TextView) v).getText()).append('|');
            }
        }
        assertEquals("影视|优质推荐|工具|", headers.toString());
        for (AppInfo app : UpdateUtils.catalog) {
            assertEquals(!app.phone, java.util.Arrays.asList(UpdateUtils.appIds).contains(app.id));
        }
    }
}
