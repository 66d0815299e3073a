/*
 * Exercises the subscription helper screen as a user reaches it from Home's menu tile, against a
 * local SubsServer that serves sample nodes under several paths. Setup resets SubsHelper's static
 * conversion state before every test because those statics outlive any activity. openFromHome lays
 * out Home's menu, clicks the subs tile and builds SubsActivity from the intent Home started. It
 * keeps the controller for later lifecycle calls. Conversion runs off the main thread, so submit
 * and awaitConversion poll SubsHelper.converting while they idle the main looper. Tests then check
 * the status text, the region chips, the saved rows, the generated file and the intents pushed to
 * installed clients.
 */
package com.quavolix.partner.subs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.quavolix.partner.R;
import com.quavolix.partner.ui.HomeActivity;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.proxy.subscription.ProxyUtilsTest;
import app.proxy.subscription.SubsHelper;
import app.transfer.TransferState;
import app.update.HomeMenuItem;
import stubs.SubsServer;
import app.update2.UpdateUtils;

/** The subscription helper as a user reaches it: Home's tile, then its buttons and rows. */
@RunWith(RobolectricTestRunner.class)
public class SubsActivityTest {
    private SubsServer server;
    /**
     * Set by openFromHome and kept so a test can pause the activity it opened.
     */
    private static org.robolectric.android.controller.ActivityController<SubsActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new SubsServer(ProxyUtilsTest.sampleNodes(), 0);
        // These fields are static and keep the last test's values. A stale true in converting
        // would make awaitConversion wait to its deadline, and old entries or URLs would show on
        // the new screen.
        SubsHelper.converting = false;
        SubsHelper.statusMessage = "";
        SubsHelper.nodeCount = 0;
        SubsHelper.skippedNodeCount = 0;
        SubsHelper.entries = Collections.emptyList();
        SubsHelper.clashContent = "";
        SubsHelper.v2Content = "";
        SubsHelper.currentUrl = "";
        SubsHelper.selectedPackage = "";
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static SubsActivity openFromHome() {
        // Home's self-update check asks the release hosts: a closed port on this machine.
        UpdateUtils.githubApi = "http://127.0.0.1:9";
        UpdateUtils.githubWeb = "http://127.0.0.1:9";
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // If no menu item has the id "subs", index stays -1, no holder is found below, and the
        // click fails with an exception.
        int index = -1;
        for (int i = 0; i < HomeActivity.menuItems.size(); i++) {
            if ("subs".equals(((HomeMenuItem) HomeActivity.menuItems.get(i)).id)) index = i;
        }
        RecyclerView menu = findRecycler(home.getWindow().getDecorView());
        menu.scrollToPosition(index);
        // An explicit measure and layout at 1920x1080 after the scroll binds the holder at index,
        // which findViewHolderForAdapterPosition needs to return the tile.
        menu.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 1920, 1080);
        menu.findViewHolderForAdapterPosition(index).itemView.performClick();
        // Home's click only records the started intent. The test asserts its target and then
        // builds SubsActivity from that exact intent, so any extras Home adds reach the screen.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SubsActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(SubsActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Depth-first search that returns the first RecyclerView in child order, or null when the tree
     * has none.
     */
    private static RecyclerView findRecycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                RecyclerView r = findRecycler(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    private static void submit(SubsActivity a, String url) throws InterruptedException {
        ((EditText) a.findViewById(R.id.input_url)).setText(url);
        a.findViewById(R.id.button_submit).performClick();
        awaitConversion();
    }

    /**
     * Polls every 20 ms for up to 20 s while a conversion runs. One more sleep and idle after the
     * flag drops delivers results posted at that moment. The assertion fails the test if the
     * deadline passed first.
     */
    private static void awaitConversion() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (SubsHelper.converting && System.currentTimeMillis() < end);
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("conversion did not finish", SubsHelper.converting);
    }

    private static String status(SubsActivity a) {
        return ((TextView) a.findViewById(R.id.text_status)).getText().toString();
    }

