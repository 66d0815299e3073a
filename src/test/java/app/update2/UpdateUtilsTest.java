package app.update2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Button;

import com.quavolix.partner.update.RelayActivity;

import java.io.File;
import java.security.MessageDigest;

import net.jalvovia.CheckResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.album.PlaybackPosition;
import app.network.NetUtils;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UpdateUtilsTest {
    ReleaseHost host;

    @Before
    public void setUp() throws Exception {
        NetUtils.init(RuntimeEnvironment.getApplication());
        host = new ReleaseHost();
        UpdateUtils.githubApi = host.url("/api");
        UpdateUtils.builtinRelays = new String[0];
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void versionCompareIsNumericPerPart() {
        assertTrue(UpdateUtils.isVersionNewer("1.10", "1.9"));
        assertTrue(UpdateUtils.isVersionNewer("v2.0.1", "2.0"));
        assertFalse(UpdateUtils.isVersionNewer("2.0", "2.0.0"));
        assertFalse(UpdateUtils.isVersionNewer("1.2-beta", "1.3"));
        assertTrue(UpdateUtils.isVersionNewer("0.5", "未知"));
        assertFalse(UpdateUtils.isVersionNewer("latest", "1.0"));
        assertEquals("1.2.3", UpdateUtils.extractVersion("release-v1.2.3-rc1"));
    }

    @Test
    public void assetChoiceFollowsTheAbi() throws Exception {
        ReleaseInfo rel = UpdateUtils.parseRelease(new org.json.JSONObject(ReleaseHost.release("v3", "",
                "app-arm64-v8a.apk", "u64", 1, "app-armeabi-v7a.apk", "u32", 1, "app-x86.apk", "ux86", 1,
                "app-source.zip", "uzip", 1)));
        assertEquals("u64", UpdateUtils.pickApkForAbiIndex(rel, 0).url);
        assertEquals("u32", UpdateUtils.pickApkForAbiIndex(rel, 1).url);
        rel.releases.remove(0);
        // no 64-bit build: a 64-bit device gets nothing rather than a wrong ABI
        assertNull(UpdateUtils.pickApkForAbiIndex(rel, 0));
        ReleaseInfo universal = UpdateUtils.parseRelease(new org.json.JSONObject(ReleaseHost.release("v3", "",
                "app-release.apk", "uall", 1, "app-debug.apk", "udbg", 1)));
        assertEquals("uall", UpdateUtils.pickApkForAbiIndex(universal, 0).url);
        assertTrue(UpdateUtils.assetRank("notes.txt") < 0);
    }

    @Test
    public void quotaAndMissingReleases() throws Exception {
        host.put("/api/rate_limit", "{\"resources\":{\"core\":{\"remaining\":3,\"reset\":"
                + (System.currentTimeMillis() / 1000 + 600) + "}}}");
        PlaybackPosition rate = UpdateUtils.fetchRateLimit();
        assertEquals(3, rate.index);
        assertTrue(UpdateUtils.retryHint(rate.time).contains("分钟后恢复"));
        host.codes.put("/api/repos/o/limited/releases/latest", 403);
        try {
            UpdateUtils.fetchReleaseInfo("o/limited");
            throw new AssertionError("no quota error");
        } catch (UpdateException e) {
            assertTrue(e.retryable);
        }
        assertNull(UpdateUtils.fetchReleaseInfo("o/none"));
    }

    @Test
    public void snoozedSelfUpdateAsksNothing() throws Exception {
        NetUtils.saveLong("self_update_snooze_until", System.currentTimeMillis() + 3600_000L);
        CheckResult[] got = new CheckResult[1];
        UpdateChecker.checkSelfUpdate(RuntimeEnvironment.getApplication(), r -> got[0] = r, false);
        ReleaseHost.await(() -> got[0] != null, 3000);
        assertFalse(got[0].found);
        assertTrue(host.hits.isEmpty());
    }

    @Test
    public void selfUpdateFindsReleaseAndInstallsAfterSha256Check() throws Exception {
        byte[] apk = new byte[4096];
        apk[0] = 'P';
        String sha = UpdateUtils.hex(MessageDigest.getInstance("SHA-256").digest(apk));
        UpdateUtils.selfRepo = "me/partner";
        host.put("/api/rate_limit", "{}");
        host.put("/api/repos/me/partner/releases/latest", "{\"tag_name\":\"v99.0\",\"name\":\"99.0\",\"body\":\"- 更快\","
                + "\"assets\":[{\"name\":\"partner.apk\",\"size\":4096,\"digest\":\"sha256:" + sha
                + "\",\"browser_download_url\":\"" + host.url("/dl/partner.apk") + "\"}]}");
        host.put("/dl/partner.apk", apk);
        CheckResult[] got = new CheckResult[1];
        UpdateChecker.checkSelfUpdate(RuntimeEnvironment.getApplication(), r -> got[0] = r, true);
        ReleaseHost.await(() -> got[0] != null, 30000);
        assertTrue(got[0].found);
        assertEquals("v99.0", got[0].tag);
        assertEquals("更快", got[0].changeLog.items.get(0).text.replace("· ", ""));

        RelayActivity a = Robolectric.buildActivity(RelayActivity.class).setup().get();
        File target = new File(new File(a.getFilesDir(), "apk"), "quavolix-selfupdate-99.0.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = a.getPackageName();
        shadowOf(a.getPackageManager()).setPackageArchiveInfo(target.getPath(), archive);
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateUtils.showUpdateDialog(a, got[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        Button button = findButton(dialog.getWindow().getDecorView());
        button.performClick();
        ReleaseHost.await(() -> shadowOf(a).peekNextStartedActivity() != null, 30000);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(target.exists());
    }

    static Button findButton(android.view.View v) {
        if (v instanceof Button && "立即更新".contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Button b = findButton(g.getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }
}
