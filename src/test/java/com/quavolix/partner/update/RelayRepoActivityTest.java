/*
 * Tests the relay and repository screens with a ReleaseServer on a temporary folder. Added relays
 * are checked for form and duplicates. A speed test hides a dead relay and makes the live one the
 * current channel, and the best relay is picked by delay among usable ones. A subscribed
 * repository shows its latest release once the background lookup ends and leaves the index when
 * deleted.
 */
package com.quavolix.partner.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.quavolix.partner.R;

import java.net.ServerSocket;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowToast;

import app.network.NetUtils;
import app.update2.Hosts;
import app.update2.UpdateUtils;
import stubs.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RelayRepoActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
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

    void add(RelayActivity a, String url) {
        a.urlInput.setText(url);
        a.findViewById(R.id.addButton).performClick();
        // Idles the main looper so the add handler's toast and list update have happened before
        // the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void addRelayIsValidatedAndDeduped() {
        RelayActivity a = Robolectric.buildActivity(RelayActivity.class).setup().get();
        add(a, "not a host");
        assertEquals("这个网址看着不对，照 ghfast.top 这样填", ShadowToast.getTextOfLatestToast());
        // A bare host with a trailing slash is accepted and stored with https and no slash, so the
        // full https form that follows counts as a duplicate.
        add(a, "ghfast.top/");
        assertEquals("已添加 ghfast.top", ShadowToast.getTextOfLatestToast());
        add(a, "https://ghfast.top");
        assertEquals("这个已经有了：ghfast.top", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("https://ghfast.top"), UpdateUtils.getCustomRelays());
        assertEquals(1, a.relays.size());
    }

    @Test
    public void speedTestHidesDeadRelayAndPicksTheLiveOne() throws Exception {
        String relay = host.url("/relay");
        int dead;
        // Binds a free port and closes it at once, which gives a local port with no listener for
        // the dead relay.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        RelayActivity a = Robolectric.buildActivity(RelayActivity.class).setup().get();
        add(a, relay);
        add(a, "http://127.0.0.1:" + dead);
        assertEquals(2, a.relays.size());
        a.testButton.performClick();
        Hosts.await(() -> !a.speedTesting, 30000);
        assertEquals(1, a.relays.size());
        assertEquals(relay, a.relays.get(0).url);
        assertTrue(a.relays.get(0).delayMs > 0);
        assertTrue(a.hiddenText.getText().toString().contains("还有 1 个"));
        assertEquals("当前通道：" + relay.substring(7), a.currentChannelText.getText().toString());
        assertEquals("测完了，现在走 " + relay.substring(7), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void relayChoiceTakesTheFastestVisibleOne() {
        // Custom relays are stored as one newline-separated string under relay_custom.
        NetUtils.saveString("relay_custom", "https://a.example\nhttps://b.example\nhttps://c.example");
        // b has the lowest delay but is saved with false and is not picked, so c at 300 ms wins
        // over a at 900 ms.
        UpdateUtils.saveRelayDelay(null, "https://a.example", 900, true);
        UpdateUtils.saveRelayDelay(null, "https://b.example", 100, false);
        UpdateUtils.saveRelayDelay(null, "https://c.example", 300, true);
        assertEquals("https://c.example", UpdateUtils.pickBestRelay(null));
        // With c removed, a is the only relay left that was saved with true, so it is picked even
        // though b is faster.
        UpdateUtils.removeCustomRelay(null, "https://c.example");
        assertEquals("https://a.example", UpdateUtils.pickBestRelay(null));
    }

    @Test
    public void repoAddListsLatestReleaseAndUnsubscribe() throws Exception {
        // Publishes tag v2.1 with one APK asset for the repo o/app before the screen opens.
        host.release("o/app", "v2.1", "", "app.apk", new byte[2048]);
        RepoActivity a = Robolectric.buildActivity(RepoActivity.class).setup().get();
        assertEquals("还没有订阅仓库", a.countText.getText().toString());
        a.findViewById(R.id.addButton).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        EditText field = findEdit(add.getWindow().getDecorView());
        // A full repository web address is accepted and stored as owner/name.
        field.setText("https://github.com/o/app");
        ((AlertDialog) add).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("o/app"), UpdateUtils.getRepoIndex());
        assertEquals("共 1 个", a.countText.getText().toString());

        // The ListView is measured and laid out by hand so its first row view exists for the
        // lookups below.
        a.listView.measure(0, 0);
        a.listView.layout(0, 0, 1000, 1000);
        android.widget.TextView status = a.listView.getChildAt(0).findViewById(R.id.repo_status_text);
        // The release lookup runs in the background, so the row's status is polled for up to 30
        // seconds.
        Hosts.await(() -> status.getText().toString().startsWith("最新"), 30000);
        assertEquals("最新 v2.1 · 可安装", status.getText().toString());

        a.listView.getChildAt(0).findViewById(R.id.repo_delete_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Deleting goes through a confirmation dialog whose positive button removes the repo from
        // the index.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(UpdateUtils.getRepoIndex().isEmpty());
        assertFalse(a.listView.isShown());
    }

    /**
     * Depth-first search that returns the first EditText under v, or null when there is none.
     */
    static EditText findEdit(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEdit(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
