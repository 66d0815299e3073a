/*
 * Robolectric tests for the update module: version comparison and extraction, matching an app to a
 * repo name, choosing an asset by ABI, and quota handling for the release API. They also cover the
 * full self-update flow, from the release lookup through the update dialog to the install intent.
 * NetUtils is initialised first so its preference helpers work. Each test then gets its own
 * ReleaseServer on its temporary folder through Hosts.start. Background results are observed by
 * polling with Hosts.await, which also drains the main looper.
 */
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

import com.quavolix.partner.ui.WebActivity;
import com.quavolix.partner.update.RelayActivity;

import java.io.File;

import net.jalvovia.CheckResult;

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

import app.album.PlaybackPosition;
import app.network.NetUtils;
import stubs.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UpdateUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Recreated by setUp and closed by tearDown for every test; the tests set or read its
     * remaining, requests and release members.
     */
    ReleaseServer host;

    @Before
    public void setUp() throws Exception {
        NetUtils.init(RuntimeEnvironment.getApplication());
        host = Hosts.start(folder.getRoot());
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** A release JSON whose assets are (name, url) pairs. */
    static org.json.JSONObject release(String... assets) throws Exception {
        org.json.JSONArray list = new org.json.JSONArray();
        for (int i = 0; i < assets.length; i += 2) {
            list.put(new org.json.JSONObject().put("name", assets[i]).put("browser_download_url", assets[i + 1]).put("size", 1));
        }
        return new org.json.JSONObject().put("tag_name", "v3").put("assets", list);
    }

    @Test
    public void versionCompareIsNumericPerPart() {
        // Parts compare as numbers, so 1.10 is newer than 1.9 because 10 > 9, even though it sorts
        // lower as text; a leading v is ignored and 2.0.1 beats 2.0.
        assertTrue(UpdateUtils.isVersionNewer("1.10", "1.9"));
        assertTrue(UpdateUtils.isVersionNewer("v2.0.1", "2.0"));
        // A trailing zero part counts as equal, not newer; a suffixed 1.2 loses to 1.3; any
        // version beats an installed string with no digits; a candidate with no digits does not
        // win.
        assertFalse(UpdateUtils.isVersionNewer("2.0", "2.0.0"));
        assertFalse(UpdateUtils.isVersionNewer("1.2-beta", "1.3"));
        assertTrue(UpdateUtils.isVersionNewer("0.5", "未知"));
        assertFalse(UpdateUtils.isVersionNewer("latest", "1.0"));
        // The first dotted number run is kept, and the prefix and the -rc1 suffix are dropped.
        assertEquals("1.2.3", UpdateUtils.extractVersion("release-v1.2.3-rc1"));
    }

    @Test
    public void searchHitWithoutATitleIsMatchedByItsRepoName() {
        InstalledAppInfo info = new InstalledAppInfo();
        info.label = "Lumen";
        info.packageName = "com.example.lumen";
        SearchResult hit = new SearchResult();
        hit.url = "someone/lumen";
        java.util.ArrayList<SearchResult> results = new java.util.ArrayList<>();
        results.add(hit);
        // The hit has only a url in owner/repo form, so the match must come from the repo part
        // lumen against the label Lumen.
        net.jalvovia.exchange.RepoMatch match = AppNameMatcher.pickBestMatch(info, results);
        assertEquals("someone/lumen", match.name);
    }

    @Test
    public void assetChoiceFollowsTheAbi() throws Exception {
        ReleaseInfo rel = UpdateUtils.parseRelease(release("app-arm64-v8a.apk", "u64",
                "app-armeabi-v7a.apk", "u32", "app-x86.apk", "ux86", "app-source.zip", "uzip"));
        // In these calls index 0 asks for the 64-bit ARM build and 1 for the 32-bit one; the x86
        // and zip assets are not chosen.
        assertEquals("u64", UpdateUtils.pickApkForAbiIndex(rel, 0).url);
        assertEquals("u32", UpdateUtils.pickApkForAbiIndex(rel, 1).url);
        // Drops the first parsed asset, the arm64 one.
        rel.assets.remove(0);
        // no 64-bit build: a 64-bit device gets nothing rather than a wrong ABI
        assertNull(UpdateUtils.pickApkForAbiIndex(rel, 0));
        ReleaseInfo universal = UpdateUtils.parseRelease(release("app-release.apk", "uall",
                "app-debug.apk", "udbg"));
        // With no ABI in the names, the release apk wins over the debug apk.
        assertEquals("uall", UpdateUtils.pickApkForAbiIndex(universal, 0).url);
        // A name that is not an apk ranks below zero.
        assertTrue(UpdateUtils.assetRank("notes.txt") < 0);
    }

    @Test
    public void quotaAndMissingReleases() throws Exception {
        // With 3 calls left, the rate query reports 3 in index without using one up. Three lookups
        // of a repo with no release return null, and the fourth finds no quota and throws a
        // retryable UpdateException.
        host.remaining.set(3);
        PlaybackPosition rate = UpdateUtils.fetchRateLimit();
        assertEquals(3, rate.index);
        // rate.time feeds the hint, which must contain the fixed recovery phrase.
        assertTrue(UpdateUtils.retryHint(rate.time).contains("分钟后恢复"));
        for (int i = 0; i < 3; i++) assertNull(UpdateUtils.fetchReleaseInfo("o/none"));
        try {
            UpdateUtils.fetchReleaseInfo("o/limited");
            throw new AssertionError("no quota error");
        } catch (UpdateException e) {
            assertTrue(e.retryable);
        }
    }

    @Test
    public void snoozedSelfUpdateAsksNothing() throws Exception {
        // A snooze one hour ahead with a non-manual check must report not found before any request
        // reaches the host.
        NetUtils.saveLong("self_update_snooze_until", System.currentTimeMillis() + 3600_000L);
        CheckResult[] got = new CheckResult[1];
        UpdateChecker.checkSelfUpdate(RuntimeEnvironment.getApplication(), r -> got[0] = r, false);
        Hosts.await(() -> got[0] != null, 3000);
        assertFalse(got[0].found);
        assertEquals(0, host.requests.get());
    }

    @Test
    public void selfUpdateFindsReleaseAndInstallsAfterSha256Check() throws Exception {
        // A 4096-byte payload starting with P, published as partner.apk under tag v99.0 with a
        // one-line changelog.
        byte[] apk = new byte[4096];
        apk[0] = 'P';
        UpdateUtils.selfRepo = "me/partner";
        host.release("me/partner", "v99.0", "- 更快", "partner.apk", apk);
        CheckResult[] got = new CheckResult[1];
        UpdateChecker.checkSelfUpdate(RuntimeEnvironment.getApplication(), r -> got[0] = r, true);
        // The result comes back through the callback from another thread, so the test polls for up
        // to 30 s.
        Hosts.await(() -> got[0] != null, 30000);
        assertTrue(got[0].found);
        assertEquals("v99.0", got[0].tag);

        RelayActivity a = Robolectric.buildActivity(RelayActivity.class).setup().get();
        // The download is expected in the apk subfolder of the files dir, with the tag in its
        // name. The shadow gives that path archive info naming this package and grants install
        // permission, for the install step to query.
        File target = new File(new File(a.getFilesDir(), "apk"), "quavolix-selfupdate-v99.0.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = a.getPackageName();
        shadowOf(a.getPackageManager()).setPackageArchiveInfo(target.getPath(), archive);
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateUtils.showUpdateDialog(a, got[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        android.view.View root = dialog.getWindow().getDecorView();
        // A changelog line "- x" is shown as "· x".
        assertNotNull(findText(root, "· 更快"));
        // a link line, with no browser on the device, opens the app's own web page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        findText(root, "· 项目已开源，代码可以随时查看：https://code.example/project").performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://code.example/project", web.getStringExtra("web_url"));
        // Turned off again so the later view intent for the apk need not resolve.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Button is a TextView, so findText also finds the button by its label.
        Button button = (Button) findText(root, "立即更新");
        button.performClick();
        // The click starts a download in the background, so the test waits until some activity
        // start is recorded.
        Hosts.await(() -> shadowOf(a).peekNextStartedActivity() != null, 30000);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The file existing at the expected path shows the download was written there.
        assertTrue(target.exists());
    }

    /**
     * Depth-first search for a TextView whose text equals the string exactly; it returns the first
     * match in child order, or null.
     */
    static android.view.View findText(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