    /**
     * Width is exact at 1920 but height is capped at 1080, so only rows that fit get holders;
     * positions past that return null.
     */
    private static RecyclerView layout(SubsActivity a, int id) {
        RecyclerView list = a.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1920, list.getMeasuredHeight());
        return list;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /**
     * Idling first lets a dialog whose show was posted appear before it is fetched.
     */
    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Registers the package with a launcher activity named pkg.MainActivity. When scheme is
     * non-null, it also adds a VIEW filter for that scheme, so the screen sees a client that
     * accepts links. A null scheme gives a client that can only be launched.
     */
    private static void installClient(String pkg, String scheme) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
        if (scheme != null) {
            IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
            view.addCategory(Intent.CATEGORY_DEFAULT);
            view.addDataScheme(scheme);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, view);
        }
    }

    @Test
    public void addFromHomeShowsNodesAndPushesToClash() throws Exception {
        SubsActivity a = openFromHome();
        String url = server.url("/clash");
        submit(a, url);

        // The sample nodes convert to six nodes, so there are six region chips. Chips 0 and 2 show
        // protocol, region and, for the VMess one, TLS.
        assertTrue(status(a), status(a).startsWith("转换完成，共 6 个节点"));
        RecyclerView chips = layout(a, R.id.recycler_region);
        assertEquals(6, chips.getAdapter().getItemCount());
        View first = chips.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("香港 01", text(first, R.id.sub_item_name));
        assertEquals("Shadowsocks · 香港", text(first, R.id.sub_item_status));
        assertEquals("VMess · 美国 · TLS", text(chips.findViewHolderForAdapterPosition(2).itemView, R.id.sub_item_status));

        View row = layout(a, R.id.recycler_subs).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("clash", text(row, R.id.sub_item_name));
        assertTrue(text(row, R.id.sub_item_status).startsWith("6 个节点 · 更新于 "));
        // The conversion writes subs/config.yaml under the app's files dir, and the YAML carries
        // an ssr entry on port 8388.
        String yaml = new String(java.nio.file.Files.readAllBytes(
                new File(a.getFilesDir(), "subs/config.yaml").toPath()), "UTF-8");
        assertTrue(yaml.contains("type: ssr,") && yaml.contains("port: 8388"));

        // With a client registered for the "clash" scheme, the first push sends a VIEW link to
        // install-config carrying the encoded subscription URL.
        installClient("com.github.metacubex.clash.meta", "clash");
        a.findViewById(R.id.button_local_file).performClick();
        AlertDialog choose = latestDialog();
        // Position 0 of the client chooser dialog is the client just installed.
        choose.getListView().performItemClick(null, 0, 0);
        Intent push = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, push.getAction());
        assertEquals("com.github.metacubex.clash.meta", push.getPackage());
        assertEquals(Uri.parse("clash://install-config?url=" + Uri.encode(url)), push.getData());

        // the next push to the same client hands it the generated file
        a.findViewById(R.id.button_local_file).performClick();
        latestDialog().getListView().performItemClick(null, 0, 0);
        Intent file = shadowOf(a).getNextStartedActivity();
        // The second push is an ACTION_SEND whose text equals the YAML file read above, byte for
        // byte.
        assertEquals(Intent.ACTION_SEND, file.getAction());
        assertEquals("com.github.metacubex.clash.meta", file.getPackage());
        assertEquals(yaml, file.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pushFallsBackToLaunchingTheClient() throws Exception {
        SubsActivity a = openFromHome();
        // Before any conversion, push only toasts that there is no result. After a conversion with
        // no client installed, it toasts that there is no client.
        a.findViewById(R.id.button_local_file).performClick();
        assertEquals(a.getString(R.string.subs_no_result), ShadowToast.getTextOfLatestToast());
        submit(a, server.url("/sub"));
        a.findViewById(R.id.button_local_file).performClick();
        assertEquals(a.getString(R.string.subs_no_client), ShadowToast.getTextOfLatestToast());

        // installed but without an install-sub handler: the link and the file share fail
        installClient("com.v2ray.ang", null);
        // With activity checking on, starting an intent that no activity matches fails. The link
        // and the share both fail, so the screen launches the client's MAIN activity and toasts
        // that it opened it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.findViewById(R.id.button_local_file).performClick();
        latestDialog().getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals("com.v2ray.ang", launch.getComponent().getPackageName());
        assertEquals(a.getString(R.string.subs_client_opened), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedFetchesShowTheReasonAndClearChips() throws Exception {
        SubsActivity a = openFromHome();
        ((EditText) a.findViewById(R.id.input_url)).setText("ftp://example/sub");
        a.findViewById(R.id.button_submit).performClick();
        assertEquals(a.getString(R.string.subs_error_invalid_url), ShadowToast.getTextOfLatestToast());

        submit(a, server.url("/moved"));
        // A good fetch fills six chips, and the 404 after it empties them, so chips never keep an
        // earlier result after a failure.
        assertEquals(6, a.chipAdapter.getItemCount());
        submit(a, server.url("/missing"));
        assertEquals("订阅转换失败：订阅返回 HTTP 404", status(a));
        assertEquals(0, a.chipAdapter.getItemCount());
        submit(a, server.url("/huge"));
        assertEquals("订阅转换失败：订阅内容过大", status(a));
        submit(a, server.url("/empty"));
        assertEquals(a.getString(R.string.status_no_nodes), status(a));
        // Four distinct URLs were submitted: moved, missing, huge and empty. All four are saved,
        // so a row is kept even when its conversion fails.
        assertEquals(4, a.subscriptions.size());
    }

    @Test
    public void shareSendsTheClashConfig() throws Exception {
        SubsActivity a = openFromHome();
        a.findViewById(R.id.button_scan_qr).performClick();
        assertEquals(a.getString(R.string.subs_no_result), ShadowToast.getTextOfLatestToast());
        submit(a, server.url("/clash-b64"));
        // The base64-wrapped content is detected as clash YAML. The share button then wraps an
        // ACTION_SEND in a chooser whose text is the converted clash content.
        assertEquals("clash-yaml", SubsHelper.currentFormat);
        a.findViewById(R.id.button_scan_qr).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SubsHelper.clashContent, send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("name: \"台湾 tj\", type: trojan"));
    }

    @Test
    public void textFromThePhoneFillsAndSubmits() throws Exception {
        SubsActivity a = openFromHome();
        // While the screen is resumed it registers this listener. A message acts like a typed URL:
        // it fills the input and submits, and pausing the controller unregisters it.
        assertNotNull(TransferState.messageListener);
        TransferState.messageListener.onMessage(server.url("/plain"));
        awaitConversion();
        assertEquals(server.url("/plain"), ((EditText) a.findViewById(R.id.input_url)).getText().toString());
        assertEquals(6, a.chipAdapter.getItemCount());

        // on a phone the input button asks for the text in a dialog
        a.findViewById(R.id.button_clear).performClick();
        AlertDialog ask = latestDialog();
        EditText field = findEdit(ask.getWindow().getDecorView());
        // The surrounding spaces check that the dialog text is trimmed. The result is two
        // subscriptions, the /plain one and this one.
        field.setText("  " + server.url("/clash") + " ");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitConversion();
        assertEquals(2, a.subscriptions.size());
        controller.pause();
        assertEquals(null, TransferState.messageListener);
    }

    /**
     * Same depth-first search as findRecycler, for the first EditText.
     */
    private static EditText findEdit(View v) {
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

    @Test
    public void rowMenuReconvertsEditsAndDeletes() throws Exception {
        SubsActivity a = openFromHome();
        String first = server.url("/sub");
        String second = server.url("/clash-flow");
        submit(a, first);
        submit(a, second);
        // currentUrl follows the latest submit.
        assertEquals(second, a.currentUrl);

        // re-convert the first: a push afterwards uses its URL
        layout(a, R.id.recycler_subs).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Menu item 0 re-converts the row, so it needs the same wait as a submit.
        latestDialog().getListView().performItemClick(null, 0, 0);
        awaitConversion();
        assertEquals(first, a.currentUrl);
        assertEquals(first, SubsHelper.currentUrl);

        // edit the first to a new URL: the old entry goes
        layout(a, R.id.recycler_subs).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Menu item 1 loads the row's URL into the input and relabels submit. Submitting then
        // replaces that entry: the count stays 2, the second URL moves to position 0, and the
        // button goes back to its add label.
        latestDialog().getListView().performItemClick(null, 1, 1);
        assertEquals(first, ((EditText) a.findViewById(R.id.input_url)).getText().toString());
        assertEquals("更新", ((TextView) a.findViewById(R.id.button_submit)).getText().toString());
        submit(a, server.url("/clash-col0"));
        assertEquals(2, a.subscriptions.size());
        assertEquals(second, a.subscriptions.get(0).url);
        assertEquals(a.getString(R.string.subs_button_add), ((TextView) a.findViewById(R.id.button_submit)).getText().toString());

        // delete both after confirming
        for (int left = 1; left >= 0; left--) {
            layout(a, R.id.recycler_subs).findViewHolderForAdapterPosition(0).itemView.performClick();
            latestDialog().getListView().performItemClick(null, 2, 2);
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(left, a.subscriptions.size());
            assertEquals(a.getString(R.string.subs_deleted), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_hint).getVisibility());
    }
}
